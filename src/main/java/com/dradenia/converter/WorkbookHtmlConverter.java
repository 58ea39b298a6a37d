/*
 * Renders one sheet of an in-memory workbook, or a requested area of it, as an HTML table plus a
 * block of per-cell CSS class rules. convert writes the table markup and the CSS into two
 * temporary files during a single pass over the rows. It then writes the converter infos and
 * passes both files to mergeFiles, and deletes the temp files in every case. processWorksheet
 * drives that pass: it opens the style block and the table, writes each visible cell's CSS rule
 * and then its td, skips columns covered by a colspan, and closes both. In edit mode, unlocked
 * cells become text inputs or checkboxes, styled by their own TextBox and ErrorTextBox classes.
 */
package com.dradenia.converter;

import com.dradenia.tags.workbook.model.CellSpanInfos;
import com.dradenia.tags.workbook.model.EntityEnum;
import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.RGBColorInfo;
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
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

/**
 *
 * Translates an MS Excel file to table HTML.
 * <ul>
 * <li>supports borders, backgrcolor, merged cells</li>
 * <li>supports font styles (font family, strikeout or not, size, bold, underline, forecolor)</li>
 * <li>supports column width</li>
 * <li>supports hide rows and columns</li>
 * <li>supports extraction of named areas</li>
 * <li>supports formula extraction</li>
 * </ul>
 */
public class WorkbookHtmlConverter extends AbstractWorkbookConverter {

	private static final boolean ALWAYS_COMPUTE_CELL_SPAN_INFOS = true;

	/**
	 * URL substituted into the JavaScript handlers of editable inputs, replacing the literal 'url'
	 * placeholder once.
	 */
	protected String ajaxUrlForCellUpdates;

	/**
	 * When false and the browser is not Internet Explorer, processSheetBegin emits
	 * border-spacing:0 instead of border-collapse:collapse.
	 */
	protected boolean borderCollapse = true; // default is TRUE

	/**
	 * When true, adds a leading 20px col, a header row of column letters and a 1-based row number
	 * cell at the start of each row.
	 */
	protected boolean showRowCol1stLines = false; // provides a SET OF ADDITIONAL CELLS containing row/column numbering

	/**
	 * {@inheritDoc}
	 */
	public void convert(Writer writer, BrowserInfo browserInfo, InMemoryWorkbook wkb) throws Exception {
		// Set before any cell value is read, so it applies to every getCellValue call made while
		// rendering.
		wkb.setShowFormula(showFormula);
		// Runs before the row walk, so any hiding it applies is in place when rows and columns are
		// tested.
		hideRowsOrCols(wkb);

		Writer bufferedWriter = new BufferedWriter(writer);

		// The table and the CSS go to separate files because the loop produces each cell's style
		// rule and its td together, yet they must end up as two separate blocks.
		File fileForTable = createTempFileForTable();
		BufferedWriter tableWriter = new BufferedWriter(new FileWriter(fileForTable));

		File fileForCss = createTempFileForCss();
		BufferedWriter cssWriter = new BufferedWriter(new FileWriter(fileForCss));

		try {
			// A named area supplies its own bounds; otherwise the area runs from the first
			// physical row to the last row index, over columns 0 to getMaxColIndex.
			if (isAreaReferenceSpecified()) {
				SheetArea sheetArea = computeSheetArea(wkb);
				processWorksheet(browserInfo, tableWriter, cssWriter, wkb, sheetArea);
			} else {
				Sheet sheet = getSheetToDisplay(wkb);

				// getLastRowNum is an index, so gaps do not shrink it. With only rows 0 and 5
				// present, the physical count 2 minus 1 would stop at row 1 and drop rows 2 to 5.
				int maxRow = sheet.getLastRowNum(); // IMPORTANT not "sheet.getPhysicalNumberOfRows() - 1";
				int maxCol = wkb.getMaxColIndex(sheet);

				SheetArea sheetArea = new SheetArea(sheet.getFirstRowNum(), maxRow, 0, maxCol);
				processWorksheet(browserInfo, tableWriter, cssWriter, wkb, sheetArea);
			}

			// Converter infos reach the output writer before any merged CSS or table content.
			writeConverterInfos(bufferedWriter);

			// Both writers must be flushed and closed before their files are reopened for reading,
			// or buffered content would be missing from the merge.
			flushAndClose(tableWriter);
			flushAndClose(cssWriter);

			BufferedReader cssReader = new BufferedReader(new FileReader(fileForCss));
			BufferedReader tableReader = new BufferedReader(new FileReader(fileForTable));

			mergeFiles(bufferedWriter, cssReader, tableReader);
		} finally {
			// The writers are closed quietly a second time and the temp files deleted, whether or
			// not processing threw.
			closeQuietly(tableWriter);
			closeQuietly(cssWriter);
			fileForTable.delete();
			fileForCss.delete();
		}
	}

