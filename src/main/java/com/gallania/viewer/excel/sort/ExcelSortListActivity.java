/*
 * Lets the user build an ordered list of sort columns for the displayed sheet, then sorts that
 * sheet's rows on a background thread by passing them through a database table. The column list is
 * restored from saved instance state or from a preference string. It is edited through a separate
 * preferences screen whose results arrive in onActivityResult, and reordered by renumbering
 * positions. An apply button validates the columns and shows the progress dialog, and creating
 * that dialog starts the worker thread. The worker copies the rows into the table, reads them back
 * with an ORDER BY built from the columns, and overwrites the sheet; its progress reaches the
 * dialog through a handler, with copying filling the first three quarters and writing back the
 * last quarter.
 */
package com.gallania.viewer.excel.sort;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Toast;

import com.dradenia.converter.ConvertionStepEnum;
import com.dradenia.converter.IProgressUpdate;
import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.SheetArea;
import com.dradenia.utils.ErrorUtils;
import com.dradenia.utils.MemoryUtils;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.db.DbAdapter;
import com.gallania.viewer.excel.db.DbColumn;
import com.gallania.viewer.excel.view.OkCancelPreferences;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;

/**
 * The activity is its own click listener for the apply buttons, its own item-click listener for
 * the list and its own progress sink: startSortingThread passes this instance to sort, which
 * reports through updateProgress.
 */
public class ExcelSortListActivity extends ListActivity implements View.OnClickListener, AdapterView.OnItemClickListener, IProgressUpdate {
    /**
     * Dialog ids for showDialog; onCreateDialog builds the error alert for the first, and for the
     * second builds the progress dialog, whose creation also starts the sort.
     */
    private static final int DIALOG_ID_EXCEPTION = 0;
    private static final int PROGRESS_DIALOG = 1;

    /**
     * Request codes that tell onActivityResult whether the preferences screen returned a new
     * column to append or an edit of the column at mSelectedSortCol.
     */
    private static final int ACTIVITY_ADD_SORT_COLUMN_OPTIONS = 0;
    private static final int ACTIVITY_EDIT_SORT_COLUMN_OPTIONS = 1;

    /**
     * Buttons wired to onClick by initializeGui; an id not found in the current layout is skipped.
     */
    private static final int[] ALL_BUTTONS = new int[] {R.id.btn_apply_all, R.id.btn_apply_none, R.id.btn_apply_selected};

    /**
     * Passed to the adapter when the adapter is built, which is why onCreate loads it first; every
     * change to it here is followed by notifyDataSetChanged.
     */
    private List<ExcelSortColumn> mExcelSortColumns = new ArrayList<ExcelSortColumn>();
    private ExcelSortAdapter mExcelSortAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * Index of the column being edited, set before the editor is launched and read back in
     * onActivityResult; it is kept in the saved instance state, so it survives recreation while
     * the editor is open.
     */
    private int mSelectedSortCol = 0;
    /**
     * Set by the pressed apply button; validEntries and onCreateDialog read it to choose between
     * all columns and only the checked ones.
     */
    private boolean applyAll;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ExcelViewerApplication app = getApp();

