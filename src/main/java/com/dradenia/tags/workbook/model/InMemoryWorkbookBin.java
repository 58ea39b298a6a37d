package com.dradenia.tags.workbook.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.model.InternalSheet;
import org.apache.poi.hssf.record.CFRuleRecord;
import org.apache.poi.hssf.record.formula.FormulaShifter;
import org.apache.poi.hssf.usermodel.HSSFConditionalFormatting;
import org.apache.poi.hssf.usermodel.HSSFCopyShifter;
import org.apache.poi.hssf.usermodel.HSSFConditionalFormattingRule;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPatternFormatting;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFSheetConditionalFormatting;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

/**
 * HSSF (.xls) version of InMemoryWorkbook. It is parcelled by writing the whole workbook out as
 * bytes, so the workbook size drives the parcel size.
 */
public class InMemoryWorkbookBin extends InMemoryWorkbook implements Parcelable {

	/**
	 * Constructeur par défaut.
	 */
	public InMemoryWorkbookBin() {
		super();
	}

	public InMemoryWorkbookBin(final InputStream in, final String filename) throws IOException {
		super(in, filename);
	}

	public InMemoryWorkbookBin(final String filename) throws IOException {
		super(filename);
	}

	/**
	 * Return the requested color or null if not defined
	 */
	protected RGBColorInfo getColor(final int idx) {
		final HSSFColor hssfColor = getPalette().getColor(idx);
		return hssfColor == null ? null : new RGBColorInfo(hssfColor.getTriplet());
	}

	protected HSSFPalette getPalette() {
		return ((HSSFWorkbook) this.getWorkbook()).getCustomPalette();
	}

