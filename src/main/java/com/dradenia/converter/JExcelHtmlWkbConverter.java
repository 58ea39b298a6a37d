package com.dradenia.converter;

import com.dradenia.tags.workbook.model.CellSpanInfos;
import com.dradenia.tags.workbook.model.SheetArea;
import com.dradenia.web.utils.BrowserInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;

import jxl.Cell;
import jxl.CellReferenceHelper;
import jxl.CellType;
import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.CellFormat;
import jxl.format.Colour;
import jxl.format.Font;
import jxl.format.RGB;
import jxl.format.UnderlineStyle;
import jxl.format.VerticalAlignment;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Renders one sheet as an HTML table with a style block, one CSS rule and one td per written cell.
 * CSS class names get an "s" prefix in getCssStyleId because a CSS class name cannot start with a
 * digit.
 */
public class JExcelHtmlWkbConverter extends JExcelAbstractWkbConverter {
  
  /**
   * Because this is true, span infos are computed for every cell, whether or not its row is in a
   * merged range.
   */
  private static final boolean ALWAYS_COMPUTE_CELL_SPAN_INFOS = true;
  /**
   * Only used for browsers other than Internet Explorer; Internet Explorer always gets
   * border-collapse:collapse.
   */
  protected boolean borderCollapse = true;

  /**
   * Override from super class to generate HTML and css stylesheet
   * 
   * TODO refactor to remove longish method: method extract
   */
  @Override
  public void convert(Writer writer, BrowserInfo browserInfo, Workbook wkb) throws Exception {
    setShowFormula(showFormula); // TODO ugly code, remove

    // hide rows or cols that should not be shown
    hideRowsOrCols(wkb);

    // bufferize main HTML output
    Writer bufferedWriter = new BufferedWriter(writer);

    // bufferize table content into a temporary file
    File fileForTable = createTempFileForTable();
    // Styles are produced cell by cell while the table is walked, so table and CSS go to separate
    // temp files and are joined only after the walk.
    BufferedWriter tableWriter = new BufferedWriter(new FileWriter(fileForTable));

    // bufferize css content into a temporary file
    File fileForCss = createTempFileForCss();
    BufferedWriter cssWriter = new BufferedWriter(new FileWriter(fileForCss));

    try {
      // compute sheet area
      if(isAreaReferenceSpecified()) {
        SheetArea sheetArea = computeSheetArea(wkb);
        processWorksheet(browserInfo, tableWriter, cssWriter, wkb, sheetArea);
      }
      else {
        Sheet sheet = getSheetToDisplay(wkb);
        int maxRow = getMaxRowIndex(sheet);
        int maxCol = getMaxColIndex(sheet);
        SheetArea sheetArea = new SheetArea(0, maxRow, 0, maxCol);
        processWorksheet(browserInfo, tableWriter, cssWriter, wkb, sheetArea);
      }

      // Converter infos go to the main writer before the merged CSS and table content.
      writeConverterInfos(bufferedWriter);

      // Both writers must be flushed and closed before the files are reopened for reading, or
      // buffered text would be missing from the merge.
      flushAndClose(tableWriter);
      flushAndClose(cssWriter);

      // merge all buffers into main output stream
      BufferedReader cssReader = new BufferedReader(new FileReader(fileForCss));
      BufferedReader tableReader = new BufferedReader(new FileReader(fileForTable));
      // The CSS reader is passed before the table reader.
      mergeFiles(bufferedWriter, cssReader, tableReader);
    }
    finally {
      // On success the writers were already closed above; these calls matter when conversion
      // failed midway.
      closeQuietly(tableWriter);
      closeQuietly(cssWriter);
      fileForTable.delete();
      fileForCss.delete();
    }
  }

