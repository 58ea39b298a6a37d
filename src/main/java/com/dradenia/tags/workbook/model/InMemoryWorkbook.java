/*
 * Wraps a POI workbook held in memory and answers what the viewer and editor ask of it: cell
 * lookup by id, display and edit text, merged-region geometry, pixel sizes, emptiness checks, and
 * row, column and sheet edits. Subclasses build the workbook from a stream through
 * instanciateWorkbook, which the loading constructors call, and they supply the format-specific
 * parts: colors, conditional formatting and moving formula references after copies. The
 * filtered-row set is shared state: the row walkers skip its indices, and callers replace or reset
 * it. All display text goes through one DataFormatter, and the showFormula flag switches formula
 * cells to their source.
 */
package com.dradenia.tags.workbook.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

/**
 * A workbook held in memory while it is viewed and edited. Cells are named by the ids the
 * converters write, <code>sheetIdx_COL_row</code> (e.g. <code>0_AB_5</code>), and rows hidden by
 * the filters are kept in {@link #filteredRows}.
 */
public abstract class InMemoryWorkbook {

	/**
	 * Divisors that turn a column width, in POI's 1/256-character units, into pixels: PX_DEFAULT
	 * is used for a column at the sheet's default width and PX_MODIFIED for any other; PX_ROW
	 * divides row heights in twips.
	 */
	private static final float PX_DEFAULT = 32;
	private static final float PX_MODIFIED = 36.56F;
	private static final int PX_ROW = 15;

	/**
	 * The no-argument constructor leaves this null; the stream and file constructors fill it
	 * through loadWorkbook.
	 */
	protected Workbook workbook;
	/**
	 * Zero-based indices of rows hidden by filters. The setter stores the caller's set itself, so
	 * later changes to that set show here.
	 */
	protected Set<Integer> filteredRows = new HashSet<>();
	protected String originalFilename;

	/**
	 * Affects getCellValue only; getCellValueForEditMode always shows formula source.
	 */
	private boolean showFormula;
	/**
	 * Shared by display text, formats and the emptiness checks, because isEmptyCell reads
	 * getCellValue.
	 */
	private final DataFormatter dataFormatter = new DataFormatter();

	public InMemoryWorkbook() {
		super();
	}

	/**
	 * This constructor does not close the stream itself; the caller still owns it.
	 */
	public InMemoryWorkbook(final InputStream in, final String filename) throws IOException {
		this.originalFilename = filename;
		loadWorkbook(in);
	}

	/**
	 * Opens the path and closes the stream in finally, even when loading throws.
	 */
	public InMemoryWorkbook(final String filename) throws IOException {
		this.originalFilename = filename;
		final InputStream in = new FileInputStream(filename);
		try {
			loadWorkbook(in);
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * Subclasses build the POI workbook from the stream; loadWorkbook stores whatever they return.
	 */
	protected abstract Workbook instanciateWorkbook(InputStream in) throws IOException;

	public abstract boolean hasConditionnalFormatting(Sheet sheet);

	public abstract boolean isColorModified(Cell cell);

	public abstract int conditionnalFormattingBackgroundIdx(Cell cell);

	public abstract RGBColorInfo getColor(CellStyle cellStyle, EntityEnum entity);

	public abstract RGBColorInfo getColor(Font font);

	public abstract void shiftColumns(int sheetNo, int nbCols, int startCol);

	/**
	 * duplicateCols calls this after each copied column, with the destination column and the
	 * column offset.
	 */
	public abstract void updateFormulasAfterColumnCopy(Sheet sheet, int colNum, int delta);

	/**
	 * duplicateRows calls this after each copied row, with the destination row and the row offset.
	 */
	public abstract void updateFormulasAfterRowCopy(Sheet sheet, int rowNum, int delta);

	/**
	 * applyFormula calls this after the formula text has been copied unchanged into destCell.
	 */
	public abstract void updateFormulasAfterCellCopy(Cell sourceCell, Cell destCell);

	public Workbook getWorkbook() {
		return workbook;
	}

	protected void loadWorkbook(final InputStream in) throws IOException {
		workbook = instanciateWorkbook(in);
	}

	/**
	 * Serializes the current state, edits included, to memory.
	 */
	protected byte[] getWorkbookAsBytes() throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);
		return out.toByteArray();
	}

