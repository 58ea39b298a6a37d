/*
 * Gives a cell the font described by the user's font preferences. The cell's own font attributes
 * are not read, so all eight attributes are replaced at once. A matching workbook font is reused,
 * or created when none exists.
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

public class MultipleFontAttributesChangesApplyer extends AbstractApplyer {

  @Override
  public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
    InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    FontProperties fp = retrieveFontPropsFromPref(app);
    // Every cell this is applied to with the same preferences ends up sharing one font record.
    Font font = wkb.findFont(fp.getBoldweight(), fp.getColor(), fp.getFontHeight(), fp.getFontName(), fp.isItalic(),
        fp.isStrikeout(), fp.getTypeOffset(), fp.getUnderline());
    if (font == null) {
      font = createFont(app, fp);
    }

    HSSFCellUtil.setFont((HSSFCell) c, (HSSFWorkbook) wkb.getWorkbook(), (HSSFFont) font);
    return returnCss ? computeCssForCell(wkb, c) : null;
  }

}
