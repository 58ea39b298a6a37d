/*
 * Flips a cell's font between normal and bold weight, reusing an identical workbook font or
 * creating one, and assigns it to the cell.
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

public class FontBoldToggleApplyer extends AbstractApplyer {
    @Override
    public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        // Every other attribute is copied from the cell, so only the weight changes: exactly
        // BOLDWEIGHT_NORMAL becomes bold, and any other weight becomes normal.
        final FontProperties fp = retrieveFontPropsFromCell(wkb, c);

        // toggle bold
        if (fp.getBoldweight() == Font.BOLDWEIGHT_NORMAL)
            fp.setBoldweight(Font.BOLDWEIGHT_BOLD);
        else
            fp.setBoldweight(Font.BOLDWEIGHT_NORMAL);

        // retrieve relevant font or create it if not exist
        Font font = wkb.findFont(fp.getBoldweight(), fp.getColor(), fp.getFontHeight(), fp.getFontName(),
                fp.isItalic(), fp.isStrikeout(), fp.getTypeOffset(), fp.getUnderline());
        if (font == null) {
            font = createFont(app, fp);
        }

        // setting cell's font
        HSSFCellUtil.setFont((HSSFCell) c, (HSSFWorkbook) wkb.getWorkbook(), (HSSFFont) font);

        return returnCss ? computeCssForCell(wkb, c) : null;
    }
}