	/**
	 * Overwrites the file, and the stream is closed even when writing fails.
	 */
	public void writeTo(final File file) throws IOException {
		final OutputStream out = new FileOutputStream(file);
		try {
			workbook.write(out);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	public String getOriginalFilename() {
		return originalFilename;
	}

	public void setOriginalFilename(final String originalFilename) {
		this.originalFilename = originalFilename;
	}

	public Set<Integer> getFilteredRows() {
		return filteredRows;
	}

	public void setFilteredRows(final Set<Integer> filteredRows) {
		this.filteredRows = filteredRows;
	}

	/**
	 * Replaces the set rather than clearing it, so a set handed out earlier by getFilteredRows
	 * keeps its contents.
	 */
	public void resetFilteredRows() {
		filteredRows = new HashSet<>();
	}

	/**
	 * The nearest row above the cell that no filter hides, or null at the top of the sheet.
	 */
	public Row findFirstNonFilteredRowAbove(final Cell cell) {
		final Sheet sheet = cell.getSheet();
		// Walks up from the row just above the cell. For a cell in row 5 with rows 4 and 3
		// filtered, row 2 is returned.
		for (int r = cell.getRowIndex() - 1; r >= 0; r--) {
			if (!filteredRows.contains(r)) {
				final Row row = sheet.getRow(r);
				// A row missing from the sheet is created, so the caller always gets a row to
				// write into.
				return row != null ? row : sheet.createRow(r);
			}
		}
		// Reached when the cell is in row 0 or every row above it is filtered.
		return null;
	}

	/**
	 * The nearest row below the cell that no filter hides; past the last row it is created when
	 * asked, else null.
	 */
	public Row findFirstNonFilteredRowBelow(final Cell cell, final boolean create) {
		final Sheet sheet = cell.getSheet();
		// With create false the walk stops at the last row. With create true it runs past that row
		// and creates the first unfiltered one, so it never returns null in that case.
		for (int r = cell.getRowIndex() + 1; r <= sheet.getLastRowNum() || create; r++) {
			if (!filteredRows.contains(r)) {
				final Row row = sheet.getRow(r);
				return row != null ? row : sheet.createRow(r);
			}
		}
		return null;
	}

	/**
	 * Sheet index zero-based, column as letters, row one-based: the cell at column index 27 and
	 * row index 4 of the first sheet gives 0_AB_5.
	 */
	public String getCellId(final Cell cell) {
		final int sheetIdx = workbook.getSheetIndex(cell.getSheet());
		return sheetIdx + "_" + CellReference.convertNumToColString(cell.getColumnIndex()) + "_" + (cell.getRowIndex() + 1);
	}

	/**
	 * Inverse of getCellId. 0_AB_5 gives the first sheet's name, row 4 and column 27, with both
	 * coordinates relative. The id must have three underscore-separated parts.
	 */
	public CellReference getCellReferenceFromFieldName(final String id) {
		final String[] parts = StringUtils.split(id, "_");
		final String sheetName = workbook.getSheetName(Integer.parseInt(parts[0]));
		return new CellReference(sheetName, Integer.parseInt(parts[2]) - 1, CellReference.convertColStringToIndex(parts[1]), false, false);
	}

	/**
	 * The cell the reference names, in its sheet (the first sheet when it names none); a missing
	 * cell is created.
	 */
	public Cell getCellAt(final CellReference ref) {
		final Sheet sheet = ref.getSheetName() == null ? workbook.getSheetAt(0) : workbook.getSheet(ref.getSheetName());
		return getOrCreateCell(sheet, ref.getRow(), ref.getCol());
	}

	/**
	 * Ignores the reference's sheet name and uses the given sheet; a missing cell is created.
	 */
	public Cell getCellAt(final Sheet sheet, final CellReference ref) {
		return getOrCreateCell(sheet, ref.getRow(), ref.getCol());
	}

	/**
	 * The cell at the coordinates, or null where there is none.
	 */
	public Cell getCellAt(final Sheet sheet, final int row, final int col) {
		// Negative coordinates give null before POI is asked.
		if (row < 0 || col < 0) {
			return null;
		}
		final Row r = sheet.getRow(row);
		return r == null ? null : r.getCell(col);
	}

	/**
	 * The flag chooses between the creating lookup and the read-only one; the neighbour helpers
	 * pass their caller's flag through.
	 */
	private Cell getCell(final Sheet sheet, final int row, final int col, final boolean create) {
		return create ? getOrCreateCell(sheet, row, col) : getCellAt(sheet, row, col);
	}

	/**
	 * Creates the row and then the cell only where they are absent, so existing content and style
	 * are kept.
	 */
	private Cell getOrCreateCell(final Sheet sheet, final int row, final int col) {
		Row r = sheet.getRow(row);
		if (r == null) {
			r = sheet.createRow(row);
		}
		Cell c = r.getCell(col);
		if (c == null) {
			c = r.createCell(col);
		}
		return c;
	}

	public Cell getCellAtLeft(final Cell cell, final boolean create) {
		// Column 0 has no left neighbour, so the result is null even when create is true.
		if (cell.getColumnIndex() == 0) {
			return null;
		}
		return getCell(cell.getSheet(), cell.getRowIndex(), cell.getColumnIndex() - 1, create);
	}

	public Cell getCellAtRight(final Cell cell, final boolean create) {
		// With create true, the neighbour is created even past the last used column.
		return getCell(cell.getSheet(), cell.getRowIndex(), cell.getColumnIndex() + 1, create);
	}

	public Cell getCellBelow(final Cell cell, final boolean create) {
		return getCell(cell.getSheet(), cell.getRowIndex() + 1, cell.getColumnIndex(), create);
	}

	/**
	 * The top left cell of the range, once the range is widened over the merged regions it cuts.
	 */
	public Cell getTopLeftCorner(final CellRangeAddress range, final int sheetIdx) {
		// Widens first, so a corner inside a merged block moves to that block's edge; the corner
		// cell is created if missing.
		final Sheet sheet = workbook.getSheetAt(sheetIdx);
		final CellRangeAddress r = widenOverMergedRegions(sheet, range);
		return getOrCreateCell(sheet, r.getFirstRow(), r.getFirstColumn());
	}

	public Cell getBottomRightCorner(final CellRangeAddress range, final int sheetIdx) {
		final Sheet sheet = workbook.getSheetAt(sheetIdx);
		final CellRangeAddress r = widenOverMergedRegions(sheet, range);
		return getOrCreateCell(sheet, r.getLastRow(), r.getLastColumn());
	}

	/**
	 * Orders each bound pair so first is not above last, then grows the range until no merged
	 * region overlaps it while sticking out. The scan repeats because each growth can bring new
	 * regions into overlap. With B2:C3 and merged C3:D5 and D5:E6, the first pass gives B2:D5, the
	 * next gives B2:E6, and a final pass finds nothing to add.
	 */
	private CellRangeAddress widenOverMergedRegions(final Sheet sheet, final CellRangeAddress range) {
		int firstRow = Math.min(range.getFirstRow(), range.getLastRow());
		int lastRow = Math.max(range.getFirstRow(), range.getLastRow());
		int firstCol = Math.min(range.getFirstColumn(), range.getLastColumn());
		int lastCol = Math.max(range.getFirstColumn(), range.getLastColumn());
		// Starts true so the first scan runs.
		boolean widened = true;
		while (widened) {
			widened = false;
			for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
				final CellRangeAddress m = sheet.getMergedRegion(i);
				// Overlap on both axes, bounds inclusive.
				final boolean cuts = m.getFirstRow() <= lastRow && m.getLastRow() >= firstRow && m.getFirstColumn() <= lastCol
						&& m.getLastColumn() >= firstCol;
				// Only a region that overlaps and also extends beyond the range causes growth.
				// Regions already inside are ignored, which is what lets the loop end.
				if (cuts && (m.getFirstRow() < firstRow || m.getLastRow() > lastRow || m.getFirstColumn() < firstCol || m.getLastColumn() > lastCol)) {
					firstRow = Math.min(firstRow, m.getFirstRow());
					lastRow = Math.max(lastRow, m.getLastRow());
					firstCol = Math.min(firstCol, m.getFirstColumn());
					lastCol = Math.max(lastCol, m.getLastColumn());
					widened = true;
				}
			}
		}
		return new CellRangeAddress(firstRow, lastRow, firstCol, lastCol);
	}

	/**
	 * The text the cell shows: its value formatted by its data format, the result of a formula (or
	 * the formula itself once {@link #setShowFormula(boolean)} is set), "" for no cell.
	 */
	public String getCellValue(final Cell cell) {
		if (cell == null) {
			return "";
		}
		// Formula cells are not evaluated here; the result cached in the cell is shown, as left by
		// the file or by reEvaluateFormula.
		if (Cell.CELL_TYPE_FORMULA == cell.getCellType()) {
			if (showFormula) {
				return "=" + cell.getCellFormula();
			}
			switch (cell.getCachedFormulaResultType()) {
			case Cell.CELL_TYPE_NUMERIC:
				return formatNumber(cell);
			case Cell.CELL_TYPE_STRING:
				return cell.getRichStringCellValue().getString();
			case Cell.CELL_TYPE_BOOLEAN:
				return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
			case Cell.CELL_TYPE_ERROR:
				// An error result is shown as the error text for its cached code.
				return org.apache.poi.hssf.usermodel.HSSFErrorConstants.getText(cell.getErrorCellValue());
			default:
				return "";
			}
		}
		// Plain numbers take the same path as numeric formula results, so check-mark formats apply
		// to both.
		if (Cell.CELL_TYPE_NUMERIC == cell.getCellType()) {
			return formatNumber(cell);
		}
		// Strings, booleans, blanks and error cells are left to the DataFormatter.
		return dataFormatter.formatCellValue(cell);
	}

	/**
	 * Check-mark cells go through CheckBoxFormat. Any other number is formatted from its style's
	 * format index and string, so 0.5 with format 0% gives 50%.
	 */
	private String formatNumber(final Cell cell) {
		if (isCheckMark(cell)) {
			return new CheckBoxFormat().format(cell.getNumericCellValue());
		}
		final CellStyle style = cell.getCellStyle();
		return dataFormatter.formatRawCellContents(cell.getNumericCellValue(), style.getDataFormat(), style.getDataFormatString());
	}

	public void setShowFormula(final boolean showFormula) {
		this.showFormula = showFormula;
	}

	/**
	 * The text put in the edit box: a formula with its "=", a date as its displayed text, a
	 * number as a plain number, a string as it is.
	 */
	public String getCellValueForEditMode(final Cell cell) {
		if (cell == null) {
			return "";
		}
		switch (cell.getCellType()) {
		case Cell.CELL_TYPE_FORMULA:
			return "=" + cell.getCellFormula();
		case Cell.CELL_TYPE_NUMERIC:
			if (DateUtil.isCellDateFormatted(cell)) {
				// the form the date validator and the sort read back
				final double d = cell.getNumericCellValue();
				// A whole day number has no time part and gets the date-only pattern. A value with
				// a fraction, such as half a day, also gets the time.
				return new SimpleDateFormat(d == Math.floor(d) ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format(cell.getDateCellValue());
			}
			// Shown without grouping or number format, through plainNumber, so the text can be
			// parsed back.
			return plainNumber(cell.getNumericCellValue());
		case Cell.CELL_TYPE_STRING:
			return cell.getRichStringCellValue().getString();
		case Cell.CELL_TYPE_BOOLEAN:
			return cell.getBooleanCellValue() ? "TRUE" : "FALSE";
		default:
			// Blank and error cells fall back to display text; a blank cell gives an empty string.
			return getCellValue(cell);
		}
	}

	/**
	 * Whole values below 1e15 in magnitude print without a decimal part, so 42.0 gives 42 and 1e7
	 * gives 10000000. Other values use Double.toString, so 0.5 stays 0.5 and 1e15 prints as
	 * 1.0E15.
	 */
	private static String plainNumber(final double d) {
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
	}

	/**
	 * Reads only the stored formula result without evaluating. Booleans come out as TRUE or FALSE;
	 * errors and other types give an empty string.
	 */
	public String getCachedCellFormulaRawResult(final Cell cell) {
		switch (cell.getCachedFormulaResultType()) {
		case Cell.CELL_TYPE_NUMERIC:
			return plainNumber(cell.getNumericCellValue());
		case Cell.CELL_TYPE_STRING:
			return cell.getRichStringCellValue().getString();
		case Cell.CELL_TYPE_BOOLEAN:
			return String.valueOf(cell.getBooleanCellValue()).toUpperCase();
		default:
			return "";
		}
	}

	/**
	 * A formula counts as numeric when its cached result is numeric; null is never numeric.
	 */
	public boolean isNumericCell(final Cell cell) {
		return cell != null && (Cell.CELL_TYPE_NUMERIC == cell.getCellType()
				|| (Cell.CELL_TYPE_FORMULA == cell.getCellType() && Cell.CELL_TYPE_NUMERIC == cell.getCachedFormulaResultType()));
	}

	/**
	 * A numeric cell whose format shows the check symbol (Ö).
	 */
	public boolean isCheckMark(final Cell cell) {
		final String fmt = cell.getCellStyle().getDataFormatString();
		return isNumericCell(cell) && fmt != null && fmt.contains("Ö");
	}

	/**
	 * Falls back to the formatter's default format when createFormat builds none.
	 */
	public Format getNonNullCellFormat(final Cell cell) {
		final Format format = dataFormatter.createFormat(cell);
		return format != null ? format : dataFormatter.getDefaultFormat(cell);
	}

	/**
	 * Evaluates every formula of the workbook again.
	 * 
	 * @return the formulas that failed, by reference (e.g. "Sheet1!A12" to "SUM(A1:B10)"), or null
	 *         when none failed.
	 */
	public Map<String, String> reEvaluateFormula() {
		// Collects failures instead of stopping, so one bad formula does not keep the rest from
		// being evaluated.
		final Map<String, String> errors = new HashMap<>();
		// One evaluator serves the whole pass, so its cache of computed cells is shared across
		// sheets.
		final FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
		for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
			final Sheet sheet = workbook.getSheetAt(s);
			for (final Row row : sheet) {
				for (final Cell cell : row) {
					if (Cell.CELL_TYPE_FORMULA == cell.getCellType()) {
						// The key is built before evaluating so the catch block can use it too.
						final String ref = sheet.getSheetName() + "!" + new CellReference(cell).formatAsString();
						try {
							// evaluateFormulaCell stores the new result in the cell and returns
							// its type; an error type counts as a failure.
							if (Cell.CELL_TYPE_ERROR == evaluator.evaluateFormulaCell(cell)) {
								errors.put(ref, cell.getCellFormula());
							}
						} catch (final RuntimeException e) {
							errors.put(ref, cell.getCellFormula());
						}
					}
				}
			}
		}
		// Callers must test for null, not for an empty map.
		return errors.isEmpty() ? null : errors;
	}

	/**
	 * A cell is locked only when its style says so and its sheet is protected.
	 */
	public boolean isCellLocked(final Cell cell) {
		// On an unprotected sheet every cell is editable, whatever its style says.
		return cell.getCellStyle().getLocked() && cell.getSheet().getProtect();
	}

	/**
	 * Passes the call to the workbook's own font lookup, which gives null when no font matches.
	 */
	public Font findFont(final short boldWeight, final short color, final short fontHeight, final String name, final boolean italic,
			final boolean strikeout, final short typeOffset, final byte underline) {
		return workbook.findFont(boldWeight, color, fontHeight, name, italic, strikeout, typeOffset, underline);
	}

	private CellRangeAddress findMergedRegion(final int col, final int row, final Sheet sheet) {
		final int idx = getMergedRegionIndex(col, row, sheet);
		return idx < 0 ? null : sheet.getMergedRegion(idx);
	}

	/**
	 * Linear scan in region order. Where regions overlap, the first match wins; -1 means no region
	 * holds the cell.
	 */
	public int getMergedRegionIndex(final int col, final int row, final Sheet sheet) {
		for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
			if (sheet.getMergedRegion(i).isInRange(row, col)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isPartOfMergedRegion(final Cell cell) {
		return getMergedRegionIndex(cell.getColumnIndex(), cell.getRowIndex(), cell.getSheet()) >= 0;
	}

	/**
	 * True for a cell that a merged region covers but does not start: it is not drawn.
	 */
	public boolean isForgettable(final int col, final int row, final Sheet sheet) {
		// For merged B2:C3, B2 is drawn while B3, C2 and C3 are forgettable; a cell outside every
		// region is not forgettable.
		final CellRangeAddress r = findMergedRegion(col, row, sheet);
		return r != null && (r.getFirstRow() != row || r.getFirstColumn() != col);
	}

	/**
	 * Only a region's top left cell gets spans: B2 of B2:D3 gives colspan 3 and rowspan 2. Covered
	 * cells and unmerged cells give null.
	 */
	public CellSpanInfos getSpanInfosOfMergedRegion(final Cell cell) {
		final CellRangeAddress r = findMergedRegion(cell.getColumnIndex(), cell.getRowIndex(), cell.getSheet());
		if (r == null || r.getFirstRow() != cell.getRowIndex() || r.getFirstColumn() != cell.getColumnIndex()) {
			return null;
		}
		return new CellSpanInfos(r.getLastColumn() - r.getFirstColumn() + 1, r.getLastRow() - r.getFirstRow() + 1);
	}

	/**
	 * Corner of the region that holds the cell, created if missing; null outside every region.
	 */
	public Cell getTopRightCornerOfMergedRegion(final Cell cell) {
		final CellRangeAddress r = findMergedRegion(cell.getColumnIndex(), cell.getRowIndex(), cell.getSheet());
		return r == null ? null : getOrCreateCell(cell.getSheet(), r.getFirstRow(), r.getLastColumn());
	}

	public Cell getBottomLeftCornerOfMergedRegion(final Cell cell) {
		final CellRangeAddress r = findMergedRegion(cell.getColumnIndex(), cell.getRowIndex(), cell.getSheet());
		return r == null ? null : getOrCreateCell(cell.getSheet(), r.getLastRow(), r.getFirstColumn());
	}

	/**
	 * The last column index (inclusive) that holds a cell, 0 for an empty sheet.
	 */
	public int getMaxColIndex(final Sheet sheet) {
		// getLastCellNum is one past the last cell, hence the minus one. A row with no cells gives
		// -2, which cannot pull max below 0.
		int max = 0;
		for (final Row row : sheet) {
			max = Math.max(max, row.getLastCellNum() - 1);
		}
		return max;
	}

	public int getColumnWidthInPx(final Sheet sheet, final int col, final float scale) {
		// A hidden column takes no width.
		if (sheet.isColumnHidden(col)) {
			return 0;
		}
		final int cw = sheet.getColumnWidth(col);
		// At scale 1, a column at a default width of 10 characters is 2560 units, and 2560 / 32 =
		// 80 px. A column set to 3000 units gives 3000 / 36.56, rounded to 82 px.
		final float px = cw == sheet.getDefaultColumnWidth() * 256 ? PX_DEFAULT : PX_MODIFIED;
		return Math.round(cw / px * scale);
	}

	public int getRowHeightInPixelsAsInt(final Row row, final float scale) {
		if (row == null) {
			return 0;
		}
		// A row of 300 twips at scale 2 gives 300 / 15 * 2 = 40 px.
		return Math.round(row.getHeight() / (float) PX_ROW * scale);
	}

	public boolean isDefaultRowHeight(final Row row) {
		return row.getHeight() == row.getSheet().getDefaultRowHeight();
	}

	public int getWidthInTwips(final Cell cell) {
		final Sheet sheet = cell.getSheet();
		// Returns the raw column width value of the sheet; a hidden column gives 0.
		return sheet.isColumnHidden(cell.getColumnIndex()) ? 0 : sheet.getColumnWidth(cell.getColumnIndex());
	}

	/**
	 * The width of the text: the column width when it wraps, else one font height for each
	 * character.
	 */
	public int getContentWidthInTwips(final Cell cell) {
		// Wrapped text is measured as exactly its column's width.
		if (cell.getCellStyle().getWrapText()) {
			return getWidthInTwips(cell);
		}
		final String value = getCellValue(cell);
		if (StringUtils.isBlank(value)) {
			return 0;
		}
		final Font font = workbook.getFontAt(cell.getCellStyle().getFontIndex());
		// A rough estimate: five characters in a font of height 220 give 1100.
		return font.getFontHeight() * value.trim().length();
	}

	public boolean isCellAtRightHasBorder(final Cell cell) {
		final Cell right = getCellAtRight(cell, false);
		// Only an existing right-hand cell counts; none is created for the check.
		return right != null && right.getCellStyle().getBorderLeft() != CellStyle.BORDER_NONE;
	}

	public boolean isCellAtRightHasValue(final Cell cell) {
		final Cell right = getCellAtRight(cell, false);
		return right != null && StringUtils.isNotBlank(getCellValue(right));
	}

	/**
	 * A missing row, or one whose cells have no content and no border, is empty.
	 */
	public boolean isEmptyRow(final Row row) {
		// A border alone makes a cell non-empty, so framed blank areas are kept.
		if (row != null) {
			for (final Cell cell : row) {
				if (!isEmptyCell(cell)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Every existing row is scanned; a row without a cell in the column counts as empty there.
	 */
	public boolean isEmptyColumn(final Sheet sheet, final int col) {
		for (final Row row : sheet) {
			if (!isEmptyCell(row.getCell(col))) {
				return false;
			}
		}
		return true;
	}

	private boolean isEmptyCell(final Cell cell) {
		if (cell == null) {
			return true;
		}
		final CellStyle s = cell.getCellStyle();
		return StringUtils.isBlank(getCellValue(cell)) && s.getBorderLeft() == CellStyle.BORDER_NONE && s.getBorderRight() == CellStyle.BORDER_NONE
				&& s.getBorderTop() == CellStyle.BORDER_NONE && s.getBorderBottom() == CellStyle.BORDER_NONE;
	}

	/**
	 * Removes the empty rows at the end of every sheet.
	 */
	public void deleteEmptyLastRows() {
		for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
			final Sheet sheet = workbook.getSheetAt(s);
			// Walks up from the last row and stops at the first non-empty one. Row 0 is never
			// removed, and gaps in the sheet count as empty rows.
			for (int r = sheet.getLastRowNum(); r > 0 && isEmptyRow(sheet.getRow(r)); r--) {
				final Row row = sheet.getRow(r);
				if (row != null) {
					sheet.removeRow(row);
				}
			}
		}
	}

	/**
	 * Removes the empty columns at the end of every sheet, keeping at least the given number of
	 * columns.
	 */
	public void deleteEmptyLastColumns(final int minCols) {
		for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
			final Sheet sheet = workbook.getSheetAt(s);
			// Walks left from the last used column and stops at the first non-empty one or at
			// minCols, so columns 0 to minCols - 1 always stay. Only cells are removed; column
			// widths are left as they are.
			for (int c = getMaxColIndex(sheet); c >= minCols && isEmptyColumn(sheet, c); c--) {
				for (final Row row : sheet) {
					final Cell cell = row.getCell(c);
					if (cell != null) {
						row.removeCell(cell);
					}
				}
			}
		}
	}

	/**
	 * Removes the sheets that hold no value, keeping at least one.
	 */
	public void removeEmptyWorksheets() {
		// Goes backwards so a removal does not shift the indices still to visit, and stops once a
		// single sheet is left.
		for (int s = workbook.getNumberOfSheets() - 1; s >= 0 && workbook.getNumberOfSheets() > 1; s--) {
			final Sheet sheet = workbook.getSheetAt(s);
			boolean empty = true;
			// Stops at the first non-empty row; a sheet with no rows counts as empty.
			for (final Iterator<Row> it = sheet.iterator(); it.hasNext() && empty;) {
				empty = isEmptyRow(it.next());
			}
			if (empty) {
				workbook.removeSheetAt(s);
			}
		}
	}

	/**
	 * Inserts rows at startRow; the rows below move down with their heights and references.
	 */
	public void insertRows(final int sheetIdx, final int nb, final int startRow) {
		final Sheet sheet = workbook.getSheetAt(sheetIdx);
		// Shifts only when rows exist at or below startRow. The arguments move row heights along
		// and do not reset the height of the rows left behind.
		if (startRow <= sheet.getLastRowNum()) {
			sheet.shiftRows(startRow, sheet.getLastRowNum(), nb, true, false);
		}
		// With nb 2 and startRow 5, rows 5 onward move to 7 and rows 5 and 6 are created blank.
		for (int r = startRow; r < startRow + nb; r++) {
			sheet.createRow(r);
		}
	}

	public void addRows(final int sheetIdx, final int nb) {
		final Sheet sheet = workbook.getSheetAt(sheetIdx);
		final int last = sheet.getLastRowNum();
		for (int r = last + 1; r <= last + nb; r++) {
			// Each appended row gets a blank cell in column 0.
			sheet.createRow(r).createCell(0);
		}
	}

	/**
	 * Adds blank cells after the last used column, on the first row only; that is enough for
	 * getMaxColIndex to count them on later calls.
	 */
	public void addCols(final int sheetIdx, final int nb) {
		final Sheet sheet = workbook.getSheetAt(sheetIdx);
		final int last = getMaxColIndex(sheet);
		Row row = sheet.getRow(sheet.getFirstRowNum());
		if (row == null) {
			// When the first row number names no existing row, row 0 is created to hold the new
			// cells.
			row = sheet.createRow(0);
		}
		for (int c = last + 1; c <= last + nb; c++) {
			row.createCell(c);
		}
	}

	/**
	 * Copies the rows firstOri..lastOri (values, styles, formulas with their relative references
	 * moved) to the rows from firstDest on.
	 */
	public void duplicateRows(final int sheetIdx, final int firstOri, final int lastOri, final int firstDest) {
		final Sheet sheet = workbook.getSheetAt(sheetIdx);
		// The same offset applies to every row: copying rows 2 to 4 to row 10 writes rows 10 to 12
		// with a delta of 8.
		final int delta = firstDest - firstOri;
		for (int r = firstOri; r <= lastOri; r++) {
			final Row src = sheet.getRow(r);
			if (src == null) {
				// A missing source row is skipped, so the matching destination row keeps what it
				// held.
				continue;
			}
			Row dest = sheet.getRow(r + delta);
			if (dest == null) {
				dest = sheet.createRow(r + delta);
			}
			dest.setHeight(src.getHeight());
			for (final Cell cell : src) {
				copyCell(cell, getOrCreateCell(sheet, r + delta, cell.getColumnIndex()));
			}
			// Runs after the row's cells are copied, so the hook sees the copied formula text it
			// has to move.
			updateFormulasAfterRowCopy(sheet, r + delta, delta);
		}
	}

	public void duplicateCols(final int sheetIdx, final int firstOri, final int lastOri, final int firstDest) {
		final Sheet sheet = workbook.getSheetAt(sheetIdx);
		final int delta = firstDest - firstOri;
		for (int c = firstOri; c <= lastOri; c++) {
			// The destination column takes the source column's width before its cells are copied.
			sheet.setColumnWidth(c + delta, sheet.getColumnWidth(c));
			for (final Row row : sheet) {
				final Cell cell = row.getCell(c);
				if (cell != null) {
					copyCell(cell, getOrCreateCell(sheet, row.getRowNum(), c + delta));
				}
			}
			updateFormulasAfterColumnCopy(sheet, c + delta, delta);
		}
	}

	/**
	 * Puts the source's formula in the destination, its relative references moved as far.
	 */
	public void applyFormula(final Cell src, final Cell dest) {
		// The formula text is copied unchanged first; the subclass hook then moves its relative
		// references.
		dest.setCellFormula(src.getCellFormula());
		updateFormulasAfterCellCopy(src, dest);
	}

	private void copyCell(final Cell src, final Cell dest) {
		// The style object is shared, not cloned: both cells point at the same workbook style.
		dest.setCellStyle(src.getCellStyle());
		switch (src.getCellType()) {
		case Cell.CELL_TYPE_FORMULA:
			// Formula text is copied as is; the callers' hooks move its references afterwards.
			dest.setCellFormula(src.getCellFormula());
			break;
		case Cell.CELL_TYPE_NUMERIC:
			dest.setCellValue(src.getNumericCellValue());
			break;
		case Cell.CELL_TYPE_STRING:
			dest.setCellValue(src.getRichStringCellValue());
			break;
		case Cell.CELL_TYPE_BOOLEAN:
			dest.setCellValue(src.getBooleanCellValue());
			break;
		case Cell.CELL_TYPE_ERROR:
			dest.setCellErrorValue(src.getErrorCellValue());
			break;
		default:
			// Blank and any other type clear the destination cell.
			dest.setCellType(Cell.CELL_TYPE_BLANK);
		}
	}
}
