/*
 * Renders a rectangular area of one worksheet as HTML tables spread over one or more files.
 * convert fixes the area, either the configured reference or the whole used range, and passes it
 * to processWorksheet. processWorksheet writes each visible row into a table and starts a new file
 * every maxRowsPerPage rows, each with the same pageStart, table opening and optional repeated
 * header row. After every file is closed, processAllPagesNavigation reopens each one and fills in
 * navigation placeholders that depend on the final page count. The fields are configuration read
 * during conversion, so the setters must be called before convert.
 */
package com.dradenia.converter;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.SheetArea;
import com.dradenia.web.utils.BrowserInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public class WorkbookFastHtmlConverter extends AbstractWorkbookConverter {
    /**
     * When false, browsers other than Internet Explorer get border-spacing:0 instead of
     * border-collapse:collapse; Internet Explorer keeps collapse either way.
     */
    protected boolean borderCollapse = true;
    /**
     * Written at the top of every page file; it and pageEnd may carry placeholders such as
     * <PREVIOUS> or <NB_PAGES>, which are filled in only after all pages exist.
     */
    protected String pageStart;
    protected String pageEnd;
    /**
     * When true, the first written row is emitted with th cells and written again at the top of
     * every later page.
     */
    protected boolean isHeaderRow;
    /**
     * Must be non-null when convert runs, because processSheetBegin queries it for every page.
     */
    protected BrowserInfo browserInfo;
    /**
     * Must be positive: it divides the page-break test, and zero would throw ArithmeticException
     * at the first row index other than 0.
     */
    protected int maxRowsPerPage;

    public void convert(String htmlFullFileName, InMemoryWorkbook wkb) throws Exception {
        // Formula display and row or column hiding are applied to the workbook before any area is
        // computed or any cell is read.
        wkb.setShowFormula(showFormula);

        hideRowsOrCols(wkb);

        if (isAreaReferenceSpecified()) {
            SheetArea sheetArea = computeSheetArea(wkb);
            processWorksheet(htmlFullFileName, wkb, sheetArea);
        } else {
            Sheet sheet = getSheetToDisplay(wkb);
            int maxRow = sheet.getLastRowNum();
            int maxCol = wkb.getMaxColIndex(sheet);
            // Without an area reference the whole used range is taken: rows from the sheet's first
            // to last row number, and columns from 0 to the workbook's widest column index.
            SheetArea sheetArea = new SheetArea(sheet.getFirstRowNum(), maxRow, 0, maxCol);
            processWorksheet(htmlFullFileName, wkb, sheetArea);
        }
    }

    protected void processWorksheet(String htmlFullFileName, InMemoryWorkbook wkb, SheetArea sheetArea) throws Exception {
        Sheet sheet = getSheetToDisplay(wkb);
        Iterator<Row> rowsIter = sheet.rowIterator();
        // A sheet without rows produces no file at all, so neither pages nor the navigation pass
        // happen.
        if (rowsIter == null || !rowsIter.hasNext()) {
            return;
        }

        String firstHtmlRow = null;
        Writer w = new BufferedWriter(new FileWriter(htmlFullFileName));
        w.write(pageStart);
        processSheetBegin(browserInfo, w, sheet, sheetArea);

        // Used only for progress: for rows 10..20 it is 10, so row 20 reports 100 percent.
        int nbRows = sheetArea.getRowMax() - sheetArea.getRowMin();

        int page = 1;
        for (int i = sheetArea.getRowMin(); i <= sheetArea.getRowMax(); i++) {
            if (progress != null) {
                float percent = ((i - sheetArea.getRowMin()) / (float) nbRows) * 100;
                progress.updateProgress(ConvertionStepEnum.PROCESSING_ROWS, percent);
            }

            Row row = sheet.getRow(i);
            if (row != null && row.getZeroHeight()) {
                continue;
            }

            // Missing rows and cells are created in the sheet so that every index in the area
            // yields a full tr, keeping the grid aligned with the col definitions.
            if (row == null) {
                row = sheet.createRow(i);
            }

            // The row is built in memory first so that, when it is the header, its markup can be
            // rewritten to th before it reaches the file.
            Writer rowWriter = new StringWriter();
            processRowBegin(rowWriter, row);

            for (int j = sheetArea.getColMin(); j <= sheetArea.getColMax(); j++) {
                Cell cell = row.getCell(j);
                if (cell == null) {
                    cell = row.createCell(j);
                }
                String cellId = wkb.getCellId(cell);
                writeCell(rowWriter, wkb, cell, cellId, sheetArea);
            }

            processRowEnd(rowWriter, row);

            // Set once, from the first row actually written, because hidden rows were skipped
            // above; it stays null when isHeaderRow is false.
            if (firstHtmlRow == null && isHeaderRow) {
                // cells are written as "<td id=...>", so match the tag name without its closing bracket
                firstHtmlRow = StringUtils.replace(rowWriter.toString(), "<td", "<th");
                firstHtmlRow = StringUtils.replace(firstHtmlRow, "</td>", "</th>");

                w.write(firstHtmlRow);
            } else {
                w.write(rowWriter.toString());
            }

            // are we at the end of page ?
            if (i != 0 && (i % maxRowsPerPage) == 0 && i < sheetArea.getRowMax()) {
                // The current page gets its full closing markup and is closed before the next file
                // is opened; the incremented page number determines the new name.
                processSheetEnd(w, sheet, sheetArea);
                w.write(pageEnd);
                w.flush();
                w.close();
                page++;
                String filename = buildPageFullFilename(htmlFullFileName, page);
                w = new BufferedWriter(new FileWriter(filename));

                w.write(pageStart);
                processSheetBegin(browserInfo, w, sheet, sheetArea);
                if (isHeaderRow) {
                    w.write(firstHtmlRow);
                }
            }
        }

        // Only the last page is still open here; page is at least 1 and equals the number of files
        // written.
        processSheetEnd(w, sheet, sheetArea);
        w.write(pageEnd);
        w.flush();
        w.close();

        // Navigation can only be filled in now, once the final page count is known.
        processAllPagesNavigation(htmlFullFileName, page);
    }

    /**
     * With three pages, page 2 links back to the first file and forward to the -page-3 file. Page
     * 1's previous link and the last page's next link point to the page itself.
     */
    private void processAllPagesNavigation(String htmlFullFileName, int nbPages) throws IOException {
        String veryFirstFilename = buildPageFullFilename(htmlFullFileName, 1);
        String veryLastFilename = buildPageFullFilename(htmlFullFileName, nbPages);

        for (int page = 1; page <= nbPages; page++) {
            String currentFilename = buildPageFullFilename(htmlFullFileName, page);
            String previousFilename = currentFilename;
            String nextFilename = currentFilename;

            if (page > 1) {
                previousFilename = buildPageFullFilename(htmlFullFileName, page - 1);
            }
            if (page < nbPages) {
                nextFilename = buildPageFullFilename(htmlFullFileName, page + 1);
            }

            processPageNavigation(page, nbPages, veryFirstFilename, veryLastFilename, currentFilename, previousFilename, nextFilename);
        }
    }

    private void processPageNavigation(int page, int nbPages, String veryFirstFilename, String veryLastFilename, String currentFilename, String previousFilename, String nextFilename) throws IOException {
        // Each file is reread and rewritten whole. Only the first <PREVIOUS>, <NEXT>,
        // <CURRENT_PAGE> and <VERY_LAST> are replaced, but every <NB_PAGES> and <VERY_FIRST>.
        // Names are reduced to their base names so the links stay relative. Cell text was
        // HTML-escaped, so it cannot supply these placeholders.
        String content = FileUtils.readFileToString(new File(currentFilename));
        content = StringUtils.replaceOnce(content, "<PREVIOUS>", FilenameUtils.getName(previousFilename));
        content = StringUtils.replaceOnce(content, "<NEXT>", FilenameUtils.getName(nextFilename));
        content = StringUtils.replaceOnce(content, "<CURRENT_PAGE>", "" + page);
        content = StringUtils.replace(content, "<NB_PAGES>", "" + nbPages);
        content = StringUtils.replace(content, "<VERY_FIRST>", FilenameUtils.getName(veryFirstFilename));
        content = StringUtils.replaceOnce(content, "<VERY_LAST>", FilenameUtils.getName(veryLastFilename));

        FileUtils.writeStringToFile(new File(currentFilename), content);
    }

    private String buildPageFullFilename(String htmlFullFileName, int page) {
        // Page 1 keeps the given name; later pages get a suffix before ".html", so report.html for
        // page 3 becomes report-page-3.html. A name without ".html" maps every page to the same
        // file.
        return page > 1 ? StringUtils.replace(htmlFullFileName, ".html", "-page-" + page + ".html") : htmlFullFileName;
    }

    protected void processRowBegin(Writer writer, Row row) throws IOException {
        writer.write(TAB);
        writer.write("<tr>");
        writer.write(CRLF);
    }

    protected void processRowEnd(Writer writer, Row row) throws IOException {
        writer.write(TAB);
        writer.write("</tr>");
        writer.write(CRLF);
    }

    protected void processSheetBegin(BrowserInfo browserInfo, Writer writer, Sheet sheet, SheetArea sheetArea) throws IOException {
        String tableLayoutStyle = "table-layout:fixed;";
        String tableBorderStyle = "border-collapse:collapse;";

        // Only a non-IE browser with borderCollapse off switches to border-spacing; every other
        // combination keeps border-collapse:collapse.
        if (!browserInfo.isInternetExplorer() && !borderCollapse) {
            tableBorderStyle = "border-spacing:0;";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(CRLF);
        sb.append("<table");

        if (isShowAllBorders()) {
            sb.append(" border=").append(q(1));
        }

        sb.append(" cellspacing=").append(q(0));
        sb.append(" cellpadding=").append(q(1));
        sb.append(" style=").append(q(tableBorderStyle + tableLayoutStyle));
        sb.append(" width=").append(q(getTotalTableWidthInPixels(sheet, sheetArea)));
        sb.append(">");
        sb.append(CRLF);

        writer.write(sb.toString());

        // write cols definition
        writeColsDefinitions(browserInfo, writer, sheet, sheetArea);
    }

    protected void writeColsDefinitions(BrowserInfo browserInfo, Writer writer, Sheet sheet, SheetArea sheetArea) throws IOException {
        StringBuilder sb = new StringBuilder();
        // Widths are read from the first physical row, creating its missing cells so every column
        // in the area gets a col element. A row always exists here because processWorksheet
        // returns earlier on an empty sheet.
        Row row = sheet.iterator().next();

        for (int i = sheetArea.getColMin(); i <= sheetArea.getColMax(); i++) {
            Cell cell = row.getCell(i);
            if (cell == null) {
                cell = row.createCell(i);
            }

            sb.append(TAB).append("<col");
            sb.append(" width=").append(q(getColumnWidthInPixels(cell)));
            sb.append("/>");
            sb.append(CRLF);
        }

        writer.write(sb.toString());
    }

    protected void processSheetEnd(Writer writer, Sheet sheet, SheetArea sheetArea) throws IOException {
        writer.write("</table>");
        writer.write(CRLF);

        // The rule's width is computed the same way as the table's width attribute, so both line
        // up.
        if (drawEndLine) {
            writer.write("<hr style=\"width:");
            writer.write(String.valueOf(getTotalTableWidthInPixels(sheet, sheetArea)));
            writer.write("px;\" />");
        }
    }

    protected void writeCell(Writer writer, InMemoryWorkbook wkb, Cell cell, String cellId, SheetArea sheetArea) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append(TAB).append(TAB);
        sb.append("<td id=").append(q(cellId)).append(">");
        sb.append(getHtmlText(wkb, cell, cellId, wkb.getCellValue(cell)));
        sb.append("</td>");
        sb.append(CRLF);

        writer.write(sb.toString());
    }

    protected String getHtmlText(InMemoryWorkbook wkb, Cell cell, String cellId, String text) {
        // Blank text becomes &nbsp; so empty cells keep their height. Escaping happens before
        // newline conversion so the inserted <br /> tags are not escaped.
        return !StringUtils.isBlank(text) ? transformNewLines(StringEscapeUtils.escapeHtml(text.trim())) : "&nbsp;";
    }

    protected String transformNewLines(String text) {
        // The \r\n pair is replaced first so it yields a single break; the reverse order would
        // leave a stray \r before each <br />.
        text = StringUtils.replace(text, "\r\n", "<br />");
        text = StringUtils.replace(text, "\n", "<br />");
        return text;
    }

    public boolean isBorderCollapse() {
        return borderCollapse;
    }

    public void setBorderCollapse(boolean borderCollapse) {
        this.borderCollapse = borderCollapse;
    }

    public String getPageStart() {
        return pageStart;
    }

    public void setPageStart(String pageStart) {
        this.pageStart = pageStart;
    }

    public String getPageEnd() {
        return pageEnd;
    }

    public void setPageEnd(String pageEnd) {
        this.pageEnd = pageEnd;
    }

    public boolean isHeaderRow() {
        return isHeaderRow;
    }

    public void setHeaderRow(boolean isHeaderRow) {
        this.isHeaderRow = isHeaderRow;
    }

    public BrowserInfo getBrowserInfo() {
        return browserInfo;
    }

    public void setBrowserInfo(BrowserInfo browserInfo) {
        this.browserInfo = browserInfo;
    }

    public int getMaxRowsPerPage() {
        return maxRowsPerPage;
    }

    public void setMaxRowsPerPage(int maxRowsPerPage) {
        this.maxRowsPerPage = maxRowsPerPage;
    }

}
