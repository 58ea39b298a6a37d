/*
 * Matches a row unless its cell in the filter's column equals the criterion, compared with equals
 * or with equalsIgnoreCase. A missing cell and an empty or null value are treated alike as blank.
 * A blank row matches only when the criterion is not empty, so an empty criterion selects rows
 * whose cell holds text. Case-insensitive, "Yes" against "YES" does not match.
 */
package com.gallania.viewer.excel.filters;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class FltDoesNotEqual extends AbstractFilter {

	public FltDoesNotEqual(String col, String criterionValue, boolean caseSensitive) {
		super(col, criterionValue, caseSensitive);
	}

	@Override
	public boolean isRowMatch(InMemoryWorkbook wkb, Row r) {
		boolean result = false;
		Cell cell = r.getCell(column);
		
		if(cell == null && this.isCriterionEmpty()) {
			result = false;
		} else if(cell == null && !this.isCriterionEmpty()) {
			result =true;
		} else {
			String value = this.getCellValue(cell, wkb);
			boolean isValueEmpty = (value==null || value.length()==0);
			
			if( isValueEmpty && this.isCriterionEmpty() ) {
				result =false;
			} else if( isValueEmpty && !this.isCriterionEmpty() ) {
				result =true;
			} else {
				// compare values
				result = this.caseSensitive ? 
						!value.equals(criterionValue) : 
						!value.equalsIgnoreCase(criterionValue);
			}
		}
		
		return result;
	}

	@Override
	public boolean isValid() {
		return true; // one can test for empty or non-empty rows
	}

}
