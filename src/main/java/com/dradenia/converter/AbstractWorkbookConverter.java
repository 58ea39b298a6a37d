/*
 * Turns sheet layout into rendering sizes. It picks the sheet to show, derives the displayed area
 * from a "sheetIndex!range" string, trims leading and trailing empty rows and columns, converts
 * row heights and column widths to pixels or points, and decides how many empty cells to the right
 * a long text may span. Trimming only records indices in the inherited hiddenRows and hiddenCols,
 * which the size methods check and report as zero, so hideRowsOrCols must run before sizes are
 * read. Sizes are multiplied by the inherited scaleFactor, and fractional formats use '.' as
 * decimal separator whatever the locale.
 */
package com.dradenia.converter;

import com.dradenia.tags.workbook.model.CellSpanInfos;
import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.SheetArea;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.AreaReference;
import org.apache.poi.ss.util.CellReference;

public class AbstractWorkbookConverter extends AbstractGenericWkbConverter {
    /**
     * Width divisor for a column whose width equals the sheet default, which getColumnWidth
     * reports as getDefaultColumnWidth() times 256; for example a default of 8 gives 2048, and
     * 2048 / 32 is 64 pixels at a scaleFactor of 1.
     */
    private static final float PX_DEFAULT = 32;

    /** Width divisor used for a column whose width differs from the sheet default. */
    private static final float PX_MODIFIED = 36.56F;

    /** Divisor converting a row height in twips to pixels. */
    private static final int PX_ROW = 15;

    /**
     * Each trim runs only when its own flag is set, and row and column trims are independent, so
     * enabling only one end leaves the other end untouched.
     */
    public void hideRowsOrCols(InMemoryWorkbook wkb) {
        if (hideEmptyFirstRows) {
            hideEmptyFirstRows(wkb);
        }

        if (hideEmptyLastRows) {
            hideEmptyLastRows(wkb);
        }

        if (hideEmptyFirstCols) {
            hideEmptyFirstCols(wkb);
        }

        if (hideEmptyLastCols) {
            hideEmptyLastCols(wkb);
        }
    }

    /**
     * Search from the first row until finding a non blank line to be hidden.
     */
    public void hideEmptyFirstRows(InMemoryWorkbook wkb) {
        Sheet sheet = getSheetToDisplay(wkb);

        int lastRowNumber = sheet.getLastRowNum();
        // Walks down from row 0 and stops at the first non-empty row; with rows 0 and 1 empty and
        // data in row 2, only 0 and 1 are hidden. getRow gives null for a row never defined, and
        // that null goes to isEmptyRow as is.
        for (int i = 0; i <= lastRowNumber; i++) {
            Row row = sheet.getRow(i);

            boolean isEmptyRow = wkb.isEmptyRow(row);
            if (isEmptyRow) {
                hiddenRows.add(i);
            } else {
                break;
            }
        }
    }

    /**
     * Search from the last row until finding a non blank line to be hidden.
     */
    public void hideEmptyLastRows(InMemoryWorkbook wkb) {
        Sheet sheet = getSheetToDisplay(wkb);

        int lastRowNumber = sheet.getLastRowNum();
        // Mirror of the loop above, walking up from the last row; on a sheet where every row is
        // empty, both loops add every index.
        for (int i = lastRowNumber; i >= 0; i--) {
            Row row = sheet.getRow(i);

            boolean isEmptyRow = wkb.isEmptyRow(row);
            if (isEmptyRow) {
                hiddenRows.add(i);
            } else {
                break;
            }
        }
    }

    /**
     * Search from the first column until finding a non blank column to be hidden
     */
    public void hideEmptyFirstCols(InMemoryWorkbook wkb) {
        Sheet sheet = getSheetToDisplay(wkb);

        int lastColNum = wkb.getMaxColIndex(sheet);
        // The column bound comes from wkb.getMaxColIndex, and scanning stops at the first column
        // that isEmptyColumn rejects.
        for (int i = 0; i <= lastColNum; i++) {
            boolean isEmptyColumn = wkb.isEmptyColumn(sheet, i);
            if (isEmptyColumn) {
                hiddenCols.add(i);
            } else {
                break;
            }
        }
    }

    /**
     * Search from the last column until finding a non blank column to be hidden
     */
    public void hideEmptyLastCols(InMemoryWorkbook wkb) {
        Sheet sheet = getSheetToDisplay(wkb);

        int lastColNum = wkb.getMaxColIndex(sheet);
        for (int i = lastColNum; i >= 0; i--) {
            boolean isEmptyColumn = wkb.isEmptyColumn(sheet, i);
            if (isEmptyColumn) {
                hiddenCols.add(i);
            } else {
                break;
            }
        }
    }

