package com.gallania.viewer.excel.view.applyer;

import com.gallania.viewer.excel.ExcelViewerApplication;

import org.apache.poi.ss.usermodel.Cell;

/**
 * Interface to handle the different operation to be applied
 * 
 */
public interface ICellChangeApplyer {

 /**
   * Apply a change to the in memory workbook.
   * Returns an optional css to be applied
   * @param c cell to change
   * @return css to be applied, null if not requested
   */
  String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss);
  
  /**
   * Returns an optional css to be applied
   * @param str cell reference
   * @return css to be applied, null if not requested
   */
  String applyChangesToModel(ExcelViewerApplication app, String str, boolean returnCss);
}
