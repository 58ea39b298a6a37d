/*
 * Holds the conversion state of one sheet: whether it is converting, its name and number, the
 * current step text and progress value, and the name of the file produced for it. The object is
 * Serializable so it can travel inside WorkbookConvertionInfos. isConverted derives completion
 * from the file name rather than from the converting flag.
 */
package com.gallania.viewer.excel.convertionmodel;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class SheetConvertionInfos implements Serializable
{
    private boolean mConverting;
    private String  mSheetName;
    private String  mfileName;
    private String  mCurrentStep;
    private int     mCurrentProgress;
    private int     mSheetNumber;


    public boolean isConverting()
    {
        return mConverting;
    }

    public void setConverting(boolean converting)
    {
        mConverting = converting;
    }

    public String getFileName()
    {
        return mfileName;
    }

    public void setFileName(String fullFileName)
    {
        mfileName = fullFileName;
    }

    public String getCurrentStep()
    {
        return mCurrentStep;
    }

    public void setCurrentStep(String currentStep)
    {
        mCurrentStep = currentStep;
    }

    public int getCurrentProgress()
    {
        return mCurrentProgress;
    }

    public void setCurrentProgress(int currentProgress)
    {
        mCurrentProgress = currentProgress;
    }

    public int getSheetNumber()
    {
        return mSheetNumber;
    }

    public void setSheetNumber(int sheetNumber)
    {
        mSheetNumber = sheetNumber;
    }

    public String getSheetName()
    {
        return mSheetName;
    }

    public void setSheetName(String sheetName)
    {
        mSheetName = sheetName;
    }

    /**
     * Completion is read from the file name alone: null, "" or "   " give false, and any other
     * text gives true, whatever mConverting holds.
     */
    public boolean isConverted()
    {
        return StringUtils.isNotBlank(getFileName());
    }

}