    protected Sheet getSheetToDisplay(InMemoryWorkbook wkb) {
        Sheet sheet;
        // An area reference in cellsToDisplay overrides worksheetToDisplay: the text before '!' is
        // parsed as a zero-based sheet index, so "2!B3:D9" selects the third sheet, and a
        // non-numeric prefix throws NumberFormatException.
        if (isAreaReferenceSpecified()) {
            int sheetIndex = Integer.parseInt(StringUtils.split(cellsToDisplay, "!")[0]);
            sheet = wkb.getWorkbook().getSheetAt(sheetIndex);
        } else {
            sheet = wkb.getWorkbook().getSheetAt(worksheetToDisplay);
        }
        return sheet;
    }

    protected String getRowHeightInPixels(Row row) {
        String s;

        if (row == null) {
            s = "0";
        } else {
            // A row trimmed by the hide methods reports zero height, the same as a row that does
            // not exist.
            if (hiddenRows.contains(row.getRowNum())) {
                s = "0";
            } else {
                // Change decimal separator to point to prevent 1,5 instead of 1.5
                DecimalFormatSymbols decSymbol = new DecimalFormatSymbols();
                decSymbol.setDecimalSeparator('.');
                DecimalFormat fmtPixels = new DecimalFormat("0", decSymbol);

                // Twips divided by 15 gives pixels (20 twips per point, 0.75 point per pixel); for
                // example 300 twips at scaleFactor 1 formats as "20", with the pattern "0"
                // rounding away any fraction.
                s = fmtPixels.format(row.getHeight() / (double) PX_ROW * scaleFactor);
            }
        }

        return s;
    }

    protected String getRowHeightInPoints(Row row) {
        String s;

        if (row == null) {
            s = "0";
        } else {
            if (hiddenRows.contains(row.getRowNum())) {
                s = "0";
            } else {
                // Change decimal separator to point to prevent 1,5 instead of 1.5
                DecimalFormatSymbols decSymbol = new DecimalFormatSymbols();
                decSymbol.setDecimalSeparator('.');
                DecimalFormat fmtPoints = new DecimalFormat("0.0", decSymbol);
                // getHeightInPoints already converts from twips, so only scaleFactor applies; 15
                // points at a scale of 1.5 gives "22.5".
                s = fmtPoints.format(row.getHeightInPoints() * scaleFactor);
            }
        }

        return s;
    }

    protected boolean hasEditableCells(Row row) {
        boolean res;

        // Outside edit mode nothing is editable; otherwise the first cell whose style is not
        // locked makes the row editable and ends the scan.
        if (!editMode || row == null) {
            res = false;
        } else {
            res = false;
            for (Iterator<Cell> iterator = row.iterator(); iterator.hasNext();) {
                Cell cell = iterator.next();
                if (!cell.getCellStyle().getLocked()) {
                    res = true;
                    break;
                }
            }
        }

        return res;
    }

    public int getTotalTableWidthInPixels(Sheet sheet, SheetArea sheetArea) {
        int total = 0;

        // Widths are read from the first row the sheet iterator returns, so the sheet needs at
        // least one row or next() throws NoSuchElementException; missing cells in that row are
        // created only to carry a column index, which adds them to the sheet.
        Row row = sheet.iterator().next();
        for (int i = sheetArea.getColMin(); i <= sheetArea.getColMax(); i++) {
            Cell cell = row.getCell(i);
            if (cell == null) {
                cell = row.createCell(i);
            }
            total += getColumnWidthInPixels(cell);
        }

        return total;
    }

    public String getTotalTableWidthInPoints(Sheet sheet, SheetArea sheetArea) {
        double total = 0;

        Row row = sheet.iterator().next();
        for (int i = sheetArea.getColMin(); i <= sheetArea.getColMax(); i++) {
            Cell cell = row.getCell(i);
            if (cell == null) {
                cell = row.createCell(i);
            }
            total += getColumnWidthInPoints(cell);
        }

        // Rounds the sum to one decimal before formatting: 123.456 becomes 1234.56, rounds to 1235
        // and gives "123.5".
        double totalWidthInPoints = (Math.round(total * 10)) / 10.0;
        // Change decimal separator to point to prevent 1,5 instead of 1.5
        DecimalFormatSymbols decSymbol = new DecimalFormatSymbols();
        decSymbol.setDecimalSeparator('.');
        DecimalFormat fmtPoints = new DecimalFormat("0.0", decSymbol);
        return fmtPoints.format(totalWidthInPoints);
    }

