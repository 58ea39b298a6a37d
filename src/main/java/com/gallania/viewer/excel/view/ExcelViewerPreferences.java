/*
 * Shows the settings screen built from the preferences XML resource; the preference framework
 * saves each change itself.
 */
package com.gallania.viewer.excel.view;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.gallania.viewer.excel.R;

/**
 * The application settings.
 */
public class ExcelViewerPreferences extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
