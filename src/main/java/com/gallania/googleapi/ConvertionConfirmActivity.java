/*
 * Asks the user to confirm converting the current document through Google Docs, then starts
 * GoogleProcessActivity with the controller extra set to ConvertionController. In the free
 * version, the convert button first shows a dialog built from the stored count of converted files
 * and a limit of ten trials. That dialog only offers to proceed while trials remain.
 * onCreateDialog builds the dialog, and onPrepareDialog refreshes its message each time it is
 * shown.
 */
package com.gallania.googleapi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

import java.text.MessageFormat;

public class ConvertionConfirmActivity extends Activity {
	private static final int DIALOG_ID_FREE_TRIAL = 0;

	/**
	 * Both dialog callbacks pass this limit to the message as argument {0}, the used count as {1}
	 * and the remainder as {2}; 8 conversions give 10, 8 and 2.
	 */
	private static final int MAX_TRIAL = 10;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.google_docs_dlg);

		Button btn;

		// Convert button
		btn = (Button) findViewById(R.id.convert_using_google_docs);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				convert();
			}
		});

		// Cancel button
		btn = (Button) findViewById(R.id.cancel);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

	}

	protected void convert() {
		ExcelViewerApplication app = getApp();
		if (app.isFreeVersion()) {
			showDialog(DIALOG_ID_FREE_TRIAL);
		} else {
			// The activity finishes before the next one starts, so this confirmation screen is not
			// left on the back stack.
			finish();
			Intent intent = new Intent(this, GoogleProcessActivity.class);
			intent.putExtra("controller", "ConvertionController");
			startActivity(intent);
		}
	}
	
	protected ExcelViewerApplication getApp() {
		return (ExcelViewerApplication) getApplication();
	}

	/**
	 * This runs on every showDialog and re-reads the count, because a dialog created earlier still
	 * holds its old message.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		ExcelViewerApplication app = getApp();
		switch (id) {
		case DIALOG_ID_FREE_TRIAL: {
			int nbTrials = app.getPref().getInt("number_of_converted_files", 0);
			String msgTemplate = getString(R.string.remaining_free_trials);
			String msg = MessageFormat.format(msgTemplate, new Integer(MAX_TRIAL), new Integer(nbTrials), new Integer(MAX_TRIAL - nbTrials));

			AlertDialog alertDialog = (AlertDialog) dialog;
			alertDialog.setMessage(msg);

			// disable positive button if no more trials
			if (nbTrials >= MAX_TRIAL) {
				Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
				if (button != null) {
					button.setEnabled(false);
				}
			}
			break;
		}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		ExcelViewerApplication app = getApp();
		Dialog dialog = null;
		switch (id) {
		case DIALOG_ID_FREE_TRIAL: {
			int nbTrials = app.getPref().getInt("number_of_converted_files", 0);
			String msgTemplate = getString(R.string.remaining_free_trials);
			String msg = MessageFormat.format(msgTemplate, new Integer(MAX_TRIAL), new Integer(nbTrials), new Integer(MAX_TRIAL - nbTrials));

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(R.string.info);
			builder.setMessage(msg);
			builder.setCancelable(true);

			// add positive button only if available trials
			if (nbTrials < MAX_TRIAL) {
				builder.setPositiveButton(R.string.proceed, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
						Intent intent = new Intent(ConvertionConfirmActivity.this, GoogleProcessActivity.class);
						intent.putExtra("controller", "ConvertionController");
						startActivity(intent);
					}
				});
			}

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();
			break;
		}
		}
		return dialog;
	}

}
