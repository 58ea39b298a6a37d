package com.gallania.viewer.excel.view.validator;

import android.content.Context;

import com.gallania.viewer.excel.R;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;

public class NumberValidator extends AbstractValidator implements IDataValidator {

	public String validateAndCommit(Context ctx, Cell cell, String data)
			throws Exception {
		String msg = null;

		String s = data.trim();
		char[] chars = s.toCharArray();
		// Exponents and inner spaces are rejected, so "1e5" fails at 'e'.
		String acceptedChars = "+-0123456789.";
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (acceptedChars.indexOf(c) == -1) {
				msg = getMsg(ctx, R.string.validation_numeric_invalid_char, String.valueOf(c));
				return msg;
			}
		}

		// multiple +
		int nbPlus = StringUtils.countMatches(s, "+");
		if (nbPlus > 1)
			msg = getMsg(ctx,
					R.string.validation_numeric_invalid_operators_count, "+");
		else {
			// multiple -
			int nbMinus = StringUtils.countMatches(s, "-");
			if (nbMinus > 1)
				msg = getMsg(ctx,
						R.string.validation_numeric_invalid_operators_count,
						"-");
			else {
				// Sign position is not checked here. Input like "5-" or "" reaches parseDouble,
				// which throws NumberFormatException to the caller before the cell changes.
				if (nbPlus == 1 && nbMinus == 1)
					msg = getMsg(ctx,
							R.string.validation_numeric_invalid_operators_count,
							"- +");
				else {
					// multiple .
					if (StringUtils.countMatches(s, ".") > 1)
						msg = getMsg(ctx,
								R.string.validation_numeric_invalid_char, ".");
					else {
						// Parsed before the cell changes, so a refused value leaves it as it was.
						double value = Double.parseDouble(s);
						int cellType = cell.getCellType();
						// Blanking first makes the value store as a number. The right alignment
						// matches numeric cells, on a style of the cell's own so that the cells
						// sharing the old style keep theirs.
						if (cellType != Cell.CELL_TYPE_NUMERIC) {
							cell.setCellType(Cell.CELL_TYPE_BLANK);
							CellStyle style = cell.getSheet().getWorkbook().createCellStyle();
							style.cloneStyleFrom(cell.getCellStyle());
							style.setAlignment(CellStyle.ALIGN_RIGHT);
							cell.setCellStyle(style);
						}
						cell.setCellValue(value);
					}
				}
			}
		}
		
		return msg;
	}

	/**
	 * "012" is false, while "0" and "0.5" are true. parseDouble also accepts forms like "1e3",
	 * which validateAndCommit rejects.
	 */
	public static boolean isNumber(String str) {
		boolean valid = true;
		if (str == null) {
			valid = false;
		} else {
			// reject leading zeros such as "012", but allow "0.5"
			if (str.length() > 1 && str.charAt(0) == '0') {
				if (str.charAt(1) != '.') {
					valid = false;
				}
			}
		}
		
		if (valid) {
			try {
				Double.parseDouble(str.trim());
			} catch (NumberFormatException e) {
				valid = false;
			}
		}
	
		return valid;
	}	
	
}
