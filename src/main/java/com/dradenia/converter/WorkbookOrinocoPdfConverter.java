/*
 * Lays out a rectangular area of one worksheet as one table in a PDF document written through the
 * orinoco library. convert picks the configured area or the whole used range. processWorksheet
 * then derives the column widths and alignments once, from the first row. For each visible,
 * unfiltered row it writes every cell with a Helvetica font matching the cell style, the cell's
 * borders and its column span, then ends the row with writeRow. The table and document are closed
 * after the last row.
 */
package com.dradenia.converter;

import com.dradenia.tags.workbook.model.CellSpanInfos;
import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.SheetArea;

import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import orinoco.Alignment;
import orinoco.Column;
import orinoco.Document;
import orinoco.PDFWriter;
import orinoco.Paper;
import orinoco.Table;
import orinoco.TextWriter;

public class WorkbookOrinocoPdfConverter extends AbstractWorkbookConverter {
    /**
     * Page format for the document; it must be set before convert, since it is read when the
     * Document is created.
     */
    private Paper paper = Paper.LETTER_LANDSCAPE;

    public void convert(PDFWriter writer, InMemoryWorkbook wkb) throws Exception {
        if (isAreaReferenceSpecified()) {
            SheetArea sheetArea = computeSheetArea(wkb);
            processWorksheet(writer, wkb, sheetArea);
        } else {
            Sheet sheet = getSheetToDisplay(wkb);
            int maxRow = sheet.getLastRowNum();
            int maxCol = wkb.getMaxColIndex(sheet);
            // Without an area reference, rows run from the sheet's first to last row number and
            // columns from 0 to the workbook's widest column index.
            SheetArea sheetArea = new SheetArea(sheet.getFirstRowNum(), maxRow, 0, maxCol);
            processWorksheet(writer, wkb, sheetArea);
        }
    }