  /**
   * Process worksheet contents.
   * 
   * Contents between sheet boundaries is project to HTML as elegant as possible then flushed to specified writer.
   * 
   * TODO - elegance: remove long method by method extract
   * 
   * @param browserInfo User-Agent which requesting the content
   * @param tableWriter writer to add table cells content to 
   * @param cssWriter writer to add CSS content to
   * @param wkb workbook model from jexcelapi
   * @param sheetArea current sheet area
   * @throws Exception if any error occurs during conversion but also if monitor's job is cancelled
   */
  @SuppressWarnings("deprecation")
  protected void processWorksheet(BrowserInfo browserInfo, Writer tableWriter, BufferedWriter cssWriter, Workbook wkb, SheetArea sheetArea)
      throws Exception {
    // access to sheet
    Sheet sheet = getSheetToDisplay(wkb);
    // A sheet without rows writes no style block and no table, so both temp files stay empty.
    if(sheet.getRows() == 0) {
      return;
    }

    // write style and table headers
    writeCssStylesBegin(browserInfo, cssWriter, wkb);
    processSheetBegin(browserInfo, tableWriter, sheet, sheetArea);

    // Used only for the progress percentage.
    int nbRows = sheetArea.getRowMax() - sheetArea.getRowMin() + 1;

    // determine up front which rows are involved with merged cells
    Set<Integer> mergedRegionsRows = new HashSet<Integer>();
    // Collects every row touched by any merged range, even rows outside the sheet area. A range
    // B2:C4 adds zero-based rows 1, 2 and 3.
    Range[] mergedRanges = sheet.getMergedCells();
    int j;
    for(int i = 0; i < mergedRanges.length; i++) {
      Cell topLeft = mergedRanges[i].getTopLeft();
      Cell bottomRight = mergedRanges[i].getBottomRight();
      for(j = topLeft.getRow(); j <= bottomRight.getRow(); j++) {
        mergedRegionsRows.add(j);
      }
    }

    // iterate through rows
    for(int r = sheetArea.getRowMin(); r <= sheetArea.getRowMax(); r++) { // rows

      if(progress != null) {
        // The cast makes this a float division: rowMin 10, rowMax 29, r 15 gives 5 / 20 * 100 =
        // 25%. The area's rows are inclusive, so nbRows is never zero here.
        float percent = (float)(r - sheetArea.getRowMin()) / nbRows * 100f;
        progress.updateProgress(ConvertionStepEnum.PROCESSING_ROWS, percent);
      }

      Cell[] row = sheet.getRow(r);
      // A row with no cells becomes one cell spanning all area columns.
      if(row == null) {
        processBlankRow(tableWriter, sheetArea);
        continue;
      }

      // do not export row if flagged as hidden or height=0:
      if(getRowHeightInPointsAsNumeric(sheet, r) == 0)
        continue;

      processRowBegin(tableWriter, sheet, r);

      boolean rowIsPartOfMergedRegion = (mergedRegionsRows.contains(r));

      // iterate through columns
      for(int c = sheetArea.getColMin(); c <= sheetArea.getColMax(); c++) { // cols

        // skip cells that need not be written
        if(isForgettable(c, r, sheet))
          continue;

        // Columns past the end of the row array get an unstyled placeholder cell.
        if(c >= row.length) {
          // case when workbook do not have the current cell yet
          tableWriter.write("<td>&nbsp;</td>");
          continue;
        }

        Cell cell = row[c];

        // Must run before writeCell. It hands the cell id to registerStyleIdFromStoredStyles, and
        // writeCell then resolves the class with findStyleId for the same cell id.
        writeCssCellStyle(browserInfo, cssWriter, wkb, sheet, cell);
        CellSpanInfos cellSpanInfos = writeCell(tableWriter, wkb, cell, sheetArea, rowIsPartOfMergedRegion);
        if(cellSpanInfos != null && cellSpanInfos.getColspan() > 1) {
          // skip the columns covered by the colspan
          c += (cellSpanInfos.getColspan() - 1);
        }
      }

      processRowEnd(tableWriter, sheet, r);
    }

    // finish with header / footer
    writeCssStylesEnd(cssWriter);
    processSheetEnd(tableWriter, sheet, sheetArea);

    // flush streams to make sure anything is correctly displayed
    tableWriter.flush();
  }

