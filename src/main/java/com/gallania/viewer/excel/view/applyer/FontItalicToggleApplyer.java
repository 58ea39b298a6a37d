/*
 * Flips the italic flag of a cell's font and keeps every other font attribute. The resulting font
 * is reused from the workbook when one matches, or created otherwise.
 */
package com.gallania.viewer.excel.view.applyer;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.view.applyer.font.FontProperties;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFCellUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Font;

public class FontItalicToggleApplyer extends AbstractApplyer {

  @Override
  public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
    InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    FontProperties fp = retrieveFontPropsFromCell(wkb, c);
    // The new value depends on the cell's current state, so applying this twice gives back the
    // original font: italic becomes upright, and upright becomes italic again.
    fp.setItalic(!fp.isItalic());
    Font font = wkb.findFont(fp.getBoldweight(), fp.getColor(), fp.getFontHeight(), fp.getFontName(), fp.isItalic(),
        fp.isStrikeout(), fp.getTypeOffset(), fp.getUnderline());

    if (font == null) {
      font = createFont(app, fp);
    }

    HSSFCellUtil.setFont((HSSFCell) c, (HSSFWorkbook) wkb.getWorkbook(), (HSSFFont) font);

    return returnCss ? computeCssForCell(wkb, c) : null;
  }
}
