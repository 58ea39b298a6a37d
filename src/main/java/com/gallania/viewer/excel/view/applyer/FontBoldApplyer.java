/*
 * Makes a cell bold and tests whether a rectangular range is entirely bold. applyChangesToModel
 * copies the cell's current font and forces a bold weight. It reuses an identical workbook font
 * when findFont returns one, otherwise creates it, and assigns the font through HSSFCellUtil.
 * isAllCellBoldInRange reads fonts directly from the displayed sheet.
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
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class FontBoldApplyer extends AbstractApplyer {
    @Override
    public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        final FontProperties fp = retrieveFontPropsFromCell(wkb, c);
        // Bold is set unconditionally, unlike the toggle applyer, so an already bold cell keeps
        // its weight.
        fp.setBoldweight(Font.BOLDWEIGHT_BOLD);

        // retrieve relevant font or create it if not exist
        Font font = wkb.findFont(fp.getBoldweight(), fp.getColor(), fp.getFontHeight(), fp.getFontName(),
                fp.isItalic(), fp.isStrikeout(), fp.getTypeOffset(), fp.getUnderline());
        // Reusing a found font avoids adding another font record, since createFont always adds
        // one.
        if (font == null) {
            font = createFont(app, fp);
        }

        // setting cell's font
        HSSFCellUtil.setFont((HSSFCell) c, (HSSFWorkbook) wkb.getWorkbook(), (HSSFFont) font);

        return returnCss ? computeCssForCell(wkb, c) : null;
    }

    // ====================================================================================
    public static boolean isAllCellBoldInRange(ExcelViewerApplication app, Cell topLeftCell, Cell bottomRightCell) {
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();

        // retrieving current sheet
        final Sheet sheet = wkb.getWorkbook().getSheetAt(app.getDisplayedSheet());

        // looping through range, if we faced at least one non-bold cell then false
        for (int r = topLeftCell.getRowIndex(); r <= bottomRightCell.getRowIndex(); r++) {
            // Rows and cells are used without null checks, so every row and column in the range
            // must already exist on the sheet.
            Row row = sheet.getRow(r);

            for (int c = topLeftCell.getColumnIndex(); c <= bottomRightCell.getColumnIndex(); c++) {
                Cell cell = row.getCell(c);
                Font font = wkb.getWorkbook().getFontAt(cell.getCellStyle().getFontIndex());
                // Only BOLDWEIGHT_NORMAL counts as not bold. Bounds are inclusive, and a top-left
                // below or right of the bottom-right skips the loops and returns true.
                if (font.getBoldweight() == Font.BOLDWEIGHT_NORMAL) {
                    return false;
                }
            }
        }

        // so we found no non-bold cell in range => range is all bold cells
        return true;
    }
}