  private void processBlankRow(Writer writer, SheetArea sheetArea) throws IOException {
    writer.write("<tr>");
    writer.write("<td colspan="+q(sheetArea.getNbCols()) + ">&nbsp;</td>");
    writer.write("</tr>");
  }

  /**
   * Write beginning of CSS styles section.
   * 
   * Override this method to disable default behavior
   * 
   * @param browserInfo
   * @param cssWriter
   * @param wkb
   * @throws IOException
   * @throws InterruptedException
   */
  protected void writeCssStylesBegin(BrowserInfo browserInfo, Writer cssWriter, Workbook wkb)
      throws IOException, InterruptedException {
    // write style section header
    Sheet sheet = getSheetToDisplay(wkb);
    // The sheet name, without spaces and special characters, becomes the id of the style element.
    String id = removeSpaceAndOtherSpecialChars(sheet.getName()) + "Styles";

    StringBuilder sb = new StringBuilder();
    sb.append(CRLF);
    sb.append("<style id=").append(q(id)).append(">").append(CRLF);
    // The rules sit inside an HTML comment within the style element; writeCssStylesEnd closes
    // both.
    sb.append("<!--").append(CRLF);

    cssWriter.write(sb.toString());
  }

  /**
   * Write end of CSS styles section.
   * 
   * Override this method to disable default behavior
   * 
   * @param cssWriter where to write to
   * @throws IOException if IO errors occur
   * @throws InterruptedException if monitor is canceled
   */
  protected void writeCssStylesEnd(Writer cssWriter) throws IOException, InterruptedException {
    StringBuilder sb = new StringBuilder();
    sb.append("-->").append(CRLF);
    sb.append("</style>").append(CRLF);

    cssWriter.write(sb.toString());
  }

  /**
   * Generates CSS style for specified cell
   * 
   * @param browserInfo User-Agent
   * @param cssWriter where to write to
   * @param wkb current workbook
   * @param cell current cell to process
   * @throws IOException if IO errors occur
   */
  protected void writeCssCellStyle(BrowserInfo browserInfo, Writer cssWriter, Workbook wkb, Sheet sheet, Cell cell)
      throws IOException {
    String unicityKey = getCellId(wkb, cell);
    String styleId = getCssStyleId(wkb, cell);
    String styleContent = getCssStyleContent(browserInfo, wkb, sheet, cell);

    // When this returns true, no rule is written under this cell's own style id.
    boolean styleReferenced = registerStyleIdFromStoredStyles(unicityKey, styleContent, styleId);
    if(!styleReferenced) {
      cssWriter.write("." + styleId + " ");
      cssWriter.write(styleContent);
    }
  }