	/**
	 * Returns before writing anything when the sheet has no rows, leaving both temp files empty.
	 * Otherwise the style block and the table are opened and closed around the row loop, so the
	 * caller always receives balanced markup.
	 */
	protected void processWorksheet(BrowserInfo browserInfo, Writer writer, Writer cssWriter, InMemoryWorkbook wkb, SheetArea sheetArea) throws Exception {
		Sheet sheet = getSheetToDisplay(wkb);

		Iterator<Row> rowsIter = sheet.rowIterator();

		if (rowsIter == null || !rowsIter.hasNext()) {
			return;
		}

		writeCssStylesBegin(browserInfo, cssWriter, wkb, sheetArea);

		processSheetBegin(browserInfo, writer, sheet, sheetArea);

		// Denominator for the progress percentage: for rows 10 to 20 it is 10, so row 15 reports
		// 50%.
		int nbRows = sheetArea.getRowMax() - sheetArea.getRowMin();
		int i, j, mr;

		int nbMergedRegions = sheet.getNumMergedRegions();
		Set<Integer> mergedRegionsRows = new HashSet<Integer>();

		// NB build a set containing rows part of a MERGED REGION, this will speed up testing later on
		for (mr = 0; mr < nbMergedRegions; mr++) {
			// Covers every row of every merged region, including rows outside the displayed area;
			// lookups later are constant time per row.
			CellRangeAddress cellRangeAddr = sheet.getMergedRegion(mr);
			for (i = cellRangeAddr.getFirstRow(); i <= cellRangeAddr.getLastRow(); i++) {
				mergedRegionsRows.add(i);
			}
		}

		for (i = sheetArea.getRowMin(); i <= sheetArea.getRowMax(); i++) {

			if (progress != null) {
				float percent = (float) (i - sheetArea.getRowMin()) / (float) nbRows * 100.0f;
				progress.updateProgress(ConvertionStepEnum.PROCESSING_ROWS, percent);
			}

			// Filtered rows produce no tr at all, unlike hidden columns, which still count in the
			// col definitions.
			if (wkb.getFilteredRows().contains(i)) {
				continue;
			}

			Row row = sheet.getRow(i);
			// Rows with zero height are hidden in the sheet, so they are left out of the HTML as
			// well.
			if (row != null && row.getZeroHeight()) {
				continue;
			}

			// A missing row is created in the in-memory sheet so that an empty row still yields a
			// tr with a td per column.
			if (row == null) {
				row = sheet.createRow(i);
			}

			processRowBegin(writer, row);

			boolean rowIsPartOfMergedRegion = mergedRegionsRows.contains(Integer.valueOf(row.getRowNum()));
			boolean rowBegin = true;

			for (j = sheetArea.getColMin(); j <= sheetArea.getColMax(); j++) {
				// Columns for which isForgettable is true get neither a td nor a CSS rule.
				if (wkb.isForgettable(j, i, sheet)) {
					continue;
				}

				// The row number cell is written only before the first cell that is not skipped,
				// so a row whose columns are all forgettable gets no number cell.
				if (rowBegin && showRowCol1stLines) {
					writeRowReference(writer, row.getRowNum());
					rowBegin = false;
				}

				Cell cell = row.getCell(j);
				if (cell == null) {
					// A blank cell is created so that every grid position has a style and a td.
					cell = row.createCell(j);
				}

				String cellId = wkb.getCellId(cell);

				// Runs before writeCell, so registerStyleIdFromStoredStyles has already seen this
				// cell when writeCell asks findStyleId for its class name.
				writeCssCellStyle(browserInfo, cssWriter, wkb, cell, cellId);

				CellSpanInfos cellSpanInfos = writeCell(writer, wkb, cell, cellId, sheetArea, rowIsPartOfMergedRegion);

				// With a colspan of 3 at column 2, j becomes 4 and the loop increment makes it 5,
				// so columns 3 and 4 are not rendered twice.
				if (cellSpanInfos != null && cellSpanInfos.getColspan() > 1) {

					// NB 1: update the next column to read
					j += (cellSpanInfos.getColspan() - 1);
				}
			}

			processRowEnd(writer, row);
		}

		// The style block and the table are closed only after every row, because rules are
		// appended per cell inside the loop.
		writeCssStylesEnd(browserInfo, cssWriter, wkb, sheetArea);

		processSheetEnd(writer, sheet, sheetArea);

		writer.flush();
	}

	/**
	 * The style element's id is the cleaned sheet name plus "Styles". The rules are wrapped in an
	 * HTML comment that writeCssStylesEnd closes.
	 */
	protected void writeCssStylesBegin(BrowserInfo browserInfo, Writer cssWriter, InMemoryWorkbook wkb, SheetArea sheetArea) throws IOException, InterruptedException {
		Sheet sheet = getSheetToDisplay(wkb);

		String styleSheetId = removeSpaceAndOtherSpecialChars(sheet.getSheetName()) + "Styles";

		StringBuilder sb = new StringBuilder();
		sb.append(CRLF);
		sb.append("<style id=").append(q(styleSheetId)).append(">").append(CRLF);
		sb.append("<!--").append(CRLF);

		cssWriter.write(sb.toString());
	}