	@Override
	public boolean hasConditionnalFormatting(final Sheet sheet) {
		// A null conditional formatting object and zero entries both count as none.
		boolean result = false;

		final HSSFSheetConditionalFormatting cond = ((HSSFSheet) sheet).getSheetConditionalFormatting();
		if (cond != null) {
			final int nb = cond.getNumConditionalFormattings();
			if (nb > 0) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * A cell color is modified when its fill foreground color is found in the
	 * palette and is not AUTOMATIC.
	 */
	@Override
	public boolean isColorModified(final Cell cell) {
		final boolean result;
		if (cell == null) {
			result = false;
		} else {
			final short fillForegroundColor = cell.getCellStyle().getFillForegroundColor();
			final HSSFColor color = this.getPalette().getColor(fillForegroundColor);
			result = color == null ? false : color.getIndex() != HSSFColor.AUTOMATIC.index;
		}
		return result;
	}

	@Override
	public int conditionnalFormattingBackgroundIdx(final Cell cell) {

		// cell must not be null. Formattings, then their ranges, then their rules are scanned in
		// order; the first rule with a pattern whose test passes gives the color. -1 means no
		// match or an error.
		final HSSFSheet sheet = (HSSFSheet) cell.getSheet();
		short backgroundIdx;

		if (!this.hasConditionnalFormatting(sheet)) {
			backgroundIdx = -1;
		} else {
			try {
				final HSSFSheetConditionalFormatting cond = sheet.getSheetConditionalFormatting();
				final int nb = cond.getNumConditionalFormattings();

				// regarde chaque conditional formatting
				for (int i = 0; i < nb; i++) {
					final HSSFConditionalFormatting c = cond.getConditionalFormattingAt(i);
					final CellRangeAddress[] ranges = c.getFormattingRanges();

					// regarde si notre cell est dans une range
					for (int j = 0; j < ranges.length; j++) {
						final CellRangeAddress cellRangeAddress = ranges[j];
						if (cellRangeAddress.isInRange(cell.getRowIndex(), cell.getColumnIndex())) {
							final int nbRules = c.getNumberOfRules();

							// il faut un pattern
							for (int r = 0; r < nbRules; r++) {
								final HSSFConditionalFormattingRule rule = c.getRule(r);
								if (rule.getPatternFormatting() != null) {
									// regarde si le test est valable
									if (this.isTestOk(cell, rule)) {
										final HSSFPatternFormatting pattern = rule.getPatternFormatting();
										return pattern.getFillBackgroundColor();
									}
								}
							}
						}
					}
				}
				// aucune regle trouvé pour cette cellule
				return -1;
			} catch (final Exception e) {
				e.printStackTrace();
				// problème on renvoie -1 pour ne pas modifier la couleur de fond
				backgroundIdx = -1;
			}
		}
		return backgroundIdx;
	}

	/**
	 * Only an equality test on the cell value is evaluated, and every other rule is false.
	 * formula1 must be a single cell reference on the cell's own sheet, and the two values are
	 * compared as strings.
	 */
	protected boolean isTestOk(final Cell cell, final HSSFConditionalFormattingRule rule) {
		boolean ok = false;
		final String value = this.getCellValue(cell);

		final String formula1 = rule.getFormula1();
		switch (rule.getComparisonOperation()) {
		case CFRuleRecord.ComparisonOperator.EQUAL:
			// condition de type "valeur de la cellule"
			if (rule.getConditionType() == CFRuleRecord.CONDITION_TYPE_CELL_VALUE_IS) {
				// nom de la feuille + "!" + case: ex: "Feuil2!$B$1"
				final String ref = new StringBuilder(String.valueOf(cell.getSheet().getSheetName())).append("!")
						.append(formula1).toString();
				// la ref de la valeur d'origine
				final CellReference cellRef = new CellReference(ref);
				// notre cellule
				final Cell referedCell = this.getCellAt(cellRef);
				final String formulaResult = this.getCellValue(referedCell);
				ok = formulaResult.equals(value);
			}
			break;
		default:
			break;
		}
		return ok;
	}

	/**
	 * Make color resolving for the requested entity of the cell style.
	 * 
	 * If the fill foreground color index is AUTOMATIC, then white is used.
	 */
	@Override
	public RGBColorInfo getColor(final CellStyle cellStyle, final EntityEnum entity) {
		// Any other entity, including FILL_BACKGROUND_COLOR, returns null.
		RGBColorInfo info = null;

		if (EntityEnum.FILL_FOREGROUND_COLOR == entity) {
			final HSSFColor hssfColor = (HSSFColor) cellStyle.getFillForegroundColorColor();
			if (hssfColor != null && HSSFColor.AUTOMATIC.index == hssfColor.getIndex()) {
				info = this.getColor(HSSFColor.WHITE.index);
			} else {
				info = this.getColor(cellStyle.getFillForegroundColor());
			}

		} else if (EntityEnum.BORDER_BOTTOM == entity) {
			info = this.getColor(cellStyle.getBottomBorderColor());

		} else if (EntityEnum.BORDER_TOP == entity) {
			info = this.getColor(cellStyle.getTopBorderColor());

		} else if (EntityEnum.BORDER_LEFT == entity) {
			info = this.getColor(cellStyle.getLeftBorderColor());

		} else if (EntityEnum.BORDER_RIGHT == entity) {
			info = this.getColor(cellStyle.getRightBorderColor());
		}

		return info;
	}

	@Override
	public RGBColorInfo getColor(final Font font) {
		return this.getColor(font.getColor());
	}

	@Override
	protected Workbook instanciateWorkbook(final InputStream in) throws IOException {
		return new HSSFWorkbook(in);
	}

	/**
	 * Finds the palette color closest to the given html color code.
	 * 
	 * @param htmlColorCode
	 *            parse rgb charracters to send to palette.findColor() method
	 * @return the POI color index, AUTOMATIC if not found
	 */
	public short getExcelColorIdx(final String htmlColorCode) {
		// Expects six hex digits without a leading '#', e.g. "FF8000". A shorter string throws,
		// and blue takes the rest of the string.
		final String red = htmlColorCode.substring(0, 2);
		final String green = htmlColorCode.substring(2, 4);
		final String blue = htmlColorCode.substring(4);

		final HSSFPalette palette = this.getPalette();
		final HSSFColor color = palette.findColor(this.convertHexaToByte(red), this.convertHexaToByte(green),
				this.convertHexaToByte(blue));
		return color != null ? color.getIndex() : HSSFColor.AUTOMATIC.index;
	}

	private byte convertHexaToByte(final String hexaValue) {
		// Parses as 0 to 255 and subtracts 256. The cast keeps the low byte, so "FF" gives 255 -
		// 256 = -1, which is byte 0xFF, and "80" gives -128, which is byte 0x80.
		return (byte) (Short.parseShort(hexaValue, 16) - 256);
	}

	/**
	 * Décale les colonnes et remet aussi à jour les widths de la feuille.
	 */
	@Override
	public void shiftColumns(final int sheetNo, final int nbCols, final int startCol) {
		final Sheet sheet = this.workbook.getSheetAt(sheetNo);

		final int lastCol = this.getMaxColIndex(sheet); // doit être fait avant
														// le shift
		final Map<Integer, Integer> colsWidths = new HashMap<>();

		// gestion des widths des colonnes (préservation de la taille)
		final int maxColIdx = this.getMaxColIndex(sheet);
		// Widths are stored under the destination index: with startCol 2 and nbCols 3, the width
		// of column 2 is kept for column 5. Columns left behind keep their old width.
		for (int i = startCol; i <= maxColIdx; i++) {
			colsWidths.put(i + nbCols, sheet.getColumnWidth(i));
		}

		for (final Row row : sheet) {
			final HSSFRow r = (HSSFRow) row;
			// Moves each row's cells from startCol through the last cell by nbCols. The last flag
			// is true only for a leftward shift.
			HSSFCopyShifter.shiftCells(r, startCol, r.getLastCellNum(), nbCols, nbCols < 0);
		}
		// Runs after the cells have moved, with the column range as it was before the shift.
		this.updateFormulasAfterCellShift(sheet, startCol, lastCol, nbCols);

		// remise des tailles de colonnes d'origine
		final Iterator<Integer> colsIdx = colsWidths.keySet().iterator();
		while (colsIdx.hasNext()) {
			final int colIdx = colsIdx.next();
			sheet.setColumnWidth(colIdx, colsWidths.get(colIdx));
		}
	}

	/**
	 * Update formulas after shifts, in this sheet, the other sheets and the
	 * workbook names.
	 * 
	 * @param sheet
	 * @param startCol
	 * @param lastCol
	 * @param nbCols
	 */
	private void updateFormulasAfterCellShift(final Sheet sheet, final int startCol, final int lastCol,
			final int nbCols) {
		// References are updated in this sheet, in every other sheet and in workbook names. Sheets
		// are compared by identity, so this sheet is not shifted twice.
		final int sheetIndex = this.workbook.getSheetIndex(sheet);
		final short externSheetIndex = HSSFCopyShifter.getWorkbook((HSSFWorkbook) this.workbook).checkExternSheet(sheetIndex);
		final FormulaShifter shifter = FormulaShifter.createForColumnShift(externSheetIndex, startCol, lastCol, nbCols);
		HSSFCopyShifter.getSheet((HSSFSheet) sheet).updateFormulasAfterCellShift(shifter, externSheetIndex);

		final int nSheets = this.workbook.getNumberOfSheets();
		for (int i = 0; i < nSheets; i++) {
			final InternalSheet otherSheet = HSSFCopyShifter.getSheet((HSSFSheet) this.workbook.getSheetAt(i));
			if (otherSheet != HSSFCopyShifter.getSheet((HSSFSheet) sheet)) {
				final short otherExtSheetIx = HSSFCopyShifter.getWorkbook((HSSFWorkbook) this.workbook).checkExternSheet(i);
				otherSheet.updateFormulasAfterCellShift(shifter, otherExtSheetIx);
			}
		}
		HSSFCopyShifter.getWorkbook((HSSFWorkbook) this.workbook).updateNamesAfterCellShift(shifter);
	}

	@Override
	public void updateFormulasAfterColumnCopy(final Sheet sheet, final int colNum, final int delta) {
		final int sheetIndex = this.workbook.getSheetIndex(sheet);
		final short externSheetIndex = HSSFCopyShifter.getWorkbook((HSSFWorkbook) this.workbook).checkExternSheet(sheetIndex);
		HSSFCopyShifter.updateFormulasAfterColumnCopy((HSSFSheet) sheet, colNum, delta, externSheetIndex);
	}

	@Override
	public void updateFormulasAfterRowCopy(final Sheet sheet, final int rowNum, final int delta) {
		final int sheetIndex = this.workbook.getSheetIndex(sheet);
		final short externSheetIndex = HSSFCopyShifter.getWorkbook((HSSFWorkbook) this.workbook).checkExternSheet(sheetIndex);
		HSSFCopyShifter.updateFormulasAfterRowCopy((HSSFSheet) sheet, rowNum, delta, externSheetIndex);
	}

	@Override
	public void updateFormulasAfterCellCopy(final Cell sourceCell, final Cell destCell) {
		final org.apache.poi.ss.usermodel.Sheet sheet = destCell.getSheet();
		final int sheetIndex = this.workbook.getSheetIndex(sheet);
		final short externSheetIndex = HSSFCopyShifter.getWorkbook((HSSFWorkbook) this.workbook).checkExternSheet(sheetIndex);
		// Example: copying B2 to D5 gives deltaRow 3 and deltaCol 2.
		final int deltaRow = destCell.getRowIndex() - sourceCell.getRowIndex();
		final int deltaCol = destCell.getColumnIndex() - sourceCell.getColumnIndex();
		HSSFCopyShifter.updateFormulasAfterCopy(destCell, deltaRow, deltaCol, externSheetIndex);
	}

	/**
	 * Parcelable part.
	 */
	@Override
	public int describeContents() {
		// 0 means the parcel carries no file descriptors.
		return 0;
	}

	/**
	 * Parcelable part.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {

		// Write order is filtered rows, filename, byte count, then bytes; readFromParcel must read
		// in the same order.
		byte[] wkbBytes;
		try {
			wkbBytes = this.getWorkbookAsBytes();
		} catch (final IOException e) {
			// Parcelable methods cannot throw checked exceptions, so the IOException is wrapped.
			throw new RuntimeException(e);
		}

		final List<Integer> lstFilteredRows = new ArrayList<>();
		lstFilteredRows.addAll(this.filteredRows);
		dest.writeList(lstFilteredRows);
		dest.writeString(this.originalFilename);
		// The count lets the reader allocate an array of the exact size, which readByteArray
		// requires.
		dest.writeInt(wkbBytes.length);
		dest.writeByteArray(wkbBytes);
	}

	/**
	 * Parcelable part.
	 */
	public InMemoryWorkbookBin(final Parcel in) {
		super();

		this.readFromParcel(in);
	}

	/**
	 * Parcelable part.
	 */
	public void readFromParcel(final Parcel in) {
		final ArrayList<Integer> lstFilteredRows = new ArrayList<>();
		in.readList(lstFilteredRows, lstFilteredRows.getClass().getClassLoader());
		// Rebuilt as a HashSet, so the list order is not kept.
		this.filteredRows = new HashSet<>();
		this.filteredRows.addAll(lstFilteredRows);
		this.originalFilename = in.readString();

		final int nbBytes = in.readInt();
		final byte wkbBytes[] = new byte[nbBytes];
		in.readByteArray(wkbBytes);

		final ByteArrayInputStream bais = new ByteArrayInputStream(wkbBytes);
		try {
			// The workbook comes from the parcelled bytes, not from a file.
			this.loadWorkbook(bais);
		} catch (final IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Parcelable part.
	 */
	public static final Parcelable.Creator<InMemoryWorkbookBin> CREATOR = new Parcelable.Creator<InMemoryWorkbookBin>() {
		@Override
		public InMemoryWorkbookBin createFromParcel(final Parcel in) {
			// Rebuilds the workbook from the bytes written by writeToParcel.
			return new InMemoryWorkbookBin(in);
		}

		@Override
		public InMemoryWorkbookBin[] newArray(final int size) {
			return new InMemoryWorkbookBin[size];
		}
	};

}
