/*
 * Replaces a cell's content with a fixed string that is supplied when the applyer is built.
 */
package com.gallania.viewer.excel.view.applyer;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.ExcelViewerApplication;

import org.apache.poi.ss.usermodel.Cell;

public class ValueApplyer extends AbstractApplyer {

  private String mValue;

  public ValueApplyer(String value) {
    mValue = value;
  }

  @Override
  public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
    InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    // Reset the cell before setting the new string value
    c.setCellType(Cell.CELL_TYPE_BLANK);
    // Because the cell was blanked first, any formula or number it held is dropped, and the cell
    // becomes a plain string cell.
    c.setCellValue(mValue);
    return returnCss ? computeCssForCell(wkb, c) : null;
  }

}