    protected void processWorksheet(PDFWriter writer, InMemoryWorkbook wkb, SheetArea sheetArea) throws Exception {
        Sheet sheet = getSheetToDisplay(wkb);
        Iterator<Row> rowsIter = sheet.rowIterator();
        // An empty sheet returns before the Document is opened, so nothing is written to the
        // PDFWriter.
        if (rowsIter == null || !rowsIter.hasNext()) {
            return;
        }

        int i;
        int nbColumns = sheetArea.getNbCols();

        double[] pdfColsWidths = new double[nbColumns];
        Column[] cols = new Column[nbColumns];
        // Only the first physical row supplies widths and alignment for the whole table; its
        // missing cells are created so every column has a style to read.
        Row firstRow = rowsIter.next();
        for (i = 0; i < nbColumns; i++) {
            Cell cell = firstRow.getCell(sheetArea.getColMin() + i);
            if (cell == null) {
                cell = firstRow.createCell(sheetArea.getColMin() + i);
            }

            // Dividing by 72 turns points into inches before scaling by 2.15, with a floor of 0.9.
            // For example, 64 pt gives 1.91, while 20 pt gives 0.597, which is raised to 0.9.
            double colWidth = getColumnWidthInPoints(cell) / 72D * 2.15;
            pdfColsWidths[i] = Math.max(.9, colWidth);

            cols[i] = new Column(pdfColsWidths[i], getHorizAlign(wkb, cell));
        }

        Document doc = new Document(paper, writer);
        doc.open();

        Table table = doc.createTable(cols);
        table.setColumnSpacing(0.25);
        table.setRowSpacing(0.25);
        table.addCells();

        // Rows are counted inclusively, so rows 0..9 give 10 and the last row reports 9/10*99 =
        // 89.1.
        int nbRows = sheetArea.getRowMax() - sheetArea.getRowMin() + 1;

        for (i = sheetArea.getRowMin(); i <= sheetArea.getRowMax(); i++) {
            if (progress != null) {
                // below 99 while rows are written: 100 is told once the document is closed
                float percent = ((i - sheetArea.getRowMin()) / (float) nbRows) * 99;
                progress.updateProgress(ConvertionStepEnum.PROCESSING_ROWS, percent);
            }

            // Filtered and zero-height rows are left out. Missing rows and cells are created so
            // every remaining index fills all its table columns.
            if (wkb.getFilteredRows().contains(i)) {
                continue;
            }

            Row row = sheet.getRow(i);
            if (row != null && row.getZeroHeight()) {
                continue;
            }

            if (row == null) {
                row = sheet.createRow(i);
            }

            for (int j = sheetArea.getColMin(); j <= sheetArea.getColMax(); j++) {
                Cell cell = row.getCell(j);
                if (cell == null) {
                    cell = row.createCell(j);
                }

                String txt = wkb.getCellValue(cell);
                CellSpanInfos cellSpanInfos = computeCellSpanInfos(wkb, cell, sheetArea);

                CellStyle cellStyle = cell.getCellStyle();
                Font font = wkb.getWorkbook().getFontAt(cellStyle.getFontIndex());

                // The point size is scaled and rounded, so an 11 pt font with scaleFactor 0.8
                // becomes 8.8 and then 9.
                int fontHeightInPt = (int) Math.round((double) font.getFontHeightInPoints() * scaleFactor);

                boolean isBold = font.getBoldweight() == Font.BOLDWEIGHT_BOLD;
                boolean isItalic = font.getItalic();

                // Every cell uses the Helvetica family whatever the sheet font is; only the bold
                // and italic flags pick the variant.
                orinoco.Font orinocoFont = new orinoco.Font(orinoco.Font.HELVETICA, fontHeightInPt);
                if(isItalic && isBold) {
                    orinocoFont = new orinoco.Font(orinoco.Font.HELVETICA_BOLD_ITALIC, fontHeightInPt);
                } else if(isItalic) {
                    orinocoFont = new orinoco.Font(orinoco.Font.HELVETICA_ITALIC, fontHeightInPt);
                } else if(isBold) {
                    orinocoFont = new orinoco.Font(orinoco.Font.HELVETICA_BOLD, fontHeightInPt);
                }

                // Any border style other than none counts as a border; the line style and colour
                // are not passed on.
                boolean isBorderTop = cellStyle.getBorderTop() != CellStyle.BORDER_NONE;
                boolean isBorderBottom = cellStyle.getBorderBottom() != CellStyle.BORDER_NONE;
                boolean isBorderLeft = cellStyle.getBorderLeft() != CellStyle.BORDER_NONE;
                boolean isBorderRight = cellStyle.getBorderRight() != CellStyle.BORDER_NONE;

                TextWriter tw;
                // The column index is relative to the area, so column colMin maps to table column
                // 0.
                if (cellSpanInfos != null && cellSpanInfos.getColspan() > 1) {
                    tw = table.getCellWriter(j - sheetArea.getColMin(), cellSpanInfos.getColspan(), isBorderTop, isBorderBottom, isBorderLeft, isBorderRight);
                } else {
                    tw = table.getCellWriter(j - sheetArea.getColMin(), 1, isBorderTop, isBorderBottom, isBorderLeft, isBorderRight);
                }

                // When no writer is returned the cell's text is dropped, but the loop still
                // advances past any span.
                if (tw != null) {
                    tw.write(txt, orinocoFont);
                }

                // skip columns if needed
                if (cellSpanInfos != null && cellSpanInfos.getColspan() > 1) {
                    // Columns covered by a span are not written again: a colspan of 3 at j=2 sets
                    // j to 4, and the loop increment moves on to 5.
                    j += cellSpanInfos.getColspan() - 1;
                }
            }

            table.writeRow();
        }

        table.close();
        doc.close();
        if (progress != null) {
            progress.updateProgress(ConvertionStepEnum.PROCESSING_ROWS, 100);
        }
    }

    /**
     * The style's alignment code is compared with HorizontalAlignment ordinals. Explicit centre,
     * left and right map directly, and any other value, such as general, puts numeric cells to the
     * right and all other cells to the left.
     */
    protected Alignment getHorizAlign(InMemoryWorkbook wkb, Cell cell) {
        CellStyle style = cell.getCellStyle();
        int alignment = style.getAlignment();

        return HorizontalAlignment.CENTER.ordinal() == alignment ? Alignment.CENTRE :
                HorizontalAlignment.LEFT.ordinal() == alignment ? Alignment.LEFT :
                HorizontalAlignment.RIGHT.ordinal() == alignment ? Alignment.RIGHT :
                wkb.isNumericCell(cell) ? Alignment.RIGHT :
                Alignment.LEFT;
    }

    public Paper getPaper() {
        return paper;
    }

    public void setPaper(Paper paper) {
        this.paper = paper;
    }

}