  /**
   * Generate CSS style for specified cell
   * 
   * @param browserInfo User-Agent
   * @param wkb workbook model from jexcelapi
   * @param sheet current sheet
   * @param cell current cell
   * @return CSS style content or empty style definition
   * @throws IOException thrown if any problem occurs while writing to output
   */
  protected String getCssStyleContent(BrowserInfo browserInfo, Workbook wkb, Sheet sheet, Cell cell)
      throws IOException {
    String result = null;

    CellFormat cellFormat = cell.getCellFormat();
    // This guard matters: the alignment and border helpers read the cell format without a null
    // check. Cells in zero-width columns also get the empty rule "{}".
    if(cellFormat == null || getColumnWidthInTwips(sheet, cell) == 0) {
      result = "{}" + CRLF;
    }
    else {
      Font font = cellFormat.getFont();
      Colour color = font.getColour();
      String alignH = getHtmlHorizAlign(cell);
      String alignV = getHtmlVertAlign(cell);

      StringBuilder sb = new StringBuilder();
      sb.append("{");

      // font size
      int fontHeightInPt = Math.round(font.getPointSize() * scaleFactor);
      sb.append(TAB).append("font-size:").append(fontHeightInPt).append("pt;").append(CRLF);

      sb.append(TAB).append("text-align:").append(alignH).append(";").append(CRLF);
      sb.append(TAB).append("vertical-align:").append(alignV).append(";").append(CRLF);

      // font color
      if(color != null) {
        sb.append(TAB).append("color:").append(getColorAsHtmlHex(color)).append(";").append(CRLF);
      }

      // indentation
      if(cellFormat.getIndentation() != 0) {
        // 12 pixels for each indentation level, scaled
        int indentation = (int)Math.round(cellFormat.getIndentation() * 12d * scaleFactor);
        sb.append(TAB).append("padding-").append(alignH).append(":").append(indentation).append("px;").append(CRLF);
      }

      // Weights above 400, the normal weight, are written as bold.
      if(font.getBoldWeight() > 400) {
        sb.append(TAB).append("font-weight:bold;").append(CRLF);
      }

      if(font.isItalic()) {
        sb.append(TAB).append("font-style:italic;").append(CRLF);
      }

      // Strikeout wins over underline, since only one text-decoration value is written.
      if(font.isStruckout()) {
        sb.append(TAB).append("text-decoration:line-through;").append(CRLF);
      }
      else if(font.getUnderlineStyle() != UnderlineStyle.NO_UNDERLINE) {
        sb.append(TAB).append("text-decoration:underline;").append(CRLF);
      }

      if(cellFormat.getBackgroundColour() != null) {
        sb.append(TAB).append("background-color:").append(getColorAsHtmlHex(cellFormat.getBackgroundColour()))
            .append(";").append(CRLF);
      }

      writeHtmlBorderStyles(sb, cell, wkb);

      // font-family is always written last because it also closes the rule.
      sb.append(TAB).append("font-family:").append(escapeCssFontName(font.getName())).append(";}").append(CRLF);

      result = sb.toString();
    }
    return result;
  }

  /**
   * Escape a font name for use as an unquoted CSS font-family value.
   * 
   * @param name font name
   * @return font name with characters outside letters, digits, space, hyphen and underscore written as CSS escapes
   */
  private static String escapeCssFontName(String name) {
    // A null name turns into the text "null".
    String value = String.valueOf(name);
    StringBuilder sb = new StringBuilder(value.length());
    int i = 0;
    while(i < value.length()) {
      int cp = value.codePointAt(i);
      if(Character.isLetterOrDigit(cp) || cp == ' ' || cp == '-' || cp == '_') {
        sb.appendCodePoint(cp);
      }
      else {
        // The trailing space ends the hex escape, so a following hex-like character is not
        // absorbed: "Foo.Bar" becomes "Foo\2e Bar".
        sb.append('\\').append(Integer.toHexString(cp)).append(' ');
      }
      // Advances by two chars for supplementary code points, so surrogate pairs are never split.
      i += Character.charCount(cp);
    }
    return sb.toString();
  }

  /**
   * Return border styles width an integer value.
   * MEDIUM, MEDIUM_DASH_DOT_DOT, MEDIUM_DASH_DOT, MEDIUM_DASHED, SLANTED_DASH_DOT -> 2
   * DOUBLE, THICK -> 3
   * others -> 1
   * 
   * @param style
   * @return width as int used int css style
   */
  protected int getHtmlBorderStyleWidth(jxl.format.BorderLineStyle style) {
    int width;
    if(style == BorderLineStyle.MEDIUM || style == BorderLineStyle.MEDIUM_DASH_DOT
        || style == BorderLineStyle.MEDIUM_DASH_DOT_DOT || style == BorderLineStyle.MEDIUM_DASHED
        || style == BorderLineStyle.SLANTED_DASH_DOT) {
      width = 2;
    }
    else if(style == BorderLineStyle.DOUBLE || style == BorderLineStyle.THICK) {
      width = 3;
    }
    else {
      width = 1;
    }
    return width;
  }

