/*
 * Stores the trimmed input as a cell formula after dropping one leading '='. It always returns
 * null, so a refusal can only surface as an exception from setCellFormula.
 */
package com.gallania.viewer.excel.view.validator;

import android.content.Context;

import org.apache.poi.ss.usermodel.Cell;

public class FormulaValidator implements IDataValidator {

	public String validateAndCommit(Context ctx, Cell cell, String data)
			throws Exception {
		String s = data.trim();
		if (s.startsWith("=")) {
			s = s.substring(1);
		}
		cell.setCellFormula(s);
		return null;
	}

}
