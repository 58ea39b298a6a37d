/*
 * Serializable record of one workbook's conversion. It holds a map of sheet infos keyed by
 * integer, the output folder, the path to save to and whether the user confirmed it, the source
 * Uri, a row count, a PDF file and the set of edited cell ids. Each edited id carries a sheet
 * index before its first underscore, which getUpdatedValuesForSheet uses to split the ids per
 * sheet.
 */
package com.gallania.viewer.excel.convertionmodel;

import android.net.Uri;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WorkbookConvertionInfos implements Serializable {
    private Map<Integer, SheetConvertionInfos> sheets         = new HashMap<Integer, SheetConvertionInfos>();
    private String                             folderName;
    private String                             fullWkbFilenameForSave;
    /**
     * Kept as the Uri's string form because android.net.Uri is Parcelable, not Serializable;
     * getUri and setUri convert each way and keep null as null.
     */
    private String                             mUri;
    private Set<String>                        updatedValues  = new HashSet<String>();
    private boolean                            fullWkbFilenameConfirmedByUser;
    private int                                nbRows;
    private File                               pdf;

    public Set<String> getUpdatedValues()
    {
        return updatedValues;
    }

    public void setUpdatedValues(Set<String> updatedValues)
    {
        this.updatedValues = updatedValues;
    }

    /**
     * Keeps each id whose prefix before the first underscore parses to sheetNo, so "3_A1" belongs
     * to sheet 3. A prefix that is not an integer throws NumberFormatException. The result is a
     * new set, so changing it leaves updatedValues untouched.
     */
    public Set<String> getUpdatedValuesForSheet(int sheetNo)
    {
        Set<String> updatedValuesForSheet = new HashSet<String>();
        Iterator<String> i = updatedValues.iterator();
        while(i.hasNext())
        {
            String cellId = i.next();
            int sheetIdx = Integer.parseInt(cellId.split("[_]")[0]);
            if(sheetNo == sheetIdx)
            {
                updatedValuesForSheet.add(cellId);
            }
        }

        return updatedValuesForSheet;
    }

    public String getFullWkbFilenameForSave()
    {
        return fullWkbFilenameForSave;
    }

    /**
     * Builds a new File on each call; fullWkbFilenameForSave must be set first, since File rejects
     * a null path.
     */
    public File getFullWkbFileForSave()
    {
        return new File(fullWkbFilenameForSave);
    }

    public void setFullWkbFilenameForSave(String fullWkbFilenameForSave)
    {
        this.fullWkbFilenameForSave = fullWkbFilenameForSave;
    }

    public Map<Integer, SheetConvertionInfos> getSheets()
    {
        return sheets;
    }

    public void setSheets(Map<Integer, SheetConvertionInfos> sheets)
    {
        this.sheets = sheets;
    }

    /**
     * Counts map entries, not the highest key, so keys 0 and 5 give 2.
     */
    public Integer getNbSheets()
    {
        return sheets.size();
    }

    public String getFolderName()
    {
        return folderName;
    }

    public void setFolderName(String folderName)
    {
        this.folderName = folderName;
    }

    public Uri getUri()
    {
        return mUri == null ? null : Uri.parse(mUri);
    }

    public void setUri(Uri uri)
    {
        mUri = uri == null ? null : uri.toString();
    }

    public boolean isFullWkbFilenameConfirmedByUser()
    {
        return fullWkbFilenameConfirmedByUser;
    }

    public void setFullWkbFilenameConfirmedByUser(boolean fullWkbFilenameConfirmedByUser)
    {
        this.fullWkbFilenameConfirmedByUser = fullWkbFilenameConfirmedByUser;
    }

    public File getPdf()
    {
        return pdf;
    }

    public void setPdf(File pdf)
    {
        this.pdf = pdf;
    }

    public int getNbRows()
    {
        return nbRows;
    }

    public void setNbRows(int nbRows)
    {
        this.nbRows = nbRows;
    }

}
