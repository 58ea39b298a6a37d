package com.gallania.viewer.excel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ZoomControls;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.InMemoryWorkbookBin;
import com.dradenia.tags.workbook.model.SheetArea;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Sheet;

public final class ExcelViewerActivity extends Activity {
    private static final String TAG = "*** e-Droid-Cell-Activity";

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private static final int ACTIVITY_SHOW_PREF_FONTS = 0;
    private static final int ACTIVITY_SHOW_PREF_FOREGROUND_COLOR = 1;
    private static final int ACTIVITY_SHOW_FUNCTIONS_REFERENCE = 2;
    private static final int ACTIVITY_SHOW_PREF_BORDERS = 3;
    private static final int ACTIVITY_SHOW_PREF_BORDERS_STYLE = 4;
    private static final int ACTIVITY_SHOW_PREF_BACKGROUND_COLOR = 5;
    private static final int ACTIVITY_SHOW_GRAPH_TYPES = 7;
    private static final int ACTIVITY_EDIT_FILTERS = 8;
    private static final int ACTIVITY_SHOW_PREFERENCES = 9;
    private static final int ACTIVITY_EDIT_SORT_OPTIONS = 10;
    private static final int ACTIVITY_MANAGE_SHEETS = 11;
    private static final int ACTIVITY_MACRO_MANAGER = 12;

    private static final int DIALOG_ID_PARSE_ERROR = 1;
    private static final int DIALOG_ID_FEATURE_MODE_NOT_SUPPORTED = 2;
    private static final int DIALOG_ID_INPUT_SAVE = 3;
    private static final int DIALOG_ID_MUST_DETATCH_FIRST = 4;
    private static final int DIALOG_ID_CONFIRM_SAVE_ERROR = 5;
    private static final int DIALOG_ID_FILE_ALREADY_EXISTS = 6;
    private static final int DIALOG_ID_LICENCE_NOT_VALID = 7;
    private static final int DIALOG_ID_VALIDATION_MESSAGE = 8;
    private static final int DIALOG_ID_EXTERNAL_STORAGE_REQUIRED = 10;
    private static final int DIALOG_ID_NO_PDF_READER_FOUND = 11;
    private static final int DIALOG_ID_SAVE_BEFORE_EXIT = 12;
    private static final int DIALOG_ID_SAVE_BEFORE_QUIT = 13;
    private static final int DIALOG_ID_EXCEPTION = 14;
    private static final int DIALOG_ID_CONFIRM_CLEAR_UNLOCKED_CELLS = 15;

    private static final int STARTED_ACTIVITY_PDF_CONVERTER = 6;

    /**
     * Intents with these mime types are redirected to the CSV converter instead of being opened
     * here.
     */
    private static final String[] csvTypeList = new String[]{"text/csv", "text/tsv", "text/anytext", "text/comma-separated-values", "text/tab-separated-values", "text/plain"};
    private static final List<String> CSV_TYPES = Arrays.asList(csvTypeList);

    private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    private WorkbookAndroidView mWkbView;


    /**
     * These views are hidden by the auto-hide loop in hideControlsAfterDelay.
     */
    private static final int[] TRANSIENT_BUTTONS = new int[]{R.id.btn_sort, R.id.btn_grid, R.id.btn_filters, R.id.btn_arrow_up, R.id.btn_arrow_down, R.id.btn_arrow_left, R.id.btn_arrow_right};

    private static final int[] TRANSIENT_BUTTONS_ARROWS = new int[]{R.id.btn_arrow_up, R.id.btn_arrow_down, R.id.btn_arrow_left, R.id.btn_arrow_right};

    private static final int[] FORMULA_BUTTONS = new int[]{R.id.formula_plus, R.id.formula_plus, R.id.formula_minus, R.id.formula_divide, R.id.formula_multiply, R.id.formula_dolars, R.id.formula_ptv, R.id.formula_comma, R.id.formula_2_dots, R.id.formula_apostrophe, R.id.formula_double_apostrophe, R.id.formula_parent_open, R.id.formula_parent_close};

