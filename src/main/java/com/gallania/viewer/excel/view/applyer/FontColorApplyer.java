/*
 * Changes a cell's font colour to the foreground colour preference while keeping every other font
 * attribute, then reuses or creates the matching workbook font.
 */
package com.gallania.viewer.excel.view.applyer;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.InMemoryWorkbookBin;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.view.applyer.font.FontProperties;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFCellUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Font;

public class FontColorApplyer extends AbstractApplyer {
    @Override
    public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        final FontProperties fp = retrieveFontPropsFromCell(wkb, c);

        // The preference gives an HTML colour code, which getExcelColorIdx turns into a workbook
        // colour index; this requires the workbook to be an InMemoryWorkbookBin.
        final String htmlColorCode = app.getColorPref("pref_foreground_color");
        // TODO: convert back to Excel color using nearest algo
        final short colorIdx = ((InMemoryWorkbookBin) wkb).getExcelColorIdx(htmlColorCode);
        fp.setColor(colorIdx);

        // retrieve relevant font or create it if not exist
        Font font = wkb.findFont(fp.getBoldweight(), fp.getColor(), fp.getFontHeight(), fp.getFontName(),
                fp.isItalic(), fp.isStrikeout(), fp.getTypeOffset(), fp.getUnderline());
        // A new font is added to the workbook only when findFont finds none with the same
        // attributes.
        if (font == null) {
            font = createFont(app, fp);
        }

        // setting cell's font
        HSSFCellUtil.setFont((HSSFCell) c, (HSSFWorkbook) wkb.getWorkbook(), (HSSFFont) font);

        return returnCss ? computeCssForCell(wkb, c) : null;
    }
}
