package com.gallania.viewer.excel.view.applyer;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.ExcelViewerApplication;

import org.apache.poi.ss.usermodel.Cell;

/**
 * Applyer in charge of applying formula. Applied to source Cell, copy formula to target's Cell.
 */
public class FormulaApplyer extends AbstractApplyer {

  @Override
  public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
    InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    // The check below compares identity, so applying to the source cell itself copies nothing and
    // only recomputes the CSS.
    Cell sourceCell = app.getSourceCell();

    // Apply formula of the source cell to the target cell
    if (sourceCell != c) {
      wkb.applyFormula(sourceCell, c);
    }

    return returnCss ? computeCssForCell(wkb, c) : null;
  }

}
