/*
 * Runs on its own thread and polls the application: each round sends the current sheet's progress
 * and step to the handler, then calls app.sleep. Once isTerminated holds, the callback is posted
 * rather than called, so the listener runs on the handler's thread and not on this one.
 */
package com.gallania.viewer.excel.view;

import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.convertionmodel.SheetConvertionInfos;

/**
 * Follows the conversion the service runs: forwards its progress to the handler until the
 * displayed sheet is converted, the conversion failed or it stopped, then calls the listener back
 * on the handler's thread.
 */
public class ConvertionProgressListener implements Runnable {
	private final ConvertionHandler handler;
	private final IConvertionProcessListener listener;
	private final ExcelViewerApplication app;

	public ConvertionProgressListener(ConvertionHandler handler, IConvertionProcessListener listener, ExcelViewerApplication app) {
		this.handler = handler;
		this.listener = listener;
		this.app = app;
	}

	public void run() {
		while (!isTerminated()) {
			SheetConvertionInfos current = app.getCurrentSheetConvInfos();
			// Without infos there is no update this round, and polling goes on.
			if (current != null) {
				handler.updateProgress(current.getCurrentProgress(), current.getCurrentStep());
			}
			app.sleep();
		}
		handler.post(new Runnable() {
			public void run() {
				listener.onSheetConvertionTerminated();
			}
		});
	}

	private boolean isTerminated() {
		// A failure ends polling at once, before the sheet is checked.
		if (app.hadException()) {
			return true;
		}
		SheetConvertionInfos displayed = app.getDisplayedWorksheet();
		if (displayed != null && displayed.isConverted()) {
			return true;
		}
		// the service has run (its conversion infos are set) and no longer works
		return !app.isWorking() && app.isConvertingUri(listener.getOpenedWorkbookUri());
	}
}
