package com.gallania.viewer.excel.view;

import android.app.Activity;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import bsh.Interpreter;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.view.applyer.FontBoldApplyer;
import com.gallania.viewer.excel.view.applyer.FontUnboldApplyer;
import com.gallania.viewer.excel.view.applyer.ICellChangeApplyer;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

@SuppressWarnings({"rawtypes", "unchecked"})
public final class ExcelViewerActivity extends Activity {

    // Cells id
    private TextView mCellId, mCellsId;
    private EditText mCellValue;
    private ImageButton mBtnEditFormula;
    private ImageButton mBtnEditFunctions;

    private LinearLayout mSingleCellEditFeatures;

    private void prepareInstanceReferences() {
        final int delayMsec = 800;
        mWkbView = (WorkbookAndroidView) findViewById(R.id.panelview);

        mCellId = (TextView) findViewById(R.id.cell_id);
        mCellsId = (TextView) findViewById(R.id.cells_id);
        mCellValue = (EditText) findViewById(R.id.cell_value);

        mCellValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isEventConsumed = false;

                // Both key-down and key-up ENTER events arrive here. The flag lets only the first
                // commit within 800 ms, and every ENTER is consumed so the field never receives
                // it.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    // ignore repeated ENTER events until the delay has elapsed
                    if (!mHandlingKeycodeEnter) {
                        mHandlingKeycodeEnter = true;
                        commitChanges();
                        Runnable doWorkRunnable = new Runnable() {
                            @Override
                            public void run() {
                                mHandlingKeycodeEnter = false;
                            }
                        };
                        // Clears the flag after delayMsec so the next ENTER press can commit
                        // again.
                        mHandler.postDelayed(doWorkRunnable, delayMsec);
                    }
                    isEventConsumed = true;
                }

