/*
 * Shows the sheets of the application's in-memory workbook as a checkable list, lets the user add,
 * rename, copy, reorder and remove sheets, and returns the index of a tapped sheet to the caller.
 * mExcelSheetsNames mirrors the workbook's sheet order. Each edit first changes the Workbook, then
 * marks the application as changed, then updates the list (reloading it after a move) and notifies
 * the adapter. Add, rename and copy open SheetRenameActivity for a name, and onActivityResult
 * applies the returned name. mSelectedSheet carries the target of a context-menu action across the
 * dialog or child activity that follows it.
 */
package com.gallania.viewer.excel.sheetnames;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.dradenia.utils.ErrorUtils;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class SheetsListActivity extends ListActivity implements OnItemClickListener {

	/**
	 * Dialog ids passed to showDialog and dispatched in onCreateDialog.
	 */
	private static final int DIALOG_ID_CONFIRM_REMOVE_SELECTED_SHEETS = 0;
	private static final int DIALOG_ID_CONFIRM_REMOVE_SHEET = 1;

	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide which
	 * extras to read and which edit to apply.
	 */
	private static final int ACTIVITY_ADD_SHEET = 0;
	private static final int ACTIVITY_EDIT_NAME = 1;
	private static final int ACTIVITY_COPY_SHEET = 2;

	/**
	 * One entry per workbook sheet, in workbook order; it is also the adapter's backing list, so
	 * every change must be followed by notifyDataSetChanged.
	 */
	private List<SheetName> mExcelSheetsNames = new ArrayList<SheetName>();
	private SheetNameAdapter mExcelSheetsAdapter;
	/**
	 * Name of the sheet targeted by the last context-menu action, read later by doRenameSheet and
	 * doRemoveSingleSheet once the dialog or child activity returns.
	 */
	private String mSelectedSheet;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sheet_names_checked_listview);

		// The list is filled before the adapter is built, so the first display already shows every
		// sheet.
		loadSheetsNames();

		// Restored so that a confirm dialog or rename result arriving after the activity is
		// recreated can still find its target sheet.
		if (savedInstanceState != null) {
			mSelectedSheet = savedInstanceState.getString("mSelectedSheet");
		}
		// The adapter shares this same list instance, so later edits to mExcelSheetsNames appear
		// once notifyDataSetChanged is called.
		mExcelSheetsAdapter = new SheetNameAdapter(this, R.layout.sheet_name_checked_item, mExcelSheetsNames);
		setListAdapter(mExcelSheetsAdapter);

		final ListView aListView = getListView();
		aListView.setFocusable(false);
		aListView.setOnItemClickListener(this);
		// A long press opens the menu built in onCreateContextMenu.
		registerForContextMenu(aListView);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mSelectedSheet", mSelectedSheet);
	}

	/**
	 * Rebuilds the list from workbook index 0 upward so its order matches the workbook; clearing
	 * first avoids duplicates when it runs again after a move, and fresh SheetName objects drop
	 * earlier selection flags.
	 */
	private void loadSheetsNames() {
		mExcelSheetsNames.clear();
		ExcelViewerApplication app = getApp();
		final Workbook w = app.getInMemoryWorkbook().getWorkbook();
		final int nbWorksheets = w.getNumberOfSheets();
		for (int i = 0; i < nbWorksheets; i++) {
			final SheetName sheetName = new SheetName(w.getSheetAt(i).getSheetName());
			mExcelSheetsNames.add(sheetName);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.sheets, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnu_add:
			openAddNewSheetNameActivity();
			break;
		case R.id.mnu_remove_selected:
			// With nothing checked, only a toast is shown and no dialog opens.
			if (isAtLeastOneItemSelected()) {
				showDialog(DIALOG_ID_CONFIRM_REMOVE_SELECTED_SHEETS);
			}
			else {
				Toast.makeText(this, R.string.nothing_selected, Toast.LENGTH_SHORT).show();
			}
			break;
		}

		// Returns true for every item, including ids not handled above.
		return true;
	}

	/**
	 * Collects checked entries in list order; the result is empty if none are checked.
	 */
	private List<SheetName> getSelectedItems() {
		final List<SheetName> selectedItems = new ArrayList<SheetName>();
		for (final SheetName item : mExcelSheetsNames) {
			if (item.isSelected()) {
				selectedItems.add(item);
			}
		}
		return selectedItems;
	}

	/**
	 * Each sheet's index is looked up just before its removal because removing a sheet shifts
	 * later indexes: removing B and C from A,B,C takes B at index 1, after which C sits at index
	 * 1.
	 */
	private void doRemoveSelected() {
		final List<SheetName> itemsToRemove = getSelectedItems();

		final ExcelViewerApplication app = getApp();
		final Workbook w = app.getInMemoryWorkbook().getWorkbook();
		for (final SheetName sheetName : itemsToRemove) {
			final Sheet sheet = w.getSheet(sheetName.getName());
			w.removeSheetAt(w.getSheetIndex(sheet));
		}
		app.setChanges(true);

		mExcelSheetsNames.removeAll(itemsToRemove);
		mExcelSheetsAdapter.notifyDataSetChanged();
	}

	private void doRemoveSingleSheet() {
		// findSheet returns null when no entry matches mSelectedSheet.
		final SheetName sheetName = findSheet(mSelectedSheet);

		final ExcelViewerApplication app = getApp();
		final Workbook w = app.getInMemoryWorkbook().getWorkbook();
		final Sheet sheet = w.getSheet(sheetName.getName());
		w.removeSheetAt(w.getSheetIndex(sheet));
		app.setChanges(true);

		mExcelSheetsNames.remove(sheetName);
		mExcelSheetsAdapter.notifyDataSetChanged();
	}

	private boolean isAtLeastOneItemSelected() {
		for (final SheetName item : mExcelSheetsNames) {
			if (item.isSelected()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Linear search for an exact name match; returns the first match or null.
	 */
	private SheetName findSheet(final String name) {
		for (final SheetName item : mExcelSheetsNames) {
			if (item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		switch (requestCode) {
		case ACTIVITY_ADD_SHEET:
			// A cancelled result or a missing intent leaves the workbook unchanged.
			if (resultCode == Activity.RESULT_OK && intent != null) {
				final String newSheetName = intent.getExtras().getString("newSheetName");
				doAddSheet(newSheetName);
			}
			break;

		case ACTIVITY_EDIT_NAME:
			if (resultCode == Activity.RESULT_OK && intent != null) {
				final String oldSheetName = intent.getExtras().getString("oldSheetName");
				final String newSheetName = intent.getExtras().getString("newSheetName");
				doRenameSheet(oldSheetName, newSheetName);
			}
			break;

		case ACTIVITY_COPY_SHEET:
			if (resultCode == Activity.RESULT_OK && intent != null) {
				final String oldSheetName = intent.getExtras().getString("oldSheetName");
				final String newSheetName = intent.getExtras().getString("newSheetName");
				doCloneSheet(oldSheetName, newSheetName);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The cloned sheet's index is taken from the returned Sheet before it is renamed to the user's
	 * chosen name; the list entry is added at the end of mExcelSheetsNames.
	 */
	private void doCloneSheet(String oldSheetName, String newSheetName) {
		final ExcelViewerApplication app = getApp();
		final Workbook w = app.getInMemoryWorkbook().getWorkbook();

		final Sheet sheet = w.getSheet(oldSheetName);
		final Sheet newSheet = w.cloneSheet(w.getSheetIndex(sheet));
		w.setSheetName(w.getSheetIndex(newSheet), newSheetName);
		app.setChanges(true);

		final SheetName sheetName = new SheetName();
		sheetName.setName(newSheetName);

		mExcelSheetsNames.add(sheetName);
		mExcelSheetsAdapter.notifyDataSetChanged();
	}

	private void doRenameSheet(String oldSheetName, String newSheetName) {
		final ExcelViewerApplication app = getApp();
		final Workbook w = app.getInMemoryWorkbook().getWorkbook();

		final Sheet sheet = w.getSheet(oldSheetName);
		w.setSheetName(w.getSheetIndex(sheet), newSheetName);
		app.setChanges(true);

		// The list entry is found through mSelectedSheet rather than oldSheetName; the two hold
		// the same name when the rename was started from the context menu.
		final SheetName sheetName = findSheet(mSelectedSheet);
		sheetName.setName(newSheetName);

		mExcelSheetsAdapter.notifyDataSetChanged();
	}

	/**
	 * The new sheet is seeded with rows 0 to 9, each with cells 0 to 4, giving 50 empty cells.
	 */
	private void doAddSheet(String newSheetName) {
		final ExcelViewerApplication app = getApp();
		final Workbook w = app.getInMemoryWorkbook().getWorkbook();
		final Sheet sheet = w.createSheet(newSheetName);
		for (int r = 0; r < 10; r++) {
			final Row row = sheet.createRow(r);
			for (int c = 0; c < 5; c++) {
				row.createCell(c);
			}
		}
		app.setChanges(true);

		final SheetName sheetName = new SheetName();
		sheetName.setName(newSheetName);
		mExcelSheetsNames.add(sheetName);
		mExcelSheetsAdapter.notifyDataSetChanged();
	}

	/**
	 * The cast requires the application object to be an ExcelViewerApplication.
	 */
	protected ExcelViewerApplication getApp() {
		return (ExcelViewerApplication) getApplication();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sheets_contextual, menu);
		menu.setHeaderTitle(R.string.mnu_worksheet);
	}

	/**
	 * The position from AdapterContextMenuInfo indexes mExcelSheetsNames directly, which holds
	 * because that list is the adapter's data. Any exception is reported through ErrorUtils and
	 * the item is treated as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			item.setChecked(true);
			final int id = item.getItemId();
			final int position = ((AdapterContextMenuInfo) item.getMenuInfo()).position;
			final SheetName sheetName = mExcelSheetsNames.get(position);
			// Stored before dispatch so the dialog callback or onActivityResult knows which sheet
			// the action targets.
			mSelectedSheet = sheetName.getName();

			switch (id) {
			case R.id.mnu_move_up:
				doMoveSheet(sheetName, -1);
				return true;

			case R.id.mnu_move_down:
				doMoveSheet(sheetName, 1);
				return true;

			case R.id.mnu_sheet_rename:
				openSheetRenameActivity(sheetName);
				return true;

			case R.id.mnu_sheet_copy:
				openSheetCloneActivity(sheetName);
				return true;

			case R.id.mnu_sheet_remove:
				showDialog(DIALOG_ID_CONFIRM_REMOVE_SHEET);
				return true;

			default:
				return super.onContextItemSelected(item);
			}
		}
		catch (final Exception e) {
			ErrorUtils.askToSendExceptionToDevelopers(getApp().getFullTitle(), e, this);
			return true;
		}
	}

	/**
	 * A delta of -1 moves the sheet up and +1 moves it down; nothing happens at either edge. With
	 * 3 sheets, the last one at index 2 with delta +1 returns early. Otherwise setSheetOrder
	 * places the sheet at currentIdx + delta, and the list is reloaded because two positions
	 * change.
	 */
	private void doMoveSheet(final SheetName sheetName, final int delta) {
		ExcelViewerApplication app = getApp();
		final Workbook w = app.getInMemoryWorkbook().getWorkbook();
		final Sheet sheet = w.getSheet(sheetName.getName());

		final int currentIdx = w.getSheetIndex(sheet);
		if (currentIdx == 0 && delta < 0) {
			return;
		}

		final int maxIdx = w.getNumberOfSheets() - 1;
		if (currentIdx == maxIdx && delta > 0) {
			return;
		}

		w.setSheetOrder(sheetName.getName(), currentIdx + delta);
		app.setChanges(true);
		loadSheetsNames();
		mExcelSheetsAdapter.notifyDataSetChanged();
	}

	private void openSheetCloneActivity(final SheetName sheetName) {
		final Intent intent = new Intent(this, SheetRenameActivity.class);
		intent.putExtra("sheetName", sheetName.getName());
		intent.putExtra("existingNames", buildExistingNamesList());
		startActivityForResult(intent, ACTIVITY_COPY_SHEET);
	}

	/**
	 * Returns the tapped sheet's workbook index as the "selectedSheet" extra and closes the list.
	 */
	public void onItemClick(final AdapterView<?> parent, final View v, final int posi, final long id) {
		final SheetName sheetName = mExcelSheetsNames.get(posi);

		final ExcelViewerApplication app = getApp();
		final Workbook w = app.getInMemoryWorkbook().getWorkbook();
		final Sheet sheet = w.getSheet(sheetName.getName());

		final Intent intent = new Intent();
		intent.putExtra("selectedSheet", w.getSheetIndex(sheet));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	private void openSheetRenameActivity(final SheetName sheetName) {
		final Intent intent = new Intent(this, SheetRenameActivity.class);
		intent.putExtra("sheetName", sheetName.getName());
		intent.putExtra("existingNames", buildExistingNamesList());
		startActivityForResult(intent, ACTIVITY_EDIT_NAME);
	}

	/**
	 * Joins the names with ":" and adds no trailing separator, so A, B, C gives "A:B:C"; an empty
	 * list gives an empty string.
	 */
	private String buildExistingNamesList() {
		final StringBuilder namesList = new StringBuilder();
		for (final Iterator<SheetName> iter = mExcelSheetsNames.iterator(); iter.hasNext();) {
			namesList.append(iter.next().getName());

			if (iter.hasNext()) {
				namesList.append(":");
			}
		}

		return namesList.toString();
	}

	private void openAddNewSheetNameActivity() {
		final Intent intent = new Intent(this, SheetRenameActivity.class);
		// An empty sheetName is sent for a new sheet, whereas rename and copy send the current
		// name.
		intent.putExtra("sheetName", "");
		intent.putExtra("existingNames", buildExistingNamesList());
		startActivityForResult(intent, ACTIVITY_ADD_SHEET);
	}

	/**
	 * Builds the two confirmation dialogs; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_ID_CONFIRM_REMOVE_SELECTED_SHEETS:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.confirm_clear_selected_sheets);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int whichButton) {
					dialog.dismiss();
					// The dialog is dismissed before the checked sheets are removed from the
					// workbook and the list.
					doRemoveSelected();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int whichButton) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();
			break;

		case DIALOG_ID_CONFIRM_REMOVE_SHEET:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.warning);
			builder.setMessage(R.string.confirm_clear_sheet);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int whichButton) {
					dialog.dismiss();
					// Removes the sheet named by mSelectedSheet, which was set when the context
					// menu item was chosen.
					doRemoveSingleSheet();
				}
			});
			builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

				public void onClick(final DialogInterface dialog, final int whichButton) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();
			break;
		}
		return dialog;
	}

}
