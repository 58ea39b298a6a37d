/*
 * Sets the horizontal alignment of a cell to the value chosen when the applyer was built. Only the
 * alignment changes, and a style matching the cell's other properties is used.
 */
package com.gallania.viewer.excel.view.applyer;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.ExcelViewerApplication;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFCellUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.HorizontalAlignment;

public class ParagraphAlignApplyer extends AbstractApplyer {

  /**
   * The only constructor always overwrites this initial value with its argument.
   */
  private HorizontalAlignment alignment = HorizontalAlignment.LEFT;  

  public ParagraphAlignApplyer(HorizontalAlignment alignment) {
    this.alignment = alignment;
  }

  @Override
  public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
    InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    // The enum's ordinal is cast to the short code that the legacy setAlignment call expects.
    HSSFCellUtil.setAlignment((HSSFCell) c, (HSSFWorkbook) wkb.getWorkbook(), (short)alignment.ordinal());
    return returnCss ? computeCssForCell(wkb, c) : null;
  }

}