                return isEventConsumed;
            }
        });
        mCellValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isEventConsumed = false;

                // Only the "next" IME action commits; other actions are left to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    commitChanges();
                    isEventConsumed = true;
                }

                return isEventConsumed;
            }
        });

        mBtnEditFunctions = (ImageButton) findViewById(R.id.btn_edit_mode_fonctions);
        mBtnEditFormula = (ImageButton) findViewById(R.id.btn_edit_formula);
        mEditPanelOneCell = findViewById(R.id.edit_panel_one_cell);
        mEditPanelRangeSelection = findViewById(R.id.edit_panel_range_selection);
        mEditPanelRangeEdit = findViewById(R.id.edit_panel_range_edit);
        mEditPanelFormula = findViewById(R.id.edit_panel_formula);
        mToggleDataTypeText = (ToggleButton) findViewById(R.id.toggle_btn_type_text);
        mToggleDataTypeNumeric = (ToggleButton) findViewById(R.id.toggle_btn_type_numeric);
        mToggleDataTypeDateTime = (ToggleButton) findViewById(R.id.toggle_btn_type_date_time);
        mToggleDataTypeFormula = (ToggleButton) findViewById(R.id.toggle_btn_type_formula);

        // Created here, before any ENTER can reach the key listener, which posts to it.
        mHandler = new ConvertionHandler(this);
        // Must run after mCellValue is found, because it attaches a TextWatcher to it.
        prepareInstanceReferencesForAutoComplete();
    }

    private WorkbookAndroidView mWkbView; // model / view
    private View mEditPanelOneCell;
    private View mEditPanelRangeSelection;
    private View mEditPanelRangeEdit;

    private View mEditPanelFormula;
    private ToggleButton mToggleDataTypeText;
    private ToggleButton mToggleDataTypeNumeric;
    private ToggleButton mToggleDataTypeDateTime;
    private ToggleButton mToggleDataTypeFormula;

    private Handler mHandler;
    private boolean mHandlingKeycodeEnter = false;

    private List<String> mFilteredValues = new ArrayList<String>();
    private ListView mListViewFilter;

    private void prepareInstanceReferencesForAutoComplete() {
        final ExcelViewerApplication app = getApp();
        mSingleCellEditFeatures = (LinearLayout) findViewById(R.id.edit_panel2);
        mListViewFilter = (ListView) findViewById(R.id.listViewFilter);
        mListViewFilter.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, mFilteredValues));

        mListViewFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                String newValue = ((TextView) v).getText().toString();
                // setText fires onTextChanged, which can show the list again for the picked value,
                // so hiding it must come after this call.
                mCellValue.setText(newValue);
                // Puts the cursor after the inserted value.
                mCellValue.setSelection(newValue.length());
                toggleVisibilityListViewFilter(false);
            }
        });

        mCellValue.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if ((mCellId != null) && (mCellId.getHint() != null)) {
                    if (app.isAutoCompleteMode() && app.isProVersion()) {
                        String id = mCellId.getHint().toString();
                        ExcelViewerApplication app = getApp();
                        InMemoryWorkbook wkb = app.getInMemoryWorkbook();
                        Cell c = app.findCellAt(id);
                        // Numeric cells qualify only when date-formatted, and boolean cells never
                        // do; the list is hidden for them.
                        if (!isCellTypeAutoCompleteSupported(c)) {
                            toggleVisibilityListViewFilter(false);
                        } else {

                            String txt = mCellValue.getText().toString();
                            String modelValue = wkb.getCellValueForEditMode(c);
                            // Text equal to the cell's stored value (ignoring case) means nothing
                            // new was typed, so the list stays hidden.
                            if (!txt.equalsIgnoreCase(modelValue)) {
                                // Finds up to 20 potential values in range limited to 100 thousands rows
                                int textlength = txt.length();
                                Sheet sheet = c.getSheet();
                                // Case-insensitive set, so values differing only in case are kept
                                // once and listed in case-insensitive order.
                                Set<String> values = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                                int delta = sheet.getLastRowNum() - sheet.getFirstRowNum();
                                int maxDelta = Math.min(100000, delta);
                                // Scans at most 100001 rows from the first row, stopping once 20
                                // distinct matches exist. With rows 0..250000 only rows 0..100000
                                // are read; with rows 5..9 all five are read.
                                for (int r = sheet.getFirstRowNum(); (r <= (sheet.getFirstRowNum() + maxDelta))
                                        && (values.size() != 20); r++) {
                                    Row row = sheet.getRow(r);
                                    if (row != null) {
                                        Cell aCell = row.getCell(c.getColumnIndex());
                                        if (aCell != null) {
                                            String value = wkb.getCellValueForEditMode(aCell);
                                            if (!values.contains(value)) {
                                                // Blank values and values shorter than the typed
                                                // text can never match the prefix.
                                                if (!StringUtils.isBlank(value) && (textlength <= value.length())) {
                                                    // Prefix match ignores case, so typing "ab" offers
                                                    // "ABC" and "abd".
                                                    if (txt.equalsIgnoreCase(value.substring(0, textlength))) {
                                                        values.add(value);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // series of potential values NOT empty? display them in listview
                                if (!values.isEmpty()) {
                                    toggleVisibilityListViewFilter(true);
                                    mFilteredValues.clear(); // flush old filtered values
                                    mFilteredValues.addAll(values); // append new ones
                                    // A new adapter is set on every change so the list shows the
                                    // refreshed contents of mFilteredValues.
                                    mListViewFilter.setAdapter(new ArrayAdapter(ExcelViewerActivity.this, android.R.layout.simple_list_item_1, mFilteredValues));
                                }
                                // no potential value found
                                else {
                                    toggleVisibilityListViewFilter(false);
                                }

                            }
                            // text unchanged from the cell value
                            else {
                                toggleVisibilityListViewFilter(false);
                            }
                        }
                    }
                    // auto-completion disabled or not a PRO version
                    else {
                        toggleVisibilityListViewFilter(false);
                    }
                }
                // no cell id available
                else {
                    toggleVisibilityListViewFilter(false);
                }
            }
        });
    }

    // The filter list and the single-cell edit panel are never visible together. Showing the list
    // is ignored unless auto-complete mode and the PRO version are both on, while hiding always
    // restores the panel.
    protected void toggleVisibilityListViewFilter(boolean show) {
        ExcelViewerApplication app = getApp();
        if (show) {
            if (app.isAutoCompleteMode() && app.isProVersion()) {
                mListViewFilter.setVisibility(View.VISIBLE);
                mSingleCellEditFeatures.setVisibility(View.GONE);
            }
        } else {
            mListViewFilter.setVisibility(View.GONE);
            mSingleCellEditFeatures.setVisibility(View.VISIBLE);
        }
    }

    // String, formula, blank and any other cell types are supported.
    protected boolean isCellTypeAutoCompleteSupported(Cell c) {
        boolean isSupported = false;
        int cellType = c.getCellType();

        switch (cellType) {
            case Cell.CELL_TYPE_NUMERIC:
                isSupported = DateUtil.isCellDateFormatted(c);
                break;
            case Cell.CELL_TYPE_BOOLEAN:
                // nop
                break;
            default:
                isSupported = true;
                break;
        } // end of switch
        return isSupported;
    }

    // Acts as a toggle: if every cell in the last selected range is already bold the range is
    // unbolded, otherwise the whole range is made bold.
    protected void doApplyFontBold() {
        ExcelViewerApplication app = getApp();

        if (FontBoldApplyer.isAllCellBoldInRange(app, app.getLastRangeTopLeftCell(), app.getLastRangeBottomRightCell())) {
            applyChangesForRange(new FontUnboldApplyer());
        } else {
            applyChangesForRange(new FontBoldApplyer());
        }
    }

    // Does nothing in the free version. The file is evaluated by a BeanShell interpreter with the
    // app, this activity, the workbook wrapper, the POI workbook and the displayed sheet bound as
    // globals.
    private void launchExternJavaScript(String fullFilename) {

        ExcelViewerApplication app = getApp();

        if (!app.isFreeVersion()) {

            InMemoryWorkbook wkb = app.getInMemoryWorkbook();
            Workbook workbook = wkb.getWorkbook();
            Sheet sheet = workbook.getSheetAt(getApp().getDisplayedSheet());

            // run the script
            String jsFile = FilenameUtils.getName(fullFilename);
            Interpreter interpreter = new Interpreter();
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream errorPrintStream = new PrintStream(baos);
            try {

                // [1] error stream + global variables
                interpreter.setErr(errorPrintStream);
                interpreter.set("app", app);
                interpreter.set("context", this);
                interpreter.set("wkbWrapper", wkb);
                interpreter.set("workbook", workbook);
                interpreter.set("sheet", sheet);

                // [2] get JS code
                String jsCode = IOUtils.toString(new FileInputStream(fullFilename));

                // [3] evaluate the script
                interpreter.eval(jsCode);
            } catch (Exception e) {
                // Flushed before baos is read so buffered error text is not lost.
                errorPrintStream.flush();
                errorPrintStream.close();

                // The message starts with the script's file name, followed by whatever the
                // interpreter wrote to its error stream.
                Exception ex = new Exception(jsFile + ": " + baos.toString(), e);
                app.setLastExceptionGui(ex);
                showDialog(14);
            }
        }
    }

    protected void applyChangesForRange(ICellChangeApplyer applyer) {
        applyChangesForRange(applyer, true);
    }

    protected void applyChangesForRange(ICellChangeApplyer applyer, boolean invalidateAfterChanges) {
        ExcelViewerApplication app = getApp();
        // The workbook is marked as changed before any cell is touched, even if every cell turns
        // out to be locked or filtered.
        app.setChanges(true);

        // Bounds come from the last selected range and are inclusive on both axes.
        int rowStartIdx = app.getLastRangeTopLeftCell().getRowIndex();
        int rowEndIdx = app.getLastRangeBottomRightCell().getRowIndex();
        int colStartIdx = app.getLastRangeTopLeftCell().getColumnIndex();
        int colEndIdx = app.getLastRangeBottomRightCell().getColumnIndex();
        applyChangesForRange(applyer, rowStartIdx, rowEndIdx, colStartIdx, colEndIdx);

        if (invalidateAfterChanges) {
            mWkbView.invalidate();
        }
    }

    // Works on the displayed sheet, and all bounds are inclusive. Filtered rows are skipped
    // entirely and are never created. In other rows, missing rows and cells are created before the
    // lock check, so a locked cell may exist afterwards without being changed.
    protected void applyChangesForRange(ICellChangeApplyer applyer, int rowStartIdx, int rowEndIdx, int colStartIdx, int colEndIdx) {

        ExcelViewerApplication app = getApp();
        InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        Workbook workbook = wkb.getWorkbook();
        Sheet sheet = workbook.getSheetAt((app.getDisplayedSheet()));
        boolean atLeastOneCellLock = false;
        boolean atLeastOneRowFiltered = false;
        final Set<Integer> filteredRows = wkb.getFilteredRows();

        for (int r = rowStartIdx; r <= rowEndIdx; r++) {
            if (filteredRows.contains(r)) {
                atLeastOneRowFiltered = true;
            } else {
                Row row = sheet.getRow(r);
                if (row == null) {
                    row = sheet.createRow(r);
                }
                for (int c = colStartIdx; c <= colEndIdx; c++) {
                    Cell cell = row.getCell(c);
                    if (cell == null) {
                        cell = row.createCell(c);
                    }
                    // Locks are respected only in the PRO version; otherwise every cell is
                    // changed.
                    if (app.isProVersion() && wkb.isCellLocked(cell)) {
                        atLeastOneCellLock = true;
                    } else {
                        applyer.applyChangesToModel(app, cell, false);
                    }
                }
            }
        }
        // Only one toast is shown, and a locked cell takes precedence over a filtered row.
        if (atLeastOneCellLock) {
            Toast.makeText(this, getString(R.string.at_least_one_cell_is_locked), Toast.LENGTH_LONG).show();
        } else if (atLeastOneRowFiltered) {
            Toast.makeText(this, getString(R.string.at_least_one_row_filtered), Toast.LENGTH_LONG).show();
        }
    }

}
