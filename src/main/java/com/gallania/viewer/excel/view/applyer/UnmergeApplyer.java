/*
 * Removes the merged region that contains the given cell, if there is one. The cell's value and
 * style stay as they are.
 */
package com.gallania.viewer.excel.view.applyer;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.ExcelViewerApplication;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;

public class UnmergeApplyer extends AbstractApplyer {

  @Override
  public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
    InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    Sheet sheet = c.getSheet();
    int mergedRegionIdx = wkb.getMergedRegionIndex(c.getColumnIndex(), c.getRowIndex(), sheet);
    // An index of -1 means the cell is in no merged region. Only the single region found is
    // removed.
    if (mergedRegionIdx != -1) {
      sheet.removeMergedRegion(mergedRegionIdx);
    }
    return returnCss ? computeCssForCell(wkb, c) : null;
  }

}
