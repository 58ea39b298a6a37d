/*
 * Toggles text wrapping on a single cell. It also checks whether every cell in a range of the
 * displayed sheet already wraps its text.
 */
package com.gallania.viewer.excel.view.applyer;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.ExcelViewerApplication;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellUtil;

public class WordWrapToggleApplyer extends AbstractApplyer {

  @Override
  public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
    InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    boolean currentWrap = c.getCellStyle().getWrapText();
    // CellUtil finds or creates a style that differs only in its wrap flag. Other cells that
    // shared the old style are left unchanged.
    CellUtil.setCellStyleProperty(c, wkb.getWorkbook(), CellUtil.WRAP_TEXT, !currentWrap);
    return returnCss ? this.computeCssForCell(wkb, c) : null;
  }

  public static boolean isAllCellWrapTextInRange(ExcelViewerApplication app, Cell topLeftCell, Cell bottomRightCell) {
    InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    Sheet sheet = wkb.getWorkbook().getSheetAt(app.getDisplayedSheet());
    for (int r = topLeftCell.getRowIndex(); r <= bottomRightCell.getRowIndex(); r++) {
      Row row = sheet.getRow(r);
      for (int c = topLeftCell.getColumnIndex(); c <= bottomRightCell.getColumnIndex(); c++) {
        // A missing row or cell counts as not wrapped, so a range holding even one empty position
        // returns false.
        Cell cell = row == null ? null : row.getCell(c);
        if (cell == null || !cell.getCellStyle().getWrapText()) {
          return false;
        }
      }
    }
    return true;
  }

}
