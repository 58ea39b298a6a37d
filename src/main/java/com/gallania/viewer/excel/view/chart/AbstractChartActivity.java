/*
 * Base activity for chart screens. It titles the window from the application and offers a menu
 * that turns the chart in mChartView into a PNG, either saved or attached to a share intent. Both
 * actions write the same graph.png at the external storage root, so each export overwrites the
 * last.
 */
package com.gallania.viewer.excel.view.chart;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * Abstract chart activity
 * 
 */
public class AbstractChartActivity extends Activity {

	/**
	 * Not assigned here; a subclass sets it in its own onCreate, as AbstractNSeriesChartActivity
	 * does, and both menu actions read it.
	 */
	protected ChartView mChartView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final ExcelViewerApplication app = getApp();
		setTitle(app.getFullTitle());
	}

	protected ExcelViewerApplication getApp() {
		return (ExcelViewerApplication) getApplication();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_chart, menu);
		return true;
	}

	/**
	 * Returns true for any item, so ids not handled below are also reported as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {

		case R.id.mnu_save:
			doSaveAsPNG();
			break;

		case R.id.mnu_send_to:
			Intent intent = forwardTo();
			// A null intent means the export failed and its error was already shown, so no chooser
			// opens.
			if (intent != null) {
				startActivity(Intent.createChooser(intent,
						getString(R.string.mnu_share)));
			}
			break;
		}
		return true;
	}

	/**
	 * Exports at PNG quality 100 and toasts the absolute path; an IOException is shown as the
	 * path, then its message on a second line, and is not rethrown.
	 */
	protected void doSaveAsPNG() {
		File root = Environment.getExternalStorageDirectory();
		File graphFile = new File(root, "graph.png");
		String graphFullFilename = graphFile.getAbsolutePath();

		try {
			mChartView.exportToFile(graphFullFilename, Bitmap.CompressFormat.PNG, 100);
			
			String msg = MessageFormat.format(getString(R.string.file_save_ok), graphFullFilename);
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		} catch (IOException e) {
			// Toast message
			Toast.makeText(this,
					new StringBuilder(graphFullFilename).append("\n")
							.append(e.getMessage()).toString(),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The chart is exported again before the file URI is attached, so the shared image matches the
	 * current chart; on failure the error is toasted and null is returned.
	 */
	public Intent forwardTo() {
		String emailTo = ""; // recipient email address
		String emailCC = "";
		String defaultSubject = "Graph";

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { emailTo });
		emailIntent.putExtra(android.content.Intent.EXTRA_CC,
				new String[] { emailCC });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				defaultSubject);
		emailIntent.setType("image/png");

		File root = Environment.getExternalStorageDirectory();
		File graphFile = new File(root, "graph.png");
		String graphFullFilename = graphFile.getAbsolutePath();
		
		try {
			mChartView.exportToFile(graphFullFilename, Bitmap.CompressFormat.PNG, 100);
		} catch (IOException e) {
			// Toast message
			Toast.makeText(this,
					new StringBuilder(graphFullFilename).append("\n")
							.append(e.getMessage()).toString(),
					Toast.LENGTH_LONG).show();
			return null;
		}
		
		emailIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(graphFile));

		return emailIntent;
	}

}
