package com.gallania.viewer.excel.view;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.provider.Settings;
import android.text.Selection;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.utils.MemoryUtils;
import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.google.zxing.integration.android.IntentIntegrator;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.filters.ExcelFiltersListActivity;
import com.gallania.viewer.excel.view.applyer.DeleteApplyer;
import com.gallania.viewer.excel.view.applyer.FontItalicApplyer;
import com.gallania.viewer.excel.view.applyer.FontItalicRemoverApplyer;
import com.gallania.viewer.excel.view.applyer.ICellChangeApplyer;
import com.gallania.viewer.excel.view.applyer.ParagraphAlignApplyer;
import com.gallania.viewer.excel.view.applyer.UnmergeApplyer;
import com.gallania.viewer.excel.view.macros.MacrosFileSelectorActivity;
import com.gallania.viewer.excel.view.validator.IDataValidator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;

public final class ExcelViewerActivity extends Activity
{
	// salt used by the license obfuscator
	private static final byte[] SALT = new byte[]
	{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	private WorkbookAndroidView mWkbView;
	private TextView mCellId;
	private EditText mCellValue;

	private ToggleButton mToggleDataTypeText;
	private ToggleButton mToggleDataTypeNumeric;
	private ToggleButton mToggleDataTypeDateTime;
	private ToggleButton mToggleDataTypeFormula;

	private Date lastTouchEvent;

	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;

	protected PanelMode mPanelMode = PanelMode.NONE;

	private String mLastValidationMsg;

	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{
		public void allow()
		{
			// The check result can arrive after the activity has begun to close.
			if(isFinishing())
			{
				// Don't update UI if Activity is finishing.
				return;
			}
			// Should allow user access.
			Log.i("*** e-Droid-Cell-Activity", "Android Market license verified");
		}

		public void dontAllow()
		{
			if(isFinishing())
			{
				// Don't update UI if Activity is finishing.
				return;
			}
			ExcelViewerApplication app = getApp();
			// Only the pro version reacts to a failed license check; the free version carries on
			// without a dialog.
			if(app.isProVersion())
			{
				showDialog(7);
			}
		}

		public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode)
		{
			if(isFinishing())
			{
				// Don't update UI if Activity is finishing.
				return;
			}
			// The license checker library was set up or called incorrectly.
			Log.e("*** e-Droid-Cell-Activity", errorCode.name());
		}
	}

	protected void showEditFormulaPanel()
	{
		ExcelViewerApplication app = getApp();
		preparePanelMode(PanelMode.FORMULA_EDIT);

		TextView formulaCellId = (TextView)this.findViewById(R.id.formula_cell_id);
		formulaCellId.setText(mCellId.getText());
		formulaCellId.setHint(mCellId.getHint());

		EditText formulaCellValue = (EditText)this.findViewById(R.id.formula_cell_value);
		formulaCellValue.setText(mCellValue.getText());
		formulaCellValue.requestFocus();
		// Selecting all text means typing replaces the formula; otherwise the caret goes to the
		// end.
		if(app.isEditModeAutoSelectAllText())
		{
			Selection.setSelection(formulaCellValue.getEditableText(), 0, formulaCellValue.getEditableText().length());
		}
		else
		{
			Selection.setSelection(formulaCellValue.getEditableText(), formulaCellValue.getEditableText().length());
		}

		// hide the sip
		InputMethodManager mgr = (InputMethodManager)this.getSystemService(INPUT_METHOD_SERVICE);
		mgr.hideSoftInputFromWindow(formulaCellValue.getWindowToken(), 0);
	}