    public int getColumnWidthInPixels(Cell cell) {
        int i;

        int column = cell.getColumnIndex();
        // Columns trimmed by this class and columns hidden in the sheet itself both measure zero.
        if (hiddenCols.contains(column)) {
            i = 0;
        } else {
            Sheet sheet = cell.getSheet();
            if (sheet.isColumnHidden(column)) {
                i = 0;
            } else {
                int cw = sheet.getColumnWidth(column);
                float px = getPixelWidth(sheet, column);
                // Example: a non-default width of 3000 divided by PX_MODIFIED gives about 82.06,
                // rounded to 82 pixels at scaleFactor 1.
                i = Math.round(cw / px * scaleFactor);
            }
        }

        return i;
    }

    private float getPixelWidth(Sheet sheet, int column) {
        // Only an exact match with the default width selects PX_DEFAULT; any other width, however
        // close, uses PX_MODIFIED.
        int def = sheet.getDefaultColumnWidth() * 256;
        int cw = sheet.getColumnWidth(column);
        if (cw == def) return PX_DEFAULT;
        else return PX_MODIFIED;
    }

    public double getColumnWidthInPoints(Cell cell) {
        double d;

        if (hiddenCols.contains(cell.getColumnIndex())) {
            d = 0;
        } else {
            Sheet sheet = cell.getSheet();
            if (sheet.isColumnHidden(cell.getColumnIndex())) {
                d = 0;
            } else {
                CellStyle style = cell.getCellStyle();
                Font font = sheet.getWorkbook().getFontAt(style.getFontIndex());
                font.getFontHeightInPoints();

                int columnWidthInTwips = sheet.getColumnWidth(cell.getColumnIndex());
                // Scales the column width by the font size of this cell's style: a width of 2048
                // with a 10-point font gives 2048 * 0.59 * 10 / 256 = 47.2 points at scaleFactor
                // 1, so one column can report different widths for cells with different fonts.
                d = (columnWidthInTwips * 0.59) * font.getFontHeightInPoints() / 256 * scaleFactor;
            }
        }
        return d;
    }
    
    public String getColumnWidthInPointsStr(Cell cell) {
        double columnWidthInPoints = getColumnWidthInPoints(cell);
        
        // Same one-decimal rounding and '.' formatting as getTotalTableWidthInPoints, applied to a
        // single column.
        columnWidthInPoints = (Math.round(columnWidthInPoints * 10)) / 10.0;
        // Change decimal separator to point to prevent 1,5 instead of 1.5
        DecimalFormatSymbols decSymbol = new DecimalFormatSymbols();
        decSymbol.setDecimalSeparator('.');
        DecimalFormat fmtPoints = new DecimalFormat("0.0", decSymbol);
        return fmtPoints.format(columnWidthInPoints);
    }

    protected int getColumnWidthInTwips(Cell cell) {
        int columnWidthInTwips;

        // Returns the raw getColumnWidth value, or 0 for trimmed or hidden columns, with no
        // scaleFactor applied.
        if (hiddenCols.contains(cell.getColumnIndex())) {
            columnWidthInTwips = 0;
        } else {
            Sheet sheet = cell.getSheet();
            if (sheet.isColumnHidden(cell.getColumnIndex())) {
                columnWidthInTwips = 0;
            } else {
                columnWidthInTwips = sheet.getColumnWidth(cell.getColumnIndex());
            }
        }

        return columnWidthInTwips;
    }

    protected CellSpanInfos computeCellSpanInfos(InMemoryWorkbook wkb, Cell cell, SheetArea sheetArea) throws Exception {
        // A cell inside a merged region takes that region's span as is; only other cells go
        // through the overflow checks below, and each early branch returns null to mean no span.
        CellSpanInfos cellSpanInfos = wkb.getSpanInfosOfMergedRegion(cell);
        if (cellSpanInfos == null) {
            if (cell.getCellStyle().getWrapText()) {
                // cannot merge things with wrapping
                cellSpanInfos = null;
            } else if (cell.getCellStyle().getBorderRight() != 0) {
                // do not merge if current cell has a border on right
                cellSpanInfos = null;
            } else if (wkb.isCellAtRightHasBorder(cell)) {
                // do not merge if next cell has a border also
                cellSpanInfos = null;
            } else if (wkb.isCellAtRightHasValue(cell)) {
                // save money of contentWidth computation
                cellSpanInfos = null;
            } else if (StringUtils.isBlank(wkb.getCellValue(cell))) {
                cellSpanInfos = null; // useless !
            } else {
                // check if not an already huge content
                int cellWidthInTwips = wkb.getWidthInTwips(cell);
                int contentWidthInTwips = wkb.getContentWidthInTwips(cell);
                // Spanning starts only when content exceeds the cell by more than 10 percent: a
                // 2000-wide cell with 2200 of content stays single, while 2300 spans.
                if (contentWidthInTwips <= cellWidthInTwips * 1.10) {
                    cellSpanInfos = null; // no match
                } else {
                    int colspan = 1;

                    Cell currCell = cell;
                    int totalWidth = wkb.getWidthInTwips(currCell);
                    // Absorbs blank neighbours without a left border up to the area's last column,
                    // stopping once the total reaches 1.5 times the content width or an absorbed
                    // cell has a right border. With content 3000 and cells 2000 wide, the second
                    // cell makes 4000, still under 4500, so the loop goes on; the third makes 6000
                    // and stops with colspan 3.
                    while (currCell.getColumnIndex() < sheetArea.getColMax()) {
                        currCell = wkb.getCellAtRight(currCell, true);
                        if (currCell.getCellStyle().getBorderLeft() != 0 || !StringUtils.isBlank(wkb.getCellValue(currCell))) {
                            break;
                        }

                        colspan++;
                        totalWidth += wkb.getWidthInTwips(currCell);
                        if (contentWidthInTwips * 1.5 > totalWidth) {
                            if (currCell.getCellStyle().getBorderRight() != 0) {
                                break;
                            }
                            continue;
                        }

                        break;
                    }

                    // The span covers colspan columns of this single row; colspan stays 1 when the
                    // cell already sits at colMax or its first neighbour is rejected.
                    cellSpanInfos = new CellSpanInfos(colspan, 1);
                }
            }
        }

        return cellSpanInfos;
    }