  /**
   * Convert jxl BorderStyle to HTML border style. Uses only solid, double, dashed and dotted.
   * 
   * @param style
   * @return
   */
  protected String getHtmlBorderStyle(BorderLineStyle style) {
    String htmlBorderStyle;
    if(style == BorderLineStyle.DASH_DOT || style == BorderLineStyle.DASHED || style == BorderLineStyle.MEDIUM_DASHED
        || style == BorderLineStyle.MEDIUM_DASH_DOT_DOT || style == BorderLineStyle.MEDIUM_DASH_DOT
        || style == BorderLineStyle.DASH_DOT_DOT || style == BorderLineStyle.SLANTED_DASH_DOT) {
      htmlBorderStyle = "dashed";
    }
    else if(style == BorderLineStyle.HAIR || style == BorderLineStyle.DOTTED) {
      htmlBorderStyle = "dotted";
    }
    else if(style == BorderLineStyle.DOUBLE) {
      htmlBorderStyle = "double";
    }
    else {
      htmlBorderStyle = "solid";
    }
    return htmlBorderStyle;
  }

  /**
   * Write border styling for HTML
   * 
   * For merged cells, the bottom border is taken from the bottom left cell and the right border from the top right cell
   * 
   * @param sb
   * @param cell
   * @param wkb
   */
  protected void writeHtmlBorderStyles(StringBuilder sb, Cell cell, Workbook wkb) {
    Sheet sheet = getSheetToDisplay(wkb);

    CellFormat cellFormat = cell.getCellFormat();

    // take care of special case of merged cell format
    CellFormat cellFormatTopRight = cellFormat;
    CellFormat cellFormatBottomLeft = cellFormat;

    // Top and left borders always come from the cell itself; bottom and right may come from
    // merged-range corners below.
    if(cellFormat.getBorderLine(Border.TOP) != BorderLineStyle.NONE) {
      Colour color = cellFormat.getBorderColour(Border.TOP);
      if(color == null || "FFFFFF".equals(getColorAsHtmlHex(color))) {
        // pure white or missing border color defaults to black
        sb.append(TAB).append("border-top-color:black;").append(CRLF);
      }
      else {
        sb.append(TAB).append("border-top-color:").append(getColorAsHtmlHex(color)).append(";").append(CRLF);
      }
      sb.append(TAB).append("border-top-style:").append(getHtmlBorderStyle(cellFormat.getBorderLine(Border.TOP)))
          .append(";").append(CRLF);
      sb.append(TAB).append("border-top-width:").append(getHtmlBorderStyleWidth(cellFormat.getBorderLine(Border.TOP)))
          .append("px;").append(CRLF);
    }

    if(cellFormat.getBorderLine(Border.LEFT) != BorderLineStyle.NONE) {
      Colour color = cellFormat.getBorderColour(Border.LEFT);
      if(color == null || "FFFFFF".equals(getColorAsHtmlHex(color))) {
        // pure white or missing border color defaults to black
        sb.append(TAB).append("border-left-color:black;").append(CRLF);
      }
      else {
        sb.append(TAB).append("border-left-color:").append(getColorAsHtmlHex(color)).append(";").append(CRLF);
      }
      sb.append(TAB).append("border-left-style:").append(getHtmlBorderStyle(cellFormat.getBorderLine(Border.LEFT)))
          .append(";").append(CRLF);
      sb.append(TAB).append("border-left-width:").append(getHtmlBorderStyleWidth(cellFormat.getBorderLine(Border.LEFT)))
          .append("px;").append(CRLF);
    }

    // For a merged range B2:D5, the right border comes from D2 and the bottom border from B5. Each
    // is used only when that cell has a format.
    Range mergedRange = getMergedRegion(cell.getColumn(), cell.getRow(), sheet);
    if(mergedRange != null) {
      Cell correctSetupCellTopRight = sheet.getCell(mergedRange.getBottomRight().getColumn(), mergedRange.getTopLeft()
          .getRow());
      if(correctSetupCellTopRight.getCellFormat() != null) {
        cellFormatTopRight = correctSetupCellTopRight.getCellFormat();
      }
      Cell correctSetupCellBottomLeft = sheet.getCell(mergedRange.getTopLeft().getColumn(), mergedRange
          .getBottomRight().getRow());
      if(correctSetupCellBottomLeft.getCellFormat() != null) {
        cellFormatBottomLeft = correctSetupCellBottomLeft.getCellFormat();
      }
    }

    if(cellFormatBottomLeft.getBorderLine(Border.BOTTOM) != BorderLineStyle.NONE) {
      Colour color = cellFormatBottomLeft.getBorderColour(Border.BOTTOM);
      if(color == null || "FFFFFF".equals(getColorAsHtmlHex(color))) {
        // pure white or missing border color defaults to black
        sb.append(TAB).append("border-bottom-color:black;").append(CRLF);
      }
      else {
        sb.append(TAB).append("border-bottom-color:").append(getColorAsHtmlHex(color)).append(";").append(CRLF);
      }
      sb.append(TAB).append("border-bottom-style:")
          .append(getHtmlBorderStyle(cellFormatBottomLeft.getBorderLine(Border.BOTTOM))).append(";").append(CRLF);
      sb.append(TAB).append("border-bottom-width:")
          .append(getHtmlBorderStyleWidth(cellFormatBottomLeft.getBorderLine(Border.BOTTOM))).append("px;")
          .append(CRLF);
    }

    if(cellFormatTopRight.getBorderLine(Border.RIGHT) != BorderLineStyle.NONE) {
      Colour color = cellFormatTopRight.getBorderColour(Border.RIGHT);
      if(color == null || "FFFFFF".equals(getColorAsHtmlHex(color))) {
        // pure white or missing border color defaults to black
        sb.append(TAB).append("border-right-color:black;").append(CRLF);
      }
      else {
        sb.append(TAB).append("border-right-color:").append(getColorAsHtmlHex(color)).append(";").append(CRLF);
      }
      sb.append(TAB).append("border-right-style:")
          .append(getHtmlBorderStyle(cellFormatTopRight.getBorderLine(Border.RIGHT))).append(";").append(CRLF);
      sb.append(TAB).append("border-right-width:")
          .append(getHtmlBorderStyleWidth(cellFormatTopRight.getBorderLine(Border.RIGHT))).append("px;").append(CRLF);
    }
  }

