/*
 * Stand-in for members of the patched POI 3.7 that the app was written against, which is not
 * served: HSSFRow.shiftCells, InternalSheet.updateFormulasAfter{Row,Column,}Copy, and the
 * package-private HSSFWorkbook.getWorkbook() and HSSFSheet.getSheet(). It sits in POI's package to
 * reach them, and does the work with POI 3.7's own API.
 */
package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.model.HSSFFormulaParser;
import org.apache.poi.hssf.model.InternalSheet;
import org.apache.poi.hssf.model.InternalWorkbook;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.formula.AreaErrPtg;
import org.apache.poi.hssf.record.formula.AreaPtgBase;
import org.apache.poi.hssf.record.formula.DeletedArea3DPtg;
import org.apache.poi.hssf.record.formula.DeletedRef3DPtg;
import org.apache.poi.hssf.record.formula.Ptg;
import org.apache.poi.hssf.record.formula.RefErrorPtg;
import org.apache.poi.hssf.record.formula.RefPtgBase;
import org.apache.poi.ss.formula.ExternSheetReferenceToken;
import org.apache.poi.ss.formula.FormulaType;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public final class HSSFCopyShifter {

	private static final int MAX_ROW = 65535;
	private static final int MAX_COL = 255;

	private HSSFCopyShifter() {
	}

	public static InternalWorkbook getWorkbook(HSSFWorkbook workbook) {
		return workbook.getWorkbook();
	}

	public static InternalSheet getSheet(HSSFSheet sheet) {
		return sheet.getSheet();
	}

	/**
	 * Moves the cells of the row from startCol up to lastCellNum (exclusive) by nbCols; with left
	 * set, the cells they land on are dropped first.
	 */
	public static void shiftCells(HSSFRow row, int startCol, short lastCellNum, int nbCols, boolean left) {
		if (left) {
			for (int c = Math.max(0, startCol + nbCols); c < startCol; c++) {
				HSSFCell cell = row.getCell(c);
				if (cell != null) {
					row.removeCell(cell);
				}
			}
			for (int c = startCol; c < lastCellNum; c++) {
				moveCell(row, c, nbCols);
			}
		} else {
			for (int c = lastCellNum - 1; c >= startCol; c--) {
				moveCell(row, c, nbCols);
			}
		}
	}

	/** Moves the cell and its record, so that the sheet writes it at its new column. */
	private static void moveCell(HSSFRow row, int col, int nbCols) {
		HSSFCell cell = row.getCell(col);
		if (cell != null) {
			InternalSheet sheet = row.getSheet().getSheet();
			CellValueRecordInterface record = cell.getCellValueRecord();
			sheet.removeValueRecord(row.getRowNum(), record);
			row.moveCell(cell, (short) (col + nbCols));
			sheet.addValueRecord(row.getRowNum(), record);
		}
	}

	/** The formulas of the copied row move their relative references by delta rows. */
	public static void updateFormulasAfterRowCopy(HSSFSheet sheet, int rowNum, int delta, int externSheetIndex) {
		Row row = sheet.getRow(rowNum);
		if (row != null) {
			for (Cell cell : row) {
				updateFormulasAfterCopy(cell, delta, 0, externSheetIndex);
			}
		}
	}

	/** The formulas of the copied column move their relative references by delta columns. */
	public static void updateFormulasAfterColumnCopy(HSSFSheet sheet, int colNum, int delta, int externSheetIndex) {
		for (Row row : sheet) {
			Cell cell = row.getCell(colNum);
			if (cell != null) {
				updateFormulasAfterCopy(cell, 0, delta, externSheetIndex);
			}
		}
	}

	/** A copied formula moves its relative references as far as the cell was copied. */
	public static void updateFormulasAfterCopy(Cell cell, int deltaRow, int deltaCol, int externSheetIndex) {
		if (Cell.CELL_TYPE_FORMULA != cell.getCellType()) {
			return;
		}
		HSSFWorkbook wb = ((HSSFCell) cell).getSheet().getWorkbook();
		int sheetIdx = wb.getSheetIndex(cell.getSheet());
		Ptg[] ptgs = HSSFFormulaParser.parse(cell.getCellFormula(), wb, FormulaType.CELL, sheetIdx);
		for (int i = 0; i < ptgs.length; i++) {
			if (ptgs[i] instanceof RefPtgBase) {
				ptgs[i] = moveRef((RefPtgBase) ptgs[i], deltaRow, deltaCol);
			} else if (ptgs[i] instanceof AreaPtgBase) {
				ptgs[i] = moveArea((AreaPtgBase) ptgs[i], deltaRow, deltaCol);
			}
		}
		cell.setCellFormula(HSSFFormulaParser.toFormulaString(wb, ptgs));
	}

	private static Ptg moveRef(RefPtgBase ref, int dr, int dc) {
		int row = ref.isRowRelative() ? ref.getRow() + dr : ref.getRow();
		int col = ref.isColRelative() ? ref.getColumn() + dc : ref.getColumn();
		if (row < 0 || row > MAX_ROW || col < 0 || col > MAX_COL) {
			return ref instanceof ExternSheetReferenceToken ? new DeletedRef3DPtg(((ExternSheetReferenceToken) ref).getExternSheetIndex()) : new RefErrorPtg();
		}
		ref.setRow(row);
		ref.setColumn(col);
		return ref;
	}

	private static Ptg moveArea(AreaPtgBase area, int dr, int dc) {
		int firstRow = area.isFirstRowRelative() ? area.getFirstRow() + dr : area.getFirstRow();
		int lastRow = area.isLastRowRelative() ? area.getLastRow() + dr : area.getLastRow();
		int firstCol = area.isFirstColRelative() ? area.getFirstColumn() + dc : area.getFirstColumn();
		int lastCol = area.isLastColRelative() ? area.getLastColumn() + dc : area.getLastColumn();
		if (firstRow < 0 || lastRow > MAX_ROW || firstCol < 0 || lastCol > MAX_COL) {
			return area instanceof ExternSheetReferenceToken ? new DeletedArea3DPtg(((ExternSheetReferenceToken) area).getExternSheetIndex()) : new AreaErrPtg();
		}
		area.setFirstRow(firstRow);
		area.setLastRow(lastRow);
		area.setFirstColumn(firstCol);
		area.setLastColumn(lastCol);
		return area;
	}
}