    private LinearLayout mSingleCellEditFeatures;

    private ImageButton mBtnEditFunctions;
    private ImageButton mBtnEditFormula;
    private TextView mCellId;
    private TextView mCellsId;
    private EditText mCellValue;
    private View mEditPanelOneCell;
    private View mEditPanelRangeSelection;
    private View mEditPanelRangeEdit;
    private View mEditPanelFormula;

    private boolean mHandlingKeycodeEnter;
    private ListView mListViewFilter;
    protected PanelMode mPanelMode = PanelMode.NONE;
    private Handler mHandler;

    private String mLastValidationMsg;

    private ToggleButton mToggleDataTypeText;
    private ToggleButton mToggleDataTypeNumeric;
    private ToggleButton mToggleDataTypeDateTime;
    private ToggleButton mToggleDataTypeFormula;

    private LicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;

    private ZoomControls mZoomControls;

    private List<String> mFilteredValues = new ArrayList<String>();

    protected ExcelViewerApplication getApp() {
        return (ExcelViewerApplication) getApplication();
    }

    @Override
    public void onCreate(final Bundle paramBundle) {
        super.onCreate(paramBundle);

        ExcelViewerApplication app = getApp();
        if (!app.isShowTitle()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // In this branch the activity hands off and finishes without inflating the layout, so none
        // of the view fields are set.
        if (app.isFreeVersion() || app.isOldViewerPref()) {
            reopenWithOldViewer();
            finish();
        } else {
            // Without intent data nothing is inflated and nothing is loaded.
            if ((getIntent() != null) && (getIntent().getData() != null)) {

                String mimetype = getMimeType();
                // Mime types in CSV_TYPES are forwarded to CSVConvertActivity with the same data
                // and type, and this activity finishes.
                if (CSV_TYPES.contains(mimetype)) {
                    Intent i = new Intent(this, CSVConvertActivity.class);
                    i.setDataAndType(getIntent().getData(), mimetype);
                    startActivity(i);
                    finish();

                } else {

                    // The licence check runs only for the pro version.
                    if (app.isProVersion()) {
                        checkLicenceIsValid();
                    }

                    setContentView(R.layout.e_cell_view);

                    // This must run first: the later prepare steps and preparePanelMode
                    // dereference the fields it sets.
                    prepareInstanceReferences();
                    prepareButtonEvents();
                    prepareButtonEventsFormulaEdit();
                    prepareButtonsToggleEvents();
                    preparePanelMode(PanelMode.NONE);
                    prepareZoomControls();
                    prepareNavigationButtons();
                    prepareFiltersButton();
                    prepareSortButton();
                    prepareGridButton();

                    // Loading is posted rather than run inline, so onCreate returns and the layout
                    // is shown before parsing starts. mHandler must already be assigned at this
                    // point.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadWkb(paramBundle);
                        }
                    }, 100L);

                    // Must follow prepareZoomControls, because it reads mZoomControls straight
                    // away.
                    hideControlsAfterDelay();
                }
            }
        }
    }

    /**
     * GONE removes the panel from the layout entirely, rather than leaving empty space.
     */
    private void showOrHideButtonsDataType() {
        ExcelViewerApplication app = getApp();
        View panel = findViewById(R.id.panel_data_types);
        if (app.isEditModeHideButtonsDataType()) {
            panel.setVisibility(View.GONE);
        } else {
            panel.setVisibility(View.VISIBLE);
        }
    }

    private void showOrHideButtonsFeatures() {
        ExcelViewerApplication app = getApp();
        View panel = findViewById(R.id.panel_features);
        if (app.isEditModeHideButtonsFeature()) {
            panel.setVisibility(View.GONE);
        } else {
            panel.setVisibility(View.VISIBLE);
        }
    }

    private Date lastTouchEvent;

    /**
     * Reschedules itself every 3 seconds without condition, so once started it keeps polling for
     * as long as the handler runs it. Controls are hidden only after 3 seconds pass with no
     * recorded zoom click.
     */
    protected void hideControlsAfterDelay() {
        if (mZoomControls.getVisibility() == View.VISIBLE) {
            // If no zoom click has been recorded yet, visible controls are hidden on the first
            // check.
            if (lastTouchEvent == null) {
                mZoomControls.setVisibility(View.INVISIBLE);

                changeViewsVisibility(View.INVISIBLE, TRANSIENT_BUTTONS);
            } else {
                long diff = new Date().getTime() - lastTouchEvent.getTime();

                // Integer division: any gap of 3000 ms or more gives at least 1 and hides the
                // controls. For example, 2999 ms gives 0 and keeps them visible, while 3000 ms
                // gives 1.
                if ((diff / 3000) >= 1) {
                    mZoomControls.setVisibility(View.INVISIBLE);

                    changeViewsVisibility(View.INVISIBLE, TRANSIENT_BUTTONS);
                }
            }
        }

        mHandler.postDelayed(new Runnable() {
            public void run() {
                hideControlsAfterDelay();
            }
        }, 3000L);
    }

    private void prepareZoomControls() {
        mZoomControls = new ZoomControls(this);
        // Starts hidden; the auto-hide loop only hides it and never shows it.
        mZoomControls.setVisibility(View.INVISIBLE);

        LinearLayout zoomLayout = (LinearLayout) findViewById(R.id.layout_zoom);
        zoomLayout.addView(mZoomControls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each zoom click records the time, so the auto-hide loop waits another 3 seconds.
                lastTouchEvent = new Date();
                doZoomOut();
            }
        });
        mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                lastTouchEvent = new Date();
                doZoomIn();
            }
        });
    }

    /**
     * Every id must resolve in the current layout; otherwise setVisibility throws
     * NullPointerException.
     */
    private void changeViewsVisibility(int visibility, int ids[]) {
        for (int i = 0; i < ids.length; i++) {
            View view = findViewById(ids[i]);
            view.setVisibility(visibility);
        }
    }

    /**
     * These keys must match the ones read back in loadWkbFromSavedInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("rowToFreeze", mWkbView.getRowToFreeze());
        outState.putInt("colToFreeze", mWkbView.getColToFreeze());
        outState.putInt("x", mWkbView.getX_2());
        outState.putInt("y", mWkbView.getY_2());
        outState.putFloat("scaleFactor", mWkbView.getScaleFactor());
        outState.putInt("sheet", mWkbView.getWorksheetToDisplay());

        ExcelViewerApplication app = getApp();
        // The cast to InMemoryWorkbookBin makes the workbook parcelable. Any other workbook type
        // held by the app throws ClassCastException here.
        outState.putParcelable("wkb", (InMemoryWorkbookBin) app.getInMemoryWorkbook());
        outState.putBoolean("changed", app.isChanges());
    }

    protected void loadWkb(final Bundle paramBundle) {
        // The thread's context class loader is set to the one that loaded the workbook model
        // before any loading begins.
        ClassLoader classLoader = InMemoryWorkbook.class.getClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);

        getApp().setWorking(true);

        mWkbView.reset();

        try {
            if (paramBundle != null) {
                try {
                    loadWkbFromSavedInstanceState(paramBundle);

                } catch (Exception e) {
                    loadWkbFromScratch();

                }
            } else {
                loadWkbFromScratch();

            }
        } catch (Exception err) {
            showException(err);

        } finally {
            // The working flag is cleared even when loading fails.
            getApp().setWorking(false);
        }

        // Runs after failures as well; refreshTitle tolerates a null workbook.
        refreshTitle();
    }

    private void loadWkbFromSavedInstanceState(final Bundle paramBundle) throws IOException {
        // Restores the standard saved state from the same bundle, because restoring happens inside
        // the delayed load.
        super.onRestoreInstanceState(paramBundle);

        ExcelViewerApplication app = getApp();

        InMemoryWorkbookBin wkb = (InMemoryWorkbookBin) paramBundle.getParcelable("wkb");
        // A bundle without a workbook is handled like a first start.
        if (wkb == null) {
            loadWkbFromScratch();

        } else {
            app.setInMemoryWorkbook(wkb);
            app.setChanges(paramBundle.getBoolean("changed"));

            // If the bundle has no mode, null is passed. preparePanelMode then matches no branch
            // and leaves panel visibility unchanged.
            preparePanelMode((PanelMode) paramBundle.getSerializable("mPanelMode"));
            mWkbView.setWorksheetToDisplay(paramBundle.getInt("sheet"));
            // The sheet index must be set before init. Position, frozen panes and scale are
            // applied after init, then ajustZoom.
            mWkbView.init(ExcelViewerActivity.this);

            mWkbView.setX(paramBundle.getInt("x"));
            mWkbView.setY(paramBundle.getInt("y"));
            mWkbView.setRowToFreeze(paramBundle.getInt("rowToFreeze"));
            mWkbView.setColToFreeze(paramBundle.getInt("colToFreeze"));
            mWkbView.setScaleFactor(paramBundle.getFloat("scaleFactor"));
            mWkbView.ajustZoom();
        }
    }

    private void loadWkbFromScratch() throws IOException {
        ExcelViewerApplication app = getApp();

        File fileToProcess = initFileToProcess();
        InMemoryWorkbook wkb = constructInMemoryWorkbook(fileToProcess);

        reEvaluateFormula();

        app.setInMemoryWorkbook(wkb);

        mWkbView.setWorksheetToDisplay(0);
        mWkbView.init(ExcelViewerActivity.this);

        mWkbView.setX(0);
        mWkbView.setY(0);
        // The initial scale preference is a percentage; for example, 150 becomes a factor of 1.5f.
        mWkbView.setScaleFactor(app.getInitialScale() / 100f);
        mWkbView.ajustZoom();
    }

    private void refreshTitle() {
        ExcelViewerApplication app = getApp();
        if (app.isShowTitle()) {
            String fullFilename = app.extractFilenameFromIntentData(getIntent());
            String title = FilenameUtils.getName(fullFilename);
            // The filename is kept only if it contains ".xl", as in "book.xls" or "book.xlsx";
            // otherwise only the sheet name is shown.
            if (title.indexOf(".xl") == -1) {
                title = "";
            }

            InMemoryWorkbook wkb = app.getInMemoryWorkbook();
            if (wkb != null) {
                Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
                title += " [" + sheet.getSheetName() + "]";
            } else {
                if (StringUtils.isBlank(title)) {
                    title = getString(R.string.step_parsing_rows);
                } else {
                    title += "";
                }
            }

            // When rows are filtered, the title is prefixed with visible / total rows. For
            // example, with 100 rows and 30 filtered the prefix is "70 / 100 - ".
            if ((wkb != null) && (!wkb.getFilteredRows().isEmpty())) {
                Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
                int maxRow = sheet.getLastRowNum();
                int maxCol = wkb.getMaxColIndex(sheet);
                SheetArea sheetArea = new SheetArea(0, maxRow, 0, maxCol);

                String filteredTxt = Integer.toString(sheetArea.getNbRows() - wkb.getFilteredRows().size()) + " / " + sheetArea.getNbRows();
                title = filteredTxt + " - " + title;
            }

            setTitle(title);
        }
    }

    /**
     * At most one of the four edit panels is visible; NONE hides them all, and an unknown mode
     * changes nothing.
     */
    protected void preparePanelMode(PanelMode mode) {
        mPanelMode = mode;
        if (mode == PanelMode.SINGLE_CELL_EDIT) {
            mEditPanelOneCell.setVisibility(View.VISIBLE);
            mEditPanelRangeSelection.setVisibility(View.GONE);
            mEditPanelRangeEdit.setVisibility(View.GONE);
            mEditPanelFormula.setVisibility(View.GONE);

        } else if (mode == PanelMode.RANGE_SELECTION) {
            mEditPanelOneCell.setVisibility(View.GONE);
            mEditPanelRangeSelection.setVisibility(View.VISIBLE);
            mEditPanelRangeEdit.setVisibility(View.GONE);
            mEditPanelFormula.setVisibility(View.GONE);

        } else if (mode == PanelMode.RANGE_CELLS_EDIT) {
            mEditPanelOneCell.setVisibility(View.GONE);
            mEditPanelRangeSelection.setVisibility(View.GONE);
            mEditPanelRangeEdit.setVisibility(View.VISIBLE);
            mEditPanelFormula.setVisibility(View.GONE);

        } else if (mode == PanelMode.NONE) {
            mEditPanelOneCell.setVisibility(View.GONE);
            mEditPanelRangeSelection.setVisibility(View.GONE);
            mEditPanelRangeEdit.setVisibility(View.GONE);
            mEditPanelFormula.setVisibility(View.GONE);

        } else if (mode == PanelMode.FORMULA_EDIT) {
            mEditPanelOneCell.setVisibility(View.GONE);
            mEditPanelRangeSelection.setVisibility(View.GONE);
            mEditPanelRangeEdit.setVisibility(View.GONE);
            mEditPanelFormula.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The four toggles behave as a radio group: after any click exactly one is checked.
     * Re-clicking the checked toggle leaves it checked, because setChecked(true) overrides the
     * toggle-off.
     */
    protected void prepareButtonsToggleEvents() {
        mToggleDataTypeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mToggleDataTypeText.setChecked(true);
                mToggleDataTypeNumeric.setChecked(false);
                mToggleDataTypeDateTime.setChecked(false);
                mToggleDataTypeFormula.setChecked(false);

                prepareInputClass();
            }
        });

        mToggleDataTypeNumeric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mToggleDataTypeNumeric.setChecked(true);
                mToggleDataTypeText.setChecked(false);
                mToggleDataTypeDateTime.setChecked(false);
                mToggleDataTypeFormula.setChecked(false);

                prepareInputClass();
            }
        });

        mToggleDataTypeDateTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mToggleDataTypeDateTime.setChecked(true);
                mToggleDataTypeText.setChecked(false);
                mToggleDataTypeNumeric.setChecked(false);
                mToggleDataTypeFormula.setChecked(false);

                prepareInputClass();
            }
        });

        mToggleDataTypeFormula.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mToggleDataTypeFormula.setChecked(true);
                mToggleDataTypeText.setChecked(false);
                mToggleDataTypeNumeric.setChecked(false);
                mToggleDataTypeDateTime.setChecked(false);

                prepareInputClass();
            }
        });

        showOrHideButtonsDataType();
    }

    /**
     * Sets the keyboard input type from the checked data-type toggle. The function and formula
     * buttons are hidden first and shown again only in formula mode, unless the preference hides
     * them. With no toggle checked, plain text input is used.
     */
    private void prepareInputClass() {

        ExcelViewerApplication app = getApp();

        int inputTypeFlags = InputType.TYPE_CLASS_TEXT;

        mBtnEditFunctions.setVisibility(View.GONE);
        mBtnEditFormula.setVisibility(View.GONE);

        if (mToggleDataTypeText.isChecked()) {
            inputTypeFlags = InputType.TYPE_CLASS_TEXT;
            mCellValue.setHint("");

        } else if (mToggleDataTypeDateTime.isChecked()) {
            inputTypeFlags = InputType.TYPE_CLASS_DATETIME;
            mCellValue.setHint(R.string.validation_edit_date_format);

        } else if (mToggleDataTypeFormula.isChecked()) {
            inputTypeFlags = InputType.TYPE_CLASS_TEXT;

            if (!app.isEditModeHideExcelFunctionsButton()) {
                mBtnEditFunctions.setVisibility(View.VISIBLE);
                mBtnEditFormula.setVisibility(View.VISIBLE);
            }
            mCellValue.setHint("");

        } else if (mToggleDataTypeNumeric.isChecked()) {
            // The signed and decimal flags allow entering values such as "-3.5".
            inputTypeFlags = InputType.TYPE_CLASS_NUMBER;
            inputTypeFlags |= InputType.TYPE_NUMBER_FLAG_SIGNED;
            inputTypeFlags |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
            mCellValue.setHint("");

        }

        mCellValue.setInputType(inputTypeFlags);
    }
}