    /**
     * Compute the sheetArea from defined property cellsToDisplay (sheet index and cells) such as eg: 0!A6:I48.
     * 
     * @param wkb
     * @return
     * @throws Exception A NumberFormatException is thrown if referenced sheet index in cellsToDisplay is not a valid number.
     */
    protected SheetArea computeSheetArea(InMemoryWorkbook wkb) throws Exception {
        // Splits "0!A6:I48" into the sheet index and the cell range, then rebuilds the reference
        // with the sheet's actual name so AreaReference resolves it on that sheet.
        String s[] = StringUtils.split(cellsToDisplay, "!");

        int sheetIndex = Integer.parseInt(s[0]);
        String sheetName = wkb.getWorkbook().getSheetName(sheetIndex);

        String cells = s[1];
        AreaReference aref = new AreaReference(sheetName + "!" + cells);

        // Get the top left and bottom right
        CellReference[] crefs = aref.getAllReferencedCells();
        int minRow = Integer.MAX_VALUE;
        int maxRow = 0;
        int minCol = Integer.MAX_VALUE;
        int maxCol = 0;

        // Scans every referenced cell for the extreme rows and columns, all zero-based: "A6:I48"
        // gives rows 5 to 47 and columns 0 to 8, after visiting 43 × 9 = 387 references.
        for (int i = 0; i < crefs.length; i++) {
            if (crefs[i].getRow() < minRow) {
                minRow = crefs[i].getRow();
            }
            if (crefs[i].getRow() > maxRow) {
                maxRow = crefs[i].getRow();
            }
            if (crefs[i].getCol() > maxCol) {
                maxCol = crefs[i].getCol();
            }
            if (crefs[i].getCol() < minCol) {
                minCol = crefs[i].getCol();
            }
        }

        return new SheetArea(minRow, maxRow, minCol, maxCol);
    }

    /**
     * Delegates with the merged-region test done by wkb; callers that already know the answer can
     * use the four-argument form and skip that lookup.
     */
    protected float computeNumberOfLines(Cell cell, Font font, InMemoryWorkbook wkb) {
        return computeNumberOfLines(cell, font, wkb, wkb.isPartOfMergedRegion(cell));
    }

    /**
     * Estimates how many text lines fit in the cell: available height in points divided by the
     * font height, times 0.8; a 30-point row with a 10-point font gives 3 × 0.8 = 2.4 lines.
     */
    protected float computeNumberOfLines(Cell cell, Font font, InMemoryWorkbook wkb, boolean isPartOfMergedRegion) {
        float totalHeight = cell.getRow().getHeightInPoints();
        if (isPartOfMergedRegion) {
            Cell topRightCell = wkb.getTopRightCornerOfMergedRegion(cell);
            Cell bottomLeftCell = wkb.getBottomLeftCornerOfMergedRegion(cell);

            Sheet sheet = topRightCell.getSheet();
            int rowNumTop = topRightCell.getRowIndex();
            int rowNumBottom = bottomLeftCell.getRowIndex();
            // the region's rows include the cell's own row
            totalHeight = 0;
            // For a merged cell the height is the sum over every row from the region's top corner
            // down to its bottom corner; getRow returns null for an undefined row, so each of
            // those rows has to exist.
            for (int i = rowNumTop; i <= rowNumBottom; i++) {
                totalHeight += sheet.getRow(i).getHeightInPoints();
            }
        }

        // .8 fits better
        return totalHeight / font.getFontHeightInPoints() * .8F;
    }
}