        try {
            // Runs before the adapter is created because it may replace the list object held in
            // mExcelSortColumns, and the adapter is given whatever list the field holds at that
            // moment.
            loadLastSavedFilters(savedInstanceState);

            setContentView(R.layout.excel_sort_checked_listview_ok_cancel);
            mExcelSortAdapter = new ExcelSortAdapter(this, R.layout.excel_sort_checked_item, mExcelSortColumns);
            setListAdapter(mExcelSortAdapter);

            initializeGui();

            final ListView listView = getListView();
            listView.setFocusable(false);
            listView.setOnItemClickListener(this);
            registerForContextMenu(listView);
        }
        catch (final Exception e) {
            app.setLastExceptionGui(e);
            showDialog(DIALOG_ID_EXCEPTION);
        }
    }

    protected void initializeGui() {
        for (int i = 0; i < ALL_BUTTONS.length; i++) {
            final View v = findViewById(ALL_BUTTONS[i]);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }


        final ExcelViewerApplication app = getApp();

        // Both checkboxes start from the values the application reports; finish writes their final
        // states back to preferences.
        final CheckBox chkBoxHeader = (CheckBox) findViewById(R.id.pref_sort_first_row_is_header);
        chkBoxHeader.setChecked(app.isFirstRowIsHeader());

        final CheckBox chkBoxSelRowsOnly = (CheckBox) findViewById(R.id.pref_sort_cell_range_only);
        chkBoxSelRowsOnly.setChecked(app.isSortSelectedRangeOnly());

        final Bundle extras = getIntent().getExtras();
        // A missing extras bundle or a missing flag counts as no range selected.
        boolean rangeSelected = (extras != null) ? extras.getBoolean("rangeSelected", false) : false;
        if(!rangeSelected) {                // special case : no selection triggered from menu, so uncheck and disable control
            chkBoxSelRowsOnly.setChecked(false);
            chkBoxSelRowsOnly.setEnabled(false);
        }
    }

    /**
     * Reads the live checkbox, not the stored setting, so the sort uses whatever the user left
     * checked.
     */
    private boolean isFirstRowIsHeader() {
        final CheckBox chkBoxHeader = (CheckBox) findViewById(R.id.pref_sort_first_row_is_header);
        return chkBoxHeader.isChecked();
    }

    private boolean isSortSelectedRangeOnly() {
        final CheckBox chkBoxSelRowsOnly = (CheckBox) findViewById(R.id.pref_sort_cell_range_only);
        return chkBoxSelRowsOnly.isChecked();
    }

    /**
     * Every exit goes through here, including Cancel and the worker's call after a successful
     * sort, so both checkbox states are committed to preferences before the activity closes.
     */
    @Override
    public void finish() {
        final CheckBox chkBoxHeader = (CheckBox) findViewById(R.id.pref_sort_first_row_is_header);
        final CheckBox chkBoxSelRowsOnly = (CheckBox) findViewById(R.id.pref_sort_cell_range_only);

        final ExcelViewerApplication app = getApp();
        final SharedPreferences.Editor editor = app.getPref().edit();
        editor.putBoolean("pref_sort_first_row_is_header", chkBoxHeader.isChecked());
        editor.putBoolean("pref_sort_cell_range_only", chkBoxSelRowsOnly.isChecked());
        editor.commit();

        super.finish();
    }


    @SuppressWarnings("unchecked")
    protected void loadLastSavedFilters(Bundle savedInstanceState) {
        // Clears the current list first; when a saved list is found, the field is then pointed at
        // that new list instead.
        mExcelSortColumns.clear();

        // Saved instance state takes precedence, so a recreated activity keeps unsaved edits;
        // without it, a blank or empty preference string leaves the list empty.
        if(savedInstanceState != null) {
            mExcelSortColumns = (ArrayList<ExcelSortColumn>) savedInstanceState.getSerializable("mExcelSortColumns");
            mSelectedSortCol = savedInstanceState.getInt("mSelectedSortCol");
        }
        else {
            final ExcelViewerApplication app = getApp();
            String data = app.getPref().getString("mExcelSortColumns", "");

            if (data != null && data.trim().length() > 0) {
                mExcelSortColumns = ExcelSortColumn.parseFilters(data);
            }
        }

        // During onCreate the adapter does not exist yet, so no refresh is attempted.
        if (mExcelSortAdapter != null) {
            mExcelSortAdapter.notifyDataSetChanged();
        }
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key that loadLastSavedFilters reads back, together with the edit
        // index.
        outState.putSerializable("mExcelSortColumns", (ArrayList<ExcelSortColumn>) mExcelSortColumns);
        outState.putInt("mSelectedSortCol", mSelectedSortCol);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sort_columns, menu);

        menu.findItem(R.id.mnu_save_as).setEnabled(false);      // automatically saved on preference
        menu.findItem(R.id.mnu_load).setEnabled(false);         // automatically loaded from preferences
        menu.findItem(R.id.mnu_help).setEnabled(false);         // not implemented yet

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final ExcelViewerApplication app = getApp();

        // An exception from any menu action goes to the error dialog, and the item is reported as
        // handled in every case.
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
                    Toast.makeText(this, R.string.not_implemented_yet, Toast.LENGTH_SHORT).show();
                    break;

            case R.id.mnu_load:
                    Toast.makeText(this, R.string.not_implemented_yet, Toast.LENGTH_SHORT).show();
                    break;

            case R.id.mnu_help:
                    Toast.makeText(this, R.string.not_implemented_yet, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        catch (final Exception e) {
            app.setLastExceptionGui(e);
            showDialog(DIALOG_ID_EXCEPTION);
        }

        return true;
    }

    /**
     * Flips each column's checked flag; each of the three bulk check actions ends with a refresh
     * so the checkboxes redraw.
     */
    protected void filterToggleChecked() {
        for (ExcelSortColumn item : mExcelSortColumns) {
            item.setSelected(!item.isSelected());
        }
        mExcelSortAdapter.notifyDataSetChanged();
    }

    protected void filterUncheckAll() {
        for (ExcelSortColumn column : mExcelSortColumns) {
            column.setSelected(false);
        }
        mExcelSortAdapter.notifyDataSetChanged();
    }

    protected void filterCheckAll() {
        for (ExcelSortColumn column : mExcelSortColumns) {
            column.setSelected(true);
        }
        mExcelSortAdapter.notifyDataSetChanged();
    }

    protected void filterRemoveSelected() {
        // Checked columns are gathered first and removed afterwards, because removing from the
        // list inside its for-each loop would throw ConcurrentModificationException.
        List<ExcelSortColumn> itemsToRemove = new ArrayList<ExcelSortColumn>();
        for (ExcelSortColumn item : mExcelSortColumns) {
            if (item.isSelected()) {
                itemsToRemove.add(item);
            }
        }
        mExcelSortColumns.removeAll(itemsToRemove);
        mExcelSortAdapter.notifyDataSetChanged();
    }

    protected void filterRemoveAll() {
        mExcelSortColumns.clear();
        mExcelSortAdapter.notifyDataSetChanged();
    }

    public void onClick(final View v) {
        int id = v.getId();
        switch (id) {

        case R.id.btn_apply_all:
            // applyAll is set before validation because validEntries and the progress dialog's
            // creation both read it.
            applyAll = true;
            if (validEntries()) {
                // Showing the progress dialog is what starts the sort; see onCreateDialog.
                showDialog(PROGRESS_DIALOG);
            }
            break;

        case R.id.btn_apply_selected:
            applyAll = false;
            if (validEntries()) {
                showDialog(PROGRESS_DIALOG);
            }
            break;

        // Closes without setting a result, but the finish override still saves the checkbox
        // states.
        case R.id.btn_apply_none:
            finish();
            break;
        }
    }

    /**
     * Checks each column that would be used against the widest column index of the displayed sheet
     * and stops at the first one beyond it, naming it in a toast; an empty list passes. For
     * example, with data in columns A to D, maxCol is 3 and a sort column whose index is 5 is
     * rejected.
     */
    private boolean validEntries() {
        final ExcelViewerApplication app = getApp();

        InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());

        int maxCol = wkb.getMaxColIndex(sheet);

        List<ExcelSortColumn> excelSortColumns = mExcelSortColumns;
        if(!applyAll) {
            excelSortColumns = retrieveSelected();
        }

        for (int i = 0; i < excelSortColumns.size(); i++) {
            final ExcelSortColumn item = excelSortColumns.get(i);
            if (item.getColIndex() > maxCol) {
                String template = getString(R.string.error_invalid_column);
                String msg = MessageFormat.format(template, item.getCol());
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        return true;
    }


    /**
     * Writes the whole list, checked and unchecked, as one preference string, the same string that
     * loadLastSavedFilters parses on the next start; it is called from the worker after a sort.
     */
    protected void saveSortOptions() {
        final ExcelViewerApplication app = getApp();

        try {
            String data = ExcelSortColumn.filtersAsString(mExcelSortColumns);
            app.savePreference("mExcelSortColumns", data);
        }
        catch (final Exception e) {
            app.setLastExceptionGui(e);
            showDialog(DIALOG_ID_EXCEPTION);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final ExcelViewerApplication app = getApp();

        switch (requestCode) {
        case ACTIVITY_ADD_SORT_COLUMN_OPTIONS:
            // The new column's name and direction come from the application, not from the returned
            // intent; the column is appended at the end and starts checked.
            if (resultCode == RESULT_OK) {
                try {
                    String col = app.getSortColName();
                    String direction = app.getSortDirection();
                    ExcelSortColumn sortColumn = new ExcelSortColumn(true, col, direction);
                    mExcelSortColumns.add(sortColumn);

                    mExcelSortAdapter.notifyDataSetChanged();

                    // Runs initializeGui again, which re-applies the checkbox states from the
                    // application and rebinds the buttons.
                    initializeGui();
                }
                catch (final Exception e) {
                    app.setLastExceptionGui(e);
                    showDialog(DIALOG_ID_EXCEPTION);
                }
            }
            break;

        case ACTIVITY_EDIT_SORT_COLUMN_OPTIONS:
            if (resultCode == RESULT_OK) {
                try {
                    // Updates the entry at mSelectedSortCol in place; if that index is out of
                    // range, get throws and the error dialog is shown.
                    ExcelSortColumn sortColumn = mExcelSortColumns.get(mSelectedSortCol);
                    sortColumn.setCol(app.getSortColName());
                    sortColumn.setDirection(app.getSortDirection());
                    mExcelSortAdapter.notifyDataSetChanged();
                }
                catch (final Exception e) {
                    app.setLastExceptionGui(e);
                    showDialog(DIALOG_ID_EXCEPTION);
                }
            }
            break;
        }
    }

    protected ExcelViewerApplication getApp() {
        return (ExcelViewerApplication)getApplication();
    }





    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        getMenuInflater().inflate(R.menu.sort_contextual, menu);
        menu.setHeaderTitle(R.string.mnu_sort);
    }


    /**
     * The long-pressed row's position indexes straight into mExcelSortColumns, since the adapter
     * is built over that list. The column is fetched before the switch, so an out-of-range
     * position ends in the catch, which offers to send the exception rather than showing the usual
     * error dialog.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            item.setChecked(true);
            int id = item.getItemId();
            int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;

            ExcelSortColumn sortColumn = mExcelSortColumns.get(position);
            switch (id) {
            case R.id.mnu_remove_this_item: {
                mExcelSortColumns.remove(position);
                mExcelSortAdapter.notifyDataSetChanged();
                return true;
            }

            case R.id.mnu_edit_this_item:
                // Remembers the row so that onActivityResult updates this entry.
                mSelectedSortCol = position;
                editSortColumn(sortColumn);
                return true;

            case R.id.mnu_move_up:
                moveUp(sortColumn, position);
                mExcelSortAdapter.notifyDataSetChanged();
                return true;

            case R.id.mnu_move_down:
                moveDown(sortColumn, position);
                mExcelSortAdapter.notifyDataSetChanged();
                return true;

            default:
                return super.onContextItemSelected(item);
            }
        }
        catch (Exception e) {
            ErrorUtils.askToSendExceptionToDevelopers(getApp().getFullTitle(), e, this);
            return true;
        }
    }

    /**
     * Renumbers every column to 10, 20, 30 and so on in list order, then moves the chosen one back
     * by 11 so it falls just before its upper neighbour, and sorts by the columns' natural
     * ordering. With positions 10, 20 and 30, moving the second up gives it 9, so an ordering by
     * position puts it first; the first column becomes -1 and stays first.
     */
    private void moveUp(ExcelSortColumn sortColumn, int position) {
        for (int i = 0; i < mExcelSortColumns.size(); i++) {
            int calculatedPosition = (i + 1) * 10;
            ExcelSortColumn item = mExcelSortColumns.get(i);
            item.setPosition(calculatedPosition);
        }

        sortColumn.setPosition(sortColumn.getPosition() - 11);
        Collections.sort(mExcelSortColumns);
    }

    /**
     * Same renumbering as moveUp, but the chosen column gains 11 and passes its lower neighbour.
     * With 10, 20 and 30, moving the second down gives 31 and places it last; the last column
     * becomes 41 and stays last.
     */
    private void moveDown(ExcelSortColumn sortColumn, int position) {
        for (int i = 0; i < mExcelSortColumns.size(); i++) {
            int calculatedPosition = (i + 1) * 10;
            ExcelSortColumn item = mExcelSortColumns.get(i);
            item.setPosition(calculatedPosition);
        }

        sortColumn.setPosition(sortColumn.getPosition() + 11);
        Collections.sort(mExcelSortColumns);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int posi, long id) {
        mSelectedSortCol = posi;
        ExcelSortColumn filter = mExcelSortColumns.get(posi);
        editSortColumn(filter);
    }


    protected void editSortColumn(ExcelSortColumn sortColumn) {
        final ExcelViewerApplication app = getApp();

        try {
            // store selected column name in preferences
            final SharedPreferences.Editor editor = app.getPref().edit();
            // The direction is stored as well, and commit completes the write synchronously before
            // the editor activity is started.
            editor.putString("pref_sort_column_name", sortColumn.getCol());
            editor.putString("pref_sort_direction", sortColumn.getDirection());
            editor.commit();

            // start dialog to edit current entry
            final Intent intent = new Intent(this, OkCancelPreferences.class);
            // Add and edit open this same screen; they differ only in the prefilled keys and the
            // request code.
            intent.putExtra("contentView_layout", R.xml.preferences_sort);
            startActivityForResult(intent, ACTIVITY_EDIT_SORT_COLUMN_OPTIONS);
        }
        catch (final Exception e) {
            app.setLastExceptionGui(e);
            showDialog(DIALOG_ID_EXCEPTION);
        }
    }

    /**
     * Unlike editSortColumn, no preference keys are written before launching, and the result is
     * appended instead of being applied to an existing entry.
     */
    protected void filterAdd() {
        final Intent intent = new Intent(this, OkCancelPreferences.class);
        intent.putExtra("contentView_layout", R.xml.preferences_sort);
        startActivityForResult(intent, ACTIVITY_ADD_SORT_COLUMN_OPTIONS);
    }

    /**
     * Copies the checked columns into a new list in their current order, which is the order their
     * terms take in the ORDER BY clause.
     */
    protected List<ExcelSortColumn> retrieveSelected() {
        List<ExcelSortColumn> sortColumns = new ArrayList<ExcelSortColumn>();
        for (ExcelSortColumn item : mExcelSortColumns) {
            if(item.isSelected()) {
                sortColumns.add(item);
            }
        }
        return sortColumns;
    }

    /**
     * Covers the whole displayed sheet: row 0 to the sheet's last row number and column 0 to the
     * widest column index.
     */
    protected SheetArea retrieveSheetAreaFull() {
        final ExcelViewerApplication app = getApp();

        InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());

        int maxRow = sheet.getLastRowNum();
        int maxCol = wkb.getMaxColIndex(sheet);
        return new SheetArea(0, maxRow, 0, maxCol);
    }

    /**
     * Uses the corners of the last range selected in the viewer, with both ends inclusive. It is
     * reached only when the range-only box is checked, which initializeGui allows only when the
     * intent flagged a selection.
     */
    protected SheetArea retrieveSheetAreaSelection() {
        final ExcelViewerApplication app = getApp();
        Cell topLeft = app.getLastRangeTopLeftCell();
        Cell bottomRight = app.getLastRangeBottomRightCell();
        return new SheetArea(topLeft.getRowIndex(), bottomRight.getRowIndex(), topLeft.getColumnIndex(), bottomRight.getColumnIndex());
    }

    /**
     * Writes the cursor's rows back over the area's data rows, converting each value by the type
     * recorded for its column. Date columns hold the text written by saveRows and are parsed back:
     * a 10-character value as a date, a longer one as date and time. A value that fails to convert
     * is written as plain text; only the last such failure, with its cell id, is shown, posted to
     * the UI thread because this runs on the worker.
     */
    protected void updateSheet(Cursor cur, SheetArea sheetArea, List<DbColumn> columns, Sheet sheet, IProgressUpdate progress) throws InterruptedException {
        String lastError = null;
        final ExcelViewerApplication app = getApp();
        InMemoryWorkbook wkb = app.getInMemoryWorkbook();

        // The formatters are created per call because SimpleDateFormat keeps internal state and
        // this code runs on the worker thread.
        DateFormat fmtDt = new SimpleDateFormat("yyyy-MM-dd");
        DateFormat fmtDtTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        int rowMin = sheetArea.getRowMin();
        // A header row is left untouched here, just as saveRows does not copy it.
        if (isFirstRowIsHeader()) {
            rowMin++;
        }

        // update workbook with rows retrieved from DB
        int nbRows = sheetArea.getRowMax() - rowMin;
        for (int r = rowMin; r <= sheetArea.getRowMax(); r++) {
            // The cursor advances one row per sheet row in the same order, so the sorted rows
            // overwrite the area top to bottom. The cursor's columns, like the column list, start
            // at the area's first column.
            cur.moveToNext();

            Row row = sheet.getRow(r);
            if(progress != null) {
                // Maps the write-back onto 75 to 100 percent. With data rows 1 to 5, nbRows is 4
                // and row 3 gives 75 + 50 / 4 = 87.5; the last row reports 100, which makes the
                // handler dismiss the dialog.
                float percent = 75f + ((float) (r - rowMin) / nbRows * 100f) / 4f;
                progress.updateProgress(ConvertionStepEnum.PROCESSING_ROWS, percent);
            }

            // Missing rows and cells are created, since every position in the area receives a
            // value.
            if (row == null) {
                row = sheet.createRow(r);
            }
            for (int c = sheetArea.getColMin(); c <= sheetArea.getColMax(); c++) {
                Cell cell = row.getCell(c);
                if (cell == null) {
                    cell = row.createCell(c);
                }

                // The table column index is the offset from the area's first column, the same
                // order in which buildColumnsList built the column list.
                final int dbCol = c - sheetArea.getColMin();
                final DbColumn dbColumn = columns.get(dbCol);
                try {
                    if (dbColumn.getDataType() == DataType.DATE) {
                        String val = cur.getString(dbCol);
                        if (val != null) {
                            if (val.length() == 10) {
                                cell.setCellValue(fmtDt.parse(val));
                            }
                            else if (val.length() > 10) {
                                cell.setCellValue(fmtDtTime.parse(val));
                            }
                        }
                        else {
                            cell.setCellValue(cur.getString(dbCol));
                        }
                    }
                    else if (dbColumn.getDataType() == DataType.NUMBER) {
                        cell.setCellValue(cur.getDouble(dbCol));
                    }
                    else {
                        cell.setCellValue(cur.getString(dbCol));
                    }
                }
                catch (Exception e) {
                    lastError = wkb.getCellId(cell) + " : " + e.getMessage();
                    cell.setCellValue(cur.getString(dbCol));
                }
            }
        }

        if(lastError != null) {
            final String error = lastError;
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(ExcelSortListActivity.this, error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Joins each column name and its direction with a space and separates the entries with commas,
     * so (A, ASC) followed by (C, DESC) gives "A ASC, C DESC"; an empty list yields an empty
     * string. Names must match the letter names given by buildColumnsList to refer to table
     * columns.
     */
    protected String buildOrderByClause(List<ExcelSortColumn> sortColumns) {
        final StringBuilder sb = new StringBuilder();
        for(Iterator<ExcelSortColumn> iter = sortColumns.iterator(); iter.hasNext();) {
            final ExcelSortColumn sortCol = iter.next();
            sb.append(sortCol.getCol()).append(" ").append(sortCol.getDirection());
            if(iter.hasNext()) {
                sb.append(", ");
            }
        }
        return sb.toString();
    }

    /**
     * Creates one table column per sheet column in the area, named by its letter (0 becomes A, 27
     * becomes AB) and typed from the first data row only, which is the row below the header when
     * that box is checked. Numeric cells give real NUMBER columns, or text DATE columns when
     * date-formatted; formulas follow their cached result type; anything else is a text STRING
     * column.
     */
    protected List<DbColumn> buildColumnsList(Sheet sheet, SheetArea sheetArea) {
        List<DbColumn> columns = new ArrayList<DbColumn>();

        int rowMin = sheetArea.getRowMin();
        if (isFirstRowIsHeader()) {
            rowMin++;
        }

        Row row = sheet.getRow(rowMin);
        for (int c = sheetArea.getColMin(); c <= sheetArea.getColMax(); c++) {
            Cell cell = row.getCell(c);
            // Missing cells are created in the sheet so that a type can be read; a new cell is
            // blank and falls into the text case.
            if (cell == null) {
                cell = row.createCell(c);
            }

            String colName = CellReference.convertNumToColString(c);

            // Excel cell type
            int cellType = cell.getCellType();
            switch(cellType) {
                case Cell.CELL_TYPE_FORMULA:
                    // column type follows the cached formula result
                    int cachedFormulaResultType = cell.getCachedFormulaResultType();
                    switch (cachedFormulaResultType) {
                        case Cell.CELL_TYPE_NUMERIC:
                            if (DateUtil.isCellDateFormatted(cell)) {
                                columns.add(new DbColumn(colName, "text", DataType.DATE));
                            } else {
                                columns.add(new DbColumn(colName, "real", DataType.NUMBER));
                            }
                            break;

                        default:
                            columns.add(new DbColumn(colName, "text", DataType.STRING));
                    }
                    break;

                case Cell.CELL_TYPE_NUMERIC:
                    if(DateUtil.isCellDateFormatted(cell)) {
                        columns.add(new DbColumn(colName, "text", DataType.DATE));
                    }
                    else {
                        columns.add(new DbColumn(colName, "real", DataType.NUMBER));
                    }
                    break;

                default:
                    columns.add(new DbColumn(colName, "text", DataType.STRING));
            }
        }

        return columns;
    }


    /**
     * Copies every data row in the area into the table as a list of strings, one per column in
     * area order, so the values line up with the columns passed to open. A missing row or cell
     * contributes an empty string. Progress covers 0 to 75 percent: with rows 1 to 5, row 3 is 50
     * percent, scaled to 37.5.
     */
    protected void saveRows(DbAdapter dbAdapter, SheetArea sheetArea, List<DbColumn> columns, IProgressUpdate progress) throws InterruptedException {
        String lastError = null;
        boolean error = false;
        final ExcelViewerApplication app = getApp();
        InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());

        int rowMin = sheetArea.getRowMin();
        if (isFirstRowIsHeader()) {
            rowMin++;
        }

        // save in DB
        int nbRows = sheetArea.getRowMax() - rowMin;
        for (int r = rowMin; r <= sheetArea.getRowMax(); r++) {
            if(progress != null) {
                float percent = (((float) (r - rowMin) / nbRows) * 100f);
                progress.updateProgress(ConvertionStepEnum.PROCESSING_ROWS, percent * (3f / 4f));
            }
            List<String> values = new ArrayList<String>();
            Row row = sheet.getRow(r);
            for (int c = sheetArea.getColMin(); c <= sheetArea.getColMax(); c++) {
                final Cell cell = row == null ? null : row.getCell(c);
                final String cellValue = getCellValue(cell, wkb);
                values.add(cellValue);
            }

            dbAdapter.createRow(values);
        }

        if(error) {
            Toast.makeText(this, lastError, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Text stored in the table: a formula contributes its cached result, so nothing is
     * recalculated, and any other cell contributes its edit-mode text; a null cell gives an empty
     * string.
     */
    protected String getCellValue(Cell cell, InMemoryWorkbook wkb) {
        String value;
        if (cell == null) {
            value = "";
        }
        else {
            int cellType = cell.getCellType();
            if (Cell.CELL_TYPE_FORMULA == cellType) {
                value = wkb.getCachedCellFormulaRawResult(cell);
            }
            else {
                value = wkb.getCellValueForEditMode(cell);
            }
        }
        return value;
    }

    /**
     * Fixed 100 ms pause, used after the garbage-collection request and before the worker starts.
     */
    protected void sleep() {
        sleep(100);
    }

    /**
     * An interrupt ends the pause early and is not passed on.
     */
    protected void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (InterruptedException e) {
        }
    }

    /**
     * Android caches each dialog after it is first created, so this runs once per id until
     * removeDialog is called. That is why the error path removes the alert before showing it again
     * with a new message, and why removing the progress dialog lets a later apply start a new
     * sort.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final ExcelViewerApplication app = getApp();
        Dialog dialog = null;

        switch (id) {
        case DIALOG_ID_EXCEPTION:
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.error);
            // The message is that of whichever exception the application last stored.
            builder.setMessage(app.getLastExceptionGui().getMessage());
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int whichButton) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            break;

        case PROGRESS_DIALOG:
            mProgressDialog = new ProgressDialog(ExcelSortListActivity.this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage(getString(R.string.wait));

            // The sort thread is started from here, on the UI thread, with the list chosen by the
            // pressed button.
            if (applyAll) {
                startSortingThread(mExcelSortColumns);
            }
            else {
                startSortingThread(retrieveSelected());
            }

            dialog = mProgressDialog;
            break;
        }

        return dialog;
    }

    /**
     * Requests garbage collection and pauses 100 ms on the calling thread, then runs the sort on a
     * new thread. On success the worker saves the column list, sets RESULT_OK and closes the
     * activity. On any exception it switches to the UI thread, stores the error, drops both
     * dialogs so they are rebuilt, and shows the error alert.
     */
    protected void startSortingThread(final List<ExcelSortColumn> sortColumns) {
        MemoryUtils.doGC();
        sleep();

        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    sort(sortColumns, ExcelSortListActivity.this);
                    saveSortOptions();
                    setResult(RESULT_OK);
                    finish();
                } catch (final Exception e) {
                    // The failure is shown on the UI thread in the error dialog.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            getApp().setLastExceptionGui(e);
                            removeDialog(PROGRESS_DIALOG);
                            removeDialog(DIALOG_ID_EXCEPTION);
                            showDialog(DIALOG_ID_EXCEPTION);
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * Uses the whole sheet unless the range-only box is checked. The columns are built first
     * because open takes them and the same list later types the values written back; then the rows
     * are copied, and the table is read back sorted and written over the same area.
     */
    protected void sort(List<ExcelSortColumn> sortColumns, IProgressUpdate progress) throws InterruptedException {
        final ExcelViewerApplication app = getApp();

        InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());

        SheetArea sheetArea = retrieveSheetAreaFull();
        if(isSortSelectedRangeOnly()) {
            sheetArea = retrieveSheetAreaSelection();
        }

        DbAdapter dbAdapter = new DbAdapter(this);
        List<DbColumn> columns = buildColumnsList(sheet, sheetArea);
        dbAdapter.open(columns);

        saveRows(dbAdapter, sheetArea, columns, progress);


        // retrieve rows from DB applying sort criteria
        String sortExpression = buildOrderByClause(sortColumns);
        Cursor cur = dbAdapter.fetchAll(sortExpression);
        // When the query returns no rows, the sheet and its filters are left unchanged.
        if(cur.getCount() > 0) {
            updateSheet(cur, sheetArea, columns, sheet, progress);

            // no more on filters since sheet must have been sorted...
            wkb.resetFilteredRows();
            MemoryUtils.doGC();
        }
        cur.close();
        dbAdapter.close();
    }


    // updates progress bar while processing
    final Handler mHandler = new Handler() {
        // Runs on the UI thread because the handler was created there along with the activity,
        // even though its messages come from the worker through updateProgress. At 100 percent or
        // more the dialog is dismissed, and a failure to dismiss, such as when the dialog is not
        // showing, is only printed.
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");
            mProgressDialog.setProgress(total);
            if(total >= 100){
                try {
                    dismissDialog(PROGRESS_DIALOG);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Rounds the percentage to an int and posts it to mHandler, which updates the dialog on the UI
     * thread; the worker does not wait for the update.
     */
    @Override
    public void updateProgress(ConvertionStepEnum step, float progress) throws InterruptedException {
        // initialize message
        Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putInt("total", Math.round(progress));

        // send message
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
