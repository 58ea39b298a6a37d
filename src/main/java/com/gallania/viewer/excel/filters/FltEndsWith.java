/*
 * Matches a row when the cell in the filter's column ends with the criterion. Unless the filter is
 * case-sensitive, the lowercased cell text is compared with criterionValueLowerCase. A missing
 * cell or a null value never matches. Case-sensitive, "Report" matches "ort" but not "ORT".
 */
package com.gallania.viewer.excel.filters;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class FltEndsWith extends AbstractFilter {

	public FltEndsWith(String col, String criterionValue, boolean caseSensitive) {
		super(col, criterionValue, caseSensitive);
	}

	@Override
	public boolean isRowMatch(InMemoryWorkbook wkb, Row r) {
		boolean result = false;
		Cell cell = r.getCell(column);
		if(cell == null) {
			result = false;
		} else {
			String value = this.getCellValue(cell, wkb);
			if( value == null) {
				result =false;
			} else {
				result = this.caseSensitive ? 
						value.endsWith(criterionValue) : 
						value.toLowerCase().endsWith(criterionValueLowerCase);
			}
		}
		
		return result;
	}

	/**
	 * Rejects an empty criterion, since every value would end with it.
	 */
	@Override
	public boolean isValid() {
		return criterionValue != null && criterionValue.length()>0;
	}
}