	protected void writeCssStylesEnd(BrowserInfo browserInfo, Writer cssWriter, InMemoryWorkbook wkb, SheetArea sheetArea) throws IOException, InterruptedException {
		StringBuilder sb = new StringBuilder();
		sb.append("-->").append(CRLF);
		sb.append("</style>").append(CRLF);

		cssWriter.write(sb.toString());
	}

	/**
	 * The class rule is named "s" plus the cellId and is written only when
	 * registerStyleIdFromStoredStyles returns false. Unlocked cells in edit mode also get both a
	 * TextBox and an ErrorTextBox rule, so the client can switch classes to show an error.
	 */
	protected void writeCssCellStyle(BrowserInfo browserInfo, Writer cssWriter, InMemoryWorkbook wkb, Cell cell, String cellId) throws IOException {
		String cellStyleId = getCssStyleId(cellId);
		String styleContent = getCssStyleContent(browserInfo, wkb, cell);

		if (!registerStyleIdFromStoredStyles(cellId, styleContent, cellStyleId)) {
			cssWriter.write("." + cellStyleId + " "); // NB CLASS SELECTOR.
			cssWriter.write(styleContent);
		}

		if (!cell.getCellStyle().getLocked() && editMode) {
			// textbox styles: white background when no error, red for error
			cssWriter.write(getCellCssStyleEditMode(browserInfo, wkb, cell, false));
			cssWriter.write(getCellCssStyleEditMode(browserInfo, wkb, cell, true));
		}
	}

	/**
	 * The selector is ".TextBox" or ".ErrorTextBox" directly followed by the "s"-prefixed style
	 * id, with no space. This matches the class "TextBox" plus getCssStyleId that
	 * getHtmlEditableText puts on the input.
	 */
	protected String getCellCssStyleEditMode(BrowserInfo browserInfo, InMemoryWorkbook wkb, Cell cell, boolean isError) throws IOException {
		CellStyle cs = cell.getCellStyle();
		Font cellFont = wkb.getWorkbook().getFontAt(cs.getFontIndex());
		RGBColorInfo color = wkb.getColor(cellFont);
		String alignH = getHtmlHorizAlign(wkb, cell);

		StringBuilder sb = new StringBuilder();

		if (isError) {
			sb.append(".ErrorTextBox").append(getCssStyleId(wkb, cell)).append(CRLF);
		} else {
			sb.append(".TextBox").append(getCssStyleId(wkb, cell)).append(CRLF);
		}

		sb.append(TAB).append("{");

		if (isError) {
			sb.append("background-color:red;").append(CRLF);
		} else {
			sb.append("background-color:white;").append(CRLF);
		}

		// The point size is scaled and rounded: 11pt with a scaleFactor of 1.5 gives 16.5, which
		// rounds to 17.
		int fontHeightInPt = (int) Math.round((double) cellFont.getFontHeightInPoints() * scaleFactor);
		sb.append(TAB).append("font-size:").append(fontHeightInPt).append("pt;").append(CRLF);

		// The input is 4px narrower than its column, so a 64px column gets a 60px text box.
		sb.append(TAB).append("width:").append(getColumnWidthInPixels(cell) - 4).append("px;").append(CRLF);

		sb.append(TAB).append("text-align:").append(alignH).append(";").append(CRLF);

		if (color != null) {
			sb.append(TAB).append("color:").append(getColorAsHtmlHex(color.getTriplet())).append(";").append(CRLF);
		}

		// Indentation is 12px per level, scaled. Level 2 at scale 1.0 gives 24px, applied on the
		// side named by alignH, so a right-aligned cell gets padding-right.
		if (cs.getIndention() != 0) {
			int indentation = (int) Math.round(cs.getIndention() * 12.0 * scaleFactor);
			sb.append(TAB).append("padding-").append(alignH).append(":").append(indentation).append("px;").append(CRLF);
		}

		if (cellFont.getBoldweight() == Font.BOLDWEIGHT_BOLD) {
			sb.append(TAB).append("font-weight:bold;").append(CRLF);
		}

		if (cellFont.getItalic()) {
			sb.append(TAB).append("font-style:italic;").append(CRLF);
		}

		sb.append(TAB).append("font-family:").append(escapeCssIdentifier(cellFont.getFontName())).append(";}").append(CRLF);

		return sb.toString();
	}