	private void prepareButtonEventsFormulaEdit()
	{
		final EditText editTxt = (EditText)findViewById(R.id.formula_cell_value);
		// Each button inserts its own label text at the caret.
		for(int i = 0; i < FORMULA_BUTTONS.length; i++)
		{
			Button btn = (Button)findViewById(FORMULA_BUTTONS[i]);
			btn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Button b = (Button)v;
					String toInsert = b.getText().toString();
					insertNewTextIntoEditTextBox(toInsert, editTxt);
				}
			});
		}

		Button btnOk = (Button)findViewById(R.id.formula_ok);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				commitFormula();
			}
		});

		ImageButton btnEditFunctions = (ImageButton)findViewById(R.id.formula_fonctions);
		btnEditFunctions.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Request code 2; codes 8 and 12 are used for the filters and macros screens.
				startActivityForResult(new Intent(ExcelViewerActivity.this, ExcelFunctionsView.class), 2);
			}
		});
	}

	protected void commitFormula()
	{
		ExcelViewerApplication app = getApp();

		try
		{
			String cellId = mCellId.getHint().toString();
			EditText formulaEditTxt = (EditText)findViewById(R.id.formula_cell_value);
			String value = formulaEditTxt.getText().toString();
			InMemoryWorkbook wkb = app.getInMemoryWorkbook();
			Cell cell = app.findCellAt(cellId);
			String previousValue = wkb.getCellValueForEditMode(cell);

			// An empty entry blanks the cell directly and skips the validator.
			if(value.equals(""))
			{
				cell.setCellType(Cell.CELL_TYPE_BLANK);
			}
			else
			{
				IDataValidator validator = getValidator();
				mLastValidationMsg = validator.validateAndCommit(this, cell, value);
				// A non-null message means the value was rejected; dialog 8 shows
				// mLastValidationMsg, and the return skips both the change flag and re-evaluation.
				if(mLastValidationMsg != null)
				{
					showDialog(8);
					return; // validation did not succeed ...
				}
			}

			value = wkb.getCellValue(cell);
			// The change flag is raised and formulas are recomputed only when the committed value
			// differs from the one before the edit.
			if(!previousValue.equals(value))
			{
				app.setChanges(true);
				reEvaluateFormula();
			}

			mWkbView.invalidate();
		}
		catch(Exception e)
		{
			app.setLastExceptionGui(e);
			this.showDialog(1);
		}
	}

	private void insertNewTextIntoEditTextBox(String newText, EditText editTxt)
	{
		String existingText = editTxt.getText().toString();
		int startOffset = editTxt.getSelectionStart();
		int endOffset = editTxt.getSelectionEnd();
		// Replaces the current selection with the new text, or inserts at the caret when nothing
		// is selected. Example: "A1+B1" with "B1" selected and "SUM()" inserted gives "A1+SUM()".
		editTxt.setText(existingText.substring(0, startOffset) + newText + existingText.substring(endOffset));

		int newCaretOffset;
		// A lone ")" is longer than nothing but not longer than one, so the caret goes after it.
		// Only longer function text such as "SUM()" puts the caret inside the parentheses; in the
		// example above that is 3 + 5 - 1 = 7, between "(" and ")".
		if(newText.length() > 1 && newText.endsWith(")"))
		{
			// place the caret inside the parentheses
			newCaretOffset = startOffset + newText.length() - 1;
		}
		else
		{
			newCaretOffset = startOffset + newText.length();
		}
		editTxt.setSelection(newCaretOffset, newCaretOffset);
	}

	protected void openMacrosManager()
	{
		Intent intent = new Intent(this, MacrosFileSelectorActivity.class);
		startActivityForResult(intent, 12);
	}

	protected void mergeUnmerge()
	{
		ExcelViewerApplication app = getApp();

		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);
		Sheet sheet = c.getSheet();

		// Any mode other than single-cell edit works on the last selected range.
		if(mPanelMode != PanelMode.SINGLE_CELL_EDIT)
		{
			// merge selected range if any
			app.setChanges(true);

			// first: unmerge all cells
			applyChangesForRange(new UnmergeApplyer(), false);

			// then: merge cells
			Cell topLeft = app.getLastRangeTopLeftCell();
			Cell bottomRight = app.getLastRangeBottomRightCell();

			int firstRow = topLeft.getRowIndex();
			int lastRow = bottomRight.getRowIndex();

			Set<Integer> filteredRows = wkb.getFilteredRows();
			// One filtered row anywhere from firstRow to lastRow cancels the merge; for rows 2..5
			// with row 4 filtered nothing is merged. The unmerge above has already been applied
			// when this returns.
			for(int r = firstRow; r <= lastRow; r++)
			{
				if(filteredRows.contains(r))
				{
					Toast.makeText(this, getString(R.string.at_least_one_row_filtered_operation_cancelled), Toast.LENGTH_LONG).show();
					return;
				}
			}

			int firstCol = topLeft.getColumnIndex();
			int lastCol = bottomRight.getColumnIndex();
			// CellRangeAddress takes its bounds in the order first row, last row, first column,
			// last column.
			sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));

			// make sure alignment is configured properly after merge
			ICellChangeApplyer applyer = new ParagraphAlignApplyer(HorizontalAlignment.CENTER);
			// Only the top-left cell is aligned, since a merged region shows that cell's content.
			applyer.applyChangesToModel(app, topLeft, false);
		}
		else
		{
			// unmerge current selected cell merged range if any
			int mergedRegionIdx = wkb.getMergedRegionIndex(c.getColumnIndex(), c.getRowIndex(), sheet);
			// -1 means the cell belongs to no merged region, so there is nothing to unmerge.
			if(mergedRegionIdx != -1)
			{
				sheet.removeMergedRegion(mergedRegionIdx);
				app.setChanges(true);
				Toast.makeText(this, R.string.info_cells_unmerged, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, R.string.error_no_selected_range, Toast.LENGTH_SHORT).show();
			}
		}
		mWkbView.invalidate();
	}

	protected void specialAutoSumRange()
	{
		ExcelViewerApplication app = getApp();

		if(!app.isProVersion())
		{
			app.suggestUpgradeToProVersion(R.string.free_limited, this);
		}
		else if(!protectAgainsFilteredRowAndDisplayWarning())
		{
			try
			{
				String newFormula = app.autoSumFromRange(this);
				if(!StringUtils.isBlank(newFormula))
				{
					app.setChanges(true);
					this.mCellValue.setText(newFormula);
					reEvaluateFormula();
				}
			}
			catch(Exception e)
			{
				app.setLastExceptionGui(e);
				showDialog(14);
			}
			finally
			{
				// Runs on success and on failure alike, so the view always picks up any resized
				// rows or columns.
				mWkbView.updateRowColDimensions();
				mWkbView.invalidate();
			}
		}
	}

	protected void specialWebSiteGo()
	{
		ExcelViewerApplication app = getApp();

		if(!app.isProVersion())
		{
			app.suggestUpgradeToProVersion(R.string.free_limited, this);
		}
		else
		{
			InMemoryWorkbook wkb = app.getInMemoryWorkbook();
			String id = mCellId.getHint().toString();
			Cell c = app.findCellAt(id);

			String info = wkb.getCellValueForEditMode(c);
			// "\r\n" must be replaced before "\n", or a stray "\r" would be left; multi-line text
			// becomes one line.
			info = StringUtils.replace(StringUtils.replace(info, "\r\n", " "), "\n", " ");
			if(!StringUtils.isBlank(info))
			{
				try
				{
					// a single word containing a dot is treated as an address, anything else is searched
					if(info.indexOf(' ') == -1 && info.indexOf('.') != -1)
					{
						if(!info.toLowerCase().startsWith("http"))
						{
							info = "http://" + info;
						}

						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info)));
					}
					else
					{
						Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
						intent.putExtra(SearchManager.QUERY, info);
						startActivity(intent);
					}
				}
				catch(Exception e)
				{
					// Covers the case where no installed app handles the intent.
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	protected void specialPhoneCall()
	{
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);

		try
		{
			String dialNo = wkb.getCellValueForEditMode(c);
			dialNo = StringUtils.replace(StringUtils.replace(dialNo, "\r\n", " "), "\n", " ");
			// ACTION_DIAL only opens the dialer with the number filled in; the user still has to
			// place the call.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dialNo)));
		}
		catch(Exception e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	protected void specialScanBarcode()
	{
		ExcelViewerApplication app = getApp();

		if(!app.isProVersion())
		{
			app.suggestUpgradeToProVersion(R.string.free_limited, this);
		}
		else
		{
			IntentIntegrator.initiateScan(this, R.string.scan_not_found_title, R.string.scan_app_install, R.string.yes, R.string.no);
		}
	}

	protected int getFirstSelectedColumnWidth()
	{
		ExcelViewerApplication app = getApp();

		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);
		Sheet sheet = c.getSheet();
		// POI gives column widths in units of 1/256 of a character width, not pixels.
		int columnWidth = sheet.getColumnWidth(c.getColumnIndex());

		int width = columnWidth;
		return width;
	}

	protected float getFirstSelectedRowHeight()
	{
		ExcelViewerApplication app = getApp();

		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);
		Row row = c.getRow();

		return row.getHeightInPoints();
	}

	protected void doApplyFontItalic()
	{
		ExcelViewerApplication app = getApp();

		// Works as a toggle: italic is removed only when every cell in the range is already
		// italic, so a mixed range becomes all italic.
		if(FontItalicApplyer.isAllCellItalicInRange(app, app.getLastRangeTopLeftCell(), app.getLastRangeBottomRightCell()))
		{
			// then we must cancel everything
			applyChangesForRange(new FontItalicRemoverApplyer());
		}
		else
		{
			applyChangesForRange(new FontItalicApplyer());
		}
	}

	protected void doDeleteCellValues()
	{
		// In single-cell mode the editor text is cleared as well, so it does not keep showing the
		// deleted value.
		if(mPanelMode == PanelMode.SINGLE_CELL_EDIT)
		{
			applyChangesForCell(new DeleteApplyer(), false);
			mCellValue.setText("");
		}
		else
		{
			applyChangesForRange(new DeleteApplyer(), false);
		}

		// Formulas that refer to the cleared cells have to be recomputed.
		reEvaluateFormula();
		mWkbView.invalidate();
	}

	private void recoverFromEvaluationError(Throwable e)
	{
		StringBuilder detail = new StringBuilder();
		if(e.getMessage() != null)
		{
			detail.append(e.getMessage()).append(" ");
		}
		if(e.getCause() != null && e.getCause().getMessage() != null)
		{
			detail.append(e.getCause().getMessage()).append(" ");
		}

		// Memory errors get an extra hint, because evaluating deep or very large formula chains
		// can exhaust the stack or the heap.
		if(e instanceof StackOverflowError || e instanceof OutOfMemoryError)
		{
			detail.append("\n\n").append(getString(R.string.error_memory));
		}

		Map<String, String> errors = new HashMap<String, String>();
		// The stored map holds a single entry keyed by the error's class name, and it replaces any
		// earlier evaluation errors.
		errors.put(e.getClass().getSimpleName(), detail.toString());
		getApp().setLastFormulaEvaluationErrors(errors);
	}

	private void reEvaluateFormula()
	{
		ExcelViewerApplication app = getApp();

		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		if(wkb != null)
		{
			try
			{
				app.setLastFormulaEvaluationErrors(wkb.reEvaluateFormula());
			}
			catch(Throwable e)
			{
				MemoryUtils.doGC();
				recoverFromEvaluationError(e);
			}
		}
	}

	protected void applyChangesForCell(ICellChangeApplyer applyer)
	{
		applyChangesForCell(applyer, true);
	}

	protected void applyChangesForCell(ICellChangeApplyer applyer, boolean invalidateAfterChanges)
	{
		ExcelViewerApplication app = getApp();

		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();

		// check if selected cell is protected
		if(app.isProVersion() && wkb.isCellLocked(c))
		{
			Toast.makeText(this, this.getCellLockedMsg(c), Toast.LENGTH_SHORT).show();
		}
		else
		{
			app.setChanges(true);
			applyer.applyChangesToModel(getApp(), id, false);
			prepareDataTypeButtons(c);
			if(invalidateAfterChanges)
			{
				mWkbView.invalidate();
			}
		}
	}

	private void prepareDataTypeButtons(Cell c)
	{
		ExcelViewerApplication app = getApp();

		// All four toggles are cleared first, so at most one ends up checked.
		this.mToggleDataTypeText.setChecked(false);
		this.mToggleDataTypeNumeric.setChecked(false);
		this.mToggleDataTypeDateTime.setChecked(false);
		this.mToggleDataTypeFormula.setChecked(false);

		switch(c.getCellType())
		{
			case Cell.CELL_TYPE_NUMERIC:
				if(DateUtil.isCellDateFormatted(c))
				{
					this.mToggleDataTypeDateTime.setChecked(true);
				}
				else
				{
					this.mToggleDataTypeNumeric.setChecked(true);
				}
				break;

			case Cell.CELL_TYPE_STRING:
				this.mToggleDataTypeText.setChecked(true);
				break;

			case Cell.CELL_TYPE_FORMULA:
			// Error cells are grouped with formulas.
			case Cell.CELL_TYPE_ERROR:
				this.mToggleDataTypeFormula.setChecked(true);
				break;

			case Cell.CELL_TYPE_BLANK:
			{
				// A blank cell takes the type from the default setting; a value matching none of
				// the four leaves every toggle unchecked.
				String defaultDataType = app.getDefaultDateTypeForBlankCell();
				if("text".equalsIgnoreCase(defaultDataType))
				{
					this.mToggleDataTypeText.setChecked(true);
				}
				else if("number".equalsIgnoreCase(defaultDataType))
				{
					this.mToggleDataTypeNumeric.setChecked(true);
				}
				else if("date-time".equalsIgnoreCase(defaultDataType))
				{
					this.mToggleDataTypeDateTime.setChecked(true);
				}
				else if("formula".equalsIgnoreCase(defaultDataType))
				{
					this.mToggleDataTypeFormula.setChecked(true);
				}
			}
				break;
		}
	}

	protected void unselectPreviousRange()
	{
		ExcelViewerApplication app = getApp();
		// With both corners null no range is selected; the range-based operations read these
		// corners.
		app.setLastRangeTopLeftCell(null);
		app.setLastRangeBottomRightCell(null);
	}

	private void checkLicenceIsValid()
	{
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		this.mLicenseCheckerCallback = new MyLicenseCheckerCallback();

		// Construct the LicenseChecker with a policy.
		mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)),
				"BASE64_PUBLIC_KEY_PLACEHOLDER");

		doCheck();
	}

	private void doCheck()
	{
		// Call checkAccess() on the LicenseChecker with a callback.
		mChecker.checkAccess(mLicenseCheckerCallback);
	}

	private String getMimeType()
	{
		String type = getIntent().getType();

		if(StringUtils.isEmpty(type))
		{
			// Falls back to the type resolved from the intent's data URI; the result can still be
			// null.
			type = getIntent().resolveType(this);
		}
		return type;
	}

	private void setViewColor(View v)
	{
		// MULTIPLY with opaque green tints the background while keeping its dark areas dark.
		v.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
	}

	protected void prepareFiltersButton()
	{
		ImageButton btn = (ImageButton)findViewById(R.id.btn_filters);
		setViewColor(btn);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				lastTouchEvent = new Date();
				editFilters();
			}
		});
		// The button is wired up but starts out invisible.
		changeViewsVisibility(View.INVISIBLE, new int[]
		{ R.id.btn_filters });
	}

	protected void prepareGridButton()
	{
		final ExcelViewerApplication app = getApp();
		ImageButton btn = (ImageButton)findViewById(R.id.btn_grid);
		setViewColor(btn);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				lastTouchEvent = new Date();
				app.toggleShowAllCellBorders();
				mWkbView.invalidate();
			}
		});
		changeViewsVisibility(View.INVISIBLE, new int[]
		{ R.id.btn_grid });
	}

	protected void prepareSortButton()
	{
		ImageButton btn = (ImageButton)findViewById(R.id.btn_sort);
		setViewColor(btn);
		btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				lastTouchEvent = new Date();
				editSortOptions();
			}
		});
		changeViewsVisibility(View.INVISIBLE, new int[]
		{ R.id.btn_sort });
	}

	protected void editFilters()
	{
		Intent intent = new Intent(this, ExcelFiltersListActivity.class);
		startActivityForResult(intent, 8);
	}
}