  /**
   * Process current row beginning
   * 
   * @param writer for row content
   * @param sheet current sheet
   * @param rowIdx current row index
   * @throws IOException if IO error occur
   */
  protected void processRowBegin(Writer writer, Sheet sheet, int rowIdx) throws IOException {
    StringBuilder sb = new StringBuilder();

    sb.append(TAB);
    String rowHeight = getRowHeightInPoints(sheet, rowIdx);

    sb.append("<tr");
    sb.append(" style=\"height:").append(rowHeight).append("pt\"");
    sb.append(">");
    sb.append(CRLF);

    writer.write(sb.toString());
  }

  protected void processRowEnd(Writer writer, Sheet sheet, int rowIdx) throws IOException {
    writer.write(TAB);
    writer.write("</tr>");
    writer.write(CRLF);
  }

  protected void processSheetBegin(BrowserInfo browserInfo, Writer writer, Sheet sheet, SheetArea sheetArea)
      throws IOException {
    String tableLayoutStyle = "table-layout:fixed;";
    String tableBorderStyle = "border-collapse:collapse;";

    // Internet Explorer always keeps border-collapse; other browsers use border-spacing only when
    // borderCollapse is false.
    if(!browserInfo.isInternetExplorer() && !borderCollapse) {
      tableBorderStyle = "border-spacing:0;";
    }

    StringBuilder sb = new StringBuilder();
    sb.append(CRLF);
    sb.append("<table");
    sb.append(" cellspacing=").append(q(0));
    sb.append(" cellpadding=").append(q(1));
    sb.append(" style=").append(q(tableBorderStyle + tableLayoutStyle));

    // The same total width is used for the closing hr, so both line up.
    sb.append(" width=").append(q(getTotalTableWidthInPixels(sheet, sheetArea) + "px") );

    sb.append(">");
    sb.append(CRLF);

    writer.write(sb.toString());

    // column width definitions
    writeColsDefinitions(browserInfo, writer, sheet, sheetArea);
  }

