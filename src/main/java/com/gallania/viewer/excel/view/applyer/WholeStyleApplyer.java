/*
 * Gives a cell one given style object in place of its current style.
 */
package com.gallania.viewer.excel.view.applyer;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.ExcelViewerApplication;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;

public class WholeStyleApplyer extends AbstractApplyer {

  private CellStyle cellStyle;

  public WholeStyleApplyer(CellStyle cellStyle) {
    this.cellStyle = cellStyle;
  }

  @Override
  public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
    InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    // The cell takes this exact style object, so every cell set by this applyer shares it, and any
    // later change to the style shows in all of them.
    c.setCellStyle(cellStyle);

    return returnCss ? computeCssForCell(wkb, c) : null;
  }

}
