/*
 * Builds a validation message by loading a string resource and filling its {0} placeholder with
 * MessageFormat.
 */
package com.gallania.viewer.excel.view.validator;

import android.content.Context;

import java.text.MessageFormat;

public class AbstractValidator {

	protected String getMsg(Context ctx, int resId, String param) {
		String msgTemplate = ctx.getString(resId);
		return MessageFormat.format(msgTemplate, param);
	}
	
}
