/*
 * Builds an empty, pre-formatted HSSF grid: one sheet, an optional title row followed by a blank
 * row, an optional shaded header row, and then nbRows body rows of nbColumns bordered cells. The
 * title is the only cell that gets a value. Fonts are created first, then styles that look those
 * fonts up by the keys "title", "header" and "normal", and the row methods read those styles. The
 * rowNumber field is the shared row cursor; it is never reset, so a second call to
 * generateWorkbook on the same instance starts its rows where the first call stopped.
 */
package com.dradenia.generator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class WorkbookGenerator {

    private String title;
    private String sheetName = "Sheet1";
    private boolean headerRow;
    private boolean headerCol;
    private int nbColumns;
    private int nbRows;
    /**
     * Sheet.setDefaultColumnWidth takes this value as a number of characters.
     */
    private int defaultColumnWidth = 12;
    
    /**
     * Both maps are filled again for each generated workbook, because a font or style belongs to
     * the workbook that created it.
     */
    private Map<String,Font> fonts = new HashMap<String,Font>();
    private Map<String,CellStyle> styles = new HashMap<String,CellStyle>();
    
    /**
     * For example, with a title, a header row and 3 body rows, the title goes at row 0, row 1
     * stays empty, the header goes at row 2 and the body rows at 3 to 5.
     */
    private int rowNumber;
    
    public Workbook generateWorkbook() throws Exception {
        Workbook wkb = new HSSFWorkbook();
        // Must run before createStyles, which reads the fonts from this map.
        createFonts(wkb);
        createStyles(wkb);
        
        //add a worksheet
        Sheet sheet = wkb.createSheet(sheetName);
        sheet.setDefaultColumnWidth(defaultColumnWidth);

        // make a title row if a title was indicated, followed by an empty row
        if (isTitleRow()) {
            createTitleRow(wkb, sheet);
            // The second increment skips the spacer row; that row is never created, so it stays
            // empty.
            rowNumber++;rowNumber++;
        }
        
        if (isHeaderRow()) {
            createHeaderRow(wkb, sheet);
            rowNumber++;
        }
        
        for (int i = 0; i < nbRows; i++) {
            createNormalRow(wkb, sheet);
            rowNumber++;
        }

        return wkb;
    }

    /**
     * True only when both a header row and a header column are requested.
     */
    private boolean isBothHeader() {
        return isHeaderRow() && isHeaderCol();
    }
    
    private void createHeaderRow(Workbook wkb, Sheet sheet) {
        CellStyle styleHeader = styles.get("header");
        //add the header row
        Row row = sheet.createRow(rowNumber);
        // Each row gets the sheet's default height explicitly.
        row.setHeight(row.getSheet().getDefaultRowHeight());
        for (int col = 0; col < nbColumns; col++) {
            
            Cell cell = row.createCell(col);
            // When a header column is also shown, the top-left cell is created without any style,
            // so it is neither shaded nor bordered.
            if (col == 0) {
                // top left keeps no style when both headers are shown
                if (!isBothHeader()) {
                    cell.setCellStyle(styleHeader);
                }
            } else {
                cell.setCellStyle(styleHeader);
            }
        }
    }

    private void createFonts(Workbook wkb) {
        // Arguments are name, size, italic, bold: the title font is 14 pt italic bold, the header
        // font is 12 pt bold, and the normal font is 10 pt plain.
        fonts.put("title",  createFont(wkb, "Arial", 14, true , true));
        fonts.put("header", createFont(wkb, "Arial", 12, false, true));
        fonts.put("normal", createFont(wkb, "Arial", 10, false, false));
    }

    private void createStyles(Workbook wkb) {
        CellStyle style = wkb.createCellStyle();
        style.setFont(fonts.get("normal"));
        style.setBorderTop(CellStyle.BORDER_THIN);
        style.setBorderBottom(CellStyle.BORDER_THIN);
        style.setBorderLeft(CellStyle.BORDER_THIN);
        style.setBorderRight(CellStyle.BORDER_THIN);
        styles.put("normal", style);

        style = wkb.createCellStyle();
        style.setFont(fonts.get("title"));
        styles.put("title", style);

        style = wkb.createCellStyle();
        style.setFont(fonts.get("header"));
        style.setBorderTop(CellStyle.BORDER_THIN);
        style.setBorderBottom(CellStyle.BORDER_THIN);
        style.setBorderLeft(CellStyle.BORDER_THIN);
        style.setBorderRight(CellStyle.BORDER_THIN);
        // The grey fill only shows because the pattern on the next line is SOLID_FOREGROUND.
        style.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
        style.setFillPattern(CellStyle.SOLID_FOREGROUND);
        styles.put("header", style);
    }

    private void createNormalRow(Workbook wkb, Sheet sheet) {
        // With headerCol set, column 0 of every body row uses the header style, so headers line up
        // down the left edge.
        CellStyle styleHeader = styles.get("header");
        CellStyle style = styles.get("normal");
        
        // we add the rows and apply the style on each cells
        Row row = sheet.createRow(rowNumber);
        row.setHeight(row.getSheet().getDefaultRowHeight());
        // With nbColumns at 0, rows are created with no cells.
        for (int i = 0; i < nbColumns; i++) {
            Cell cell = row.createCell(i);
            if (isHeaderCol() && (i == 0)) {
                cell.setCellStyle(styleHeader);
            } else {
                cell.setCellStyle(style);
            }            
        }
    }
    
    private void createTitleRow(Workbook wkb, Sheet sheet) {
        CellStyle style = styles.get("title");

        Row row = sheet.createRow(rowNumber);
        row.setHeight(row.getSheet().getDefaultRowHeight());
        Cell cell = row.createCell(0);
        // Only reached when isTitleRow is true, so the value is never blank.
        cell.setCellValue(title);
        cell.setCellStyle(style);
    }
    
    /**
     * Protected so a subclass can change fonts; when bold is false, the weight is left at the font
     * default.
     */
    protected Font createFont(Workbook wkb, String fontName, int pointSize, boolean italic, boolean bold) {
        Font font = wkb.createFont();
        font.setFontName(fontName);
        font.setFontHeightInPoints((short) pointSize);
        font.setItalic(italic);
        if (bold) {
            font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        }
        
        return font;
    }

    /**
     * Null, empty or whitespace-only titles mean there is no title row and no spacer row.
     */
    public boolean isTitleRow() {
        return StringUtils.isNotBlank(title);
    }
    
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public int getNbColumns() {
        return nbColumns;
    }

    public void setNbColumns(int nbColumns) {
        this.nbColumns = nbColumns;
    }

    public int getNbRows() {
        return nbRows;
    }

    public void setNbRows(int nbRows) {
        this.nbRows = nbRows;
    }

    public int getDefaultColumnWidth() {
        return defaultColumnWidth;
    }

    public void setDefaultColumnWidth(int defaultColumnWidth) {
        this.defaultColumnWidth = defaultColumnWidth;
    }

    public boolean isHeaderRow() {
        return headerRow;
    }

    public void setHeaderRow(boolean headerRow) {
        this.headerRow = headerRow;
    }

    public boolean isHeaderCol() {
        return headerCol;
    }

    public void setHeaderCol(boolean headerCol) {
        this.headerCol = headerCol;
    }

}
