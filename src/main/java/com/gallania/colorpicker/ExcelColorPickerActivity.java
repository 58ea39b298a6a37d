/*
 * Lets the user pick one Excel palette color for a single color preference and stores it through
 * the application object. The intent action the caller uses decides which preference key is read
 * and written, through getColorPrefName. onCreate makes this activity the click listener of every
 * palette radio button and pre-checks the button whose hint matches the stored color. A click
 * saves the chosen color, reports RESULT_OK and closes. Each button's hint holds "#FF" followed by
 * the code that is stored, so the two forms are converted by adding or removing that prefix.
 */
package com.gallania.colorpicker;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

/**
 * Activity used to pick colors from the Excel Color Palette
 */
public class ExcelColorPickerActivity extends Activity implements
		View.OnClickListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pref_color);

		// This is the default result, so leaving through back or the cancel button reports
		// RESULT_CANCELED; only onClick replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);

		// Palette ids 8 through 63 are registered one by one, 56 buttons in all, and each call
		// also reads the current preference to decide whether that button starts checked.
		setupColorForSelection(R.id.excel_color_8);
		setupColorForSelection(R.id.excel_color_9);
		setupColorForSelection(R.id.excel_color_10);
		setupColorForSelection(R.id.excel_color_11);
		setupColorForSelection(R.id.excel_color_12);
		setupColorForSelection(R.id.excel_color_13);
		setupColorForSelection(R.id.excel_color_14);
		setupColorForSelection(R.id.excel_color_15);
		setupColorForSelection(R.id.excel_color_16);
		setupColorForSelection(R.id.excel_color_17);
		setupColorForSelection(R.id.excel_color_18);
		setupColorForSelection(R.id.excel_color_19);
		setupColorForSelection(R.id.excel_color_20);
		setupColorForSelection(R.id.excel_color_21);
		setupColorForSelection(R.id.excel_color_22);
		setupColorForSelection(R.id.excel_color_23);
		setupColorForSelection(R.id.excel_color_24);
		setupColorForSelection(R.id.excel_color_25);
		setupColorForSelection(R.id.excel_color_26);
		setupColorForSelection(R.id.excel_color_27);
		setupColorForSelection(R.id.excel_color_28);
		setupColorForSelection(R.id.excel_color_29);
		setupColorForSelection(R.id.excel_color_30);
		setupColorForSelection(R.id.excel_color_31);
		setupColorForSelection(R.id.excel_color_32);
		setupColorForSelection(R.id.excel_color_33);
		setupColorForSelection(R.id.excel_color_34);
		setupColorForSelection(R.id.excel_color_35);
		setupColorForSelection(R.id.excel_color_36);
		setupColorForSelection(R.id.excel_color_37);
		setupColorForSelection(R.id.excel_color_38);
		setupColorForSelection(R.id.excel_color_39);
		setupColorForSelection(R.id.excel_color_40);
		setupColorForSelection(R.id.excel_color_41);
		setupColorForSelection(R.id.excel_color_42);
		setupColorForSelection(R.id.excel_color_43);
		setupColorForSelection(R.id.excel_color_44);
		setupColorForSelection(R.id.excel_color_45);
		setupColorForSelection(R.id.excel_color_46);
		setupColorForSelection(R.id.excel_color_47);
		setupColorForSelection(R.id.excel_color_48);
		setupColorForSelection(R.id.excel_color_49);
		setupColorForSelection(R.id.excel_color_50);
		setupColorForSelection(R.id.excel_color_51);
		setupColorForSelection(R.id.excel_color_52);
		setupColorForSelection(R.id.excel_color_53);
		setupColorForSelection(R.id.excel_color_54);
		setupColorForSelection(R.id.excel_color_55);
		setupColorForSelection(R.id.excel_color_56);
		setupColorForSelection(R.id.excel_color_57);
		setupColorForSelection(R.id.excel_color_58);
		setupColorForSelection(R.id.excel_color_59);
		setupColorForSelection(R.id.excel_color_60);
		setupColorForSelection(R.id.excel_color_61);
		setupColorForSelection(R.id.excel_color_62);
		setupColorForSelection(R.id.excel_color_63);

		// cancel button
		Button radioBtn = (Button) findViewById(R.id.cancel);
		// The cancel button only closes the activity, so the caller receives the RESULT_CANCELED
		// set above.
		radioBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});

	}

	/**
	 * Maps the suffix of the intent action to a preference key; for example, an action ending in
	 * PICK_COLOR_BORDER_TOP selects pref_border_color_top. Any other action throws
	 * IllegalStateException, so each new action needs its own branch here.
	 */
	protected String getColorPrefName() {
		String action = getIntent().getAction();
		String s;
		if (action.endsWith("PICK_COLOR_FOREGROUND"))
			s = "pref_foreground_color";
		else if (action.endsWith("PICK_COLOR_BACKGROUND"))
			s = "pref_background_color";
		else if (action.endsWith("PICK_COLOR_BORDER_LEFT"))
			s = "pref_border_color_left";
		else if (action.endsWith("PICK_COLOR_BORDER_RIGHT"))
			s = "pref_border_color_right";
		else if (action.endsWith("PICK_COLOR_BORDER_TOP"))
			s = "pref_border_color_top";
		else if (action.endsWith("PICK_COLOR_BORDER_BOTTOM"))
			s = "pref_border_color_bottom";
		else
			throw new IllegalStateException(
					"Forgot to setup getColorPrefName for action " + action);

		return s;
	}

	private void setupColorForSelection(int excelColorId) {
		RadioButton radioBtn = (RadioButton) findViewById(excelColorId);
		radioBtn.setOnClickListener(this);

		// For example, a stored code 00FF00 becomes #FF00FF00 and checks the button whose hint is
		// exactly that string; the comparison is case-sensitive.
		String htmlColorCode = getApp().getColorPref(getColorPrefName());
		String androidColorCode = "#FF" + htmlColorCode; // need "FF" for alpha
		// chanel
		if (radioBtn.getHint().toString().equals(androidColorCode)) {
			radioBtn.setChecked(true);
		}
	}

	public void onClick(View v) {
		RadioButton radioBtn = (RadioButton) v;
		// substring(3) drops the leading "#FF", so hint #FF00FF00 stores 00FF00, the same form
		// that setupColorForSelection prefixes again.
		String htmlColorCode = radioBtn.getHint().toString().substring(3); // rid
		// alpha
		// chanel

		getApp().savePreference(getColorPrefName(), htmlColorCode);
		// The result is set before finish so the caller sees RESULT_OK.
		setResult(RESULT_OK);
		finish();
	}

	protected ExcelViewerApplication getApp() {
		return (ExcelViewerApplication) getApplication();
	}

}
