/*
 * Provides static text helpers for numeric input and display, and keeps no state. They strip
 * thousands separators and doubled operators from expressions, collapse repeated characters, and
 * format a BigDecimal with a chosen decimal count and grouping character. They also trim trailing
 * decimal zeros and build a zero with fixed decimals.
 */
package com.gallania.viewer.excel.view.validator;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

import org.apache.commons.lang.StringUtils;

public class ModelUtils {

	public static final String cleanupExpression(String expression) {
		if (!StringUtils.isBlank(expression)) {

			// normalize division sign and remove thousands separators
			expression = expression.replace('\u00F7', '/');
			// Comma, space and apostrophe are all dropped, so "1,234 567" becomes "1234567"; a
			// comma therefore never survives to act as a decimal separator.
			String[] thousandsSeparators = { ",", " ", "'" };
			for (int i = 0; i < thousandsSeparators.length; i++)
				expression = StringUtils.replace(expression, thousandsSeparators[i], "");

			expression = cleanupDuplicateChars(expression);

		}
		return expression;
	}

	public static final String cleanupDuplicateChars(String expression) {
		if (!StringUtils.isBlank(expression)) {
			expression = cleanupDuplicateChars(expression, '*');
			expression = cleanupDuplicateChars(expression, '+');
			expression = cleanupDuplicateChars(expression, '/');
			expression = cleanupDuplicateChars(expression, '.');
			expression = cleanupDuplicateChars(expression, '\u00F7');
		}
		return expression;
	}

	public static final String cleanupDuplicateChars(String expression, char c) {
		String dup = c + "" + c;
		// StringUtils.replace works on non-overlapping pairs, so one pass turns "---" into "--";
		// the loop repeats until no pair remains.
		while (expression.indexOf(dup) != -1) {
			expression = StringUtils.replace(expression, dup, c+"");
		}
		return expression;
	}

	public static final String formatBigDecimalAsString(BigDecimal result, int nbDecimalPlaces,
			boolean useThousandsSeparator, String thousandsSeparator) {
		if (result == null)
			return "";

		String decimalPart = "";
		// A value of -1 gives up to ten optional decimals with no trailing zeros. Any other count
		// forces exactly that many digits, and 0 drops the decimal point.
		if (nbDecimalPlaces == -1) {
			decimalPart = "##########";
		} else {
			for (int i = 0; i < nbDecimalPlaces; i++)
				decimalPart += "0";
		}

		String destPattern = "";
		if (useThousandsSeparator)
			destPattern = "#,##0";
		else
			destPattern = "#0";
		if (!StringUtils.isBlank(decimalPart))
			destPattern += ".";
		DecimalFormat fmt = (DecimalFormat) NumberFormat.getInstance();

		DecimalFormatSymbols dfs = fmt.getDecimalFormatSymbols();
		// The decimal separator is forced to '.' whatever the locale, and grouping uses the first
		// character of thousandsSeparator; for example, 1234.5 with 2 places and "," gives
		// "1,234.50".
		dfs.setDecimalSeparator('.');
		dfs.setGroupingSeparator(thousandsSeparator.charAt(0));
		DecimalFormat df = new DecimalFormat(destPattern + decimalPart, dfs);
		return df.format(result.doubleValue());
	
	}

	/**
	 * For example, "12.500" gives "12.5", "3.000" gives "3", ".50" gives "0.5", and "7." is
	 * returned unchanged.
	 */
	public static final String removeTrailingZerosFromDecimalPart(String value) {
		if (value.indexOf('.') == -1)
			return value;
		if (value.startsWith("."))
			value = "0"+value;
		if (value.endsWith("."))
			return value;
		String[] parts = value.split("[.]");
		String decimalPart = parts[1];
		int nbOfZeroToRemove = 0;
		for (int i = decimalPart.length() - 1; i >= 0; i--) {
			if (decimalPart.charAt(i) == '0')
				nbOfZeroToRemove++;
			else
				break;
		}
		if (nbOfZeroToRemove > 0) {
			if (decimalPart.length() == nbOfZeroToRemove)
				return parts[0];
			decimalPart = decimalPart.substring(0, decimalPart.length() - nbOfZeroToRemove);
			return parts[0]+"."+decimalPart;
		} else
			return value;
	}
	
	/**
	 * For example, 2 gives "0.00", while 0 or a negative count gives "0".
	 */
	public static final String getDefaultZeroNumber(int nbDecimnalPlaces) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < nbDecimnalPlaces; i++)
			sb.append(0);
		String decimalPart = sb.toString();
		String value;
		if (decimalPart.length() > 0) {
			value = "0." + decimalPart;
		} else
			value = "0";

		return value;
	}
	
}
