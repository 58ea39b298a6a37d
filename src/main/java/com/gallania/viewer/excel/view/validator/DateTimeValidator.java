/*
 * Checks typed date or date-time text and, when it names a real calendar value, stores it in a
 * spreadsheet cell as a date. validateAndCommit normalizes separators, rejects foreign characters
 * and wrong separator counts, then parses with yyyy-MM-dd or yyyy-MM-dd HH:mm:ss chosen by length
 * and requires the reformatted result to equal the input. It returns a localized message on
 * refusal and null after writing the cell. isValid repeats the round-trip check, and asDate parses
 * without it.
 */
package com.gallania.viewer.excel.view.validator;

import android.content.Context;

import com.gallania.viewer.excel.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Workbook;

public class DateTimeValidator extends AbstractValidator implements
		IDataValidator {

	public String validateAndCommit(Context ctx, Cell cell, String data)
			throws Exception {
		String msg = null;

		String s = data.trim();
		// normalize separators to '-' and collapse repeated separators and spaces
		s = StringUtils.replace(s, "/", "-");
		s = StringUtils.replace(s, ".", "-");
		s = ModelUtils.cleanupDuplicateChars(s, ':');
		// Runs shrink to one character, so "2021--03//05" ends as "2021-03-05" and passes the
		// count checks below.
		s = ModelUtils.cleanupDuplicateChars(s, '-');
		s = ModelUtils.cleanupDuplicateChars(s, ' ');

		char[] chars = s.toCharArray();
		String acceptedChars = "/:- 0123456789";
		for (int i = 0; i < chars.length; i++) {
			char c = chars[i];
			if (acceptedChars.indexOf(c) == -1) {
				msg = getMsg(ctx, R.string.validation_date_invalid_char,
						String.valueOf(c));
				return msg;
			}
		}

		// Each separator kind that is present must occur exactly twice, as in yyyy-MM-dd or
		// HH:mm:ss, and the message names the separator at fault.
		int nbSepSlash = StringUtils.countMatches(s, "/");
		if (s.indexOf('/') != -1 && nbSepSlash != 2) {
			msg = getMsg(ctx, R.string.validation_date_invalid_char, "/");
		} else {
			int nbSepDash = StringUtils.countMatches(s, "-");
			if (s.indexOf('-') != -1 && nbSepDash != 2) {
				msg = getMsg(ctx, R.string.validation_date_invalid_char, "-");
			} else {
				int nbSepDots = StringUtils.countMatches(s, ":");
				if (s.indexOf(':') != -1 && nbSepDots != 2) {
					msg = getMsg(ctx, R.string.validation_date_invalid_char, ":");
				} else {

					// Only the two zero-padded layouts fit: 10 characters for a date and 19 for
					// date and time, so "2021-3-05" (9 characters) is refused here.
					if (s.length() != 10 && s.length() != 19) {
						msg = ctx.getString(R.string.validation_date_format);
						return msg;
					}

					String formatString = "yyyy-MM-dd HH:mm:ss";
					if (s.length() == 10)
						formatString = "yyyy-MM-dd";
					DateFormat fmt = new SimpleDateFormat(formatString);
					String validationDateAsString;
					Date dt = null;

					// A ParseException here propagates to the caller before the cell is touched.
					dt = fmt.parse(s);
					validationDateAsString = fmt.format(dt);
					// The default formatter is lenient, so "2021-02-30" parses as 2021-03-02;
					// formatting back and comparing rejects such rolled-over values.
					if (!validationDateAsString.equals(s)) {
						msg = ctx.getString(R.string.validation_date_format);
					} else {
						// date is now really validated
						int cellType = cell.getCellType();
						// Blanking a non-numeric cell first lets the date be stored as a number.
						if (cellType != Cell.CELL_TYPE_NUMERIC) {
							cell.setCellType(Cell.CELL_TYPE_BLANK);
						}
						cell.setCellValue(dt);
						// A new style cloned from the current one receives the date format, so
						// other cells sharing the old style keep theirs.
						if (!DateUtil.isCellDateFormatted(cell)) {
							Workbook w = cell.getSheet().getWorkbook();
							CellStyle style = w.createCellStyle();
							style.cloneStyleFrom(cell.getCellStyle());
							cell.setCellStyle(style);
							// apply Date format
							CreationHelper helper = w.getCreationHelper();
							short fmtIdx = helper.createDataFormat().getFormat(
									formatString);
							style.setDataFormat(fmtIdx);
						}

					}
				}
			}
		}

		return msg;
	}

	public static boolean isValid(String str) {
		// Unlike validateAndCommit, this runs no normalization or length check, and a
		// ParseException just yields false.
		String formatString = "yyyy-MM-dd HH:mm:ss";
		if (str.length() == 10)
			formatString = "yyyy-MM-dd";
		DateFormat fmt = new SimpleDateFormat(formatString);
		boolean valid = false;
		try {
			Date dt = fmt.parse(str);
			String validationDateAsString;
			validationDateAsString = fmt.format(dt);
			valid = validationDateAsString.equals(str);
		} catch (ParseException e) {
		}
		return valid;
	}

	/**
	 * Parses the string as a date, or returns null if it cannot be parsed.
	 */
	public static Date asDate(String str) {
		// No round trip is made, so lenient parsing turns "2021-02-30" into 2 March 2021 instead
		// of null.
		String formatString = "yyyy-MM-dd HH:mm:ss";
		if (str.length() == 10)
			formatString = "yyyy-MM-dd";
		DateFormat fmt = new SimpleDateFormat(formatString);
		Date dt = null;
		try {
			dt = fmt.parse(str);
		} catch (ParseException e) {
		}
		return dt;
	}
}
