package com.dradenia.tags.workbook.model;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Format affichant le symbole du check (Ö) pour une valeur non nulle
 * et relisant ce symbole comme 1, toute autre valeur comme 0.
 */
public class CheckBoxFormat extends Format {

	/**
	 * Constructeur par défaut.
	 */
	public CheckBoxFormat() {
		super();
	}

	private static final long serialVersionUID = 1L;

	@Override
	public StringBuffer format(final Object obj, final StringBuffer toAppendTo, final FieldPosition pos) {
		// obj must be a Double. The value is truncated: 0.7 appends nothing, 1.5 appends the
		// symbol.
		final int i = ((Double) obj).intValue();
		return i == 0 ? toAppendTo : toAppendTo.append("Ö");
	}

	@Override
	public Object parseObject(final String source, final ParsePosition pos) {
		// Only the exact symbol returns 1; the whole text counts as read.
		pos.setIndex(source.length());
		return ("Ö".equals(source)) ? 1 : 0;
	}

}
