package com.gallania.viewer.excel.filters;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;

import org.apache.poi.ss.usermodel.Row;

/**
 * A row-level test, with isValid letting callers reject a filter whose criterion cannot be
 * applied.
 */
public interface IFilter {

	/**
	 * Checks if the target row matches this filter
	 * 
	 * @param wkb
	 * @param row
	 * @return true, if row matches
	 */
	boolean isRowMatch(InMemoryWorkbook wkb, Row row);

	/**
	 * Makes any validations and returns true if valid
	 * 
	 * @return true, if valid
	 */
	boolean isValid();
}
