/*
 * Sets italic on a cell's font and leaves its other font attributes as they were. It can also
 * check whether every cell in a range is already italic. The cell's current font properties are
 * copied and italic is turned on. A workbook font with that exact attribute set is reused, or
 * created if none exists, and then assigned to the cell.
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

public class FontItalicApplyer extends AbstractApplyer {

  @Override
  public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
    InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    FontProperties fp = retrieveFontPropsFromCell(wkb, c);
    fp.setItalic(true);
    // Reusing a font that matches all eight attributes stops each call from adding another font
    // record to the workbook.
    Font font = wkb.findFont(fp.getBoldweight(), fp.getColor(), fp.getFontHeight(), fp.getFontName(), fp.isItalic(),
        fp.isStrikeout(), fp.getTypeOffset(), fp.getUnderline());
    if (font == null) {
      font = createFont(app, fp);
    }

    HSSFCellUtil.setFont((HSSFCell) c, (HSSFWorkbook) wkb.getWorkbook(), (HSSFFont) font);
    
    return returnCss ? computeCssForCell(wkb, c) : null;
  }

  public static boolean isAllCellItalicInRange(ExcelViewerApplication app, Cell topLeftCell, Cell bottomRightCell) {
    InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    Sheet sheet = wkb.getWorkbook().getSheetAt(app.getDisplayedSheet());
    // Both bounds are inclusive, and the first non-italic cell returns false. For the range B2 to
    // C3, the cells are checked in the order B2, C2, B3, C3.
    for (int r = topLeftCell.getRowIndex(); r <= bottomRightCell.getRowIndex(); r++) {
      Row row = sheet.getRow(r);
      for (int c = topLeftCell.getColumnIndex(); c <= bottomRightCell.getColumnIndex(); c++) {
        Cell cell = row.getCell(c);
        Font font = wkb.getWorkbook().getFontAt(cell.getCellStyle().getFontIndex());
        if (!font.getItalic()) {
          return false;
        }
      }
    }
    return true;
  }

}
