package com.dradenia.converter;

import com.dradenia.tags.workbook.model.CellSpanInfos;
import com.dradenia.tags.workbook.model.SheetArea;
import com.dradenia.web.utils.BrowserInfo;

import java.io.Writer;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import jxl.Cell;
import jxl.CellType;
import jxl.CellView;
import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.biff.CellReferenceHelper;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.CellFormat;
import jxl.format.Font;

import org.apache.commons.lang.StringUtils;

public abstract class JExcelAbstractWkbConverter extends AbstractGenericWkbConverter {

	public abstract void convert(Writer writer, BrowserInfo browserInfo, Workbook wkb) throws Exception;
		
	/**
	 * Visit all rows and columns of the current document and mark the ones that should be hidden
	 */
	protected void hideRowsOrCols(Workbook wkb) {
		// Each pass stops at the first non-empty row or column, so only leading and trailing
		// blanks are marked; empty rows inside the content stay visible.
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
	 * Test if row is empty: does not contain any content and does not contain any border
	 * 
	 * @param rowOrCol : the row or the column, both are handled the same
	 * @return true if the row or column is empty false otherwise
	 */
	private boolean isEmptyCellArray(Cell rowOrCol[]) {
		// A null array counts as empty, so a row the sheet returns nothing for is hidden.
		if (null != rowOrCol) {
	        for (int i = 0; i < rowOrCol.length; i++) {
	        	Cell cell = rowOrCol[i];
	        	if (StringUtils.isNotBlank(cell.getContents())) {
	        		return false;
	        	}
	        	
	        	// check border if any
				if (cell.getCellFormat()!=null && cell.getCellFormat().hasBorders()) {
					return false;
				}
	        }
        }
	    
	    return true;
	}

	/**
	 * Mark empty first rows to be hidden. Also stops when detect non empty row since there is no
	 * reason to check further.
	 */
	private void hideEmptyFirstRows(Workbook wkb) {
		Sheet sheet = getSheetToDisplay(wkb);
		int lastRowNumber = sheet.getRows();
        // On a sheet with no content both the first and last passes mark every row.
        for(int i=0; i< lastRowNumber; i++) {
        	Cell row[] = sheet.getRow(i);
        	if (!isEmptyCellArray(row)) {
        		break;
        	}
        	hiddenRows.add(i);
        }
	}
	
	/**
	 * Mark empty last rows to be hidden. Also stops when detect non empty row since there is no
	 * reason to check further.
	 */
	private void hideEmptyLastRows(Workbook wkb) {
		Sheet sheet = getSheetToDisplay(wkb);
		int lastRowNumber = sheet.getRows()-1;
        for(int i=lastRowNumber; i>=0; i--) {
        	Cell row[] = sheet.getRow(i);
        	if (!isEmptyCellArray(row)) {
        		break;
        	}
        	hiddenRows.add(i);
        }
	}
	
	/**
	 * Mark empty first columns to be hidden. Also stops when detect non empty column since there is no
	 * reason to check further.
	 */
	private void hideEmptyFirstCols(Workbook wkb) {
		Sheet sheet = getSheetToDisplay(wkb);
		// getMaxColIndex returns 0 for a sheet with no visible cells, so column 0 is still
		// checked.
		int lastColNum = getMaxColIndex(sheet);
		
        for(int i=0; i<=lastColNum; i++) {
        	Cell row[] = sheet.getColumn(i);
        	if (!isEmptyCellArray(row)) {
        		break;
        	}
        	hiddenCols.add(i);
        }
	}
	
	/**
	 * Mark empty last columns to be hidden. Also stops when detect non empty column since there is no
	 * reason to check further.
	 */
	private void hideEmptyLastCols(Workbook wkb) {
		Sheet sheet = getSheetToDisplay(wkb);
		int lastColNum = getMaxColIndex(sheet);
		
        for(int i=lastColNum; i>=0; i--) {
        	Cell row[] = sheet.getColumn(i);
        	if (!isEmptyCellArray(row)) {
        		break;
        	}
        	hiddenCols.add(i);
        }
	}
	
	
	/**
	 * Return the maximum row index for the given sheet.
	 */
	protected int getMaxRowIndex(Sheet sheet) {
		return sheet.getRows() - 1;
	}
	
	/**
	 * Return the maximum column index for the given sheet. 
	 */
	protected int getMaxColIndex(Sheet s) {
		// Hidden rows and hidden cells are skipped, so columns used only by hidden content do not
		// extend the result.
		int colIdx = 0;
		for (int r=0; r<s.getRows(); r++) {
			Cell row[] = s.getRow(r);
			CellView rowView = s.getRowView(r);
			if (row.length>0 && !rowView.isHidden()) {
				for (int c=0; c<row.length; c++) {
					Cell cell = row[c];
					if (cell.isHidden()) {
						continue;
					}
					
					if (cell.getColumn() > colIdx) {
						colIdx = cell.getColumn();
					}
				}
			}
		}
		
		return colIdx;
	}

	/**
	 * Return the sheet to display.
	 * 
	 * @param wkb : the workbook
	 * @return the worksheet to use for the convertion
	 */
	protected Sheet getSheetToDisplay(Workbook wkb) {
		return wkb.getSheet(getSheetIdxToDisplay(wkb));
	}

	/**
	 * Return index of sheet to display.
	 * 
	 * Take into account the real index of the sheet or the sheet index based on the cell
	 * area reference.
	 */
	protected int getSheetIdxToDisplay(Workbook wkb) {
		int sheetIndex;
		
		if (isAreaReferenceSpecified()) {
			// cellsToDisplay is read as "sheetIndex!TopLeft:BottomRight", so the part before '!'
			// must be a number or parseInt throws NumberFormatException.
			sheetIndex = Integer.parseInt(StringUtils.split(cellsToDisplay, "!")[0]);
		} else {
			sheetIndex = worksheetToDisplay;
		}
		return sheetIndex;
	}
		
	/**
	 * Get the height of a row in points, formatted with one decimal.
	 */
	protected String getRowHeightInPoints(Sheet s, int rowIdx) {
		// The '.' separator is forced so the output does not depend on the default locale, e.g.
		// 15.0 rather than 15,0.
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat fmtPoints = new DecimalFormat("0.0", otherSymbols);
		return fmtPoints.format(this.getRowHeightInPointsAsNumeric(s, rowIdx));
	}
	
	/**
	 * Get the height of a row in points. 
	 * Used internally to build rowHeightInPt string
	 */
	protected float getRowHeightInPointsAsNumeric(Sheet s, int rowIdx) {
		float heightInPoints;
		// Rows marked by the hide passes collapse to 0 even when the sheet gives them a height.
		if (hiddenRows.contains(rowIdx)) {
			heightInPoints = 0f;
		} else {
			Cell row[] = s.getRow(rowIdx);
			CellView rowView = s.getRowView(rowIdx);
			if (row==null || row.length==0 || rowView.isHidden()) {
				heightInPoints = 0f;
			} else {
				// The row size is divided by 20 to get points, e.g. 300 / 20 = 15.0 pt at
				// scaleFactor 1.
				heightInPoints = ((float)rowView.getSize() / 20f) * scaleFactor;
			}
		}
		return heightInPoints;
	}

	
	/**
	 * Returns true if the current row contain editable cells
	 * Editable is defined as having the locked property to false
	 */
	protected boolean hasEditableCells(Sheet s, int rowIdx) {
		// Outside edit mode no row reports editable cells, whatever the lock flags.
		if (!this.editMode) {
			return false;
		}
		
		Cell row[] = s.getRow(rowIdx);
		CellView rowView = s.getRowView(rowIdx);
		if (row==null || row.length==0 || rowView.isHidden()) {
			return false;
		}
		
		for (int c=0; c<row.length; c++) {
			Cell cell = row[c];
			if (cell.isHidden()) {
				continue;
			}
			if (cell.getCellFormat() != null && !cell.getCellFormat().isLocked()) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Used to get the column width in point of the column that corresponds to the input cell.
	 * Returned value is of type double.
	 * The width depends on the font size of the cell (10 points by default).
	 */
	protected double getColumnWidthInPoints(Sheet s, Cell cell) {
		double widthInPoints;
		if (hiddenCols.contains(cell.getColumn())) {
			widthInPoints = 0;
		} else {
			CellView colView = s.getColumnView(cell.getColumn());
			// Defaults to 10 pt when the cell has no format; otherwise the cell's own font size
			// scales the width, so the same column can measure differently for different cells.
			double charSizeInPoint = 10;
			if (cell.getCellFormat()!=null) {
				charSizeInPoint = cell.getCellFormat().getFont().getPointSize();
			}
			int columnWidthInTwips = colView.getSize();
			// For example 2560 * 0.7 * 10 / 256 = 70.0 pt for a 10 pt font at scaleFactor 1.
			widthInPoints = (columnWidthInTwips * 0.7 * charSizeInPoint /256.0) * scaleFactor;
		}
		return widthInPoints;
	}
	
	/**
	 * Used to get the column width in pixels of the column that correspond to the input cell.
	 * Returned value is of type int.
	 */
	protected int getColumnWidthInPixels(Sheet s, Cell cell) {
		int columnWidth;
		if (hiddenCols.contains(cell.getColumn())) {
			columnWidth = 0;
		} else {
			CellView colView = s.getColumnView(cell.getColumn());
			int columnWidthInTwips = colView.getSize();
			// For example 2560 / 256 * 7 * 1.2 = 84 px at scaleFactor 1.
			columnWidth = (int)Math.round(((double)columnWidthInTwips /256.0 * 7.0 * scaleFactor * 1.2));
		}
		return columnWidth;
	}
	
	/**
	 * Used to get the column width in twips of the column that correspond to the input cell.
	 */
	protected int getColumnWidthInTwips(Sheet s, Cell cell) {
		int columnWidthInTwips;
		if (hiddenCols.contains(cell.getColumn())) {
			columnWidthInTwips = 0;
		} else {
			CellView colView = s.getColumnView(cell.getColumn());
			columnWidthInTwips = colView.getSize();
		}
		return columnWidthInTwips;
	}

	
	/**
	 * Used to get the column width in twips of the column that correspond to the given column index.
	 */
	protected int getColumnWidthInTwips(Sheet sheet, SheetArea sheetArea, int c) {
		Cell cell = getNonEmptyCellOfColumn(sheet, sheetArea, c);
		return getColumnWidthInTwips(sheet, cell);
	}
		
	/**
	 * Get the width of a cell in points, formatted with one decimal.
	 */
	protected String getColumnWidthInPointsStr(Sheet s, Cell cell) {
		// The value is rounded to one decimal before formatting, e.g. 70.25 becomes 703 / 10.0 =
		// 70.3.
		double columnWidthInPoints = Math.round(getColumnWidthInPoints(s, cell) * 10) / 10.0;
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat fmtPoints = new DecimalFormat("0.0", otherSymbols);
		return fmtPoints.format(columnWidthInPoints);
	}
	
	
	/**
	 * Used to get the whole table width in points, formatted with one decimal.
	 */
	protected String getTotalTableWidthInPoints(Sheet sheet, SheetArea sheetArea) {
		double total = 0;
		for (int c=sheetArea.getColMin(); c<=sheetArea.getColMax(); c++) {
			Cell cell = getNonEmptyCellOfColumn(sheet, sheetArea, c);
			total += getColumnWidthInPoints(sheet, cell);
		}
		double totalWidthInPoints = Math.round(total * 10) / 10.0;
		DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
		otherSymbols.setDecimalSeparator('.');
		DecimalFormat fmtPoints = new DecimalFormat("0.0", otherSymbols);
		return fmtPoints.format(totalWidthInPoints);
	}
	
	/**
	 * Used to get the whole table width in pixels. 
	 */
	protected int getTotalTableWidthInPixels(Sheet sheet, SheetArea sheetArea) {
		// Each column is rounded to whole pixels before summing, so the total can differ from
		// rounding the summed width once.
		int total = 0;
		for (int c=sheetArea.getColMin(); c<=sheetArea.getColMax(); c++) {
			Cell cell = getNonEmptyCellOfColumn(sheet, sheetArea, c);
			total += this.getColumnWidthInPixels(sheet, cell);
		}
		return total;
	}

	/**
	 * Return the first cell of the column that is not part of a merged region, or else the first
	 * cell of the column. Returns null if the column has no cell in the area.
	 */
	protected Cell getNonEmptyCellOfColumn(Sheet sheet, SheetArea sheetArea, int c) {
		
		// A cell outside merged regions is preferred so the column width is based on a standalone
		// cell; rows too short to reach column c are skipped.
		for (int r=sheetArea.getRowMin(); r<=sheetArea.getRowMax(); r++) {
			Cell row[] = sheet.getRow(r);
			if (row.length>c) {
				Cell cell = row[c];
				Range range = getMergedRegion(c, r, sheet);
				if (range==null) {
					return cell;
				}
			}
		}

		// if all cells are merged, returns the first one even if it is merged
		for (int r=sheetArea.getRowMin(); r<=sheetArea.getRowMax(); r++) {
			Cell row[] = sheet.getRow(r);
			if (row.length>c) {
				Cell cell = row[c];
				return cell;
			}
		}

		// nothing was found
		return null;
	}
	
	/**
	 * Returns the colspan and rowspan of the merged region whose top left cell is the given cell,
	 * or null if the cell is not the top left cell of a merged region
	 */
	public CellSpanInfos getSpanInfosOfMergedRegion(Sheet sheet, Cell cell) {
		Range[] mergedCells = sheet.getMergedCells(); 
		for (int i = 0; i < mergedCells.length; i++) {
            Range range = mergedCells[i];
            Cell topLeftCell = range.getTopLeft();
            
            // Only the top-left cell matches, so cells covered by the region get null here.
            if(cell.getRow() == topLeftCell.getRow() && cell.getColumn() == topLeftCell.getColumn())
            {
            	Cell bottomRightCell = range.getBottomRight();
            	// For example a region B2:D3 gives colspan 3 and rowspan 2.
            	int colspan = bottomRightCell.getColumn() - topLeftCell.getColumn() + 1;
            	int rowspan = bottomRightCell.getRow() - topLeftCell.getRow() + 1;
            	return new CellSpanInfos(colspan, rowspan);
            }
		}

		return null;
	}
		
	/**
	 * Return true if the cell at the right of the current cell has a left border
	 */
	protected boolean isCellAtRightHasBorder(Sheet sheet, Cell cell) {
		Cell row[] = sheet.getRow(cell.getRow());
		
		// Checking the row length first makes the last cell of a row return false without looking
		// further.
		if (cell.getColumn()+1>=row.length) {
			return false;
		}
		
		Cell cellAtRight = sheet.getCell(cell.getColumn()+1, cell.getRow());
		if (cellAtRight==null) {
			return false;
		}
		
		CellFormat cellAtRightFormat = cellAtRight.getCellFormat();
		return cellAtRightFormat!=null && cellAtRightFormat.getBorderLine(Border.LEFT)!=BorderLineStyle.NONE;
	}
	
	/**
	 * Return true if there is something on the at the right of current cell
	 */
	protected boolean isCellAtRightHasValue(Sheet sheet, Cell cell) {
		Cell row[] = sheet.getRow(cell.getRow());
		
		if (cell.getColumn()+1>=row.length) {
			return false;
		}
		
		Cell cellAtRight = sheet.getCell(cell.getColumn()+1, cell.getRow());
		if (cellAtRight==null) {
			return false;
		}
		
		return !StringUtils.isBlank(cellAtRight.getContents());
	}
	
	
	/**
	 * Calculate string length in twips according to the character formatting
	 */
	public int getContentWidthInTwips(Sheet sheet, Cell cell) throws Exception {
		int columnWidthInTwips;
		
		// Wrapped content stays inside the cell, so its width is the column width.
		if (cell.getCellFormat().getWrap()) {
			// content is wrapped inside the cell
			columnWidthInTwips = getColumnWidthInTwips(sheet, cell);
		} else {
			CellType cellType = cell.getType();
			if (CellType.EMPTY==cellType || CellType.ERROR==cellType || CellType.FORMULA_ERROR==cellType) {
				columnWidthInTwips = 0;
			} else {
				if (StringUtils.isBlank(cell.getContents())) {
					columnWidthInTwips = 0;
				} else {
					// compute string width according to the character formatting
					Font font = cell.getCellFormat().getFont();
					int fontHeightInPt = font.getPointSize();
					// Every character is counted as one font height wide, e.g. 10 pt is 200 twips,
					// so "Hello" measures 1000 twips.
					double fontHeightInTwips = (fontHeightInPt / 72d) * 1440;							// get font height in Twips
					double contentWidthInTwips = fontHeightInTwips * cell.getContents().trim().length();
					double hyphenationWidthInTwips = 0;

					columnWidthInTwips = (int)Math.round((contentWidthInTwips + hyphenationWidthInTwips));
				}
			}
		} 

		return columnWidthInTwips;
	}
	

	/**
	 * Compute the span of a cell: the merged region span if any, otherwise the number of empty cells
	 * at the right the content can overflow into, or null if the cell does not span
	 */
	protected CellSpanInfos computeCellSpanInfos(Sheet sheet, Cell cell, SheetArea sheetArea) throws Exception {
		CellSpanInfos cellSpanInfos;
		// A merged region takes precedence over the overflow computed below.
		cellSpanInfos = getSpanInfosOfMergedRegion(sheet, cell);
		
		if (cellSpanInfos==null) {
			CellFormat cellFormat = cell.getCellFormat();
			if (cellFormat!=null && cellFormat.getWrap()) {
				// content is wrapped inside the cell
				cellSpanInfos = null;
			} else if (cellFormat!=null && cellFormat.getBorderLine(Border.RIGHT)!=BorderLineStyle.NONE) {
				// if at right it is a border (RIGHT of current)
				cellSpanInfos = null;
			} else if (isCellAtRightHasBorder(sheet, cell)) {
				// if at right it is a border (LEFT of the cell at right)
				cellSpanInfos = null;
			} else if (isCellAtRightHasValue(sheet, cell)) {
				// if at right it is a value (not a border)
				cellSpanInfos = null;
			} else if (StringUtils.isBlank(cell.getContents())) {
				// nothing to span on the right 
				cellSpanInfos = null;
			} else {
				// compute string width according to the cell width and the character formatting
				int cellWidthInTwips = getColumnWidthInTwips(sheet, cell);
				int contentWidthInTwips = getContentWidthInTwips(sheet, cell);
				
				// check if string length is smaller or equal than the cell width or not
				if (contentWidthInTwips<= cellWidthInTwips * 1.1) {
					// string width slightly bigger than the cell width can be accepted
					cellSpanInfos = null;
				} else {
					// string won't fit in the cell so see if we can colspan it
					int colspan = 1;
					Cell currCell = cell;
					int totalWidth = getColumnWidthInTwips(sheet, currCell);

					// iterate thru the cells on the right until non empty one or until the content fits totalWidth
					while (currCell.getColumn()<sheetArea.getColMax()) {
						currCell = sheet.getCell(currCell.getColumn()+1, currCell.getRow());
	
						// A neighbour with a left border or any content ends the span before it,
						// without being counted.
						if ((currCell != null 
								&& currCell.getCellFormat() != null 
								&& currCell.getCellFormat().getBorderLine(Border.LEFT) != BorderLineStyle.NONE)
							|| ((currCell != null 
								&& !StringUtils.isBlank(currCell.getContents())))) {
							break;
						}
						
						colspan++;
						totalWidth += getColumnWidthInTwips(sheet, sheetArea, currCell.getColumn());
						
						// The neighbour is included first and then the span stops once the content
						// fits or the neighbour has a right border. For example 2500 twips of
						// content over 1000-twip columns stops at colspan 3 (3000 twips).
						if (contentWidthInTwips<= totalWidth
								|| (currCell != null 
								&& currCell.getCellFormat() != null 
								&& currCell.getCellFormat().getBorderLine(Border.RIGHT) != BorderLineStyle.NONE)) {
							break;
						}
					}
					
					cellSpanInfos = new CellSpanInfos(colspan, 1);
				}
			}
		} 

		return cellSpanInfos;
	}
	
	
	/**
	 * Compute the area boundaries from the specified cell area reference
	 */
	protected SheetArea computeSheetArea(Workbook wkb) throws Exception {
		int minRow, maxRow, minCol, maxCol;

		// For example "0!A1:D10" gives rows 0 to 9 and columns 0 to 3, since the reference helper
		// is zero-based.
		String parts[] = StringUtils.split(this.cellsToDisplay, "!");
		String cells[] = StringUtils.split(parts[1], ":");
		String topLeftCellRef = cells[0];
		String bottomRightCellRef = cells[1];
		
		minRow = CellReferenceHelper.getRow(topLeftCellRef);
		maxRow = CellReferenceHelper.getRow(bottomRightCellRef);
		minCol = CellReferenceHelper.getColumn(topLeftCellRef);
		maxCol = CellReferenceHelper.getColumn(bottomRightCellRef);
		
		SheetArea sheetArea = new SheetArea(minRow, maxRow, minCol, maxCol);
		return sheetArea;
	}
	
	
	/**
	 * Return true if current cell is part of a merged cell (anything except the top left member)
	 */
	public boolean isForgettable(int c, int r, Sheet sheet) {
		Cell cell = sheet.getCell(c, r);
		Range[] mergedCells = sheet.getMergedCells(); 
		for (int i = 0; i < mergedCells.length; i++) {
            Range range = mergedCells[i];
            Cell topLeftCell = range.getTopLeft();
            Cell bottomRightCell = range.getBottomRight();
            if(cell.getRow() >= topLeftCell.getRow() && cell.getRow() <= bottomRightCell.getRow() && cell.getColumn() >= topLeftCell.getColumn() && cell.getColumn() <= bottomRightCell.getColumn()
               && !(cell.getRow() == topLeftCell.getRow() && cell.getColumn() == topLeftCell.getColumn())) { 
            	return true;
            }
		}

		return false;
	}

	
	/**
	 * Returns the merged region object of a given cell or null if it is not merged
	 */
	public Range getMergedRegion(int c, int r, Sheet sheet) {
		Cell cell = sheet.getCell(c, r);
		Range[] mergedCells = sheet.getMergedCells(); 
		for (int i = 0; i < mergedCells.length; i++) {
            Range range = mergedCells[i];
            Cell topLeftCell = range.getTopLeft();
            Cell bottomRightCell = range.getBottomRight();
            if(cell.getRow() >= topLeftCell.getRow() 
            	&& cell.getRow() <= bottomRightCell.getRow() 
            	&& cell.getColumn() >= topLeftCell.getColumn() 
            	&& cell.getColumn() <= bottomRightCell.getColumn()) { 
            	// The first region containing the cell is returned, top-left member included.
            	return range;
            }
		}

		return null;
	}

}
