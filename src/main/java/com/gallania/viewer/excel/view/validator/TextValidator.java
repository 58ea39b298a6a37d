/*
 * Writes the input verbatim and untrimmed as a string cell value, blanking first to clear any
 * previous type, and always returns null.
 */
package com.gallania.viewer.excel.view.validator;

import android.content.Context;

import org.apache.poi.ss.usermodel.Cell;

public class TextValidator implements IDataValidator {

	public String validateAndCommit(Context ctx, Cell cell, String data)
			throws Exception {
		cell.setCellType(Cell.CELL_TYPE_BLANK);
		cell.setCellValue(data);
		return null;
	}

}
