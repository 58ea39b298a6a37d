package com.gallania.viewer.excel.view;

import android.net.Uri;

/**
 * Callbacks between a sheet conversion and the screen that started it.
 */
public interface IConvertionProcessListener {
	/**
	 * @return uri of the opened workbook.
	 */
	public Uri getOpenedWorkbookUri();
	
	/**
	 * On sheet format conversion process terminated
	 */
	public void onSheetConvertionTerminated();
}
