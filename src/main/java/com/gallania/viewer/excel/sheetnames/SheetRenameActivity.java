/*
 * Edits a sheet name received as the sheetName extra; on OK it returns the old and new names, but
 * only if the trimmed input is non-blank, has no forbidden characters and is not already taken,
 * while Cancel returns RESULT_CANCELED with no data.
 */
package com.gallania.viewer.excel.sheetnames;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.gallania.viewer.excel.R;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.util.WorkbookUtil;

public class SheetRenameActivity extends Activity implements View.OnClickListener {

	/**
	 * Rejected characters are backslash, asterisk, question mark, colon, slash and both square
	 * brackets; because colon is rejected, it can also serve as the separator in the existingNames
	 * extra.
	 */
	private static final String SPECIAL_CHARS = "\\*?:/[]";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sheet_rename);
		View okButton = findViewById(R.id.ok);
		okButton.setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);

		String currentName = getIntent().getStringExtra("sheetName");
		EditText txtCurrentName = (EditText) findViewById(R.id.txt_sheet_new_name);
		txtCurrentName.setText(currentName);
		// Expects the sheetName extra to be present; the cursor is placed after its last
		// character.
		txtCurrentName.setSelection(currentName.length());
	}

	private String getNewSheetName() {
		EditText txtCurrentName = (EditText) findViewById(R.id.txt_sheet_new_name);
		return txtCurrentName.getText().toString().trim();
	}

	private boolean valid() {
		final String newName = getNewSheetName();
		if (!StringUtils.isBlank(newName)) {
			// validate special characters
			char[] chars = newName.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				char c = chars[i];
				// The first forbidden character found is inserted into the toast through the
				// message template.
				if (SPECIAL_CHARS.indexOf(c) != -1) {
					String template = getString(R.string.sheet_invalid_caracter);
					String msg = MessageFormat.format(template, String.valueOf(c));
					Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			for (String anExistingName : existingNames()) {
				// Names are compared after the same sanitizing that onClick applies and without
				// regard to case, so "data" is refused when "Data" exists.
				if (anExistingName.equalsIgnoreCase(WorkbookUtil.createSafeSheetName(newName))) {
					Toast.makeText(this, R.string.sheet_name_exists, Toast.LENGTH_SHORT).show();
					return false;
				}
			}
			return true;
		} else {
			Toast.makeText(this, R.string.sheet_name_empty, Toast.LENGTH_SHORT).show();
			return false;
		}
	}

	private List<String> existingNames() {
		final String existingNames = getIntent().getStringExtra("existingNames");
		List<String> namesList = null;
		if (StringUtils.isBlank(existingNames)) {
			namesList = new ArrayList<String>();
		} else {
			// Adjacent colons produce no empty entries: "Sheet1::Sheet2" gives [Sheet1, Sheet2].
			String[] names = StringUtils.split(existingNames, ":");
			namesList = Arrays.asList(names);
		}
		return namesList;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ok:
			if (valid()) {
				// The returned name is the sanitized form, which may differ from what was typed.
				final String newSheetName = WorkbookUtil.createSafeSheetName(getNewSheetName());
				final String previousName = getIntent().getStringExtra("sheetName");
				Intent intent = new Intent();
				intent.putExtra("oldSheetName", previousName);
				intent.putExtra("newSheetName", newSheetName);
				setResult(Activity.RESULT_OK, intent);
				this.finish();
			}
			break;

		case R.id.cancel:
			setResult(Activity.RESULT_CANCELED);
			this.finish();
			break;
		}
	}
}
