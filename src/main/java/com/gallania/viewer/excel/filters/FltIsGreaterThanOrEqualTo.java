/*
 * Keeps a row when its cell in the filter's column holds a number at or above the criterion; the
 * criterion text becomes a double once here, and isValid reports whether it was numeric.
 */
package com.gallania.viewer.excel.filters;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.view.validator.NumberValidator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class FltIsGreaterThanOrEqualTo extends AbstractFilter {

	private double dblCriterionValue;

	public FltIsGreaterThanOrEqualTo(String col, String criterionValue, boolean caseSensitive) {
		super(col, criterionValue, caseSensitive);
		if (NumberValidator.isNumber(criterionValue)) {
			// When the check fails, the field stays 0.0 and isValid returns false.
			dblCriterionValue = Double.parseDouble(criterionValue);
		}
	}

	public boolean isRowMatch(InMemoryWorkbook wkb, Row r) {
		Cell cell = r.getCell(column);
		if (cell == null) {
			return false;
		}
		String value = getCellValue(cell, wkb);
		if (value == null) {
			return false;
		}

		// Differs from the strict filter only at equality: criterion "10" and cell 10 match here;
		// any exception, such as from a text cell, means no match.
		try {
			return (cell.getNumericCellValue() >= dblCriterionValue);
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isValid() {
		return NumberValidator.isNumber(criterionValue);
	}
}
