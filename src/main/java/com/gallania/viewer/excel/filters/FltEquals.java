/*
 * Matches a row when its cell in the filter's column equals the criterion, compared with equals
 * or, when not case-sensitive, with equalsIgnoreCase. A missing cell and an empty or null value
 * count as blank. Blank matches exactly when the criterion is empty, so an empty criterion finds
 * blank cells. Case-insensitive, "Yes" matches "YES", while "Yes " with a trailing space does not.
 */
package com.gallania.viewer.excel.filters;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class FltEquals extends AbstractFilter {

	public FltEquals(String col, String criterionValue, boolean caseSensitive) {
		super(col, criterionValue, caseSensitive);
	}

	@Override
	public boolean isRowMatch(InMemoryWorkbook wkb, Row r) {
		boolean result = false;
		Cell cell = r.getCell(column);
		
		if(cell == null && this.isCriterionEmpty()) {
			result = true;
		} else if(cell == null && !this.isCriterionEmpty()) {
			result =false;
		} else {
			String value = this.getCellValue(cell, wkb);
			boolean isValueEmpty = (value==null || value.length()==0);
			
			if( isValueEmpty && this.isCriterionEmpty() ) {
				result =true;
			} else if( isValueEmpty && !this.isCriterionEmpty() ) {
				result =false;
			} else {
				// compare values
				result = this.caseSensitive ? 
						value.equals(criterionValue) : 
						value.equalsIgnoreCase(criterionValue);
			}
		}
		
		return result;
	}
	
	@Override
	public boolean isValid() {
		return true; // one can test for empty or non-empty rows
	}

}