  protected void writeColsDefinitions(BrowserInfo browserInfo, Writer writer, Sheet sheet, SheetArea sheetArea)
      throws IOException {
    StringBuilder sb = new StringBuilder();

    for(int c = sheetArea.getColMin(); c <= sheetArea.getColMax(); c++) {
      // Column width is measured through the cell returned by getNonEmptyCellOfColumn.
      Cell cell = getNonEmptyCellOfColumn(sheet, sheetArea, c);

      sb.append(TAB).append("<col");
      sb.append(" width=").append(q(getColumnWidthInPixels(sheet, cell) + "px"));
      sb.append("/>");

      sb.append(CRLF);
    }
    writer.write(sb.toString());
  }

  protected void processSheetEnd(Writer writer, Sheet sheet, SheetArea sheetArea) throws IOException {
    writer.write("</table>");
    writer.write(CRLF);

    if(drawEndLine) {
      writer.write("<hr style=\"width:");
      writer.write(String.valueOf(getTotalTableWidthInPixels(sheet, sheetArea)));
      writer.write("px;\" />");
    }
  }

  /**
   * Process current cell depending on its type
   * 
   * @param writer to cell contents to
   * @param wkb workbook model
   * @param cell cell to write to be converted
   * @param sheetArea current sheet area
   * @param rowIsPartOfMergedRegion
   * @return
   * @throws Exception if conversion error occurs
   */
  protected CellSpanInfos writeCell(Writer writer, Workbook wkb, Cell cell, SheetArea sheetArea,
      boolean rowIsPartOfMergedRegion) throws Exception {
    StringBuilder sb = new StringBuilder();

    Sheet sheet = getSheetToDisplay(wkb);
    // important: keep the major order: compute span infos before stating to write the line

    CellSpanInfos cellSpanInfos = null;
    if(ALWAYS_COMPUTE_CELL_SPAN_INFOS){
      cellSpanInfos = computeCellSpanInfos(sheet, cell, sheetArea);
    }
    else if(!rowIsPartOfMergedRegion) {
      cellSpanInfos = computeCellSpanInfos(sheet, cell, sheetArea);
    }

    sb.append(TAB).append(TAB);

    String cellId = getCellId(wkb, cell);

    // The cell's own style id is passed as the default for findStyleId.
    String styleId = findStyleId(cellId, getCssStyleId(wkb, cell));
    sb.append("<td");
    sb.append(" class=").append(q(styleId));
    if(isIdForTD()) {
      sb.append(" id=").append(q(cellId));
    }

    if(addMouseOverEvent) {
      // Inline handlers call functions s, u and c, which the page must define.
      sb.append(" onMouseover=\"s(this)\"");
      sb.append(" onMouseout=\"u(this)\"");
    }

    if(addCellClickEvent) {
      sb.append(" onClick='c(this)'");
    }

    if(cellSpanInfos != null && cellSpanInfos.getColspan() > 1) {
      // The colspan returned here is what the column loop in processWorksheet skips over.
      sb.append(" colspan=").append(q(cellSpanInfos.getColspan()));
    }
    if(cellSpanInfos != null && cellSpanInfos.getRowspan() > 1) {
      sb.append(" rowspan=").append(q(cellSpanInfos.getRowspan()));
    }

    sb.append(">");

    // Text is trimmed and HTML-escaped; blank text becomes a non-breaking space, so the cell is
    // not empty.
    sb.append(getHtmlText(wkb, cell, cell.getContents()));
    sb.append("</td>");
    sb.append(CRLF);

    writer.write(sb.toString());

    return cellSpanInfos;
  }