	/**
	 * Letters, digits, space, hyphen and underscore are kept as they are. Any other character
	 * becomes a CSS escape: a backslash, its hex code and a terminating space, so "Times.New"
	 * becomes "Times\2e New".
	 */
	private static String escapeCssIdentifier(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (Character.isLetterOrDigit(c) || c == ' ' || c == '-' || c == '_') {
				sb.append(c);
			} else {
				sb.append('\\').append(Integer.toHexString(c)).append(' ');
			}
		}
		return sb.toString();
	}

	/**
	 * A zero-width column gets an empty "{}" rule. Otherwise the rule always sets font-size, both
	 * alignments, font-weight, font-style and font-family, so no value is inherited from other
	 * classes. Color, indentation, text decoration, background and borders are added only when
	 * present.
	 */
	public String getCssStyleContent(BrowserInfo browserInfo, InMemoryWorkbook wkb, Cell cell) throws IOException {
		String cssContent = null;
		CellStyle cs = cell.getCellStyle();

		if (getColumnWidthInTwips(cell) == 0) {
			cssContent = "{}" + CRLF;
		} else {
			Font cellFont = wkb.getWorkbook().getFontAt(cs.getFontIndex());
			RGBColorInfo color = wkb.getColor(cellFont);
			String alignH = getHtmlHorizAlign(wkb, cell);
			String alignV = getHtmlVertAlign(cell);

			StringBuilder sb = new StringBuilder();
			sb.append("{").append(CRLF);

			int fontHeightInPt = (int) Math.round((double) cellFont.getFontHeightInPoints() * scaleFactor);
			sb.append(TAB).append("font-size:").append(fontHeightInPt).append("pt;").append(CRLF);

			sb.append(TAB).append("text-align:").append(alignH).append(";").append(CRLF);
			sb.append(TAB).append("vertical-align:").append(alignV).append(";").append(CRLF);

			if (color != null) {
				sb.append(TAB).append("color:").append(getColorAsHtmlHex(color.getTriplet())).append(";").append(CRLF);
			}

			if (cs.getIndention() != 0) {
				int indentation = (int) Math.round(cs.getIndention() * 12.0 * scaleFactor);
				sb.append(TAB).append("padding-").append(alignH).append(":").append(indentation).append("px;").append(CRLF);
			}

			if (cellFont.getBoldweight() == Font.BOLDWEIGHT_BOLD) {
				sb.append(TAB).append("font-weight:bold;").append(CRLF);
			} else {
				sb.append(TAB).append("font-weight:normal;").append(CRLF);
			}

			if (cellFont.getItalic()) {
				sb.append(TAB).append("font-style:italic;").append(CRLF);
			} else {
				sb.append(TAB).append("font-style:normal;").append(CRLF);
			}

			// Strikeout takes precedence: a font that is both struck out and underlined gets
			// line-through only.
			if (cellFont.getStrikeout()) {
				sb.append(TAB).append("text-decoration:line-through;").append(CRLF);
			} else if (cellFont.getUnderline() != Font.U_NONE) {
				sb.append(TAB).append("text-decoration:underline;").append(CRLF);
			}

			// The background is written only for cells whose color isColorModified reports,
			// leaving the others transparent.
			if (wkb.isColorModified(cell)) {
				sb.append(TAB).append("background-color:").append(getBgColorAsHtmlHex(wkb, cell)).append(";").append(CRLF);
			}

			// When all borders are shown, the table's border attribute draws them, so per-cell
			// border rules are left out.
			if (!isShowAllBorders()) {
				writeHtmlBorderStyles(sb, cell, wkb);
			}

			sb.append(TAB).append("font-family:").append(escapeCssIdentifier(cellFont.getFontName())).append(";}").append(CRLF);

			cssContent = sb.toString();
		}

		return cssContent;
	}

	/**
	 * Maps a POI border code to a pixel width. The medium styles and slanted dash-dot give 2,
	 * thick and double give 3, and every other code, including thin, hair and none, gives 1.
	 */
	protected int getHtmlBorderStyleWidth(short borderStyle) {
		int width = 1;

		switch (borderStyle) {
		case CellStyle.BORDER_MEDIUM:
		case CellStyle.BORDER_MEDIUM_DASHED:
		case CellStyle.BORDER_MEDIUM_DASH_DOT:
		case CellStyle.BORDER_MEDIUM_DASH_DOT_DOT:
		case CellStyle.BORDER_SLANTED_DASH_DOT:
			width = 2;
			break;
		case CellStyle.BORDER_THICK:
		case CellStyle.BORDER_DOUBLE:
			width = 3;
			break;
		}

		return width;
	}

	/**
	 * Hair maps to dotted; every dash and dash-dot variant maps to dashed. Thin, medium, thick and
	 * any unlisted code fall through to solid.
	 */
	protected String getHtmlBorderStyle(short borderStyle) {
		String htmlBorderStyle;

		switch (borderStyle) {
		case CellStyle.BORDER_NONE:
			htmlBorderStyle = "none";
			break;
		case CellStyle.BORDER_DOTTED:
		case CellStyle.BORDER_HAIR:
			htmlBorderStyle = "dotted";
			break;
		case CellStyle.BORDER_DASHED:
		case CellStyle.BORDER_MEDIUM_DASHED:
		case CellStyle.BORDER_DASH_DOT:
		case CellStyle.BORDER_DASH_DOT_DOT:
		case CellStyle.BORDER_SLANTED_DASH_DOT:
		case CellStyle.BORDER_MEDIUM_DASH_DOT:
		case CellStyle.BORDER_MEDIUM_DASH_DOT_DOT:
			htmlBorderStyle = "dashed";
			break;
		case CellStyle.BORDER_DOUBLE:
			htmlBorderStyle = "double";
			break;
		case CellStyle.BORDER_THIN:
		case CellStyle.BORDER_THICK:
		case CellStyle.BORDER_MEDIUM:
		default:
			htmlBorderStyle = "solid";
			break;
		}

		return htmlBorderStyle;
	}

	protected void writeHtmlBorderStyles(StringBuilder sb, Cell cell, InMemoryWorkbook wkb) {
		/*****************************************************************************************************\
		 * 1) if cell is part of merged region then...
		 * 2) apply TOP + LEFT BORDER from THIS cell wrapper
		 * 3) apply BOTTOM + RIGHT BORDER from the merged region end
		 *   --> bottom  =>  last  row of merged region
		 *   --> right   =>  last columns  of merged region
		\*****************************************************************************************************/
		CellStyle cellStyleTopLeft = cell.getCellStyle();
		// Both corner styles start as the cell's own style, so an unmerged cell, or a corner
		// lookup that returns null, takes all four sides from the cell itself.
		CellStyle cellStyleTopRight = cell.getCellStyle();
		CellStyle cellStyleBottomLeft = cell.getCellStyle();

		// Each side follows the same pattern: a color from getColor, or black when there is none,
		// then the style and the width. A BORDER_NONE side gets an explicit border-*-style:none.
		if (cellStyleTopLeft.getBorderTop() != CellStyle.BORDER_NONE) {
			RGBColorInfo color = wkb.getColor(cellStyleTopLeft, EntityEnum.BORDER_TOP);

			if (color != null) {
				sb.append(TAB).append("border-top-color:").append(getColorAsHtmlHex(color.getTriplet())).append(";").append(CRLF);
			} else {
				sb.append(TAB).append("border-top-color:").append("black;").append(CRLF);
			}

			sb.append(TAB).append("border-top-style:").append(getHtmlBorderStyle(cellStyleTopLeft.getBorderTop())).append(";").append(CRLF);
			sb.append(TAB).append("border-top-width:").append(getHtmlBorderStyleWidth(cellStyleTopLeft.getBorderTop())).append("px;").append(CRLF);
		} else {
			sb.append(TAB).append("border-top-style:none;").append(CRLF);
		}

		if (cellStyleTopLeft.getBorderLeft() != CellStyle.BORDER_NONE) {
			RGBColorInfo color = wkb.getColor(cellStyleTopLeft, EntityEnum.BORDER_LEFT);

			if (color != null) {
				sb.append(TAB).append("border-left-color:").append(getColorAsHtmlHex(color.getTriplet())).append(";").append(CRLF);
			} else {
				sb.append(TAB).append("border-left-color:").append("black;").append(CRLF);
			}

			sb.append(TAB).append("border-left-style:").append(getHtmlBorderStyle(cellStyleTopLeft.getBorderLeft())).append(";").append(CRLF);
			sb.append(TAB).append("border-left-width:").append(getHtmlBorderStyleWidth(cellStyleTopLeft.getBorderLeft())).append("px;").append(CRLF);
		} else {
			sb.append(TAB).append("border-left-style:none;").append(CRLF);
		}

		boolean isPartOfMergedRegion = wkb.isPartOfMergedRegion(cell);
		if (isPartOfMergedRegion) {
			Cell topRightCell = wkb.getTopRightCornerOfMergedRegion(cell);
			if (topRightCell != null) {
				cellStyleTopRight = topRightCell.getCellStyle();
			}

			Cell bottomLeftCell = wkb.getBottomLeftCornerOfMergedRegion(cell);
			if (bottomLeftCell != null) {
				cellStyleBottomLeft = bottomLeftCell.getCellStyle();
			}
		}

		// The bottom edge comes from the bottom-left corner of a merged region, because that
		// corner sits on the region's last row.
		if (cellStyleBottomLeft.getBorderBottom() != CellStyle.BORDER_NONE) {
			RGBColorInfo color = wkb.getColor(cellStyleBottomLeft, EntityEnum.BORDER_BOTTOM);

			if (color != null) {
				sb.append(TAB).append("border-bottom-color:").append(getColorAsHtmlHex(color.getTriplet())).append(";").append(CRLF);
			} else {
				sb.append(TAB).append("border-bottom-color:").append("black;").append(CRLF);
			}

			sb.append(TAB).append("border-bottom-style:").append(getHtmlBorderStyle(cellStyleBottomLeft.getBorderBottom())).append(";").append(CRLF);
			sb.append(TAB).append("border-bottom-width:").append(getHtmlBorderStyleWidth(cellStyleBottomLeft.getBorderBottom())).append("px;").append(CRLF);
		} else {
			sb.append(TAB).append("border-bottom-style:none;").append(CRLF);
		}

		// The right edge comes from the top-right corner, because that corner sits on the region's
		// last column.
		if (cellStyleTopRight.getBorderRight() != CellStyle.BORDER_NONE) {
			RGBColorInfo color = wkb.getColor(cellStyleTopRight, EntityEnum.BORDER_RIGHT);

			if (color != null) {
				sb.append(TAB).append("border-right-color:").append(getColorAsHtmlHex(color.getTriplet())).append(";").append(CRLF);
			} else {
				sb.append(TAB).append("border-right-color:").append("black;").append(CRLF);
			}

			sb.append(TAB).append("border-right-style:").append(getHtmlBorderStyle(cellStyleTopRight.getBorderRight())).append(";").append(CRLF);
			sb.append(TAB).append("border-right-width:").append(getHtmlBorderStyleWidth(cellStyleTopRight.getBorderRight())).append("px;").append(CRLF);
		} else {
			sb.append(TAB).append("border-right-style:none;").append(CRLF);
		}
	}

	/**
	 * In edit mode, rows that contain editable cells never get a height style. Other rows get one
	 * only when their height differs from the sheet default or forceRowHeight is set.
	 */
	protected void processRowBegin(Writer writer, Row row) throws IOException {
		StringBuilder sb = new StringBuilder();

		sb.append(TAB);

		if (editMode && hasEditableCells(row)) {
			sb.append("<tr>");
		} else {
			// An exact float comparison: any difference from the default height, however small,
			// leads to an explicit height.
			boolean defaultRowHeight = (row.getHeightInPoints() == row.getSheet().getDefaultRowHeightInPoints());

			if (!defaultRowHeight || forceRowHeight) {
				// SET NEW ROW HEIGHT ONLY if row has not the default height, or if forced
				sb.append("<tr");

				sb.append(" style=\"height:").append(getRowHeightInPoints(row)).append("pt\"");

				sb.append(">");
			} else {
				sb.append("<tr>");
			}
		}

		sb.append(CRLF);

		writer.write(sb.toString());
	}

	protected void processRowEnd(Writer writer, Row row) throws IOException {
		writer.write(TAB);
		writer.write("</tr>");
		writer.write(CRLF);
	}

	protected void processSheetBegin(BrowserInfo browserInfo, Writer writer, Sheet sheet, SheetArea sheetArea) throws IOException {
		String tableLayoutStyle = "table-layout:fixed;";
		String tableBorderStyle = "border-collapse:collapse;";

		// Collapse is the default. Only when the browser is not Internet Explorer and
		// borderCollapse is false is it replaced by zero spacing.
		if (!browserInfo.isInternetExplorer() && !borderCollapse) {
			tableBorderStyle = "border-spacing:0;";
		}

		StringBuilder sb = new StringBuilder();
		sb.append(CRLF);
		sb.append("<table");

		if (isShowAllBorders()) {
			sb.append(" border=").append(q(1));
		}

		// table-layout:fixed together with the col widths written next makes the columns follow
		// the sheet widths rather than the cell content.
		sb.append(" cellspacing=").append(q(0));
		sb.append(" cellpadding=").append(q(1));
		sb.append(" style=").append(q(tableBorderStyle + tableLayoutStyle));
		sb.append(" width=").append(q(getTotalTableWidthInPixels(sheet, sheetArea)));
		sb.append(">");
		sb.append(CRLF);

		writer.write(sb.toString());

		writeColsDefinitions(browserInfo, writer, sheet, sheetArea);

		if (showRowCol1stLines) {
			writeColsReferences(browserInfo, writer, sheet, sheetArea);
		}
	}

	/**
	 * Writes a header row of column letters whose widths come from the sheet's first row. Missing
	 * cells are created in that row, and hidden columns get an empty header. The leading empty ref
	 * cell lines up with the row number column.
	 */
	protected void writeColsReferences(BrowserInfo browserInfo, Writer writer, Sheet sheet, SheetArea sheetArea) throws IOException {
		StringBuilder sb = new StringBuilder();

		sb.append(TAB).append("<tr>");
		sb.append("<td class=\"ref\"></td>");

		// At least one row exists when this is reached from processWorksheet, which returns early
		// for sheets without rows.
		Row row = sheet.iterator().next();

		for (int i = sheetArea.getColMin(); i <= sheetArea.getColMax(); i++) {
			Cell cell = row.getCell(i);
			if (cell == null) {
				cell = row.createCell(i);
			}

			sb.append("<td class=\"ref\"");

			sb.append(" width=").append(q(getColumnWidthInPixels(cell)));

			sb.append(">");

			if (!sheet.isColumnHidden(cell.getColumnIndex())) {
				// The index is converted to letters: 0 gives A and 27 gives AB.
				sb.append(CellReference.convertNumToColString(i));
			}

			sb.append("</td>");
		}

		sb.append("</tr>");
		sb.append(CRLF);

		writer.write(sb.toString());
	}

	private void writeRowReference(Writer writer, int rowIdx) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append(TAB).append("<td class=\"ref\">");
		// Row indexes are 0-based, so row 0 is labelled 1, as in the spreadsheet.
		sb.append(rowIdx + 1);
		sb.append("</td>");
		sb.append(CRLF);

		writer.write(sb.toString());
	}

	/**
	 * Column widths are read through cells of the sheet's first row, creating blank ones where
	 * needed. When showRowCol1stLines is set, a 20px col comes first, matching the row number
	 * cells.
	 */
	protected void writeColsDefinitions(BrowserInfo browserInfo, Writer writer, Sheet sheet, SheetArea sheetArea) throws IOException {
		StringBuilder sb = new StringBuilder();

		if (showRowCol1stLines) {
			// USED FOR HEADERS ONLY - Write the first column
			sb.append(TAB).append("<col");
			sb.append(" width=").append(q(20));
			sb.append("/>");
			sb.append(CRLF);
		}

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

		// The end line is given the table's width so that it lines up with the table.
		if (drawEndLine) {
			writer.write("<hr style=\"width:");
			writer.write(String.valueOf(getTotalTableWidthInPixels(sheet, sheetArea)));
			writer.write("px;\" />");
		}
	}

	/**
	 * Span information is computed first because it supplies the colspan and rowspan attributes
	 * and is also returned to the caller for skipping columns. Unlocked cells in edit mode become
	 * a checkbox when isCheckMark holds, using the numeric value, or a text input otherwise. Every
	 * other cell gets escaped text.
	 */
	protected CellSpanInfos writeCell(Writer writer, InMemoryWorkbook wkb, Cell cell, String cellId, SheetArea sheetArea, boolean rowIsPartOfMergedRegion) throws Exception {
		StringBuilder sb = new StringBuilder();

		CellSpanInfos cellSpanInfos = computeCellSpanInfos(wkb, cell, sheetArea);

		sb.append(TAB).append(TAB);

		String styleId = findStyleId(cellId, getCssStyleId(cellId));

		sb.append("<td class=").append(q(styleId));

		if (isIdForTD()) {
			sb.append(" id=").append(q(cellId));
		}

		if (addMouseOverEvent) {
			sb.append(" onMouseover=\"s(this)\"");
			sb.append(" onMouseout=\"u(this)\"");
		}

		if (addCellClickEvent) {
			sb.append(" onClick=\"c(this)\"");
		}

		if (cellSpanInfos != null && cellSpanInfos.getColspan() > 1) {
			sb.append(" colspan=").append(q(cellSpanInfos.getColspan()));
		}

		if (cellSpanInfos != null && cellSpanInfos.getRowspan() > 1) {
			sb.append(" rowspan=").append(q(cellSpanInfos.getRowspan()));
		}

		sb.append(">");

		if (!cell.getCellStyle().getLocked() && editMode) {
			if (wkb.isCheckMark(cell)) {
				sb.append(getHtmlEditableCheckbox(wkb, cell, cell.getNumericCellValue()));
			} else {
				sb.append(getHtmlEditableText(wkb, cell, wkb.getCellValue(cell)));
			}
		} else {
			sb.append(getHtmlText(wkb, cell, cellId, wkb.getCellValue(cell)));
		}

		sb.append("</td>");
		sb.append(CRLF);

		writer.write(sb.toString());

		return cellSpanInfos;
	}

	protected String getHtmlVertAlign(Cell cell) {
		CellStyle cs = cell.getCellStyle();
		int alignment = cs.getVerticalAlignment();

		// The short alignment code is compared with enum ordinals. Any code other than center, top
		// or bottom falls back to middle.
		String vertAlign = (VerticalAlignment.CENTER.ordinal() == alignment) ? "middle"
				: (VerticalAlignment.TOP.ordinal() == alignment) ? "top"
				: (VerticalAlignment.BOTTOM.ordinal() == alignment) ? "bottom"
						: "middle"; // default value according to HTML specs

		return vertAlign;
	}

	protected String getHtmlHorizAlign(InMemoryWorkbook wkb, Cell cell) {
		CellStyle cs = cell.getCellStyle();
		int alignment = cs.getAlignment();

		// General alignment and any other code fall back to right for numeric cells and left
		// otherwise, as the spreadsheet displays General cells.
		String horizAlign = (HorizontalAlignment.CENTER.ordinal() == alignment) ? "center"
				: (HorizontalAlignment.LEFT.ordinal() == alignment) ? "left"
				: (HorizontalAlignment.RIGHT.ordinal() == alignment) ? "right"
						: wkb.isNumericCell(cell) ? "right" : "left";

		return horizAlign;
	}

	/**
	 * Uses the fill foreground color and returns the bare hex digits produced by
	 * getColorAsHtmlHex.
	 */
	public String getBgColorAsHtmlHex(InMemoryWorkbook wkb, Cell cell) {
		RGBColorInfo color = wkb.getColor(cell.getCellStyle(), EntityEnum.FILL_FOREGROUND_COLOR);

		// result is not used: conditional formatting does not change the color here
		wkb.hasConditionnalFormatting(cell.getSheet());

		return getColorAsHtmlHex(color.getTriplet());
	}

	@Override
	public String getColorAsHtmlHex(short[] rgb) {
		// Each component becomes two uppercase hex digits, concatenated without a "#". So {255, 0,
		// 128} gives "FF0080", and an empty array gives "".
		String result = "";
		for (int i = 0; i < rgb.length; i++) {
			int part = rgb[i];
			result += toHexString(part);
		}

		return result;
	}

	@Override
	protected String toHexString(int value) {
		String hexstr = Integer.toHexString(value).toUpperCase();
		// Pads to two digits, so 5 gives "05" and 171 gives "AB". Values above 255 keep all their
		// digits.
		if (hexstr.length() < 2) {
			hexstr = "0" + hexstr;
		}
		return hexstr;
	}

	/**
	 * When ids are not placed on the td, the content is wrapped in a div that carries the id
	 * instead. Blank text becomes a non-breaking space, so the cell is never empty.
	 */
	protected String getHtmlText(InMemoryWorkbook wkb, Cell cell, String cellId, String text) {
		StringBuilder sb = new StringBuilder();

		if (!isIdForTD()) {
			sb.append("<div id=").append(q(cellId)).append(">");
		}

		if (!StringUtils.isBlank(text)) {
			// The text is trimmed and HTML-escaped before the line breaks are inserted, so the
			// inserted br tags are not escaped.
			sb.append(transformNewLines(StringEscapeUtils.escapeHtml(text.trim())));
		} else {
			sb.append("&nbsp;");
		}

		if (!isIdForTD()) {
			sb.append("</div>");
		}

		return sb.toString();
	}

	protected String transformNewLines(String text) {
		// "\r\n" is replaced first, so "a\r\nb" gives one break, "a<br />b", rather than leaving a
		// stray carriage return before a break.
		return StringUtils.replace(StringUtils.replace(text, "\r\n", "<br />"), "\n", "<br />");
	}

	protected String getHtmlEditableText(InMemoryWorkbook wkb, Cell cell, String text) {
		String id = wkb.getCellId(cell);
		String url = getAjaxUrlForCellUpdates();
		String jsExpressionOnKeyPressed = "return keyPressEvent(this, event);";
		// replaceOnce swaps the placeholder, so with the URL "/upd" the handler becomes
		// onValueChanged(this, '/upd');.
		String jsExpressionOnChange = StringUtils.replaceOnce("onValueChanged(this, 'url');", "url", url);

		StringBuilder sb = new StringBuilder();
		sb.append("<input type=").append(q("text"));
		sb.append(" name=").append(q(id));
		sb.append(" id=").append(q(id));
		sb.append(" size=").append(q(4));
		// The value is trimmed and HTML-escaped before it is placed in the attribute.
		sb.append(" value=").append(q(StringEscapeUtils.escapeHtml(text.trim())));
		sb.append(" class=").append(q("TextBox" + getCssStyleId(wkb, cell)));
		sb.append(" onChange=").append(q(jsExpressionOnChange));
		sb.append(" onKeyPress=").append(q(jsExpressionOnKeyPressed));
		sb.append(">");

		return sb.toString();
	}

	protected String getHtmlEditableCheckbox(InMemoryWorkbook wkb, Cell cell, Double value) {
		String id = wkb.getCellId(cell);
		String url = getAjaxUrlForCellUpdates();
		String jsExpression = StringUtils.replaceOnce("onValueChangedCheckbox(this, 'url');", "url", url);

		StringBuilder sb = new StringBuilder();
		sb.append("<input type=").append(q("checkbox"));
		sb.append(" name=").append(q(id));
		sb.append(" id=").append(q(id));
		sb.append(" size=").append(q(5));
		sb.append(" value=").append(q(1));
		sb.append(" onClick=").append(q(jsExpression));

		// Only the integer part is compared, so 1.0 and 1.7 are checked while 0 and 2 are not.
		if (value.intValue() == 1) {
			sb.append(" checked");
		}

		sb.append(">");

		return sb.toString();
	}

	public String getAjaxUrlForCellUpdates() {
		return ajaxUrlForCellUpdates;
	}

	public void setAjaxUrlForCellUpdates(String ajaxUrlForCellUpdates) {
		this.ajaxUrlForCellUpdates = ajaxUrlForCellUpdates;
	}

	protected String getCssStyleId(InMemoryWorkbook wkb, Cell cell) {
		String result;
		String cellId;

		cellId = wkb.getCellId(cell);
		result = getCssStyleId(cellId);

		return result;
	}

	protected String getCssStyleId(String cellId) {
		String result;

		// For a cellId X the result is "sX". This is the same id used for the class rule, the td
		// class and the TextBox selectors.
		result = "s" + cellId;

		return result;
	}

	public boolean isBorderCollapse() {
		return borderCollapse;
	}

	public void setBorderCollapse(boolean borderCollapse) {
		this.borderCollapse = borderCollapse;
	}

	public boolean isShowRowCol1stLines() {
		return showRowCol1stLines;
	}

	public void setShowRowCol1stLines(boolean showRowCol1stLines) {
		this.showRowCol1stLines = showRowCol1stLines;
	}
}
