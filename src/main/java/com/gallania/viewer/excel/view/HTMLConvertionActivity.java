/*
 * Sets the zoom for an HTML export of the current sheet and runs that export in the background
 * behind a progress dialog. OK shows the managed progress dialog, and creating that dialog starts
 * a worker thread. The worker asks the application for an export intent, opens a chooser for it
 * and finishes with RESULT_OK. The intent covers the whole sheet, or only the last selected range
 * when the preference, the caller's "rangeSelected" extra and both stored corner cells all allow
 * it. Progress reported through updateProgress goes to a main-thread handler, which moves the bar
 * and dismisses the dialog at 100.
 */
package com.gallania.viewer.excel.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;

import com.dradenia.converter.ConvertionStepEnum;
import com.dradenia.converter.IProgressUpdate;
import com.dradenia.utils.ExceptionAdapter;
import com.dradenia.utils.MemoryUtils;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellReference;

public class HTMLConvertionActivity extends PreferenceActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, IProgressUpdate {
	/**
	 * Only the zoom key shows its value in its summary.
	 */
	private static final List<String> PREFERENCES_WITH_VALUES = Arrays.asList("pref_export_zoom");
	/**
	 * Id of the managed dialog; the handler uses the same id to dismiss it.
	 */
	private static final int PROGRESS_DIALOG = 0;
	private Map<String, String> mSummaries = new HashMap<String, String>();
	/**
	 * Created in onCreateDialog; the handler assumes it already exists when a progress message
	 * arrives.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pref);
		
        addPreferencesFromResource(R.xml.preferences_html_convertion);
 	    
		View button = findViewById(R.id.ok);
		button.setOnClickListener(this);
		
		button = findViewById(R.id.cancel);
		button.setOnClickListener(this);
        
        buildPreferenceScreenSummaries();
    }
	
    protected void buildPreferenceScreenSummaries(){
		PreferenceScreen prefScreen = getPreferenceScreen();

        for (String key : PREFERENCES_WITH_VALUES){
            Preference pref = prefScreen.findPreference(key);
            if (pref != null){
	            // Assumes the preference has a summary in the XML; that text becomes the template.
	            String originalSummary = pref.getSummary().toString();
	            mSummaries.put(key, originalSummary);
            	updatePrefSummary(key);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // Paired with the unregister call in onPause.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();  
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (PREFERENCES_WITH_VALUES.contains(key)){
			updatePrefSummary(key);
		}
	}

	private void updatePrefSummary(String key) {
		String newValue = getPreferenceScreen().getSharedPreferences().getString(key, "");
		String originalSummary = mSummaries.get(key);
		// For example, zoom "150" with template "{0}%" gives "150%".
		String summary = MessageFormat.format(originalSummary, newValue);
		
		getPreferenceScreen().findPreference(key).setSummary(summary);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.ok:
				// Showing the dialog is what starts the export, through onCreateDialog.
				showDialog(PROGRESS_DIALOG);
				break;
			
			case R.id.cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}
	
	protected void sleep() {
		sleep(100);
	}
	
	protected void sleep(long delay) {
		try {
			// An interrupt only cuts the pause short; the interrupted status is not restored.
			Thread.sleep(delay);
		} catch (InterruptedException e) {
		}
	}

	protected ExcelViewerApplication getApp() {
		return (ExcelViewerApplication) getApplication();
	}

	private float getScaleFactor() {
		ExcelViewerApplication app = getApp();
		String zoomFactor = app.getPref().getString("pref_export_zoom", "100");
		
		// The setting is a percentage string: "100" gives 1.0f and "150" gives 1.5f. A non-numeric
		// value throws NumberFormatException.
		return ((new Float(zoomFactor)))/100.0f; 
	}
	
	private String getCellsRange(){
		ExcelViewerApplication app = getApp();
		
		// Callers must check isExportOnlyCellsRange first, because both cells are dereferenced
		// without checks.
		Cell topLeft = app.getLastRangeTopLeftCell();
		Cell bottomRight = app.getLastRangeBottomRightCell();

		// Indexes are zero-based, so rows get +1 and columns are converted to letters. Columns 0
		// and 2 with rows 0 and 9 give "A1:C10", prefixed by the displayed sheet and "!".
		int startCol0 = topLeft.getColumnIndex();
		int startLine0 = topLeft.getRowIndex();
		int endCol0 = bottomRight.getColumnIndex();
		int endLine0 = bottomRight.getRowIndex();
		
		String callerSelection = app.getDisplayedSheet() 
			+ "!" + CellReference.convertNumToColString(startCol0) + (startLine0+1) 
			+ ":" + CellReference.convertNumToColString(endCol0) + (endLine0+1);
		return callerSelection;
	}
	
	public boolean isExportOnlyCellsRange(){
		ExcelViewerApplication app = getApp();

		// A range export needs all three conditions: the preference on, the launching intent's
		// "rangeSelected" extra true, and both corner cells set. If any one fails, the whole sheet
		// is exported.
		boolean onlyRange = app.getPref().getBoolean("pref_cell_range_only", false);
		
		if (onlyRange){
			Bundle extras = getIntent().getExtras();
			onlyRange = extras!=null && extras.getBoolean("rangeSelected", false);
			if (onlyRange){
				Cell topLeft = app.getLastRangeTopLeftCell();
				Cell bottomRight = app.getLastRangeBottomRightCell();
				onlyRange = topLeft!=null && bottomRight!=null;
			}
		}
		
		return onlyRange;
	}
	
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog result = null;
		
		switch (dialogId){
			case PROGRESS_DIALOG:
			    // Android calls onCreateDialog only when the managed dialog does not exist yet.
			    // The export thread therefore starts on the first showDialog for this id, not on
			    // later ones after dismissDialog.
			    mProgressDialog = new ProgressDialog(this);
			    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			    mProgressDialog.setMessage(getString(R.string.wait));
				startConvertion();
				result = mProgressDialog;
				break;
	
			default:
				break;
		}
		
		return result;
	}
	
	private void startConvertion() {
		final ExcelViewerApplication app = getApp();
		
		// Runs MemoryUtils.doGC, then blocks the calling UI thread for 100 ms before the worker
		// starts.
		MemoryUtils.doGC();
		sleep();
		
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					String title = getString(R.string.mnu_send_sheet);
					Intent exportIntent;
					
					// Runs off the main thread, so startActivity, setResult and finish are all
					// called from this worker.
					if (isExportOnlyCellsRange()){
						exportIntent = app.forwardSheetTo(HTMLConvertionActivity.this, getScaleFactor(), getCellsRange());
					}else{
						exportIntent = app.forwardSheetTo(HTMLConvertionActivity.this, getScaleFactor(), null);
					}

					startActivity(Intent.createChooser(exportIntent, title));
					setResult(RESULT_OK);
					finish();
					
				} catch (Exception e) {
					// Any failure is rethrown, wrapped, on the worker thread rather than on the UI
					// thread.
					throw new ExceptionAdapter(e);
				}
			}
		});
		t.start();
	}
	
	
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch the dialog.
	 */
	final Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");
            mProgressDialog.setProgress(total);
            // dismissDialog throws when the dialog is not currently managed; that exception is
            // caught and only printed.
            if (total >= 100){
                try {
                    dismissDialog(PROGRESS_DIALOG);
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
	};

	@Override
	public void updateProgress(ConvertionStepEnum step, float progress) throws InterruptedException {
		Message msg = mHandler.obtainMessage();
        Bundle b = new Bundle();
        // The float is rounded, so 99.5 becomes 100 and already closes the dialog. The value
        // travels under "total" in the message bundle.
        b.putInt("total", Math.round(progress));
        msg.setData(b);
        mHandler.sendMessage(msg);
	}
}