  protected String getHtmlVertAlign(Cell cell) {
    CellFormat cellFormat = cell.getCellFormat();
    VerticalAlignment alignment = cellFormat.getVerticalAlignment();
    // Alignments other than centre, top and bottom fall back to middle.
    return VerticalAlignment.CENTRE == alignment ? "middle" : VerticalAlignment.TOP == alignment ? "top"
        : VerticalAlignment.BOTTOM == alignment ? "bottom" : "middle";
  }

  protected String getHtmlHorizAlign(Cell cell) {
    CellFormat cellFormat = cell.getCellFormat();
    Alignment alignment = cellFormat.getAlignment();
    // Without an explicit alignment, numbers and numeric formulas align right and everything else
    // left.
    return Alignment.CENTRE == alignment ? "center" : Alignment.LEFT == alignment ? "left" : Alignment.RIGHT == alignment ? "right"
        : cell.getType() == CellType.NUMBER || cell.getType() == CellType.NUMBER_FORMULA ? "right" : "left";
  }

  protected String getColorAsHtmlHex(Colour colour) {
    // Uses the colour's default palette RGB, not any palette override stored in the workbook.
    RGB colorRgb = colour.getDefaultRGB();

    // convert to short[] since getColorAsHtmlHex use it for computation
    short[] rgb = new short[] {(short)colorRgb.getRed(), (short)colorRgb.getGreen(), (short)colorRgb.getBlue()};
    return getColorAsHtmlHex(rgb);
  }

  protected String getHtmlText(Workbook wkb, Cell cell, String text) {
    String id = getCellId(wkb, cell);

    StringBuilder sb = new StringBuilder();
    // The cell id goes on the div only when the td does not carry it, so it is never written
    // twice.
    if(!isIdForTD()) {
      sb.append("<div id=").append(q(id)).append(">");
    }
    else{
      sb.append("<div>");
    }

    if (!StringUtils.isBlank(text)){
      sb.append(StringEscapeUtils.escapeHtml(text.trim()));
    }
    else{
      sb.append("&nbsp;");
    }
    sb.append("</div>");
    return sb.toString();
  }

  protected String getCssStyleId(Workbook wkb, Cell cell) {
    return "s" + getCellId(wkb, cell);
  }

  /**
   * Return a unique cell Id designation within HTML page
   * 
   * Format is index of sheet + "_" + letter of column + "_" + line in excel
   * 
   * @param wkb
   * @param cell
   * @return cell's unique Id designation
   */
  protected String getCellId(Workbook wkb, Cell cell) {
    // Example: sheet 0, zero-based column 27 (reference "AB"), zero-based row 4 gives "0_AB_5";
    // the matching style id is "s0_AB_5".
    int sheetIdx = getSheetIdxToDisplay(wkb);
    String colRef = CellReferenceHelper.getColumnReference(cell.getColumn());
    int lineRef = cell.getRow() + 1;
    return (sheetIdx + "_" + colRef + "_" + lineRef);
  }

  /**
   * @return true use border-collapse:collapse instead of border-spacing:0
   */
  public boolean isBorderCollapse() {
    return borderCollapse;
  }

  public void setBorderCollapse(boolean borderCollapse) {
    this.borderCollapse = borderCollapse;
  }
}
