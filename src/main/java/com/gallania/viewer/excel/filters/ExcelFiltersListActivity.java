/*
 * Shows the stored column filters as a checked list and lets the user add, edit, remove, reorder
 * and check them, then hands a result code back to the caller. The list lives in mExcelFilters,
 * which the adapter displays, and changes to it are followed by notifyDataSetChanged. Editing goes
 * through shared preferences: editFilter writes a filter's fields there, the preference screen is
 * started for a result, and onActivityResult builds or updates a filter from those preferences.
 * The apply buttons check the filters against the sheet on display, write the whole list to the
 * default filter file and close. Failures are stored on the application object and shown in one
 * alert dialog.
 */
package com.gallania.viewer.excel.filters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.view.OkCancelPreferences;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;

public class ExcelFiltersListActivity extends ListActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * The list object itself is replaced, not refilled, when filters come from the saved state or
	 * the filter file, so code must read this field rather than keep an old reference.
	 */
	private List<ExcelFilter> mExcelFilters = new ArrayList<ExcelFilter>();
	private ExcelFilterAdapter mExcelFilterAdapter;
	private static final int ACTIVITY_ADD_FILTER = 0;
	private static final int ACTIVITY_EDIT_FILTER = 1;
	/**
	 * Index into mExcelFilters of the filter sent to the preference screen for editing. It is
	 * saved with the instance state, so the edit result still finds its filter after the activity
	 * is recreated.
	 */
	private int mSelectedFilter = 0;
	/**
	 * Result code for applying only the checked filters. Its value of 1 differs from RESULT_OK
	 * (-1) and RESULT_CANCELED (0), so the caller can tell the three outcomes apart.
	 */
	private static final int RESULT_ONLY_SELECTED = 1;

	private static final int DIALOG_ID_EXCEPTION = 0;
	/**
	 * Buttons wired to onClick; initializeButtons skips any that the layout lacks.
	 */
	private static final int[] ALL_BUTTONS = {
			/** buttons **/
			R.id.btn_apply_all, R.id.btn_apply_none, R.id.btn_apply_selected, };

	/**
	 * The filters must load before the adapter is built, because loading may replace the list
	 * object that the adapter is given. Any failure while building the screen leaves it partly set
	 * up and shows the error dialog instead of crashing.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ExcelViewerApplication app = getApp();

		try {
			loadLastSavedFilters(savedInstanceState);

			setContentView(R.layout.excel_filters_checked_listview_ok_cancel);
			mExcelFilterAdapter = new ExcelFilterAdapter(this,
					R.layout.excel_filter_checked_item, mExcelFilters);
			setListAdapter(mExcelFilterAdapter);

			initializeButtons();

			ListView listView = getListView();
			listView.setFocusable(false);
			listView.setOnItemClickListener(this);
			this.registerForContextMenu(listView);
		} catch (Exception exception) {
			app.setLastExceptionGui(exception);
			this.showDialog(DIALOG_ID_EXCEPTION);
		}
	}

	protected void initializeButtons() {
		for (int i = 0; i < ALL_BUTTONS.length; i++) {
			View v = findViewById(ALL_BUTTONS[i]);
			if (v != null) {
				v.setOnClickListener(this);
			}
		}
	}

	/**
	 * Restores the list from the saved state when there is one; otherwise it reads the default
	 * filter file, and with no file the list stays empty. If the file name cannot be obtained, a
	 * toast shows and the list stays empty. The adapter is notified only if it exists, which is
	 * not yet the case during onCreate.
	 */
	@SuppressWarnings("unchecked")
	protected void loadLastSavedFilters(Bundle savedInstanceState) {
		mExcelFilters.clear();

		if (savedInstanceState != null) {
			mExcelFilters = (ArrayList<ExcelFilter>) savedInstanceState
					.getSerializable("mExcelFilters");
			mSelectedFilter = savedInstanceState.getInt("mSelectedFilter");
		} else {
			ExcelViewerApplication app = getApp();
			File f = null;
			try {
				f = new File(app.getAppDefaultFilterFile());
			} catch (IOException e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				return;
			}

			if (!f.exists()) {
				return;
			}

			try {
				mExcelFilters = ExcelFilter.loadExcelFilters(app.getAppDefaultFilterFile());
			} catch (IOException e) {
				// The stored filters stay as they are: the screen closes rather than save over them.
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
				finish();
			}
		}

		if (mExcelFilterAdapter != null) {
			mExcelFilterAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Keeps the unsaved list and edit index in the bundle, so loadLastSavedFilters takes them from
	 * there instead of rereading the file.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("mExcelFilters",
				(ArrayList<ExcelFilter>) mExcelFilters);
		outState.putInt("mSelectedFilter", mSelectedFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.filters, menu);

		menu.findItem(R.id.mnu_save_as).setEnabled(false);
		menu.findItem(R.id.mnu_load).setEnabled(false);
		menu.findItem(R.id.mnu_help).setEnabled(false);

		return true;
	}

	/**
	 * Every item returns true, handled or not; an exception from an action is shown in the error
	 * dialog rather than passed on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ExcelViewerApplication app = getApp();
		try {
			switch (item.getItemId()) {
			case R.id.mnu_add:
				filterAdd();
				break;

			case R.id.mnu_remove_selected:
				filterRemoveSelected();
				break;

			case R.id.mnu_remove_all:
				filterRemoveAll();
				break;

			case R.id.mnu_check_all:
				filterCheckAll();
				break;

			case R.id.mnu_uncheck_all:
				filterUncheckAll();
				break;

			case R.id.mnu_toggle_checked:
				filterToggleChecked();
				break;

			case R.id.mnu_save_as:
				Toast.makeText(this, R.string.not_implemented_yet,
						Toast.LENGTH_SHORT).show();
				break;

			case R.id.mnu_load:
				Toast.makeText(this, R.string.not_implemented_yet,
						Toast.LENGTH_SHORT).show();
				break;

			case R.id.mnu_help:
				Toast.makeText(this, R.string.not_implemented_yet,
						Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		} catch (Exception exception) {
			app.setLastExceptionGui(exception);
			showDialog(DIALOG_ID_EXCEPTION);
		}

		return true;
	}

	protected void filterToggleChecked() {
		for (ExcelFilter item : mExcelFilters) {
			item.setSelected(!item.isSelected());
		}
		mExcelFilterAdapter.notifyDataSetChanged();
	}

	protected void filterUncheckAll() {
		for (ExcelFilter filter : mExcelFilters) {
			filter.setSelected(false);
		}
		mExcelFilterAdapter.notifyDataSetChanged();
	}

	protected void filterCheckAll() {
		for (ExcelFilter filter : mExcelFilters) {
			filter.setSelected(true);
		}
		mExcelFilterAdapter.notifyDataSetChanged();
	}

	/**
	 * Collects first and removes afterwards, because removing while the for-each walks the list
	 * would throw ConcurrentModificationException.
	 */
	protected void filterRemoveSelected() {
		List<ExcelFilter> itemsToRemove = new ArrayList<ExcelFilter>();
		for (ExcelFilter item : mExcelFilters) {
			if (item.isSelected()) {
				itemsToRemove.add(item);
			}
		}

		mExcelFilters.removeAll(itemsToRemove);
		mExcelFilterAdapter.notifyDataSetChanged();
	}

	protected void filterRemoveAll() {
		mExcelFilters.clear();
		mExcelFilterAdapter.notifyDataSetChanged();
	}

	/**
	 * Both apply buttons set their result code before saving. If the save fails, the error dialog
	 * shows and the screen stays open with that code already set. Cancel closes without writing
	 * the list, so changes made since the last apply are not stored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_apply_all:
			if (validEntries(true)) {
				setResult(RESULT_OK);
				if (save()) {
					finish();
				}
			}
			break;

		case R.id.btn_apply_selected:
			if (validEntries(false)) {
				setResult(RESULT_ONLY_SELECTED);
				if (save()) {
					finish();
				}
			}
			break;

		case R.id.btn_apply_none:
			setResult(RESULT_CANCELED);
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * Returns a new list of the checked filters in display order; it is empty when none are
	 * checked.
	 */
	protected List<ExcelFilter> retrieveSelected() {
		List<ExcelFilter> selected = new ArrayList<ExcelFilter>();
		for (ExcelFilter item : mExcelFilters) {
			if (item.isSelected()) {
				selected.add(item);
			}
		}
		return selected;
	}

	/**
	 * Each filter in scope must have a column index no larger than the displayed sheet's largest
	 * column index, and a criterion that passes isValid. The first failing filter is named in a
	 * toast and ends the check. With applyAll false only checked filters are tested, so an invalid
	 * unchecked filter does not block applying the checked ones, and with nothing checked the
	 * result is true.
	 */
	private boolean validEntries(boolean applyAll) {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
		int maxCol = wkb.getMaxColIndex(sheet);
		List<ExcelFilter> excelFilters = (applyAll == true) ? mExcelFilters : retrieveSelected();

		for (int i = 0; i < excelFilters.size(); i++) {
			ExcelFilter excelFilter = excelFilters.get(i);
			if( excelFilter.getColIndex() > maxCol ) {
				String template = getString(R.string.error_invalid_column);
				String msg = MessageFormat.format(template, excelFilter.getCol());
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				return false;
			}

			if( !excelFilter.getFilter().isValid()) {
				String template = getString(R.string.error_invalid_filter);
				String msg = MessageFormat.format(template, excelFilter.getDetails(this));
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		return true;
	}

	/**
	 * Writes every filter, checked or not, to the default filter file; the result code alone tells
	 * the caller which ones to apply. Returns false after showing the error dialog when writing
	 * fails.
	 */
	protected boolean save() {
		boolean result = false;
		ExcelViewerApplication app = getApp();

		try {
			ExcelFilter.saveFilters(mExcelFilters, app.getAppDefaultFilterFile());
			result = true;
		} catch (Exception exception) {
			app.setLastExceptionGui(exception);
			this.showDialog(DIALOG_ID_EXCEPTION);
			result = false;
		}
		return result;
	}

	/**
	 * Anything but RESULT_OK from the preference screen, such as cancel, leaves the list
	 * unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}

		ExcelViewerApplication app = getApp();

		try {
			switch (requestCode) {
			// The preference screen left the new values in shared preferences; a fresh filter is
			// filled from them and appended at the end.
			case ACTIVITY_ADD_FILTER: {
				ExcelFilter filter = new ExcelFilter();
				app.populateFilterFromPrefs(filter);

				mExcelFilters.add(filter);
				mExcelFilterAdapter.notifyDataSetChanged();
				initializeButtons();
				break;
			}

			case ACTIVITY_EDIT_FILTER: {
				// mSelectedFilter was set just before the edit screen started, so it points at the
				// filter that was sent.
				ExcelFilter filter = mExcelFilters.get(mSelectedFilter);
				app.populateFilterFromPrefs(filter);
				mExcelFilterAdapter.notifyDataSetChanged();
				break;
			}

			default:
				break;
			}
		} catch (Exception exception) {
			app.setLastExceptionGui(exception);
			this.showDialog(DIALOG_ID_EXCEPTION);
		}
	}

	/** strong typed application object retrieval **/
	protected ExcelViewerApplication getApp() {
		return (ExcelViewerApplication) getApplication();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.filters_contextual, menu);

		menu.setHeaderTitle(R.string.mnu_filter);
	}

	/**
	 * The long-pressed row's index, taken from the adapter context menu info, is used directly as
	 * the index into mExcelFilters. An exception is reported in the dialog, and the event still
	 * counts as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		ExcelViewerApplication app = getApp();
		try {
			item.setChecked(true);

			int id = item.getItemId();
			int position = ((AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo()).position;

			ExcelFilter filter = mExcelFilters.get(position);
			switch (id) {
			case R.id.mnu_remove_this_item:
				mExcelFilters.remove(position);
				mExcelFilterAdapter.notifyDataSetChanged();
				result = true;
				break;

			case R.id.mnu_edit_this_item:
				mSelectedFilter = position;
				editFilter(filter);
				result = true;
				break;

			case R.id.mnu_move_up:
				moveUp(filter, position);
				mExcelFilterAdapter.notifyDataSetChanged();
				result = true;
				break;

			case R.id.mnu_move_down:
				moveDown(filter, position);
				mExcelFilterAdapter.notifyDataSetChanged();
				result = true;
				break;

			default:
				result = super.onContextItemSelected(item);
			}
		} catch (Exception exception) {
			app.setLastExceptionGui(exception);
			showDialog(DIALOG_ID_EXCEPTION);
			result = true;
		}

		return result;
	}

	/**
	 * Renumbers the filters 10, 20, 30 and so on by their current order, pushes the chosen one 11
	 * further, then sorts. With three filters, moving the second gives 20 + 11 = 31, past the
	 * third's 30. Moving the last gives 41, with no neighbour to pass.
	 */
	protected void moveDown(ExcelFilter filter, int position) {
		for (int i = 0; i < mExcelFilters.size(); i++) {
			int currentPos = (i + 1) * 10; // spaced by 10 so a shift of 11 passes one neighbour
			ExcelFilter excelFilter = mExcelFilters.get(i);
			excelFilter.setPosition(currentPos);
		}

		filter.setPosition(filter.getPosition() + 11);
		Collections.sort(mExcelFilters);
	}

	/**
	 * Mirror of moveDown: with filters at 10, 20 and 30, moving the third gives 30 - 11 = 19, just
	 * ahead of the second's 20. Moving the first gives -1, and it stays first.
	 */
	protected void moveUp(ExcelFilter filter, int position) {
		for (int i = 0; i < mExcelFilters.size(); i++) {
			int currentPos = (i + 1) * 10; // spaced by 10 so a shift of 11 passes one neighbour
			ExcelFilter excelFilter = mExcelFilters.get(i);
			excelFilter.setPosition(currentPos);
		}

		filter.setPosition(filter.getPosition() - 11);
		Collections.sort(mExcelFilters);
	}

	/**
	 * A plain tap opens the same editor as the context menu's edit item.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		mSelectedFilter = position;
		ExcelFilter filter = mExcelFilters.get(position);
		editFilter(filter);
	}

	/**
	 * Fills the preference keys read by the edit screen with this filter's values, then starts
	 * that screen for ACTIVITY_EDIT_FILTER. commit writes synchronously, so the values are stored
	 * before the screen starts.
	 */
	protected void editFilter(ExcelFilter filter) {
		ExcelViewerApplication app = getApp();
		SharedPreferences.Editor editor = app.getPref().edit();
		editor.putString("pref_filter_or_and",
				filter.getAndOr());
		editor.putString("pref_filter_column_name",
				filter.getCol());
		editor.putString("pref_filter_criterion",
				filter.getCriterion());
		editor.putString("pref_filter_criterion_value",
				filter.getValue());
		editor.putBoolean("pref_filter_case_sensitive",
				filter.isCaseSensitive());
		editor.commit();

		Intent intent = new Intent(this, OkCancelPreferences.class);
		intent.putExtra("contentView_layout",
				R.xml.preferences_edit_filter);
		startActivityForResult(intent, ACTIVITY_EDIT_FILTER);
	}

	/**
	 * Unlike editFilter, this does not reset the preference keys, so the screen opens with
	 * whatever values were last stored there.
	 */
	protected void filterAdd() {
		Intent intent = new Intent(this, OkCancelPreferences.class);
		intent.putExtra("contentView_layout",
				R.xml.preferences_edit_filter);
		startActivityForResult(intent, ACTIVITY_ADD_FILTER);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DIALOG_ID_EXCEPTION) {
			((AlertDialog) dialog).setMessage(getApp().getLastExceptionGui().getMessage());
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Builds the alert once for its id; any other id gives null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		ExcelViewerApplication app = getApp();

		switch (id) {
		case DIALOG_ID_EXCEPTION:
			// onPrepareDialog sets the message of the exception each time the dialog is shown.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.error);
			builder.setMessage(app.getLastExceptionGui().getMessage());
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;

		default:
			dialog = null;
		}

		return dialog;
	}

}
