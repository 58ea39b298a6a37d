/*
 * Contract: write data into the cell and return null, or return a refusal message.
 */
package com.gallania.viewer.excel.view.validator;

import android.content.Context;

import org.apache.poi.ss.usermodel.Cell;

public interface IDataValidator {

	String validateAndCommit(Context ctx, Cell cell, String data)
			throws Exception;

}
