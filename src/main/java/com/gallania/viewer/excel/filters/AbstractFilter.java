/*
 * Base for filters on one spreadsheet column. The constructor turns column letters into a
 * zero-based index and stores the criterion text, its lowercase copy and the case flag.
 * getCellValue reads a cell's text from an InMemoryWorkbook for subclasses to test.
 */
package com.gallania.viewer.excel.filters;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;

import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.ss.usermodel.Cell;

public abstract class AbstractFilter implements IFilter {

    protected int column;
    protected String criterionValue;
    protected String criterionValueLowerCase;
    protected boolean caseSensitive;

    public AbstractFilter(String col, String criterionValue, boolean caseSensitive) {
        // Letters become a zero-based index, so "A" gives 0 and "AB" gives 27.
        this.column = CellReference.convertColStringToIndex(col);
        this.criterionValue = criterionValue;
        this.criterionValueLowerCase = criterionValue.toLowerCase();
        this.caseSensitive = caseSensitive;
    }

    public boolean isCriterionEmpty() {
        boolean isEmpty = criterionValue == null || criterionValue.length() == 0;
        return isEmpty;
    }

    public int getColumn() {
        return column;
    }

    public void setColumn(int column) {
        this.column = column;
    }

    public String getCriterionValue() {
        return criterionValue;
    }

    public void setCriterionValue(String criterionValue) {
        this.criterionValue = criterionValue;
    }

    public String getCellValue(Cell cell, InMemoryWorkbook wkb) {
        int cellType = cell.getCellType();

        String value;
        // Formula cells give their cached result instead of the formula, so a filter compares the
        // last computed value.
        if (Cell.CELL_TYPE_FORMULA == cellType) {
            value = wkb.getCachedCellFormulaRawResult(cell);
        } else {
            value = wkb.getCellValueForEditMode(cell);
        }

        return value;
    }

}
