/*
 * Lets the user create a new .xls workbook from settings held by the application. The screen shows
 * the current settings; the settings button opens NewWorkbookPreferences and refreshes the display
 * on return. OK builds a WorkbookGenerator from those settings, writes the workbook to a new
 * temporary file in the user's default folder, opens it in ExcelViewerActivity and closes this
 * screen. Failures show an error dialog or offer to send the exception.
 */
package com.gallania.viewer.excel.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dradenia.generator.WorkbookGenerator;
import com.dradenia.utils.ErrorUtils;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.poi.ss.usermodel.Workbook;

public class NewWorkbookActivity extends Activity {
	/**
	 * Request code for the settings screen; onActivityResult refreshes the display only for this
	 * code.
	 */
	private static final int ACTIVITY_SHOW_PREF = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_wkb);
		refreshDisplayedSettings();

		Button btnOk = (Button) findViewById(R.id.ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createNewWorkbook();
			}
		});

		Button btnSettings = (Button) findViewById(R.id.pref);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NewWorkbookActivity.this, NewWorkbookPreferences.class);
				startActivityForResult(intent, ACTIVITY_SHOW_PREF);
			}
		});

		Button btnCancel = (Button) findViewById(R.id.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void refreshDisplayedSettings() {
		ExcelViewerApplication app = getApp();

		// Numbers are turned into text by concatenating with "", since setText(int) would treat an
		// int as a string resource id.
		getTextView(R.id.pref_default_column_width).setText("" + app.getNewWkbDefaultColWidth());
		getTextView(R.id.pref_is_header_column).setText(getDisplayVal(app.isNewWkbHeaderCol()));
		getTextView(R.id.pref_is_header_row).setText(getDisplayVal(app.isNewWkbHeaderRow()));
		getTextView(R.id.pref_number_of_columns).setText("" + app.getNewWkbNbCols());
		getTextView(R.id.pref_number_of_rows).setText("" + app.getNewWkbNbRows()); 
		getTextView(R.id.pref_title).setText(app.getNewWkbTitle());
	}

	private String getDisplayVal(boolean val) {
		// true shows the √ sign; false leaves the field empty.
		return val ? "\u221A": "";
	}
	
	private TextView getTextView(int id){
		return (TextView) findViewById(id);
	}

	protected ExcelViewerApplication getApp() {
		return (ExcelViewerApplication) getApplication();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case ACTIVITY_SHOW_PREF:
				// Refreshes for any result code, since the settings screen saves each change to
				// shared preferences as it is made and sets no result.
				refreshDisplayedSettings();
				break;

			default:
				System.out.println("Unhandled requestCode " + requestCode);
				break;
		}
	}

	private void createNewWorkbook() {
		ViewGroup progressBar = (ViewGroup) findViewById(R.id.progressbars);
		// Made visible before generation starts; the generation itself runs on the UI thread in
		// this method.
		progressBar.setVisibility(View.VISIBLE);


		WorkbookGenerator gen = new WorkbookGenerator();
		
		ExcelViewerApplication app = getApp();
		
		gen.setSheetName(app.getNewWkbSheetName());
		gen.setTitle(app.getNewWkbTitle());
		gen.setNbColumns(app.getNewWkbNbCols());
		gen.setNbRows(app.getNewWkbNbRows());
		gen.setHeaderRow(app.isNewWkbHeaderRow());
		gen.setHeaderCol(app.isNewWkbHeaderCol());
		gen.setDefaultColumnWidth(app.getNewWkbDefaultColWidth());

		try {
			Workbook wkb = gen.generateWorkbook();
			
			// The file is named "Workbook_" plus a random part and ".xls"; createTempFile throws
			// IOException if the folder cannot be written.
			File f = File.createTempFile("Workbook_", ".xls", app.getUserDefaultFolder());
			Toast.makeText(this, f.getAbsolutePath(), Toast.LENGTH_LONG).show();
			
			// The stream is closed in finally even if writing fails, and the exception then
			// reaches the IOException handler.
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
			try {
				wkb.write(bos);
				bos.flush();
			} finally {
				bos.close();
			}

			// The viewer is started before finishing, so the new file replaces this screen.
			previewFile(f);
			finish();
		} catch (IOException e) {
			// I/O failures show their message in an error dialog; any other exception goes to the
			// report prompt instead.
			String msgTemplate = getString(R.string.errors_file_creation_error);
			String msg = MessageFormat.format(msgTemplate, e.getMessage());
			app.showErrorDialog(msg, this);
		} catch (Exception e) {
			ErrorUtils.askToSendExceptionToDevelopers(getApp().getFullTitle(), e, this);
		}
	}

	protected void previewFile(File f) {
		final Intent intent = new Intent(this, ExcelViewerActivity.class);
		intent.setData(Uri.fromFile(f));
		startActivity(intent);
	}

}
