/*
 * Collects PDF export options on a preference screen and hands them to a Google processing
 * activity. onCreate loads the preference layout, wires the OK and Cancel buttons and fills the
 * summaries. While the screen is resumed, a shared-preference listener refreshes the summaries of
 * the two valued keys. OK creates an empty temporary PDF file, stores it on the application's
 * shared WorkbookConvertionInfos, and starts GoogleProcessActivity with the paper type and two
 * flags read from the application's preferences. Cancel finishes with RESULT_CANCELED.
 */
package com.gallania.viewer.excel.view;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;

import com.dradenia.utils.ExceptionAdapter;
import com.gallania.googleapi.GoogleProcessActivity;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.convertionmodel.WorkbookConvertionInfos;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePDFConvertionActivity extends PreferenceActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Keys whose summary shows their current value; their summaries in the XML serve as
	 * MessageFormat templates.
	 */
	private static final List<String> PREFERENCES_WITH_VALUES =
		Arrays.asList("pref_pdf_paper_type", "pref_pdf_gid");

	/**
	 * Holds the original summary template for each key, so each refresh formats the template
	 * rather than text that was already formatted.
	 */
	private Map<String, String> mSummaries = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.pref);
		
        addPreferencesFromResource(R.xml.preferences_pdf_google);
 	    
		View button = findViewById(R.id.ok);
		button.setOnClickListener(this);
		
		button = findViewById(R.id.cancel);
		button.setOnClickListener(this);
        
        // Must run after addPreferencesFromResource, otherwise findPreference finds nothing and no
        // template is captured.
        buildPreferenceScreenSummaries();
    }
	
    protected void buildPreferenceScreenSummaries(){
		PreferenceScreen prefScreen = getPreferenceScreen();

        for (String key : PREFERENCES_WITH_VALUES){
            Preference pref = prefScreen.findPreference(key);
            // A key missing from the resource is skipped here, so no template is stored for it.
            if (pref != null){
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
        // Registered here and removed in onPause, so summaries follow edits only while the screen
        // is in the foreground.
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
		// The value is read as a string, and a key that was never set gives "". For example,
		// template "Paper: {0}" with value "A4" gives "Paper: A4". Single quotes in a template act
		// as MessageFormat quoting.
		String newValue = getPreferenceScreen().getSharedPreferences().getString(key, "");
		String originalSummary = mSummaries.get(key);
		String summary = MessageFormat.format(originalSummary, newValue);
		
		getPreferenceScreen().findPreference(key).setSummary(summary);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.ok:
				try {
					// onClick cannot throw checked exceptions, so the IOException from creating
					// the temporary file is rethrown wrapped in ExceptionAdapter.
					startGooglePdfConvertion();
				} catch (IOException e) {
					throw new ExceptionAdapter(e);
				}
				break;
			
			case R.id.cancel:
				setResult(RESULT_CANCELED);
				finish();
				break;
		}
	}

	private void startGooglePdfConvertion() throws IOException {
		ExcelViewerApplication app = getApp();
		SharedPreferences pref = app.getPref();
		WorkbookConvertionInfos convInfos = app.getWkbConvertionInfos();
		
		// Created in the default temporary directory with a random middle part; the file stays
		// empty until something writes to it.
		final File f = File.createTempFile("Report-", ".pdf");
		// Stored on the application-wide conversion info object, so code in the started activity
		// can reach the same file through the application.
		convInfos.setPdf(f);
		
		// These defaults apply when the user never changed the setting.
		String paperId = pref.getString("pref_pdf_paper_type", "US_Letter_size_in_landscape");
		boolean fitw = pref.getBoolean("pref_pdf_fitw", true);
		boolean fzr = pref.getBoolean("pref_pdf_fzr", false);

		Intent intent = new Intent(this, GoogleProcessActivity.class);
		intent.putExtra("controller", "PdfConvertionController");
		intent.putExtra("paperPref", paperId);
		// Both flags travel as the strings "true" or "false", not as boolean extras.
		intent.putExtra("fitw", String.valueOf(fitw));
		intent.putExtra("fzr", String.valueOf(fzr));

		// This activity is not finished here, so it stays on the back stack beneath the processing
		// activity.
		startActivity(intent);
	}

	protected ExcelViewerApplication getApp() {
		return (ExcelViewerApplication) getApplication();
	}
}
