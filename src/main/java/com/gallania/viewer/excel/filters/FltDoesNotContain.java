/*
 * Negation of the contains test: a row matches unless the cell text in the filter's column
 * contains the criterion. A missing cell or a null value counts as a match, so blank cells pass.
 * Case-sensitive, "Bread" fails for "rea" and passes for "REA".
 */
package com.gallania.viewer.excel.filters;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class FltDoesNotContain extends AbstractFilter {

	public FltDoesNotContain(String col, String criterionValue, boolean caseSensitive) {
		super(col, criterionValue, caseSensitive);
	}

	@Override
	public boolean isRowMatch(InMemoryWorkbook wkb, Row r) {
		boolean result = false;
		Cell cell = r.getCell(column);
		if(cell == null) {
			result = true;
		} else {
			String value = this.getCellValue(cell, wkb);
			if( value == null) {
				result =true;
			} else {
				result = this.caseSensitive ? 
						!value.contains(criterionValue) : 
						!value.toLowerCase().contains(criterionValueLowerCase);
			}
		}
		return result;
	}

	/**
	 * An empty criterion is refused; every present value contains it, so it would exclude them
	 * all.
	 */
	@Override
	public boolean isValid() {
		return criterionValue != null && criterionValue.length()>0;
	}

}
