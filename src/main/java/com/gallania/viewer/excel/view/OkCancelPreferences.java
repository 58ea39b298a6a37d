package com.gallania.viewer.excel.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;

import com.gallania.viewer.excel.R;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This is a specialization of PreferenceActivity that adds an Ok and a Cancel button to the preferences screen
 */
public class OkCancelPreferences extends PreferenceActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * A list of preferences keys which state (summary) will be changed
     * dynamically when its value changes
     */
    private static final List<String> PREFERENCES_WITH_VALUES = Arrays.asList(new String[] {
        "pref_sort_column_name",
        "pref_sort_direction",
        "pref_edit_mode_default_data_type",
        "pref_filter_or_and",
        "pref_filter_criterion",
        "pref_filter_criterion_value",
        "pref_filter_column_name",
        "pref_pdf_paper_type",
        "pref_export_zoom",
        "pref_border_style_left",
        "pref_border_style_right",
        "pref_border_style_top",
        "pref_border_style_bottom",
        "pref_font_size",
        "pref_font_name",
    });

    /**
     * Keeps track of preferences original summaries before they are touched to display
     * their current value.
     */
    private Map<String, String> mSummaries = new HashMap<String, String>();


    /**
     * Called when activity created.
     * 
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // R.layout.pref must contain the ok and cancel views looked up below. The preference XML
        // resource id comes from the "contentView_layout" intent extra, and the -1 used when that
        // extra is missing is not a valid resource.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref);

        // get preferences XML file passed in the intent extra bundle
        int xmlPrefFile = getIntent().getIntExtra("contentView_layout", -1);

        // parse XML provided file
        addPreferencesFromResource(xmlPrefFile);

        View button = findViewById(R.id.ok);
        button.setOnClickListener(this);
        
        findViewById(R.id.cancel).setOnClickListener(this);

        // store default state (summary) to be able to display it augmented with preference's value 
        buildPreferenceScreenSummaries();
    }

    /**
     * Iterate through preferences list of preferences to build a map with the original preferences summaries.
     */
    protected void buildPreferenceScreenSummaries() {
        PreferenceScreen prefScreen = getPreferenceScreen();
    
        // add/update summary (label) for preferences which change their label based on their value        
        for (String key : PREFERENCES_WITH_VALUES) {
            Preference pref = prefScreen.findPreference(key);
            if (pref != null) {
                // Every listed preference found on the screen needs a summary in its XML, or
                // toString() on the null summary throws here.
                String originalSummary = pref.getSummary().toString();
                // The untouched template is kept so that every later format starts from the text
                // holding {0}, not from an already filled-in summary.
                mSummaries.put(key, originalSummary);
                // This must come after the put, because updatePrefSummary reads the template back
                // from the map.
                updatePrefSummary(key);
            }
        }
    }
    
    /**
     * Set the shared preference listener so we can update the text for this preference.
     */    
    @Override
    protected void onResume() {
        super.onResume();
        
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Unregister the listener when the activity is paused
     */    
    @Override
    protected void onPause() {
        super.onPause();
        
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Shared preference callback modification 
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A listed key must also exist on the loaded screen, because updatePrefSummary needs both
        // its stored template and its Preference.
        if (PREFERENCES_WITH_VALUES.contains(key) == true) {
            updatePrefSummary(key);
        }
    }

    /**
     * Updates the preference summary to include the value of the preference. The summary for this 
     * preference is set to have a {0} in it, so we format the text to include the selected
     * value.
     * 
     * @param key
     */
    private void updatePrefSummary(String key) {
        // Listed preferences must store Strings, and a missing value becomes "". With the template
        // "Sorted by {0}" and the value "Name", the summary reads "Sorted by Name". MessageFormat
        // treats single quotes as escapes, so an apostrophe in a template must be doubled.
        String newValue = getPreferenceScreen().getSharedPreferences().getString(key, "");
        String originalSummary = mSummaries.get(key);
        
        // update the summary text with the selected value
        String summary =  MessageFormat.format(originalSummary, newValue);
        getPreferenceScreen().findPreference(key).setSummary(summary);
    }

    /**
     * OK and Cancel buttons click callback
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        switch(id) {
            case R.id.ok:
                // Edited values are already written to shared preferences. The result code only
                // tells the caller which button closed the screen, and nothing is restored on
                // cancel.
                setResult(RESULT_OK);
                finish();
                break;
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }
}
