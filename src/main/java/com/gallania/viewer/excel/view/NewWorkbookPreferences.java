/*
 * Edits the settings for new workbooks on a preference screen titled with the application's full
 * title. After the XML is loaded, each of the four valued keys has its original summary stored as
 * a MessageFormat template and filled with the current value. While the screen is resumed, a
 * shared-preference listener reformats the summary of whichever of those keys changes.
 */
package com.gallania.viewer.excel.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NewWorkbookPreferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Keys whose summaries show their values; every one must be defined in preferences_new_wkb
	 * with a summary.
	 */
	private static final List<String> PREFERENCES_WITH_VALUES =
		Arrays.asList("pref_default_column_width", "pref_title", "pref_number_of_columns", "pref_number_of_rows");

	/**
	 * Templates are kept apart from the shown summaries, so repeated updates start from the
	 * placeholder rather than from earlier values.
	 */
	private Map<String, String> mSummaries = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        ExcelViewerApplication app = (ExcelViewerApplication) getApplication();
        setTitle(app.getFullTitle());
        addPreferencesFromResource(R.xml.preferences_new_wkb);
        // Depends on the preferences loaded on the line before.
        buildPreferenceScreenSummaries();
    }
	
    protected void buildPreferenceScreenSummaries(){
		PreferenceScreen prefScreen = getPreferenceScreen();

        for (String key : PREFERENCES_WITH_VALUES){
            Preference pref = prefScreen.findPreference(key);
            String originalSummary = pref.getSummary().toString();
            mSummaries.put(key, originalSummary);
            updatePrefSummary(key);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        // Registered only while resumed; onPause removes the same listener.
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
		// Changes to other keys leave the summaries untouched.
		if (PREFERENCES_WITH_VALUES.contains(key)){
			updatePrefSummary(key);
		}
	}

	private void updatePrefSummary(String key) {
		// Values are read as strings, and a key never set fills "{0}" with an empty string, so
		// template "{0} rows" becomes " rows".
		String newValue = getPreferenceScreen().getSharedPreferences().getString(key, "");
		String originalSummary = mSummaries.get(key);
		String summary = MessageFormat.format(originalSummary, newValue);
		
		getPreferenceScreen().findPreference(key).setSummary(summary);
	}
}
