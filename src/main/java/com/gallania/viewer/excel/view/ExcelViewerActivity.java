/*
 * Hosts an editable spreadsheet screen. It turns the incoming intent data into a workbook held by
 * the application object, shows it in a custom sheet view, and routes taps, keys, toolbar buttons,
 * menus and child-screen results into edits of that workbook. Free builds and the old-viewer
 * preference hand the intent to another viewer, and CSV-typed data goes to a converter, before any
 * layout is set. Most edits read the selected cell from the hint of the cell-id label and the
 * selected range from corner cells stored in the application; they then change the Apache POI
 * model, set the application's changes flag, re-evaluate formulas and repaint the view. The panel
 * mode field decides which edit panel is visible and whether an action targets one cell or the
 * range, while dialogs are built by id in onCreateDialog and child-screen results come back by
 * request code in onActivityResult.
 */
package com.gallania.viewer.excel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ZoomControls;
import bsh.Interpreter;
import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.InMemoryWorkbookBin;
import com.dradenia.tags.workbook.model.SheetArea;
import com.dradenia.utils.MemoryUtils;
import com.gallania.googleapi.ConvertionConfirmActivity;
import com.gallania.googleapi.DocGoogleApiInfos;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.convertionmodel.SheetConvertionInfos;
import com.gallania.viewer.excel.convertionmodel.WorkbookConvertionInfos;
import com.gallania.viewer.excel.filters.ExcelFilter;
import com.gallania.viewer.excel.filters.ExcelFiltersListActivity;
import com.gallania.viewer.excel.filters.IFilter;
import com.gallania.viewer.excel.sheetnames.SheetsListActivity;
import com.gallania.viewer.excel.sort.ExcelSortListActivity;
import com.gallania.viewer.excel.view.applyer.CellBackgroundColorApplyer;
import com.gallania.viewer.excel.view.applyer.CellBordersStyleApplyer;
import com.gallania.viewer.excel.view.applyer.DataFormatApplyer;
import com.gallania.viewer.excel.view.applyer.DateFormulaInsertApplyer;
import com.gallania.viewer.excel.view.applyer.DateInsertApplyer;
import com.gallania.viewer.excel.view.applyer.DeleteApplyer;
import com.gallania.viewer.excel.view.applyer.FontBoldApplyer;
import com.gallania.viewer.excel.view.applyer.FontBoldToggleApplyer;
import com.gallania.viewer.excel.view.applyer.FontColorApplyer;
import com.gallania.viewer.excel.view.applyer.FontItalicApplyer;
import com.gallania.viewer.excel.view.applyer.FontItalicRemoverApplyer;
import com.gallania.viewer.excel.view.applyer.FontItalicToggleApplyer;
import com.gallania.viewer.excel.view.applyer.FontUnboldApplyer;
import com.gallania.viewer.excel.view.applyer.FormulaApplyer;
import com.gallania.viewer.excel.view.applyer.ICellChangeApplyer;
import com.gallania.viewer.excel.view.applyer.MultipleCellAttributesChangesApplyer;
import com.gallania.viewer.excel.view.applyer.MultipleFontAttributesChangesApplyer;
import com.gallania.viewer.excel.view.applyer.ParagraphAlignApplyer;
import com.gallania.viewer.excel.view.applyer.UnmergeApplyer;
import com.gallania.viewer.excel.view.applyer.ValueApplyer;
import com.gallania.viewer.excel.view.applyer.WholeStyleApplyer;
import com.gallania.viewer.excel.view.applyer.WordWrapToggleApplyer;
import com.gallania.viewer.excel.view.chart.ParametersBarChart;
import com.gallania.viewer.excel.view.chart.ParametersLineChart;
import com.gallania.viewer.excel.view.chart.ParametersPieChart;
import com.gallania.viewer.excel.view.chart.PickGraphTypeActivity;
import com.gallania.viewer.excel.view.macros.MacrosFileSelectorActivity;
import com.gallania.viewer.excel.view.validator.DateTimeValidator;
import com.gallania.viewer.excel.view.validator.FormulaValidator;
import com.gallania.viewer.excel.view.validator.IDataValidator;
import com.gallania.viewer.excel.view.validator.NumberValidator;
import com.gallania.viewer.excel.view.validator.TextValidator;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.ByteArrayOutputStream;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.IntRange;
import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

/**
 * Excel viewer activity. Among others, it wires the click listeners of the
 * toolbar buttons to their actions (editing, formatting, clipboard, rows and
 * columns, macros and special features).
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class ExcelViewerActivity extends Activity {
    private static final String TAG = "*** e-Droid-Cell-Activity";

    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    // Request codes passed to startActivityForResult. onActivityResult switches on them, so a
    // screen whose result needs different handling needs its own value, and a new code must avoid
    // every value already in use, including the request ids declared next to the dialog ids.
    private static final int ACTIVITY_SHOW_PREF_FONTS = 0;
    private static final int ACTIVITY_SHOW_PREF_FOREGROUND_COLOR = 1;
    private static final int ACTIVITY_SHOW_FUNCTIONS_REFERENCE = 2;
    private static final int ACTIVITY_SHOW_PREF_BORDERS = 3;
    private static final int ACTIVITY_SHOW_PREF_BORDERS_STYLE = 4;
    private static final int ACTIVITY_SHOW_PREF_BACKGROUND_COLOR = 5;
    // The value 6 is taken by STARTED_ACTIVITY_PDF_CONVERTER below, so this numbering steps over
    // it.
    private static final int ACTIVITY_SHOW_GRAPH_TYPES = 7;
    private static final int ACTIVITY_EDIT_FILTERS = 8;
    // 9, 10 and 11 equal PREFERENCES_REQUEST_ID, SORTING_REQUEST_ID and WORKSHEET_REQUEST_ID,
    // which are the names used when those screens are started and when their results are handled.
    private static final int ACTIVITY_SHOW_PREFERENCES = 9;
    private static final int ACTIVITY_EDIT_SORT_OPTIONS = 10;
    private static final int ACTIVITY_MANAGE_SHEETS = 11;
    private static final int ACTIVITY_MACRO_MANAGER = 12;

    private static final int STARTED_ACTIVITY_PDF_CONVERTER = 6;

    // MIME types that onCreate sends to CSVConvertActivity instead of opening the data here. The
    // test is an exact, case-sensitive List.contains on the intent type or the resolved type.
    private static final String[] csvTypeList = new String[]{"text/csv", "text/tsv", "text/anytext", "text/comma-separated-values", "text/tab-separated-values", "text/plain"};
    private static final List<String> CSV_TYPES = Arrays.asList(csvTypeList);

    private static final byte[] SALT = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Custom sheet view found in prepareInstanceReferences. It stays null when onCreate left
    // early, and the lifecycle methods test for that.
    private WorkbookAndroidView mWkbView;


    // Overlay buttons that onTouchEvent shows, each subject to its own preference, and that
    // hideControlsAfterDelay hides together once three seconds have passed since the last touch.
    private static final int[] TRANSIENT_BUTTONS = new int[]{R.id.btn_sort, R.id.btn_grid, R.id.btn_filters, R.id.btn_arrow_up, R.id.btn_arrow_down, R.id.btn_arrow_left, R.id.btn_arrow_right};

    // The four arrow buttons alone. onTouchEvent shows them only when navigation buttons are
    // enabled in the preferences.
    private static final int[] TRANSIENT_BUTTONS_ARROWS = new int[]{R.id.btn_arrow_up, R.id.btn_arrow_down, R.id.btn_arrow_left, R.id.btn_arrow_right};

    // Buttons of the formula panel whose caption text is inserted at the caret.
    // prepareButtonEventsFormulaEdit casts each one to Button, so every id listed here must be a
    // Button in the layout.
    private static final int[] FORMULA_BUTTONS = new int[]{R.id.formula_plus, R.id.formula_plus, R.id.formula_minus, R.id.formula_divide, R.id.formula_multiply, R.id.formula_dolars, R.id.formula_ptv, R.id.formula_comma, R.id.formula_2_dots, R.id.formula_apostrophe, R.id.formula_double_apostrophe, R.id.formula_parent_open, R.id.formula_parent_close};

    // Panel of single-cell edit features. It swaps places with the auto-complete suggestion list
    // in toggleVisibilityListViewFilter.
    private LinearLayout mSingleCellEditFeatures;

    // Functions-reference and formula-panel buttons. prepareInputClass hides both on every call
    // and shows them again only for the formula data type.
    private ImageButton mBtnEditFunctions;
    private ImageButton mBtnEditFormula;
    // Label of the cell being edited. Its text is the displayed reference, and its hint is the
    // internal cell id that findCellAt and most edit actions read.
    private TextView mCellId;
    // Label holding the selected-range message that doCompleteRangeSelection fills in.
    private TextView mCellsId;
    // Value box of the single-cell panel. commitChanges writes its text into the selected cell.
    private EditText mCellValue;
    // The four edit panels. preparePanelMode keeps at most one of them visible, and none in NONE
    // mode.
    private View mEditPanelOneCell;
    private View mEditPanelRangeSelection;
    private View mEditPanelRangeEdit;
    private View mEditPanelFormula;

    // Set for 800 ms after an ENTER commit, so the several key events of one press commit only
    // once.
    private boolean mHandlingKeycodeEnter;
    private ListView mListViewFilter;
    // Current edit state. Besides choosing the visible panel, it decides whether an action targets
    // the single cell or the stored range, and what a cell tap does in cellClicked. It is saved
    // and restored with the instance state.
    protected PanelMode mPanelMode = PanelMode.NONE;
    // Handler on which the delayed workbook load, the control-hiding loop and the ENTER guard
    // reset are posted. It is created in prepareInstanceReferences and is null before that.
    private Handler mHandler;

    // Message returned by the last failed validation. The invalid-input dialog reads it when the
    // dialog is built.
    private String mLastValidationMsg;

    // Data-type toggles. Their click listeners check the clicked one and clear the rest, and
    // getValidator and prepareInputClass read which one is checked.
    private ToggleButton mToggleDataTypeText;
    private ToggleButton mToggleDataTypeNumeric;
    private ToggleButton mToggleDataTypeDateTime;
    private ToggleButton mToggleDataTypeFormula;

    // License checker. It is created only for pro builds in checkLicenceIsValid and released in
    // onDestroy.
    private LicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;

    // Zoom buttons built in code by prepareZoomControls and added to the zoom layout. They are
    // shown on touch and hidden by the delayed loop.
    private ZoomControls mZoomControls;

    // Backing list of the suggestion adapter. onTextChanged clears it and refills it with the
    // values that match the typed prefix.
    private List<String> mFilteredValues = new ArrayList<String>();

    // Application object shared by this screen and the screens it starts. It holds the workbook,
    // the range corners, the changes flag, the source cell for style and formula copy, and the
    // preferences.
    protected ExcelViewerApplication getApp() {
        return (ExcelViewerApplication) getApplication();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ExcelViewerApplication app = getApp();
        // The title bar can only be removed before setContentView, so this request comes first.
        if (!app.isShowTitle()) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // Free builds and the old-viewer preference hand the intent to the other viewer and close
        // this screen. None of the layout below is set up in that case, which is why the lifecycle
        // methods test mWkbView for null.
        if (app.isFreeVersion() || app.isOldViewerPref()) {
            reopenWithOldViewer();
            finish();
        } else {
            // Without data in the intent nothing is set up, and the screen stays empty.
            if ((getIntent() != null) && (getIntent().getData() != null)) {

                // The intent's own type, or the type resolved from the data Uri when the intent
                // carries none. An exact match in CSV_TYPES diverts to the CSV converter.
                String mimetype = getMimeType();
                if (CSV_TYPES.contains(mimetype)) {
                    Intent i = new Intent(this, CSVConvertActivity.class);
                    i.setDataAndType(getIntent().getData(), mimetype);
                    startActivity(i);
                    finish();

                } else {

                    // Only pro builds start the asynchronous license check. Its callback may later
                    // show the not-licensed dialog while the screen is already in use.
                    if (app.isProVersion()) {
                        checkLicenceIsValid();
                    }

                    // The preparation steps below look up views by id, so the layout must be set
                    // first. prepareInstanceReferences must also run before the others, because
                    // they use the fields it fills and the handler it creates.
                    setContentView(R.layout.e_cell_view);

                    prepareInstanceReferences();
                    prepareButtonEvents();
                    prepareButtonEventsFormulaEdit();
                    prepareButtonsToggleEvents();
                    // Every edit panel starts hidden. A saved mode, if there is one, is applied
                    // later inside loadWkb.
                    preparePanelMode(PanelMode.NONE);
                    prepareZoomControls();
                    prepareNavigationButtons();
                    prepareFiltersButton();
                    prepareSortButton();
                    prepareGridButton();

                    // The load is posted 100 ms later, so it runs after onCreate has returned. The
                    // saved bundle is captured by the closure.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadWkb(savedInstanceState);
                        }
                    }, 100L);

                    // Starts the control-hiding loop, which reposts itself every 3 s.
                    hideControlsAfterDelay();
                }
            }
        }
    }

    // Shows or hides the data-type toggle panel according to the edit-mode preference. It runs
    // again through prepareButtonsToggleEvents after the preferences change.
    private void showOrHideButtonsDataType() {
        ExcelViewerApplication app = getApp();
        View panel = findViewById(R.id.panel_data_types);
        if (app.isEditModeHideButtonsDataType()) {
            panel.setVisibility(View.GONE);
        } else {
            panel.setVisibility(View.VISIBLE);
        }
    }

    // Shows or hides the special-features panel according to its preference. It runs again at the
    // end of prepareButtonEvents after the preferences change.
    private void showOrHideButtonsFeatures() {
        ExcelViewerApplication app = getApp();
        View panel = findViewById(R.id.panel_features);
        if (app.isEditModeHideButtonsFeature()) {
            panel.setVisibility(View.GONE);
        } else {
            panel.setVisibility(View.VISIBLE);
        }
    }

    // Time of the last touch or overlay button press. It is null until the first one, and in that
    // case the loop hides visible controls on its first pass.
    private Date lastTouchEvent;

    // Hides the zoom and overlay controls once at least 3 s have passed since the last touch, then
    // schedules itself again 3 s later. Controls therefore stay visible for between 3 and just
    // under 6 seconds after the last touch. Nothing happens while the zoom controls are already
    // invisible.
    protected void hideControlsAfterDelay() {
        if (mZoomControls.getVisibility() == View.VISIBLE) {
            if (lastTouchEvent == null) {
                mZoomControls.setVisibility(View.INVISIBLE);

                changeViewsVisibility(View.INVISIBLE, TRANSIENT_BUTTONS);
            } else {
                long diff = new Date().getTime() - lastTouchEvent.getTime();

                // Integer division. A gap of 2999 ms gives 0 and keeps the controls, while 3000 ms
                // or more gives at least 1 and hides them.
                if ((diff / 3000) >= 1) {
                    mZoomControls.setVisibility(View.INVISIBLE);

                    changeViewsVisibility(View.INVISIBLE, TRANSIENT_BUTTONS);
                }
            }
        }

        // Reposted on every pass, even when nothing was visible, so the loop keeps running.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                hideControlsAfterDelay();
            }
        }, 3000L);
    }

    // Creates the zoom controls in code and starts them invisible. Each press records the touch
    // time, so the hiding loop waits a full 3 s after it.
    private void prepareZoomControls() {
        mZoomControls = new ZoomControls(this);
        mZoomControls.setVisibility(View.INVISIBLE);

        LinearLayout zoomLayout = (LinearLayout) findViewById(R.id.layout_zoom);
        zoomLayout.addView(mZoomControls, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            public void onClick(View v) {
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

    // Applies one visibility to each listed view id. Every id must exist in the current layout,
    // because the result of findViewById is used without a null check.
    private void changeViewsVisibility(int visibility, int ids[]) {
        for (int i = 0; i < ids.length; i++) {
            View view = findViewById(ids[i]);
            view.setVisibility(visibility);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without intent data the sheet view was never set up, and there is nothing to keep.
        if (mWkbView == null) {
            return;
        }

        // Stores the view position, zoom, frozen row and column, sheet index and panel mode, plus
        // the whole workbook as a parcelable and the changes flag. loadWkbFromSavedInstanceState
        // reads the same keys back.
        outState.putInt("rowToFreeze", mWkbView.getRowToFreeze());
        outState.putInt("colToFreeze", mWkbView.getColToFreeze());
        outState.putInt("x", mWkbView.getXOffset());
        outState.putInt("y", mWkbView.getYOffset());
        outState.putFloat("scaleFactor", mWkbView.getScaleFactor());
        outState.putInt("sheet", mWkbView.getWorksheetToDisplay());
        outState.putSerializable("mPanelMode", mPanelMode);

        ExcelViewerApplication app = getApp();
        // The cast needs the application's workbook to be the binary implementation. This is the
        // type that constructInMemoryWorkbook and the restore path in this class store.
        outState.putParcelable("wkb", (InMemoryWorkbookBin) app.getInMemoryWorkbook());
        outState.putBoolean("changed", app.isChanges());
    }

    protected void loadWkb(final Bundle savedInstanceState) {
        // Points the thread's context class loader at the loader of the workbook model, so class
        // lookups made through the context loader during the load can resolve those classes.
        ClassLoader classLoader = InMemoryWorkbook.class.getClassLoader();
        Thread.currentThread().setContextClassLoader(classLoader);

        getApp().setWorking(true);

        // Clears the view's state before a workbook is attached again.
        mWkbView.reset();

        try {
            if (savedInstanceState != null) {
                try {
                    // A failing restore falls back to reading the file again, which drops the
                    // saved position and any unsaved edits held in the bundle.
                    loadWkbFromSavedInstanceState(savedInstanceState);

                } catch (Exception e) {
                    loadWkbFromScratch();

                }
            } else {
                loadWkbFromScratch();

            }
        } catch (Exception err) {
            showException(err);

        } finally {
            // Cleared in finally, so a failed load doesn't leave onKeyDown skipping its back-key
            // handling.
            getApp().setWorking(false);
        }

        refreshTitle();
    }

    private void loadWkbFromSavedInstanceState(final Bundle savedInstanceState) throws IOException {
        super.onRestoreInstanceState(savedInstanceState);

        ExcelViewerApplication app = getApp();

        InMemoryWorkbookBin wkb = (InMemoryWorkbookBin) savedInstanceState.getParcelable("wkb");
        // A bundle without a workbook parcel is treated like a fresh start.
        if (wkb == null) {
            loadWkbFromScratch();

        } else {
            app.setInMemoryWorkbook(wkb);
            app.setChanges(savedInstanceState.getBoolean("changed"));

            preparePanelMode((PanelMode) savedInstanceState.getSerializable("mPanelMode"));
            mWkbView.setWorksheetToDisplay(savedInstanceState.getInt("sheet"));
            // init comes after the sheet index so it works on the restored sheet. ajustZoom comes
            // last so it sees the restored scale.
            mWkbView.init(ExcelViewerActivity.this);

            mWkbView.setX(savedInstanceState.getInt("x"));
            mWkbView.setY(savedInstanceState.getInt("y"));
            mWkbView.setRowToFreeze(savedInstanceState.getInt("rowToFreeze"));
            mWkbView.setColToFreeze(savedInstanceState.getInt("colToFreeze"));
            mWkbView.setScaleFactor(savedInstanceState.getFloat("scaleFactor"));
            mWkbView.ajustZoom();
        }
    }

    private void loadWkbFromScratch() throws IOException {
        ExcelViewerApplication app = getApp();

        File fileToProcess = initFileToProcess();
        InMemoryWorkbook wkb = constructInMemoryWorkbook(fileToProcess);

        app.setInMemoryWorkbook(wkb);

        reEvaluateFormula();

        mWkbView.setWorksheetToDisplay(0);
        mWkbView.init(ExcelViewerActivity.this);

        mWkbView.setX(0);
        mWkbView.setY(0);
        // The preference holds a percentage, so a value of 150 becomes a scale factor of 1.5.
        mWkbView.setScaleFactor(app.getInitialScale() / 100f);
        mWkbView.ajustZoom();
    }

    private void refreshTitle() {
        ExcelViewerApplication app = getApp();
        if (app.isShowTitle()) {
            String fullFilename = app.extractFilenameFromIntentData(getIntent());
            String title = FilenameUtils.getName(fullFilename);
            // A file name that doesn't contain .xl is left out of the title, which then shows only
            // the sheet name.
            if (title.indexOf(".xl") == -1) {
                title = "";
            }

            InMemoryWorkbook wkb = app.getInMemoryWorkbook();
            if (wkb != null) {
                // The sheet index comes from the application's displayed sheet, which
                // doSelectSheet keeps in step with the view.
                Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
                title += " [" + sheet.getSheetName() + "]";
            } else {
                if (StringUtils.isBlank(title)) {
                    title = getString(R.string.step_parsing_rows);
                } else {
                    title += "";
                }
            }

            // With filters active, the title starts with the number of unfiltered rows over the
            // row count of the area from row 0 to the last row. With 10 filtered rows in an area
            // of 50 rows, it starts with 40 / 50.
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

    // Records the mode and makes its panel the only visible one, while NONE hides all four. A null
    // mode is stored but changes no visibility.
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

    // Makes the four data-type toggles behave as a single choice. A click checks the clicked
    // toggle, even one that was already checked, and clears the others; the keyboard type of the
    // value box then follows.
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

    // Sets the keyboard type of the value box from the checked toggle. Text and formula use plain
    // text, date-time uses the datetime class with a format hint, and numeric uses a signed
    // decimal number keyboard. With no toggle checked it stays on plain text.
    private void prepareInputClass() {

        ExcelViewerApplication app = getApp();

        int inputTypeFlags = InputType.TYPE_CLASS_TEXT;

        // Both are hidden first, so only the formula branch can show them again.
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

            // Even for formulas, the preference can keep both buttons hidden.
            if (!app.isEditModeHideExcelFunctionsButton()) {
                mBtnEditFunctions.setVisibility(View.VISIBLE);
                mBtnEditFormula.setVisibility(View.VISIBLE);
            }
            mCellValue.setHint("");

        } else if (mToggleDataTypeNumeric.isChecked()) {
            inputTypeFlags = InputType.TYPE_CLASS_NUMBER;
            inputTypeFlags |= InputType.TYPE_NUMBER_FLAG_SIGNED;
            inputTypeFlags |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
            mCellValue.setHint("");

        }

        mCellValue.setInputType(inputTypeFlags);
    }

    private void prepareInstanceReferences() {
        // Length of the ENTER guard. A second ENTER within 800 ms of a commit is consumed without
        // committing.
        final int delayMsec = 800;
        mWkbView = (WorkbookAndroidView) findViewById(R.id.panelview);

        mCellId = (TextView) findViewById(R.id.cell_id);
        mCellsId = (TextView) findViewById(R.id.cells_id);
        mCellValue = (EditText) findViewById(R.id.cell_value);

        mCellValue.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean isEventConsumed = false;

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
                        mHandler.postDelayed(doWorkRunnable, delayMsec);
                    }
                    // ENTER is consumed even while guarded, so the box never receives a newline.
                    isEventConsumed = true;
                }

                return isEventConsumed;
            }
        });
        mCellValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean isEventConsumed = false;

                // Only the Next action commits. Done and other actions fall through to the default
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

        // The handler must exist before onCreate posts the delayed load and starts the hiding
        // loop.
        mHandler = new ConvertionHandler(this);
        prepareInstanceReferencesForAutoComplete();
    }

    // Wires the suggestion list. Typing in the value box searches the same column for values that
    // start with the typed text, and tapping a suggestion copies it into the box and hides the
    // list. Suggestions appear only in pro builds with the auto-complete preference on.
    private void prepareInstanceReferencesForAutoComplete() {
        final ExcelViewerApplication app = getApp();
        mSingleCellEditFeatures = (LinearLayout) findViewById(R.id.edit_panel2);
        mListViewFilter = (ListView) findViewById(R.id.listViewFilter);
        mListViewFilter.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1, mFilteredValues));

        mListViewFilter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                // The row view of simple_list_item_1 is a TextView, so its text is the chosen
                // value.
                String newValue = ((TextView) v).getText().toString();
                mCellValue.setText(newValue);
                // The caret goes to the end, so typing continues after the accepted value.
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

                // The hint is the selected cell's id. Without one, no cell is being edited and no
                // lookup is made.
                if ((mCellId != null) && (mCellId.getHint() != null)) {
                    if (app.isAutoCompleteMode() && app.isProVersion()) {
                        String id = mCellId.getHint().toString();
                        ExcelViewerApplication app = getApp();
                        InMemoryWorkbook wkb = app.getInMemoryWorkbook();
                        Cell c = app.findCellAt(id);
                        // Plain numbers and booleans get no suggestions; see
                        // isCellTypeAutoCompleteSupported.
                        if (!isCellTypeAutoCompleteSupported(c)) {
                            toggleVisibilityListViewFilter(false);
                        } else {

                            String txt = mCellValue.getText().toString();
                            String modelValue = wkb.getCellValueForEditMode(c);
                            // Text equal to the cell's current value, ignoring case, shows
                            // nothing. This also keeps the list hidden right after doEditCell
                            // loads a value into the box.
                            if (!txt.equalsIgnoreCase(modelValue)) {
                                // Finds up to 20 potential values in range limited to 100 thousands rows
                                int textlength = txt.length();
                                Sheet sheet = c.getSheet();
                                // Case-insensitive sorted set. Values that differ only in case
                                // collapse into one entry, listed in alphabetical order.
                                Set<String> values = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
                                // The scan reads at most 100000 rows past the first one and stops
                                // at 20 distinct values. For a sheet spanning rows 0 to 250000,
                                // only rows 0 to 100000 are read.
                                int delta = sheet.getLastRowNum() - sheet.getFirstRowNum();
                                int maxDelta = Math.min(100000, delta);
                                for (int r = sheet.getFirstRowNum(); (r <= (sheet.getFirstRowNum() + maxDelta))
                                        && (values.size() != 20); r++) {
                                    Row row = sheet.getRow(r);
                                    if (row != null) {
                                        Cell aCell = row.getCell(c.getColumnIndex());
                                        if (aCell != null) {
                                            String value = wkb.getCellValueForEditMode(aCell);
                                            if (!values.contains(value)) {
                                                // A value must be non-blank and at least as long as
                                                // the typed text, which also keeps substring in
                                                // range. Typing ab matches Abc and ABD but not a. An
                                                // empty box matches every non-blank value, so
                                                // clearing a filled cell lists up to 20 values of
                                                // its column.
                                                if (!StringUtils.isBlank(value) && (textlength <= value.length())) {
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
                                    // A fresh adapter over the refilled list is set on every
                                    // change.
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

    // Swaps the suggestion list and the feature panel. Showing repeats the pro and preference
    // check, so callers can't show the list in other builds; hiding always brings back the feature
    // panel.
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

    // Numeric cells qualify only when they are date-formatted, booleans never qualify, and every
    // other type does. The cell must be non-null, because its type is read at once.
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

    // Bold on a range acts as one toggle for the whole range. When every cell is already bold the
    // range is unbolded; otherwise all cells become bold, so a mixed range turns fully bold first.
    protected void doApplyFontBold() {
        ExcelViewerApplication app = getApp();

        if (FontBoldApplyer.isAllCellBoldInRange(app, app.getLastRangeTopLeftCell(), app.getLastRangeBottomRightCell())) {
            applyChangesForRange(new FontUnboldApplyer());
        } else {
            applyChangesForRange(new FontBoldApplyer());
        }
    }

    // Runs a script file with the BeanShell interpreter. The script sees the application, this
    // activity, the workbook wrapper, the POI workbook and the displayed sheet as app, context,
    // wkbWrapper, workbook and sheet. Free builds do nothing.
    private void launchExternJavaScript(String fullFilename) {

        ExcelViewerApplication app = getApp();

        if (!app.isFreeVersion()) {

            InMemoryWorkbook wkb = app.getInMemoryWorkbook();
            Workbook workbook = wkb.getWorkbook();
            Sheet sheet = workbook.getSheetAt(getApp().getDisplayedSheet());

            // run the script
            String jsFile = FilenameUtils.getName(fullFilename);
            // A fresh interpreter per run, so no variable survives from one script to the next.
            Interpreter interpreter = new Interpreter();
            // The interpreter's error output is captured so its text can go into the error dialog.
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
                String jsCode = FileUtils.readFileToString(new File(fullFilename));

                // [3] evaluate the script
                interpreter.eval(jsCode);
            } catch (Exception e) {
                // Flushed and closed before the buffer is read, so everything the interpreter
                // wrote is included.
                errorPrintStream.flush();
                errorPrintStream.close();

                // The message starts with the script's file name followed by the captured error
                // output, and the original exception is kept as the cause.
                Exception ex = new Exception(jsFile + ": " + baos.toString(), e);
                app.setLastExceptionGui(ex);
                showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
            }
        }
    }

    // Range variant that repaints the view when done.
    protected void applyChangesForRange(ICellChangeApplyer applyer) {
        applyChangesForRange(applyer, true);
    }

    // Marks the workbook changed before applying, then reads the range corners from the
    // application. Both corners must have been set by a completed range selection, because they
    // are dereferenced here.
    protected void applyChangesForRange(ICellChangeApplyer applyer, boolean invalidateAfterChanges) {
        ExcelViewerApplication app = getApp();
        app.setChanges(true);

        int rowStartIdx = app.getLastRangeTopLeftCell().getRowIndex();
        int rowEndIdx = app.getLastRangeBottomRightCell().getRowIndex();
        int colStartIdx = app.getLastRangeTopLeftCell().getColumnIndex();
        int colEndIdx = app.getLastRangeBottomRightCell().getColumnIndex();
        applyChangesForRange(applyer, rowStartIdx, rowEndIdx, colStartIdx, colEndIdx);

        if (invalidateAfterChanges) {
            mWkbView.invalidate();
        }
    }

    // Applies the change to every cell of the inclusive rectangle, creating missing rows and cells
    // so empty areas can be formatted. Filtered rows are skipped whole, and in pro builds locked
    // cells are skipped one by one. Afterwards a single toast reports locked cells, or else
    // filtered rows. For rows 2 to 4 and columns 1 to 3 with row 3 filtered, six cells change.
    protected void applyChangesForRange(ICellChangeApplyer applyer, int rowStartIdx, int rowEndIdx, int colStartIdx, int colEndIdx) {

        ExcelViewerApplication app = getApp();
        InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        Workbook workbook = wkb.getWorkbook();
        Sheet sheet = workbook.getSheetAt(app.getDisplayedSheet());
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
                    if (app.isProVersion() && wkb.isCellLocked(cell)) {
                        atLeastOneCellLock = true;
                    } else {
                        // The false flag goes to the applyer unchanged; every cell and range call
                        // in this class passes the same value.
                        applyer.applyChangesToModel(app, cell, false);
                    }
                }
            }
        }
        if (atLeastOneCellLock) {
            Toast.makeText(this, getString(R.string.at_least_one_cell_is_locked), Toast.LENGTH_LONG).show();
        } else if (atLeastOneRowFiltered) {
            Toast.makeText(this, getString(R.string.at_least_one_row_filtered), Toast.LENGTH_LONG).show();
        }
    }
	// Wires every toolbar button of the single-cell and range panels. It runs again after the
	// preferences change, and each setOnClickListener replaces the earlier listener, so repeated
	// calls don't stack handlers. Buttons that open a child screen first load the selected cell's
	// attributes through the application, keyed by the cell id hint. onActivityResult then applies
	// the result to the cell or to the range according to the panel mode.
	private void prepareButtonEvents()
	{
		final ExcelViewerApplication app = getApp();
		// Helper for the confirmation and option dialogs that several buttons open.
		final ViewHelper viewHelper = new ViewHelper(this);
		// COMMON
		Button btnOk = (Button) this.findViewById(R.id.ok);
		btnOk.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Same commit as the ENTER key, but without the 800 ms guard.
				commitChanges();
			}
		});

		ImageButton btnSave = (ImageButton) this.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Saves directly only when a workbook is held in memory. Otherwise the
				// workbook-not-open dialog is shown instead.
				if (app.getInMemoryWorkbook() != null)
					ExcelViewerActivity.this.doSaveCurrentWorkbook();
				else
					ExcelViewerActivity.this.showDialog(ID_DIALOG_WKB_NOT_OPEN);

			}
		});

		// Same action as the save button. The range panel saves the whole workbook, not only the
		// range.
		ImageButton btnSaveRange = (ImageButton) this
				.findViewById(R.id.btn_save_range);
		btnSaveRange.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (app.getInMemoryWorkbook() != null)
					ExcelViewerActivity.this.doSaveCurrentWorkbook();
				else
					ExcelViewerActivity.this.showDialog(ID_DIALOG_WKB_NOT_OPEN);

			}
		});

		ImageButton btnRangeSelection = (ImageButton) this
				.findViewById(R.id.btn_range_selection);
		btnRangeSelection.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Switches to range selection. The next cell tap completes the range through
				// cellClicked.
				ExcelViewerActivity.this
						.preparePanelMode(PanelMode.RANGE_SELECTION);

			}
		});

		Button btnCancelRangeSel = (Button) this
				.findViewById(R.id.range_selection_cancel);
		btnCancelRangeSel.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Cancelling a range selection returns to single-cell editing of the current cell.
				ExcelViewerActivity.this
						.preparePanelMode(PanelMode.SINGLE_CELL_EDIT);
			}
		});

		Button btnRangeEditClose = (Button) this
				.findViewById(R.id.range_edit_close);
		btnRangeEditClose.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Closing range editing forgets the stored corners before hiding the panels.
				ExcelViewerActivity.this.unselectPreviousRange();
				ExcelViewerActivity.this.preparePanelMode(PanelMode.NONE);
			}
		});

		ImageButton btnEditFont = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_font);
		btnEditFont.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Loads the font attributes of the cell named by the hint, so the preference
				// screen starts from them.
				app.loadSelectedCellPreferencesFont(mCellId.getHint().toString());
				Intent i = new Intent(ExcelViewerActivity.this,
						OkCancelPreferences.class);
				i.putExtra("contentView_layout", R.xml.preferences_edit_font);
				// The request code is shared with the range font button, so a result from either
				// screen is handled the same way.
				startActivityForResult(i, ACTIVITY_SHOW_PREF_FONTS);
			}
		});

		ImageButton btnEditFontColor = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_font_color);
		btnEditFontColor.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				app.loadSelectedCellPreferencesFont(mCellId.getHint().toString());
				Intent i = new Intent(
						"com.gallania.colorpicker.PICK_COLOR_FOREGROUND");
				// The request code is shared by the single-cell and range foreground pickers. This
				// is an implicit action, so startActivityForResult throws
				// ActivityNotFoundException if no installed activity handles it.
				startActivityForResult(i, ACTIVITY_SHOW_PREF_FOREGROUND_COLOR);
			}
		});

		ImageButton btnEditFontColorRange = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_font_color);
		btnEditFontColorRange.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				app.loadSelectedCellPreferencesFont(mCellId.getHint().toString());
				Intent i = new Intent(
						"com.gallania.colorpicker.PICK_COLOR_FOREGROUND");
				startActivityForResult(i, ACTIVITY_SHOW_PREF_FOREGROUND_COLOR);
			}
		});

		ImageButton btnEditDateFmt = (ImageButton) this
				.findViewById(R.id.btn_edit_format_date);
		btnEditDateFmt.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The range date-format button below opens the same options.
				viewHelper.showDateFormatOptions();
			}
		});

		
		ImageButton btnWordWrap = (ImageButton) this
				.findViewById(R.id.btn_word_wrap);
		btnWordWrap.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The same toggle applyer serves the range button below, through
				// applyChangesForRange.
				applyChangesForCell(new WordWrapToggleApplyer());
			}
		});

		ImageButton btnWordWrapRange = (ImageButton) this
				.findViewById(R.id.btn_edit_range_word_wrap);
		btnWordWrapRange.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				applyChangesForRange(new WordWrapToggleApplyer());
			}
		});


		ImageButton btnMergeUnmerge = (ImageButton) this
				.findViewById(R.id.btn_merge_unmerge);
		btnMergeUnmerge.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Both merge buttons call mergeUnmerge. It merges in the range modes and unmerges
				// in single-cell mode.
				mergeUnmerge();
			}
		});

		ImageButton btnMergeUnmergeRange = (ImageButton) this
				.findViewById(R.id.btn_edit_range_merge_unmerge);
		btnMergeUnmergeRange.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mergeUnmerge();
			}
		});

		
		ImageButton btnEditDateFmtRange = (ImageButton) this
				.findViewById(R.id.btn_edit_range_format_date);
		btnEditDateFmtRange.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				viewHelper.showDateFormatOptions();
			}
		});

		ImageButton btnEditNumericFmt = (ImageButton) this
				.findViewById(R.id.btn_edit_format_numeric);
		btnEditNumericFmt.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				viewHelper.showNumericFormatOptions();
			}
		});

		ImageButton btnEditNumericFmtRange = (ImageButton) this
				.findViewById(R.id.btn_edit_range_format_numeric);
		btnEditNumericFmtRange.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				viewHelper.showNumericFormatOptions();
			}
		});

		ImageButton btnSpecialInsert = (ImageButton) this
				.findViewById(R.id.btn_special_insert);
		btnSpecialInsert.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Special insert is a pro feature. Free builds get the upgrade suggestion instead.
				if (app.isProVersion()) 
					viewHelper.confirmTypeOfSpecialInsert();
				else 
					app.suggestUpgradeToProVersion(R.string.free_limited, ExcelViewerActivity.this);
			}
		});
		

		ImageButton btnEditFontBold = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_font_bold);
		btnEditFontBold.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Single-cell bold and italic use toggle applyers, while the range buttons go
				// through doApplyFontBold and doApplyFontItalic, which decide once for the whole
				// range.
				applyChangesForCell(new FontBoldToggleApplyer());
			}
		});

		ImageButton btnEditFontItalic = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_font_italic);
		btnEditFontItalic.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				applyChangesForCell(new FontItalicToggleApplyer());
			}
		});

		ImageButton btnEditFontBoldRange = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_font_bold);
		btnEditFontBoldRange.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				doApplyFontBold();
			}
		});

		ImageButton btnEditFontItalicRange = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_font_italic);
		btnEditFontItalicRange.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				doApplyFontItalic();
			}
		});

		ImageButton btnEditRangeFont = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_font);
		btnEditRangeFont.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The range font screen is keyed by the same cell-reference hint and uses the same
				// request code as the single-cell font button.
				app.loadSelectedCellPreferencesFont(mCellId.getHint().toString());
				Intent i = new Intent(ExcelViewerActivity.this,
						OkCancelPreferences.class);
				i.putExtra("contentView_layout", R.xml.preferences_edit_font);
				startActivityForResult(i, ACTIVITY_SHOW_PREF_FONTS);
			}
		});

		mBtnEditFunctions.setOnClickListener(new OnClickListener() 
		{
		
			@Override
			public void onClick(View v) 
			{
				// The chosen function comes back in the function extra, and onActivityResult
				// inserts it at the caret of the active box.
				startActivityForResult(new Intent(ExcelViewerActivity.this, ExcelFunctionsView.class), ACTIVITY_SHOW_FUNCTIONS_REFERENCE);
			}
		}
				
		);

		mBtnEditFormula.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the formula panel, seeded with the text of the value box.
				showEditFormulaPanel();				
			}
		});

		
		// ALIGNMENT
		ImageButton btnParagraphAlignLeft = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_align_left);
		btnParagraphAlignLeft.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Single-cell alignment buttons. The range versions below apply the same alignment
				// to each unfiltered, unlocked cell.
				applyChangesForCell(new ParagraphAlignApplyer(
						HorizontalAlignment.LEFT));
			}
		});

		ImageButton btnParagraphAlignRight = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_align_right);
		btnParagraphAlignRight.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				applyChangesForCell(new ParagraphAlignApplyer(
						HorizontalAlignment.RIGHT));
			}
		});

		ImageButton btnParagraphAlignCenter = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_align_center);
		btnParagraphAlignCenter.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				applyChangesForCell(new ParagraphAlignApplyer(
						HorizontalAlignment.CENTER));
			}
		});

		ImageButton btnRngParagraphAlignLeft = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_align_left);
		btnRngParagraphAlignLeft.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				applyChangesForRange(new ParagraphAlignApplyer(
						HorizontalAlignment.LEFT));
			}
		});

		ImageButton btnRngParagraphAlignRight = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_align_right);
		btnRngParagraphAlignRight.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				applyChangesForRange(new ParagraphAlignApplyer(
						HorizontalAlignment.RIGHT));
			}
		});

		ImageButton btnRngParagraphAlignCenter = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_align_center);
		btnRngParagraphAlignCenter.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				applyChangesForRange(new ParagraphAlignApplyer(
						HorizontalAlignment.CENTER));
			}
		});

		// BORDERS and backgound
		ImageButton btnEditBorders = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_border_style);
		btnEditBorders.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Border and fill buttons load the cell's style attributes rather than its font
				// attributes.
				app.loadSelectedCellPreferences(mCellId.getHint().toString());
				Intent i = new Intent(ExcelViewerActivity.this,
						OkCancelPreferences.class);
				i.putExtra("contentView_layout",
						R.xml.preferences_edit_borders_styles);
				// The border styles request code is distinct from the borders layout one, although
				// both open OkCancelPreferences, so results can be told apart by code alone.
				startActivityForResult(i, ACTIVITY_SHOW_PREF_BORDERS_STYLE);
			}
		});
		
		ImageButton btnEditFillColor = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_cell_fill_color);
		btnEditFillColor.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				app.loadSelectedCellPreferences(mCellId.getHint().toString());
				Intent i = new Intent(
						"com.gallania.colorpicker.PICK_COLOR_BACKGROUND");
				// The request code is shared by the single-cell and range background pickers. As
				// with the foreground picker, the implicit action must resolve to an installed
				// activity.
				startActivityForResult(i, ACTIVITY_SHOW_PREF_BACKGROUND_COLOR);
			}
		});
		
		ImageButton btnEditBordersAndBackground = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_borders);
		btnEditBordersAndBackground.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				app.loadSelectedCellPreferences(mCellId.getHint().toString());
				Intent i = new Intent(ExcelViewerActivity.this,
						OkCancelPreferences.class);
				i.putExtra("contentView_layout", R.xml.preferences_edit_borders);
				// Opens the same preference screen class as the border-styles button, but with
				// another layout and another request code.
				startActivityForResult(i, ACTIVITY_SHOW_PREF_BORDERS);
			}
		});

		ImageButton btnEditBordersRng = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_border_style);
		btnEditBordersRng.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				app.loadSelectedCellPreferences(mCellId.getHint().toString());
				Intent i = new Intent(ExcelViewerActivity.this,
						OkCancelPreferences.class);
				i.putExtra("contentView_layout",
						R.xml.preferences_edit_borders_styles);
				startActivityForResult(i, ACTIVITY_SHOW_PREF_BORDERS_STYLE);
			}
		});
		
		ImageButton btnEditFillColorRng = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_cell_fill_color);
		btnEditFillColorRng.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				app.loadSelectedCellPreferences(mCellId.getHint().toString());
				Intent i = new Intent(
						"com.gallania.colorpicker.PICK_COLOR_BACKGROUND");
				startActivityForResult(i, ACTIVITY_SHOW_PREF_BACKGROUND_COLOR);
			}
		});
		
		ImageButton btnEditBordersAndBackgroundRng = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_borders);
		btnEditBordersAndBackgroundRng.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				app.loadSelectedCellPreferences(mCellId.getHint().toString());
				Intent i = new Intent(ExcelViewerActivity.this,
						OkCancelPreferences.class);
				i.putExtra("contentView_layout", R.xml.preferences_edit_borders);
				startActivityForResult(i, ACTIVITY_SHOW_PREF_BORDERS);
			}
		});


		// ROW HEIGHT AND COLUMN WIDTH
		ImageButton btnEditColumnWidth = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_column_width);
		btnEditColumnWidth.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The width of the selected cell's column seeds the width dialog. The range button
				// below also reads the cell named by the hint, not a range corner.
				int width = getFirstSelectedColumnWidth();
				viewHelper.confirmColumnWidth(width);
			}
		});

		ImageButton btnEditRowHeight = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_row_height);
		btnEditRowHeight.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The height of the selected cell's row, in points, seeds the height dialog.
				float height = getFirstSelectedRowHeight();
				viewHelper.confirmRowHeight(height);
			}
		});

		ImageButton btnEditColumnWidthRange = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_column_width);
		btnEditColumnWidthRange.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				int width = getFirstSelectedColumnWidth();
				viewHelper.confirmColumnWidth(width);
			}
		});

		ImageButton btnEditRowHeightRange = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_row_height);
		btnEditRowHeightRange.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				float height = getFirstSelectedRowHeight();
				viewHelper.confirmRowHeight(height);
			}
		});

		// DELETE
		ImageButton btnDeleteSelection = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_delete);
		btnDeleteSelection.setOnClickListener(new OnClickListener()
		{

			
			@Override
			public void onClick(View v)
			{
				// Pro builds choose the kind of delete in a dialog. Free builds delete a range
				// after a confirmation, or clear the cell values directly in any other mode.
				if (app.isProVersion()) 
					viewHelper.confirmTypeOfDelete();
				else {
					if (mPanelMode == PanelMode.RANGE_CELLS_EDIT)
						viewHelper.confirmDeleteSelection();
					else
						doDeleteCellValues();
				}
			}
		});

		// CLIPBOARD
		ImageButton btnClipboardCopy = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_clipboard_copy);
		btnClipboardCopy.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The range panel's copy button below opens the same dialog.
				viewHelper.confirmTypeOfCopy();		
			}
		});

		ImageButton btnClipboardPaste = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_clipboard_paste);
		btnClipboardPaste.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				viewHelper.confirmTypeOfPaste();
				
			}
		});


		// PHONE
		ImageButton btnSpecialPhoneCall = (ImageButton) this
				.findViewById(R.id.btn_special_phone_call);
		btnSpecialPhoneCall.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the dialer with the selected cell's value. Unlike the other special
				// actions, it has no pro check.
				ExcelViewerActivity.this.specialPhoneCall();
			}
		});

		ImageButton btnSpecialWebSiteGo = (ImageButton) this
				.findViewById(R.id.btn_special_website_go);
		btnSpecialWebSiteGo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				specialWebSiteGo();
			}
		});

		ImageButton btnRunMacro = (ImageButton) this
				.findViewById(R.id.btn_macro);
		btnRunMacro.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both macro buttons open the same script picker.
				openMacrosManager();
			}
		});

		ImageButton btnRangeRunMacro = (ImageButton) this
				.findViewById(R.id.btn_range_macro);
		btnRangeRunMacro.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openMacrosManager();
			}
		});

		ImageButton btnSpecialAutoSum = (ImageButton) this
				.findViewById(R.id.btn_special_auto_sum);
		btnSpecialAutoSum.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// From a single cell, auto-sum only tells pro users to select a range. The range
				// panel button runs specialAutoSumRange.
				if (!app.isProVersion()) 
					app.suggestUpgradeToProVersion(R.string.free_limited, ExcelViewerActivity.this);
				else {
						Toast toast = Toast.makeText(ExcelViewerActivity.this,
								R.string.must_select_range_of_cells, Toast.LENGTH_LONG);
						toast.show();					
				}
			}
		});

		
		ImageButton btnSpecialAutoSumRange = (ImageButton) this
				.findViewById(R.id.btn_special_auto_sum_range);
		btnSpecialAutoSumRange.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				specialAutoSumRange();
			}
		});

		
		ImageButton btnSpecialScanBarcode = (ImageButton) this
				.findViewById(R.id.btn_special_scan_barcode);
		btnSpecialScanBarcode.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				specialScanBarcode();
			}
		});

		//GRAPHS
		ImageButton btnGraphs = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_graphs);
		btnGraphs.setOnClickListener(new OnClickListener() {
		
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ExcelViewerActivity.this, PickGraphTypeActivity.class);
				// The chosen chart icon id comes back as the ID extra, and onActivityResult starts
				// the matching chart screen.
				startActivityForResult(i, ACTIVITY_SHOW_GRAPH_TYPES);				
			}
		});

		// range delete
		ImageButton btnDeleteRangeSelection = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_delete);
		btnDeleteRangeSelection.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (app.isProVersion()) 
					viewHelper.confirmTypeOfDelete();
				else {
					if (mPanelMode == PanelMode.RANGE_CELLS_EDIT)
						viewHelper.confirmDeleteSelection();
					else
						doDeleteCellValues();
				}
			}
		});

		// range clipboard
		ImageButton btnClipboardRangeCopy = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_clipboard_copy);
		btnClipboardRangeCopy.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				viewHelper.confirmTypeOfCopy();		
			}
		});

		ImageButton btnAddRows = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_add_rows);
		btnAddRows.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewHelper.confirmNbRowsToAddAtEnd();
			}		
		});

		ImageButton btnInsertRows = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_insert_rows);
		btnInsertRows.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewHelper.confirmNbRowsToInsert();
			}		
		});

		
		ImageButton btnAddCols = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_add_cols);
		btnAddCols.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewHelper.confirmNbColsToAddAtEnd();
			}		
		});

		ImageButton btnInsertCols = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_insert_cols);
		btnInsertCols.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewHelper.confirmNbColsToInsert();				
			}
		});


		
		ImageButton btnClipboardRangePaste = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_clipboard_paste);
		btnClipboardRangePaste.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				viewHelper.confirmTypeOfPaste();				
			}
		});

		ImageButton btnUndo = (ImageButton) this
				.findViewById(R.id.btn_edit_mode_undo);
		btnUndo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both undo buttons go through the same confirmation dialog.
				viewHelper.confirmUndo();
			}
		});

		ImageButton btnRngUndo = (ImageButton) this
				.findViewById(R.id.btn_edit_range_mode_undo);
		btnRngUndo.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				viewHelper.confirmUndo();
			}
		});


		// The feature panel visibility follows its preference each time the buttons are wired.
		showOrHideButtonsFeatures();
	}

	// Receives the verdict of the licensing library. Each method first returns if the screen is
	// finishing. A denial shows the not-licensed dialog, written as the literal 7, which equals
	// ID_LICENSING_NOT_LICENSED, in pro builds only, and library errors are only logged.
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback
	{
		/**
		 * Access needs nothing more than a log line, because the screen is already usable while
		 * the check runs.
		 */
		public void allow()
		{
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
			if(app.isProVersion())
			{
				showDialog(7);
			}
		}

		/**
		 * Setup errors of the library are only logged, and the screen stays usable.
		 */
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

	// Switches to the formula panel and copies the cell reference, the cell id hint and the
	// current value from the single-cell panel. The selection follows the auto-select preference,
	// and the soft keyboard is hidden while the panel opens.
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

	// Each symbol button inserts its own caption at the caret of the formula box. OK commits
	// through commitFormula, and the functions button opens the same reference screen as the
	// single-cell one.
	private void prepareButtonEventsFormulaEdit()
	{
		final EditText editTxt = (EditText)findViewById(R.id.formula_cell_value);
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
				startActivityForResult(new Intent(ExcelViewerActivity.this, ExcelFunctionsView.class), ACTIVITY_SHOW_FUNCTIONS_REFERENCE);
			}
		});
	}

	// Writes the formula box into the cell named by the single-cell label's hint. Empty text
	// blanks the cell; anything else goes through the validator chosen by the data-type toggles.
	// Only a change of the edit-mode value sets the changes flag and re-evaluates formulas, and
	// any exception shows the parsing error dialog.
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
			// Captured before the write, so the comparison below detects a real change. Typing the
			// same value again leaves the changes flag alone.
			String previousValue = wkb.getCellValueForEditMode(cell);

			if(value.equals(""))
			{
				cell.setCellType(Cell.CELL_TYPE_BLANK);
			}
			else
			{
				IDataValidator validator = getValidator();
				mLastValidationMsg = validator.validateAndCommit(this, cell, value);
				// A non-null message means the value was rejected; the invalid input
				// dialog shows mLastValidationMsg, and the return skips both the change flag and re-evaluation.
				if(mLastValidationMsg != null)
				{
					showDialog(ID_DIALOG_INVALID_INPUT_DATA);
					return; // validation did not succeed ...
				}
			}

			value = wkb.getCellValueForEditMode(cell);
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
			this.showDialog(ID_DIALOG_ERROR_PARSING);
		}
	}

	// Replaces the current selection, or inserts at the caret when nothing is selected, then moves
	// the caret. Inserting SUM() with the caret at 3 puts the caret at 3 + 5 - 1 = 7, between the
	// parentheses, whereas a lone ) puts it after the parenthesis.
	private void insertNewTextIntoEditTextBox(String newText, EditText editTxt)
	{
		String existingText = editTxt.getText().toString();
		int startOffset = editTxt.getSelectionStart();
		int endOffset = editTxt.getSelectionEnd();
		editTxt.setText(existingText.substring(0, startOffset) + newText + existingText.substring(endOffset));

		int newCaretOffset;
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

	// The chosen script path comes back as the fullFilename extra and runs through
	// launchExternJavaScript.
	protected void openMacrosManager()
	{
		Intent intent = new Intent(this, MacrosFileSelectorActivity.class);
		startActivityForResult(intent, ACTIVITY_MACRO_MANAGER);
	}

	// In the range modes, the whole range is first unmerged cell by cell and then merged into one
	// region with its top-left cell centered. In single-cell mode, the merged region that contains
	// the selected cell, if any, is removed. The cell named by the hint must exist, since its
	// sheet is used in both branches.
	protected void mergeUnmerge()
	{
		ExcelViewerApplication app = getApp();

		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);
		Sheet sheet = c.getSheet();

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

			// This check comes after the unmerge pass. When a filtered row is found, only the
			// merge step is skipped.
			Set<Integer> filteredRows = wkb.getFilteredRows();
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
			// Bounds are inclusive. A selection from B2 spanning two rows and three columns gives
			// a region of rows 1 to 2 and columns 1 to 3.
			sheet.addMergedRegion(new CellRangeAddress(firstRow, lastRow, firstCol, lastCol));

			// make sure alignment is configured properly after merge
			ICellChangeApplyer applyer = new ParagraphAlignApplyer(HorizontalAlignment.CENTER);
			applyer.applyChangesToModel(app, topLeft, false);
		}
		else
		{
			// unmerge current selected cell merged range if any
			int mergedRegionIdx = wkb.getMergedRegionIndex(c.getColumnIndex(), c.getRowIndex(), sheet);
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

	// Pro-only, and refused while any row is filtered. The application builds the sum formula from
	// the range and returns its text; a non-blank result goes into the value box and formulas are
	// re-evaluated. Row and column sizes are refreshed in finally, even after an error.
	protected void specialAutoSumRange()
	{
		ExcelViewerApplication app = getApp();

		if(!app.isProVersion())
		{
			app.suggestUpgradeToProVersion(R.string.free_limited, this);
		}
		else if(!protectAgainstFilteredRowAndDisplayWarning())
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
				showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
			}
			finally
			{
				mWkbView.updateRowColDimensions();
				mWkbView.invalidate();
			}
		}
	}

	// Opens the selected cell's value in a browser or as a web search, in pro builds only. Line
	// breaks become spaces first, so a multi-line value counts as several words and is searched
	// for.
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
					// With no app to handle the intent, startActivity throws
					// ActivityNotFoundException, which is reported here as a toast.
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	// Opens the dialer with the cell value, with line breaks turned into spaces, as a tel: number.
	// ACTION_DIAL only fills in the dialer, so no call starts without the user.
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
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dialNo)));
		}
		catch(Exception e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	// Starts a scan through the ZXing integration helper, whose prompt offers to install a scanner
	// when none is found. The result arrives in the default branch of onActivityResult.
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

	// Width of the column of the cell named by the hint, in POI units of 1/256 of a character.
	protected int getFirstSelectedColumnWidth()
	{
		ExcelViewerApplication app = getApp();

		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);
		Sheet sheet = c.getSheet();
		return sheet.getColumnWidth(c.getColumnIndex());
	}

	// Height of the row of the cell named by the hint, in points. The cell's row must exist.
	protected float getFirstSelectedRowHeight()
	{
		ExcelViewerApplication app = getApp();

		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);
		Row row = c.getRow();

		return row.getHeightInPoints();
	}

	// Italic on a range follows the same all-or-nothing rule as bold.
	protected void doApplyFontItalic()
	{
		ExcelViewerApplication app = getApp();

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

	// Clears the value of the selected cell, and empties the value box too, or clears every
	// unfiltered, unlocked cell of the range. Repainting waits until formulas have been
	// re-evaluated, so the view shows the new results.
	protected void doDeleteCellValues()
	{
		if(mPanelMode == PanelMode.SINGLE_CELL_EDIT)
		{
			applyChangesForCell(new DeleteApplyer(), false);
			mCellValue.setText("");
		}
		else
		{
			applyChangesForRange(new DeleteApplyer(), false);
		}

		reEvaluateFormula();
		mWkbView.invalidate();
	}

	// Replaces the stored evaluation errors with one entry keyed by the throwable's simple class
	// name. The entry holds its message, its cause's message and, for a stack overflow or
	// out-of-memory error, the memory warning text. A throwable without any message gives an empty
	// detail string.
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

		if(e instanceof StackOverflowError || e instanceof OutOfMemoryError)
		{
			detail.append("\n\n").append(getString(R.string.error_memory));
		}

		Map<String, String> errors = new HashMap<String, String>();
		errors.put(e.getClass().getSimpleName(), detail.toString());
		getApp().setLastFormulaEvaluationErrors(errors);
	}

	// Asks the workbook to re-evaluate its formulas and stores the returned errors for the errors
	// report. Throwable is caught, so a stack overflow or out-of-memory error during evaluation is
	// recorded instead of ending the screen, after a garbage collection is requested. Nothing
	// happens when no workbook is loaded.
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

	// Single-cell variant that repaints the view when done.
	protected void applyChangesForCell(ICellChangeApplyer applyer)
	{
		applyChangesForCell(applyer, true);
	}

	// Applies a change to the cell named by the hint. In pro builds a locked cell only gets a
	// toast naming its reference. Otherwise the changes flag is set, the applyer runs with the
	// cell id, and the data-type toggles are refreshed from the cell's type, which may have
	// changed.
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

	// Checks the toggle that matches the cell: date-formatted numbers as date-time, other numbers
	// as numeric, strings and booleans as text, formulas and errors as formula. Blank cells use
	// the default-type preference, and a preference other than text, number, date-time or formula
	// leaves all four unchecked.
	private void prepareDataTypeButtons(Cell c)
	{
		ExcelViewerApplication app = getApp();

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
			case Cell.CELL_TYPE_BOOLEAN:
				this.mToggleDataTypeText.setChecked(true);
				break;

			case Cell.CELL_TYPE_FORMULA:
			case Cell.CELL_TYPE_ERROR:
				this.mToggleDataTypeFormula.setChecked(true);
				break;

			case Cell.CELL_TYPE_BLANK:
			{
				String defaultDataType = app.getDefaultDataTypeForBlankCell();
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

	// Clears the range corners kept by the application. The range actions in this class need them
	// set again by doCompleteRangeSelection.
	protected void unselectPreviousRange()
	{
		ExcelViewerApplication app = getApp();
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

	// Uses the intent's explicit type, or asks the content resolver to resolve the data Uri when
	// that type is null or empty. The result can still be null.
	private String getMimeType()
	{
		String type = getIntent().getType();

		if(StringUtils.isEmpty(type))
		{
			type = getIntent().resolveType(this);
		}
		return type;
	}

	// Tints the background by multiplying it with a fixed colour. The view must have a background
	// drawable.
	private void setViewColor(View v)
	{
		v.getBackground().setColorFilter(0xFF00FF00, PorterDuff.Mode.MULTIPLY);
	}

	// Tints the filters overlay button, wires it to the filter editor and starts it invisible.
	// onTouchEvent shows it unless its preference hides it.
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
		changeViewsVisibility(View.INVISIBLE, new int[]
		{ R.id.btn_filters });
	}

	// Tints the grid overlay button and starts it invisible. A press toggles drawing of every cell
	// border in the application and repaints.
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

	// Tints the sort overlay button, wires it to the sort screen and starts it invisible.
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

	// On return, onActivityResult clears the filters or reapplies them from the application's
	// default filter file.
	protected void editFilters()
	{
		Intent intent = new Intent(this, ExcelFiltersListActivity.class);
		startActivityForResult(intent, ACTIVITY_EDIT_FILTERS);
	}

	/**
	 * Filters document and displays result
	 */
	private void afterFiltersEdit(int resultCode) {
		ExcelViewerApplication app = getApp();
		List<ExcelFilter> excelFilters = new ArrayList<ExcelFilter>();
		List<IFilter> filters = new ArrayList<IFilter>();
		Set<Integer> filteredRows = new HashSet<Integer>();
		// RESULT_OK applies every filter in the file. Any other code that reaches here applies
		// only the selected filters; cancel has already gone to afterFiltersEditApplyNone.
		boolean onlyChecked = resultCode!=RESULT_OK;
		try {
			// excelFilters and filters stay index-aligned, so the and/or of filter f is read from
			// the same position.
			for (ExcelFilter excelFilter : ExcelFilter.loadExcelFilters(app.getAppDefaultFilterFile())) {
				if (!onlyChecked || excelFilter.isSelected()) {
					excelFilters.add(excelFilter);
					filters.add(excelFilter.getFilter());
				}
			}
		} catch (Exception e) {
			// An unreadable filter file shows the error and leaves the current filtering
			// unchanged.
			app.setLastExceptionGui(e);
			showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
			return;
		}
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet()); 
		int maxRow = sheet.getLastRowNum();
		int maxCol = wkb.getMaxColIndex(sheet);
		SheetArea sheetArea = new SheetArea(0, maxRow, 0, maxCol);

		// do apply filters... each one joins its match to those before it with its own and/or,
		// from the first to the last.
		for(int r=sheetArea.getRowMin();r<=sheetArea.getRowMax();r++){
			Row row = sheet.getRow(r);
			boolean match = true;
			for (int f = 0; f < filters.size(); f++) {
				// A missing row is passed as null, so each filter must accept rows that don't
				// exist.
				boolean filterMatch = filters.get(f).isRowMatch(wkb, row);
				// The fold runs left to right without precedence. With filter 0 true, filter 1
				// false joined by and, and filter 2 true joined by or, the result is (true and
				// false) or true = true. The and/or of filter 0 is never read, and with no filters
				// every row matches.
				match = f == 0 ? filterMatch : "or".equalsIgnoreCase(excelFilters.get(f).getAndOr()) ? match || filterMatch : match && filterMatch;
			}
			if (!match) {
				filteredRows.add(r);
			}
		}
		// The new set replaces any previous filtering, and the view scrolls back to the origin.
		wkb.setFilteredRows(filteredRows);
		mWkbView.setX(0);
		mWkbView.setY(0);
		mWkbView.ajustZoom();

		String msg = (sheetArea.getNbRows() - filteredRows.size()) + " / " + (sheetArea.getNbRows());		
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		refreshTitle();
	}
	
	// Removes all filtering, scrolls back to the origin and reports every row as visible, in the
	// form n / n.
	private void afterFiltersEditApplyNone() {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		wkb.resetFilteredRows();
		mWkbView.setX(0);
		mWkbView.setY(0);
		mWkbView.ajustZoom();
		
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet()); 
		int maxRow = sheet.getLastRowNum();
		int maxCol = wkb.getMaxColIndex(sheet);
		SheetArea sheetArea = new SheetArea(0, maxRow, 0, maxCol);

		String msg = (sheetArea.getNbRows()) + " / " + (sheetArea.getNbRows());
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		refreshTitle();
	}
	
	/** buttons : arrows */
	protected void prepareNavigationButtons() {
		// Wires the four arrow overlay buttons. A short press scrolls one step in its direction, a
		// long press jumps to the matching edge, and each press restarts the hiding delay.
		Button btnUp = (Button) findViewById(R.id.btn_arrow_up);
		Button btnDn = (Button) findViewById(R.id.btn_arrow_down);
		Button btnLf = (Button) findViewById(R.id.btn_arrow_left);
		Button btnRg = (Button) findViewById(R.id.btn_arrow_right);

		ExcelViewerApplication app = getApp();
		// With the preference off, the arrows get no tint and no listener here, and onTouchEvent
		// never shows them.
		if (app.isShowNavButtons()) {
			this.setViewColor(btnUp);
			this.setViewColor(btnDn);
			this.setViewColor(btnLf);
			this.setViewColor(btnRg);

			btnUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					lastTouchEvent = new Date();
					mWkbView.moveScreenVertical(-1);
				}
			});
			// Header
			btnUp.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					lastTouchEvent = new Date();
					mWkbView.moveScreenVerticalTop();
					return true;
				}
			});

			btnDn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					lastTouchEvent = new Date();
					mWkbView.moveScreenVertical(1);
				}
			});
			// Footer
			btnDn.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					lastTouchEvent = new Date();
					mWkbView.moveScreenVerticalBottom();
					return true;
				}
			});

			btnLf.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					lastTouchEvent = new Date();
					mWkbView.moveScreenHorz(-1);
				}
			});
			// Fullleft
			btnLf.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					lastTouchEvent = new Date();
					mWkbView.moveScreenHorzFullLeft();
					return true;
				}
			});
			btnRg.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					lastTouchEvent = new Date();
					mWkbView.moveScreenHorz(1);
				}
			});
			// Fullright
			btnRg.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					lastTouchEvent = new Date();
					mWkbView.moveScreenHorzFullRight();
					return true;
				}
			});
			// The arrows start hidden and appear on the next touch.
			this.changeViewsVisibility(View.INVISIBLE,
					TRANSIENT_BUTTONS_ARROWS);
		}

	}

	// Multiplies the scale by 1.25, capped at 5. Reaching the cap disables zoom in, and any zoom
	// in enables zoom out again; from 4.5 the product 5.625 is cut to 5.
	protected void doZoomIn() {
		mZoomControls.setIsZoomOutEnabled(true);
		float newScale = mWkbView.getScaleFactor() * 1.25f;
		if (newScale > 5) {
			newScale = 5.0f;
			mZoomControls.setIsZoomInEnabled(false);
		}
		mWkbView.setScaleFactor(newScale);
		mWkbView.ajustZoom();
	}

	// Multiplies the scale by 0.75, with a floor of 0.25. From 0.3 the product 0.225 becomes 0.25,
	// and zoom out is disabled until the next zoom in.
	protected void doZoomOut() {
		mZoomControls.setIsZoomInEnabled(true);
		float newScale = mWkbView.getScaleFactor() * 0.75f;
		if (newScale < 0.25f) {
			newScale = 0.25f;
			mZoomControls.setIsZoomOutEnabled(false);
		}
		mWkbView.setScaleFactor(newScale);
		mWkbView.ajustZoom();
	}

	// Receives touches that no child view consumed. It restarts the hiding delay, reveals the zoom
	// controls and the overlay buttons allowed by the preferences, then hands the event to the
	// view's gesture scanner for panning and zooming. It returns false while the view or its
	// scanner isn't ready.
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		ExcelViewerApplication app = getApp();
		lastTouchEvent = new Date();

		// show zoom buttons
		mZoomControls.setVisibility(View.VISIBLE);

		// Show transient buttons if option is turned on
		if (app.isShowNavButtons())
			this.changeViewsVisibility(View.VISIBLE, TRANSIENT_BUTTONS_ARROWS);

		if(!app.isEditModeHideFiltersButton())
			this.changeViewsVisibility(View.VISIBLE,new int[] { R.id.btn_filters });
		if(!app.isEditModeHideSortButton())
			this.changeViewsVisibility(View.VISIBLE,new int[] { R.id.btn_sort });
		if(!app.isEditModeHideGridButton())
			this.changeViewsVisibility(View.VISIBLE,new int[] { R.id.btn_grid });
		
		// Handle touch... for navigation and zoom
		return mWkbView != null && mWkbView.getGestureScanner() != null ? mWkbView
				.getGestureScanner().onTouchEvent(event)
				: false;
	}

	// Shifts the columns of the displayed sheet by the given count, starting at the selected
	// cell's column. Unlike row insertion, there is no free-build limit and no filtered-row check,
	// and the changes flag is set before the attempt.
	protected void doInsertCols(int nbToAdd) {
		ExcelViewerApplication app = getApp();
		app.setChanges(true);
		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);

		try {
			app.getInMemoryWorkbook().shiftColumns(app.getDisplayedSheet(), nbToAdd, c.getColumnIndex());
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
		} finally {
			mWkbView.updateRowColDimensions();
			mWkbView.invalidate();
		}
	}

	// Free builds may not grow the sheet past 99, counted as the last minus the first row index.
	// With rows 0 to 89 (89), adding 10 is allowed, while adding 11 (100) suggests the upgrade.
	// Pro builds skip the limit, and every build is refused while rows are filtered.
	protected void doInsertRows(int nbToAdd) {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
		int nbRows = sheet.getLastRowNum() - sheet.getFirstRowNum();
		if(!app.isProVersion() && nbRows + nbToAdd > 99){
			app.suggestUpgradeToProVersion(R.string.free_limited_rows, this);
		} else if (!protectAgainstFilteredRowAndDisplayWarning()){
			
			app.setChanges(true);
			String id = mCellId.getHint().toString();
			Cell c = app.findCellAt(id);
	
			try {
				app.getInMemoryWorkbook().insertRows(app.getDisplayedSheet(), nbToAdd, c.getRowIndex());
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
			} finally {
				mWkbView.updateRowColDimensions();
				mWkbView.invalidate();
			}
		}
	}

	// Adds columns through the workbook with no limit or filter check. Sizes are refreshed and the
	// view repainted even after an error.
	protected void doAddCols(int nbToAdd) {
		ExcelViewerApplication app = getApp();
		app.setChanges(true);
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		try {
			wkb.addCols(app.getDisplayedSheet(), nbToAdd);
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
		} finally {
			mWkbView.updateRowColDimensions();
			mWkbView.invalidate();
		}
	}

	// Same row limit and filter guard as doInsertRows, but the rows go through the workbook's
	// addRows instead of insertRows.
	protected void doAddRows(int nbToAdd) {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
		int nbRows = sheet.getLastRowNum() - sheet.getFirstRowNum();
		if(!app.isProVersion() && nbRows + nbToAdd > 99){
			app.suggestUpgradeToProVersion(R.string.free_limited_rows, this);
		} else if (!protectAgainstFilteredRowAndDisplayWarning()){
			try {
				app.setChanges(true);
				wkb.addRows(app.getDisplayedSheet(), nbToAdd);
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
			} finally {
				mWkbView.updateRowColDimensions();
				mWkbView.invalidate();
			}
		}
	}

	/**
	 * @return true if operation must be cancelled
	 */
	protected boolean protectAgainstFilteredRowAndDisplayWarning(){
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		// Any filtered row blocks the operation, whether or not the selection touches it.
		if(!wkb.getFilteredRows().isEmpty()){
			Toast.makeText(this, getString(R.string.at_least_one_row_filtered_operation_cancelled), Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}
	
	// Pastes through the application at the cell named by the hint. Formulas are re-evaluated even
	// when the paste failed.
	protected void clipboardPaste() {
		ExcelViewerApplication app = getApp();
		if (!protectAgainstFilteredRowAndDisplayWarning()){
			
			try {
				String id = mCellId.getHint().toString();
				app.clipboardPaste(id);
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
			}
			reEvaluateFormula();
		}
	}

	// Pastes copied rows through the application at the selected cell and is refused while rows
	// are filtered. Row and column sizes are refreshed even after a failure.
	protected void clipboardPasteRows() {
		ExcelViewerApplication app = getApp();
		if (!protectAgainstFilteredRowAndDisplayWarning()){

			try {
				String id = mCellId.getHint().toString();
				app.clipboardPasteRows(id);
				reEvaluateFormula();
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
			} finally {
				mWkbView.updateRowColDimensions();
				mWkbView.invalidate();
			}
		}
	}

	// Pastes copied columns at the selected cell. Unlike the row paste, it has no filtered-row
	// check.
	protected void clipboardPasteColumns() {
		ExcelViewerApplication app = getApp();
		try {
			String id = mCellId.getHint().toString();
			app.clipboardPasteColumns(id);
			reEvaluateFormula();
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
		} finally {
			mWkbView.updateRowColDimensions();
			mWkbView.invalidate();
		}
	}

	// Copies the display text of the selected cell, or of the range as tab-separated lines, to the
	// system clipboard.
	protected void clipboardCopy() {
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		if (mPanelMode == PanelMode.SINGLE_CELL_EDIT)
			clipboard.setText(buildSelCellText());
		else
			clipboard.setText(buildRangeText().toString());
		Toast.makeText(this, R.string.clipboard_selection_copied,
				Toast.LENGTH_LONG).show();
	}

	// Records the selected row span in the application, a single row in single-cell mode; nothing
	// goes to the system clipboard. It is refused while rows are filtered.
	protected void clipboardCopyRows(){
		ExcelViewerApplication app = getApp();
		
		if (!protectAgainstFilteredRowAndDisplayWarning()){
			IntRange selectedRows;
			if (mPanelMode == PanelMode.SINGLE_CELL_EDIT){
				String id = mCellId.getHint().toString();
				Cell c = app.findCellAt(id);
				selectedRows = new IntRange(c.getRowIndex(), c.getRowIndex());
			}
			else{
				int rowBegin = app.getLastRangeTopLeftCell().getRowIndex();
				int rowEnd = app.getLastRangeBottomRightCell().getRowIndex();
				selectedRows = new IntRange(rowBegin, rowEnd);
			}
	
			app.setSelectedRows(selectedRows);
			
			Toast.makeText(this, R.string.clipboard_selection_copied_rows,
					Toast.LENGTH_LONG).show();
		}
	}

	// Records the selected column span in the application, a single column in single-cell mode. It
	// has no filtered-row check.
	protected void clipboardCopyColumns(){
		ExcelViewerApplication app = getApp();
		
		IntRange selectedCols;
		if (mPanelMode == PanelMode.SINGLE_CELL_EDIT){
			String id = mCellId.getHint().toString();
			Cell c = app.findCellAt(id);
			selectedCols = new IntRange(c.getColumnIndex(), c.getColumnIndex());
		}
		else{
			int colBegin = app.getLastRangeTopLeftCell().getColumnIndex();
			int colEnd = app.getLastRangeBottomRightCell().getColumnIndex();
			selectedCols = new IntRange(colBegin, colEnd);
		}
		
		app.setSelectedCols(selectedCols);
		
		Toast.makeText(this, R.string.clipboard_selection_copied_cols,
				Toast.LENGTH_LONG).show();
	}
	
	
	// Display value of the selected cell from getCellValue, not the edit-mode value used by the
	// value box.
	private CharSequence buildSelCellText() {
		String id = mCellId.getHint().toString();
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Cell c = app.findCellAt(id);
		return wkb.getCellValue(c);
	}

	/** Builds tab separated text of the selected range, skipping filtered rows */
	private StringBuilder buildRangeText() {
		StringBuilder sb = new StringBuilder();
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());

		Row row;
		Cell cell;
		Set<Integer> filteredRows = wkb.getFilteredRows();
		// Filtered rows are skipped. Every cell value is followed by a tab, even the last one of a
		// row, and every row by the application's line feed, so a 2-by-2 range gives a, tab, b,
		// tab, LF, c, tab, d, tab, LF. Cells of a missing row are passed as null.
		for (int r = app.getLastRangeTopLeftCell().getRowIndex(); r <= app.getLastRangeBottomRightCell().getRowIndex(); r++) {
			if (filteredRows.contains(r))
				continue;
			row = sheet.getRow(r);
			for (int c = app.getLastRangeTopLeftCell().getColumnIndex(); c <= app.getLastRangeBottomRightCell().getColumnIndex(); c++) {
				cell = row == null ? null : row.getCell(c);
				sb.append(wkb.getCellValue(cell));
				sb.append("\t");
			}
			sb.append(ExcelViewerApplication.LF);
		}
		return sb;
	}

	// Pro only and single-cell only. It stores the selected formula cell as the source for
	// clipboardPasteFormula. Style copy writes the same source, so the later of the two copies
	// applies to both pastes.
	public void clipboardSmartFormulaCopy(){
		ExcelViewerApplication app = getApp();
		if (!app.isProVersion()){
			app.suggestUpgradeToProVersion(R.string.free_limited, this);
			return;
		}
		
		if (mPanelMode == PanelMode.RANGE_CELLS_EDIT){
			Toast.makeText(this, R.string.select_only_one_cell_for_smart_formula_copy,
					Toast.LENGTH_LONG).show();
			return;
		}
		
		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);
		if (c.getCellType() != Cell.CELL_TYPE_FORMULA){
			Toast.makeText(this, R.string.selected_cell_is_not_a_formula,
					Toast.LENGTH_LONG).show();
			return;
		}
		
		app.setSourceCell(c);
		Toast.makeText(this, R.string.clipboard_cell_formula_copied,
				Toast.LENGTH_LONG).show();
	}
	
	// Refused only in range edit mode; in any other mode the cell named by the hint becomes the
	// source.
	protected void clipboardCopyStyle(){
		if (mPanelMode == PanelMode.RANGE_CELLS_EDIT){
			Toast.makeText(this, R.string.select_only_one_cell_for_style_copy,
					Toast.LENGTH_LONG).show();
			return;
		}
		
		ExcelViewerApplication app = getApp();
		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);
		app.setSourceCell(c);
		Toast.makeText(this, R.string.clipboard_cell_style_copied,
				Toast.LENGTH_LONG).show();
	}
	
	// Applies the whole style of the source cell to the selected cell, or, in any mode other than
	// single-cell edit, to each unlocked and unfiltered cell of the range.
	protected void clipboardPasteStyle(){
		ExcelViewerApplication app = getApp();
		Cell c = app.getSourceCell();
		
		if (c == null) {
			Toast.makeText(this, R.string.clipboard_cell_style_copied_source_missing,
					Toast.LENGTH_LONG).show();
			return;
		}

		if (mPanelMode == PanelMode.SINGLE_CELL_EDIT)
			applyChangesForCell(new WholeStyleApplyer(c.getCellStyle()));
		else
			applyChangesForRange(new WholeStyleApplyer(c.getCellStyle()));
	}

	// Copies the source formula to the target cell or range through FormulaApplyer, and for a
	// single cell shows the resulting formula in the value box. It is refused while rows are
	// filtered, and the view repaints only after re-evaluation.
	protected void clipboardPasteFormula() {
		ExcelViewerApplication app = getApp();
		Cell c = app.getSourceCell();
		
		if (c == null) {
			Toast.makeText(this, R.string.clipboard_cell_formula_copied_source_missing,
					Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!protectAgainstFilteredRowAndDisplayWarning()){
			
			try {
				app.setChanges(true);
				
				if (mPanelMode == PanelMode.SINGLE_CELL_EDIT)
				{
					applyChangesForCell(new FormulaApplyer(), false);
					
					String id = mCellId.getHint().toString();
					Cell targetCell = app.findCellAt(id);
					mCellValue.setText(targetCell.getCellFormula());
				}
				else
				{
					applyChangesForRange(new FormulaApplyer(), false);
				}
					
				reEvaluateFormula();
				mWkbView.invalidate();
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
			}
		}
	}

	/** Apply format to cell or range... */
	public void doApplyFormat(String fmt, boolean isDate) {
		ExcelViewerApplication app = getApp();
		
		// Throwable is caught, so any error from the format applyer ends in the error dialog.
		try {
			if (mPanelMode == PanelMode.SINGLE_CELL_EDIT)
			{
				applyChangesForCell(new DataFormatApplyer(fmt, isDate));
			}
			else
			{
				applyChangesForRange(new DataFormatApplyer(fmt, isDate));
			}
		} catch (Throwable e) {
			app.setLastExceptionGui(e);
			showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
		}
	}

	// Drops all in-memory state and reloads the workbook from the intent, then resets the panels,
	// the title and the view. Unsaved changes are lost without a prompt.
	protected void revert() {
		ExcelViewerApplication app = getApp();
		try {
			app.reset();
			app.reloadInMemoryWorkbook(getIntent());
			preparePanelMode(PanelMode.NONE);
			refreshTitle();
			mWkbView.init(this);
			mWkbView.ajustZoom();
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
		}

	}
    
    
    // Sets the column of the selected cell, or each column of the range, to the given width in POI
    // units. Filtered rows play no part here, and the changes flag is set before the attempt.
    public void doChangeColumnWidth(final int colWidth) {
        ExcelViewerApplication app = getApp();
        app.setChanges(true);
        
        final String id = mCellId.getHint().toString();
        Cell c = app.findCellAt(id);
        
        final int colIdx = c.getColumnIndex();
        final Sheet sheet = c.getSheet();
        try {
            if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {      
                sheet.setColumnWidth(colIdx, colWidth);
            }
            else {
                int start = app.getLastRangeTopLeftCell().getColumnIndex();
                int end = app.getLastRangeBottomRightCell().getColumnIndex();
                for (int col = start; col <= end; col++) {
                    sheet.setColumnWidth(col, colWidth);
                }
            }
            // finally update view
            mWkbView.updateRowColDimensions();
            mWkbView.invalidate();
        }
        catch(Exception e) {
            app.setLastExceptionGui(e);
            showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
        }
    }
    
    // Writes the date with the given display format into the selected cell. The value box shows
    // the fixed pattern yyyy-MM-dd HH:mm:ss, whatever format the cell gets.
    protected void insertDateIntoCell(Date date, String fmt) {
        // change data in workbook
        applyChangesForCell(new DateInsertApplyer(fmt, date), false);

        // update formula box
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        mCellValue.setText(dateStr);

        reEvaluateFormula();
        mWkbView.invalidate();
    }
    
    // Writes a date formula with the given display format, and sets the value box to NOW().
    protected void insertDateFormulaIntoCell(String fmt) {
        
        // change data in workbook
        applyChangesForCell(new DateFormulaInsertApplyer(fmt), false);
        
        // update formula box
        mCellValue.setText("NOW()");
        
        reEvaluateFormula();
        mWkbView.invalidate();
    }
    
    // Writes the text through ValueApplyer and mirrors it in the value box. retrieveBarcodeResult
    // uses this for scanned data.
    protected void insertDataIntoCell(String data) {
        // change data in workbook
        applyChangesForCell(new ValueApplyer(data), false);

        // update formula box
        mCellValue.setText(data);
        
        reEvaluateFormula();
        mWkbView.invalidate();
    }
    
    
    // Deletes the selected cell's row, or the range's rows, through the application, then
    // re-evaluates formulas and clears both selections. A range that touches a filtered row is
    // refused, and a range from row 4 to row 6 becomes deleteRows(4, 3). Re-evaluation goes
    // through the workbook directly, so its errors don't replace the stored evaluation errors.
    public void doDeleteSelectedRows() {
        final ExcelViewerApplication app = getApp();
        
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        try {
            if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {      
                // single cell selection
                final String id = mCellId.getHint().toString();
                Cell c = app.findCellAt(id);
                app.deleteRows(c.getRowIndex(), 1);
            }
            else {
                // cells range selection
                final Set<Integer> filteredRows = wkb.getFilteredRows();
                
                final Cell topLeft = app.getLastRangeTopLeftCell();
                final Cell bottomRight = app.getLastRangeBottomRightCell();
                for (int r = topLeft.getRowIndex(); r <= bottomRight.getRowIndex(); r++) {
                    if (filteredRows.contains(r)) {
                        Toast.makeText(this, getString(R.string.at_least_one_row_filtered_operation_cancelled), Toast.LENGTH_LONG).show();
                        return; // exit method now, operation cancelled
                    }
                }
                
                // then delete all selected rows
                app.deleteRows(topLeft.getRowIndex(), bottomRight.getRowIndex() - topLeft.getRowIndex() + 1);
            }
            
            // finally force formula reevaluation
            wkb.reEvaluateFormula();
            app.resetSelections();
            mWkbView.resetSelections();
        }
        catch(Exception e) {
            app.setLastExceptionGui(e);
            showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
        }
        finally {
            mWkbView.updateRowColDimensions();
            mWkbView.invalidate();
        }
    }   

    // Deletes the selected cell's column, or the range's columns, with count = last - first + 1
    // and no filtered-row check. It then re-evaluates formulas and clears the selections, and
    // sizes are refreshed even after an error.
    public void doDeleteSelectedColumns() {
        final ExcelViewerApplication app = getApp();
        
        try {
            if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {      
                // single cell selection
                final String id = mCellId.getHint().toString();
                Cell c = app.findCellAt(id);
                app.deleteColumns(c.getColumnIndex(), 1);
            }
            else {
                // cells range selection
                final Cell topLeft = app.getLastRangeTopLeftCell();
                final Cell bottomRight = app.getLastRangeBottomRightCell();
                app.deleteColumns(topLeft.getColumnIndex(), bottomRight.getColumnIndex() - topLeft.getColumnIndex() + 1);
            }
            
            // finally force formula reevaluation
            final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
            wkb.reEvaluateFormula();
            app.resetSelections();
            mWkbView.resetSelections();
        }
        catch(Exception e) {
            app.setLastExceptionGui(e);
            showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
        }
        finally {
            mWkbView.updateRowColDimensions();
            mWkbView.invalidate();
        }
    }
    

    // Passes the same data Uri and whether a range is being edited. A successful result opens the
    // PDF through afterPdfCreation.
    protected void startPdfConvertion() {
        Intent intent = new Intent(this, PDFConvertionActivity.class);
        intent.setData(getIntent().getData());
        intent.putExtra("rangeSelected", PanelMode.RANGE_CELLS_EDIT == mPanelMode);
        this.startActivityForResult(intent, STARTED_ACTIVITY_PDF_CONVERTER);
    }
    
    // Passes only the data Uri, without the range flag.
    protected void startGooglePdfConvertion() {
        Intent intent = new Intent(this, GooglePDFConvertionActivity.class);
        intent.setData(getIntent().getData());
        // This shares its request code with startPdfConvertion, so results from both conversions
        // arrive under the same code.
        this.startActivityForResult(intent, STARTED_ACTIVITY_PDF_CONVERTER);
    }

    // Commits the value box into the selected cell, and only while the single-cell panel is
    // visible. Empty text blanks the cell; any other text must pass the validator of the checked
    // data type, which writes it on success. When the edit-mode value differs from before, the
    // changes flag is set and formulas are re-evaluated, and the selection then moves according to
    // the ENTER preference.
    protected void commitChanges() {
        if (mEditPanelOneCell.getVisibility() == View.VISIBLE) {
            // The suggestion list closes on every commit attempt, including one that fails
            // validation.
            toggleVisibilityListViewFilter(false);
            
            final ExcelViewerApplication app = getApp();
            
            try {
                final String cellId = mCellId.getHint().toString();
                final String value = mCellValue.getText().toString();
                
                InMemoryWorkbook wkb = app.getInMemoryWorkbook();

                // perform the real apply for the onCommit data into the correct 
                // data also replacing data type
                final Cell cell = app.findCellAt(cellId);
                String previousValue = wkb.getCellValueForEditMode(cell);
                if (value.equals("")) {
                    cell.setCellType(Cell.CELL_TYPE_BLANK);
                }
                else {
                    IDataValidator validator = getValidator();
                    // A null return means the value was accepted and written. Any other value is
                    // the message shown by the invalid input dialog.
                    mLastValidationMsg = validator.validateAndCommit(this, cell, value);
                    if (mLastValidationMsg != null) {
                        // input not valid => display an error message
                        showDialog(ID_DIALOG_INVALID_INPUT_DATA);
                        
                        // make sure data will not be applied
                        return;
                    }
                }

                // flag workbook as dirty and reevaluate all formulas
                String newValue = wkb.getCellValueForEditMode(cell);
                if (!previousValue.equals(newValue)) {
                    app.setChanges(true);
                    reEvaluateFormula();
                }
                
                // The move comes before the repaint, so one invalidate covers both the new value
                // and the new selection.
                goNextCell(cell);
                mWkbView.invalidate();
            }
            catch (Exception e) {
                app.setLastExceptionGui(e);
                showDialog(ID_DIALOG_ERROR_PARSING);
            }
        }
    }
    
    // Follows the ENTER preference after a commit. Do_Nothing stays put, Close_Soft_Keyboard hides
    // the keyboard, Go_Down selects the cell in the next unfiltered row, creating it if missing,
    // and Go_Right selects the next cell of the row only if it already exists. In pro builds a
    // locked target stops the move, and any other preference value moves nowhere.
    protected void goNextCell(Cell cell) {
        final ExcelViewerApplication app = getApp();
        final InMemoryWorkbook wkb;
        final Sheet sheet;
        
        // retrieve the user "action" when the ENTER key is pressed in the 
        // cell edit mode
        String nextAction = app.getPref().getString("pref_enter_key_will_do", "Go_Down");

        Cell nextCell;
        int displayDeltaX;
        int displayDeltaY;
        if ("Do_Nothing".equals(nextAction)) {
            return;
        }
        else if ("Close_Soft_Keyboard".equals(nextAction)) {
            final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(mCellValue.getWindowToken(), 0);
            return;
        }
        else {
            wkb = app.getInMemoryWorkbook();
            sheet = wkb.getWorkbook().getSheetAt(app.getDisplayedSheet());

            nextCell = null;
            displayDeltaX = 0;
            displayDeltaY = 0;
            if ("Go_Down".equals(nextAction)) {
                // go down
                displayDeltaX = 0;
                
                // Stops at the first missing row. Past the last row, or at a gap of undefined
                // rows, getRow returns null and no cell is selected.
                Row nextRow = sheet.getRow(cell.getRowIndex() + 1);
                while (nextRow != null && wkb.getFilteredRows().contains(nextRow.getRowNum())) {
                    // skip filtered rows in "Go_Down" mode
                    nextRow = sheet.getRow(nextRow.getRowNum() + 1);
                }

                if (nextRow != null) {
                    nextCell = nextRow.getCell(cell.getColumnIndex());
                    if (nextCell == null) {
                        nextCell = nextRow.createCell(cell.getColumnIndex());
                    }
                }
                
                // The scroll offset is the height of the row being left, at the current scale.
                displayDeltaY = wkb.getRowHeightInPixelsAsInt(cell.getRow(), mWkbView.getScaleFactor());
            }
            else if ("Go_Right".equals(nextAction)) {
                // go right
                displayDeltaY = 0;
                Row row = cell.getRow();
                nextCell = row.getCell(cell.getColumnIndex() + 1);
                displayDeltaX = wkb.getColumnWidthInPx(sheet, cell.getColumnIndex(), mWkbView.getScaleFactor());
            }

            if (nextCell != null) {
                if (app.isProVersion()) {
                    if (wkb.isCellLocked(nextCell)) {
                        // next cell is locked => abort go next cell
                        return;
                    }
                }

                // increase or decrease relative display coordinates
                if (app.isEditModeAutoScrollDisplayOnNext()) {
                    // The deltas are negated before moving the view, and only when the auto-scroll
                    // preference is on.
                    mWkbView.moveX(-displayDeltaX);
                    mWkbView.moveY(-displayDeltaY);
                }
                
                // and finally click next cell automatically
                String id = wkb.getCellId(nextCell); 
                this.cellClicked(id);
            }
        }
    }
    
    // Public entry point for selecting a cell by id, which goNextCell also uses. Ids that the
    // split test treats as row or column ids are ignored. Otherwise formula mode inserts the
    // reference into the formula, range selection completes the range, range edit drops the range
    // and edits the cell, and any other mode edits the cell.
    public void cellClicked(String id) {
        final ExcelViewerApplication app = getApp();

        if (isSelectingRow(id)) {
            // do nothing
        }
        else if (isSelectingColumn(id)) {
            // do nothing
        }
        else {
            // Vibrate the mobile phone
            if (app.isHapticFeedback()) {
                // A 20 ms vibration confirms the tap when haptic feedback is on.
                app.getVibrator().vibrate(20);
            }
            
            if (mPanelMode == PanelMode.FORMULA_EDIT) {
                // add selected cell's name in the formula bar for formula building helper 
                selectCellForFormulaEditMode(id);
            }
            else if (mPanelMode == PanelMode.RANGE_SELECTION) {
                doCompleteRangeSelection(id);
            }
            else if (mPanelMode == PanelMode.RANGE_CELLS_EDIT) {
                unselectPreviousRange();
                doEditCell(id);
            }
            else {
                doEditCell(id);
            }
        }
    }

    // Inserts the tapped cell's displayed reference at the caret of the formula box. The cell then
    // highlighted is the one being edited, named by the hint, not the tapped one.
    private void selectCellForFormulaEditMode(final String cellIdToIncludeInFormula) {
        final ExcelViewerApplication app = getApp();
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();

        final EditText editTxt = (EditText)findViewById(R.id.formula_cell_value);
        insertNewTextIntoEditTextBox(buildDisplayedCellId(cellIdToIncludeInFormula), editTxt);

        String selectedCellId = mCellId.getHint().toString();
        CellReference cellRef = wkb.getCellReferenceFromFieldName(selectedCellId);
        final Cell c = wkb.getCellAt(cellRef);
        selectCell(c);
    }
    
    // Repaints only when the selection start actually changes, compared by reference.
    private void selectCell(Cell c) {
        if (mWkbView.getSelStart() != c) {
            mWkbView.setSelStart(c);
            mWkbView.invalidate();
        }
    }
    
    // Opens single-cell editing for a cell id. In pro builds a locked cell only gets a toast and,
    // if the preference allows, a highlight without editing. Otherwise the cell is highlighted,
    // the panel shown, the label and its hint set, the toggles and keyboard type prepared, the
    // edit value loaded with line breaks as spaces, and the keyboard shown or hidden per
    // preference.
    private void doEditCell(String id) {
        final ExcelViewerApplication app = getApp();
        final InMemoryWorkbook wkb = getApp().getInMemoryWorkbook();
        CellReference cellRef = wkb.getCellReferenceFromFieldName(id);
        final Cell c = wkb.getCellAt(cellRef);
        
        if (app.isProVersion()) {
            if (wkb.isCellLocked(c)) {
                Toast.makeText(this, getCellLockedMsg(c), Toast.LENGTH_SHORT).show();
                
                if (app.isSelectLockedCells()) {
                    // only register cell selection, not cell edit mode
                    selectCell(c);
                }
                return;
            }
        }

        selectCell(c);
        
        preparePanelMode(PanelMode.SINGLE_CELL_EDIT);
        mCellId.setText(buildDisplayedCellId(id));
        // Every later action passes the hint to findCellAt, so it must be set here before any edit
        // button is used.
        mCellId.setHint(id);
        
        prepareDataTypeButtons(c);
        prepareInputClass();

        // Line breaks are flattened for the single-line box, so committing the box writes spaces
        // where the line breaks were.
        String val = wkb.getCellValueForEditMode(c);
        val = StringUtils.replace(val, "\r\n", " "); // avoid display of \r\n
        val = StringUtils.replace(val, "\n", " "); // avoid display of \n
        mCellValue.setText(val);
        if (app.isEditModeAutoSelectAllText()) {
            Selection.setSelection(mCellValue.getEditableText(), 
                                   0, 
                                   mCellValue.getEditableText().length());
        }
        else {
            // just set the cursor at the end of the text
            Selection.setSelection(mCellValue.getEditableText(), mCellValue.getEditableText().length());
        }
        
        // display soft keyboard if specified in preferences
        final InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (app.isEditModeOpenSoftKeyboard()) {
            mgr.showSoftInput(mCellValue, InputMethodManager.SHOW_FORCED);
        }
        else {
            mgr.hideSoftInputFromWindow(mCellValue.getWindowToken(), 0);
        }
        mCellValue.requestFocus();
    }

    // Builds an A1-style reference for the message: column index 2 and row index 9 give C10.
    private String getCellLockedMsg(final Cell c) {
        final String colName = CellReference.convertNumToColString(c.getColumnIndex());
        
        // nb: row indices are indexed by 0, not 1...
        final String ref = colName + (c.getRowIndex() + 1);
        
        final String msgTemplate = getString(R.string.cell_is_locked);
        final String message = MessageFormat.format(msgTemplate, ref);
        return message;
    }

    // Joins the second and third underscore-separated parts of a cell id, so an id made of the
    // parts p, C and 10 yields C10. The id needs at least three non-empty parts, because
    // StringUtils.split treats adjacent underscores as one separator.
    protected String buildDisplayedCellId(String cellId) {
        String[] parts = StringUtils.split(cellId, "_");
        return parts[1] + parts[2];
    }
    
    // Ends a range selection. It switches to range editing, takes the corners from the view's
    // selection start and end, stores them as POI cells in the application, and shows the range as
    // from:to in the range label.
    private void doCompleteRangeSelection(String id) {
        final ExcelViewerApplication app = getApp();
        preparePanelMode(PanelMode.RANGE_CELLS_EDIT);

        final InMemoryWorkbook wkb = getApp().getInMemoryWorkbook();

        final Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
        
        // Both corners must name existing rows and cells, because the results of getRow and
        // getCell are used unchecked.
        final Cell lastRangeTopLeftCell = sheet.getRow(mWkbView.getSelStart().r).getCell(mWkbView.getSelStart().c);
        final Cell lastRangeBottomRightCell = sheet.getRow(mWkbView.getSelEnd().r).getCell(mWkbView.getSelEnd().c);
        
        app.setLastRangeTopLeftCell(lastRangeTopLeftCell);
        app.setLastRangeBottomRightCell(lastRangeBottomRightCell);
        
        final String topLeftCellId = wkb.getCellId(app.getLastRangeTopLeftCell());
        final String bottomRightCellId = wkb.getCellId(app.getLastRangeBottomRightCell());
        
        final String msgTemplate = getString(R.string.selected_range);
        final String from = buildDisplayedCellId(topLeftCellId);
        final String to   = buildDisplayedCellId(bottomRightCellId);
        final String message = MessageFormat.format(msgTemplate, from + ":" + to);
        mCellsId.setText(message);
    }

    public boolean isSelectingRow(String id) {
        // blank ids and ids without "_" separator are not cell ids
        boolean isCellId = true;
        if (!StringUtils.isBlank(id)) {
            String[] parts = StringUtils.split(id, "_");
            // Only a single part gives true, so an id with three parts is treated as a cell.
            isCellId = parts.length == 1;
        }
        return isCellId;
    }
    
    // Uses the same split test as isSelectingRow, so both methods return the same answer for any
    // id.
    public boolean isSelectingColumn(String id) {
        // blank ids and ids without "_" separator are not cell ids
        boolean isCellId = true;
        if (!StringUtils.isBlank(id)) {
            String[] parts = StringUtils.split(id, "_");
            isCellId = parts.length == 1;
        }
        return isCellId;
    }
    
    // Maps the checked toggle to a validator. Text uses the number validator instead when number
    // auto-detection is on and the box holds a number, while date-time, formula and numeric map to
    // their own. With no toggle checked, the result is null.
    private IDataValidator getValidator() {
        IDataValidator validator = null;
        ExcelViewerApplication app = getApp();

        String currentValue = "";
        if (mCellValue != null) {
            currentValue = mCellValue.getText().toString();
        }
        if (mToggleDataTypeText.isChecked()) {
            if (app.isAutoDetectNumbers() && NumberValidator.isNumber(currentValue)) {
                validator = new NumberValidator();
            }
            else {
                validator = new TextValidator();
            }
        }
        else if (mToggleDataTypeDateTime.isChecked()) {
            validator = new DateTimeValidator();
        }
        else if (mToggleDataTypeFormula.isChecked()) {
            validator = new FormulaValidator();
        }
        else if (mToggleDataTypeNumeric.isChecked()) {
            validator = new NumberValidator();
        }
        
        return validator;
    }

    
    // Locates or copies the intent data into a file, detects its content type from the first
    // bytes, and stores conversion infos for that file in the application. A null type or a type
    // containing excel is recorded as application/vnd.ms-excel, and anything else as the Office
    // Open XML spreadsheet type.
    protected File initFileToProcess() throws IOException {
        final ExcelViewerApplication app = getApp();
        
        String mimeType = null;
        InputStream inputStream = null;
        final File fileToProcess = getFileToConvert();
        try {
            inputStream = new BufferedInputStream(new FileInputStream(fileToProcess));
            // guessContentTypeFromStream reads only the leading bytes, needs mark support, which
            // the buffered stream gives, and returns null for content it doesn't know.
            mimeType = URLConnection.guessContentTypeFromStream(inputStream);
        }
        catch (Exception e) {
            // not managed exception for mime type detection...
        }
        finally {
            // be sure to always close the inputStream
            IOUtils.closeQuietly(inputStream);
        }

        final DocGoogleApiInfos docInfos = new DocGoogleApiInfos();
        docInfos.setUri(Uri.fromFile(fileToProcess));
        docInfos.setSrcFileToConvert(fileToProcess.getAbsolutePath());
        docInfos.setDeleteSrcFileAfterConvertion(false);
        // An undetectable type falls back to the binary spreadsheet type.
        if (mimeType == null) {
            docInfos.setOriginalType("application/vnd.ms-excel");
        }
        else if (mimeType.indexOf("excel")!=-1) {
            docInfos.setOriginalType("application/vnd.ms-excel");
        }
        else {
            docInfos.setOriginalType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        }
        app.setDocInfos(docInfos);
        
        return fileToProcess;
    }
    
    // True for file: Uris. The data must be non-null and have a scheme.
    protected boolean isFromDisk() {
        return getIntent().getData().getScheme().equals("file");
    }
    // A file: Uri is used in place. Any other Uri is copied through the content resolver into a
    // new temp file with prefix E-cell and suffix .xls in the application's temp folder, whatever
    // the real format.
    protected File getFileToConvert() throws IOException {
        final ExcelViewerApplication app = getApp();

        InputStream inputStream;
        File fileToProcess;
        
        // how to construct file to convert => always convert a single File
        if (isFromDisk()) {
            // file located on disk
            String excelFullFilename = app.extractFilenameFromIntentData(getIntent());
            fileToProcess = new File(excelFullFilename);
        }
        else {
            // import from content stream into a temp file
            fileToProcess = File.createTempFile("E-cell", ".xls", app.getTempFolder());
            OutputStream out = new BufferedOutputStream(new FileOutputStream(fileToProcess));
            inputStream = new BufferedInputStream(getContentResolver().openInputStream(getIntent().getData()));

            // transfer streams
            try {
                IOUtils.copy(inputStream, out);
                out.flush();
            } finally {
                out.close();
                inputStream.close();
            }
            
            // wait for the file creation...
            while (!fileToProcess.exists()) {
                // Polls every 20 ms. createTempFile has already created the file, so the loop
                // normally ends at once.
                app.sleep(20);
            }
        }
        
        return fileToProcess;
    }   

    
    
    // Parses the file into the binary workbook wrapper and registers fresh conversion infos in the
    // application: temp folder, data Uri, and the parsed file as the save path. It then trims
    // trailing empty rows and columns and creates one sheet info per sheet, keyed by sheet index.
    protected InMemoryWorkbook constructInMemoryWorkbook(File fileToProcess) throws IOException {
        // Requests a garbage collection before parsing, since the whole workbook is held in
        // memory.
        MemoryUtils.doGC();
        ExcelViewerApplication app = getApp();
        
        InputStream inputStream = new BufferedInputStream(new FileInputStream(fileToProcess));
        InMemoryWorkbook wkb = new InMemoryWorkbookBin(inputStream, fileToProcess.getAbsolutePath());
        
        // instantiate the WorkbookConvertionInfos and register it into the application context
        WorkbookConvertionInfos wkbConvInfos = new WorkbookConvertionInfos();

        // configure temp folder
        wkbConvInfos.setFolderName(app.getTempFolder().getAbsolutePath());
        wkbConvInfos.setUri(getIntent().getData());
        wkbConvInfos.setFullWkbFilenameForSave(fileToProcess.getAbsolutePath());
        app.setWkbConvertionInfos(wkbConvInfos);
        
        // reset sheets data
        wkbConvInfos.getSheets().clear();
        
        // clean last empty rows (or columns)
        wkb.deleteEmptyLastRows();
        wkb.deleteEmptyLastColumns(20);
        
        // then finally initialize sheet properties of the converted work book
        Workbook w = wkb.getWorkbook();
        int nbSheets = w.getNumberOfSheets();
        for (int i = 0; i < nbSheets; i++) {
            SheetConvertionInfos sheetConvInfo = new SheetConvertionInfos();
            sheetConvInfo.setSheetName(w.getSheetName(i));
            wkbConvInfos.getSheets().put(i, sheetConvInfo);
        }
        
        return wkb;
    }
    
	// The options menu comes from the viewer menu resource; onOptionsItemSelected handles its
	// items.
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_viewer, menu);
        return true;
    }
    
    // Dialog ids for showDialog, separate from the request codes. 7 is also written as a literal
    // in MyLicenseCheckerCallback, so it must stay equal to ID_LICENSING_NOT_LICENSED.
    private static final int ID_DIALOG_ERROR_PARSING = 1;    
    private static final int ID_DIALOG_WKB_NOT_OPEN = 2;
    private static final int ID_DIALOG_SAVE_AS_CONFIRMATION = 3;
    private static final int ID_DIALOG_INTENT_FLAG_SET_DLG_DETATCH_FIRST = 4;
    private static final int ID_DIALOG_SAVE_COPY_FAILED = 5; 
    private static final int ID_DIALOG_FILE_ALREADY_EXISTS = 6;
    private static final int ID_LICENSING_NOT_LICENSED = 7;
    private static final int ID_DIALOG_INVALID_INPUT_DATA = 8;
    private static final int ID_DIALOG_EXTERNAL_STORAGE_NOT_AVAILABLE = 10;
    private static final int ID_DIALOG_CHECK_FOR_PDF_READER = 11;
    private static final int ID_DIALOG_SAVE_BEFORE_QUIT = 12;    
    private static final int ID_DIALOG_SAVE_BEFORE_QUIT_FROM_MENU = 13;    
    private static final int ID_DIALOG_GENERIC_ERROR_MSG = 14;
    private static final int ID_DIALOG_ALL_UNLOCKED_CELLS_TO_BLANK = 15;
    
    // Request codes that reuse the numbers of the matching ACTIVITY_ constants above. The
    // launching code and onActivityResult use these names.
    private static final int PREFERENCES_REQUEST_ID = 9;
    private static final int WORKSHEET_REQUEST_ID = 11;
    private static final int SORTING_REQUEST_ID = 10;
    
    // Extra key and value returned to the caller when the user quits.
    private static final String RESPONSE_DATA_QUIT = "quit";
    
    // Dispatches menu items. Items that need a loaded workbook show the not-open dialog when none
    // is held, and pro-only items suggest the upgrade in other builds. Every item, known or not,
    // reports the event as handled.
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        
    	final ViewHelper viewHelper = new ViewHelper(this);    	
    	final ExcelViewerApplication app = getApp();
    	final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
            	
        switch (item.getItemId()) {
            case R.id.mnu_help:
            	startActivity(new Intent(this, HelpActivity.class) );
                break;
    			
            case R.id.mnu_rate_this_app:
            	app.openAndroidMarket(this, "details?id=" + app.getPackageName());
            	break;

            case R.id.mnu_about:
            	app.displayAboutBox(this);
            	break;
            	
            case R.id.mnu_save:
            	if (wkb != null) {
                	doSaveCurrentWorkbook();		
                }
            	else {
            		showDialog(ID_DIALOG_WKB_NOT_OPEN);
            	}
            	break;	

            case R.id.mnu_send_to:
            	if (wkb != null) {
            		Intent sendIntent = app.forwardTo();
            		Intent chooser = Intent.createChooser(sendIntent, getString(R.string.mnu_send_wkb_to) );
                    startActivity(chooser);
            	}
            	else {
            		showDialog(ID_DIALOG_WKB_NOT_OPEN);
            	}
            	break;	
            	
    	    case R.id.mnu_quit:
    	    	// Quitting without changes returns RESULT_OK with the quit extra and closes. With
    	    	// changes, the menu's save-before-quit dialog decides.
    	    	if (app.isChanges()) {
    	    		showDialog(ID_DIALOG_SAVE_BEFORE_QUIT_FROM_MENU);
    	    	} else {
    	    		returnResult(RESPONSE_DATA_QUIT, RESPONSE_DATA_QUIT);	    			
    	    	}
    	        break;
            	
    	    case R.id.mnu_preferences:
    	    	functionShowPreferences();
    	        break;
    	        
    	    case R.id.mnu_worksheet:
    	    	if (app.isProVersion()) {
    	    		selectWorksheet();
    	    	} else {
    	    		app.suggestUpgradeToProVersion(R.string.worksheet_selection_free, this);
    	    	}
    	        break;

    	    case R.id.mnu_revert_to_old_viewer:
    	    	reopenWithOldViewer();
    	        break;

    	    case R.id.mnu_freeze:
        		viewHelper.showFreezeOptions();
        	    break;

    	    case R.id.mnu_save_a_copy:
    	    	if (wkb != null) {
        	    	showDialog(ID_DIALOG_SAVE_AS_CONFIRMATION);		
    	    	}
    	    	else {
    	    		showDialog(ID_DIALOG_WKB_NOT_OPEN);
    	    	}
            	break;	

            case R.id.mnu_convert_to_pdf:
            	if (wkb == null) {
            		showDialog(ID_DIALOG_WKB_NOT_OPEN);
            	}
            	else if (app.isProVersion()) {
            		viewHelper.showConvertToPdfOptions();
            	} else {
            		app.suggestUpgradeToProVersion(R.string.free_limited, this);
            	}
            	break;	

            case R.id.mnu_send_sheet:
            	if (wkb == null) {
            		showDialog(ID_DIALOG_WKB_NOT_OPEN);
            	}
	            else if (app.isProVersion()) {
	        		startHtmlSheetConvertion();
	        	} else {
	        		app.suggestUpgradeToProVersion(R.string.free_limited, this);
	        	}
            	break;	

            case R.id.mnu_filters:
    	    	editFilters();
    	        break;

    	    case R.id.mnu_sort:
    	    	editSortOptions();
    	        break;
    	        
    	    case R.id.mnu_macro:
    	    	openMacrosManager();
    	        break;

    	    case R.id.mnu_clear_unlocked_cells:
        	    if(wkb == null) {
            		showDialog(ID_DIALOG_WKB_NOT_OPEN);
        	    }
        	    else {
    	    		showDialog(ID_DIALOG_ALL_UNLOCKED_CELLS_TO_BLANK);
        	    }
    	        break;

    	    case R.id.mnu_formula_errors:
    	    	if (app.hasFormulaEvaluationErrors()) {
    	    		startActivity(new Intent(this, ErrorsReportActivity.class) );
    	    	} else {
    	    		Toast.makeText(this, getString(R.string.no_error_to_report), Toast.LENGTH_LONG).show();
    	    	}
    	        break;

    	    case R.id.mnu_redraw_worksheet:
        	    if(wkb == null) {
            		showDialog(ID_DIALOG_WKB_NOT_OPEN);
        	    }
        	    else {
        	        // Redraw re-evaluates formulas, then reinitialises and repaints the view.
        	        reEvaluateFormula();
        	        
                    mWkbView.init(this);
                    mWkbView.invalidate();        	    	
        	    }
        	    break;

        }
        
        return true;
    }
    
    // Blanks each unlocked cell of the displayed sheet, visiting only rows and cells that exist.
    // Strings become empty text and keep the string type, numbers are zeroed and then blanked, and
    // other types become blank. Locked cells stay as they are, and the changes flag isn't set.
    private void clearUnlockedCells() {
    	final ExcelViewerApplication app = getApp();
    	final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    	final Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());

    	// clearing cell contents
		for (Row row : sheet) {
			for (Cell c : row) {
				if(wkb.isCellLocked(c)){
	        		continue;
	        	}
				switch (c.getCellType()) {
            		case Cell.CELL_TYPE_STRING :
            			c.setCellValue("");
            			break;      
            			
            		case Cell.CELL_TYPE_NUMERIC :
            			c.setCellValue(0.0);
            			c.setCellType(Cell.CELL_TYPE_BLANK);
            			break;      

            		default :
            			c.setCellType(Cell.CELL_TYPE_BLANK);
            			break;
				}
			}
		}
		
		mWkbView.invalidate();
    }

    // Tells the sort screen whether a range is being edited. A successful sort then runs
    // afterSorting.
    private void editSortOptions() {
    	Intent intent = new Intent(this, ExcelSortListActivity.class);
    	intent.putExtra("rangeSelected", PanelMode.RANGE_CELLS_EDIT == mPanelMode);
	    startActivityForResult(intent, SORTING_REQUEST_ID);
	}
    
    // Started without a request code, so no result comes back.
    private void startHtmlSheetConvertion() {
   		Intent intent = new Intent(this, HTMLConvertionActivity.class);
		intent.setData(getIntent().getData());
		intent.putExtra("rangeSelected", PanelMode.RANGE_CELLS_EDIT == mPanelMode);
	    startActivity(intent);
    }
    
    // Sets -1 for both the frozen row and the frozen column, whereas freezing the first row or
    // column uses index 0.
    protected void unfreezeAll() {
    	mWkbView.setRowToFreeze(-1);
    	mWkbView.setColToFreeze(-1);
        mWkbView.invalidate();
    }

    // Leaves editing and clears the selection before freezing row 0.
    protected void freeze1stRow() {
    	preparePanelMode(PanelMode.NONE);
    	mWkbView.resetSelections();
    	mWkbView.setRowToFreeze(0);
        mWkbView.invalidate();
    }
    
    protected void freeze1stCol() {
    	preparePanelMode(PanelMode.NONE);
    	mWkbView.resetSelections();
    	mWkbView.setColToFreeze(0);
        mWkbView.invalidate();
    }

    // Freezes at the row of the cell being edited. Without a cell id hint, it only shows a toast.
    protected void freezeSelectedRow() {
    	final ExcelViewerApplication app = getApp();
        
    	if( mCellId == null || mCellId.getHint() == null) {
        	Toast.makeText(this, R.string.error_no_selected_cell, Toast.LENGTH_SHORT).show();    	    		
        }
        else {
        	preparePanelMode(PanelMode.NONE);

        	final String id = mCellId.getHint().toString();
            final Cell c = app.findCellAt(id);
        	mWkbView.setRowToFreeze(c.getRowIndex());
            mWkbView.resetSelections();
        	mWkbView.invalidate();
        }
    }

    
    // Freezes at the column of the cell being edited, with the same hint check as
    // freezeSelectedRow.
    protected void freezeSelectedCol() {
    	final ExcelViewerApplication app = getApp();

        if(mCellId == null || mCellId.getHint() == null) {
        	Toast.makeText(this, R.string.error_no_selected_cell, Toast.LENGTH_SHORT).show();    	    		
        }
        else {
        	preparePanelMode(PanelMode.NONE);

        	final String id = mCellId.getHint().toString();
            final Cell c = app.findCellAt(id);
        	mWkbView.setColToFreeze(c.getColumnIndex());
            mWkbView.resetSelections();
        	mWkbView.invalidate();
        }
    }
    
    protected void reopenWithOldViewer() {
        final ExcelViewerApplication app = getApp();
        // Shared application state is reset before the same data Uri and extras go to the other
        // viewer, which answers the caller in this screen's place. finish() then takes this
        // screen off the back stack.
        app.reset();
        
        Intent intent = new Intent(ExcelViewerActivity.this, ExcelToHtmlViewActivity.class);
		intent.setData(getIntent().getData());
		intent.putExtras(getIntent());
		intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
	    startActivity(intent);
	    finish();
    }
	
	// Whatever result comes back, afterPreferencesUpdate rewires the buttons and reinitialises the
	// view.
	protected void functionShowPreferences() {
		Intent intent = new Intent(this, ExcelViewerPreferences.class);
        startActivityForResult(intent, PREFERENCES_REQUEST_ID);
	}
    
    // The chosen index returns in the selectedSheet extra and is applied by doSelectSheet.
    protected void selectWorksheet() {
		Intent intent = new Intent(this, SheetsListActivity.class);
	    startActivityForResult(intent, WORKSHEET_REQUEST_ID);
	}
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The activity builds each dialog id once and reuses it afterwards, so text set here is
		// fixed at first use. onPrepareDialog rewrites the parsing-error and PDF messages before
		// every showing.
		final ExcelViewerApplication app = getApp();
		
		final Dialog dialog;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String errMsgParsing = getString(R.string.error_msg_parsing);
		
		switch (id) {
			// -----------------------------------------------------------
			case ID_DIALOG_GENERIC_ERROR_MSG: {
				// Each case uses its own builder. The shared builder above serves the storage,
				// detach-first and PDF dialogs.
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_alert);
				builder2.setTitle(R.string.error);
				builder2.setMessage(app.getLastExceptionGui().getMessage());
				builder2.setCancelable(true);
				builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				dialog = builder2.create();
				break;
			}
			// -----------------------------------------------------------
			case ID_DIALOG_ERROR_PARSING: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_alert);
				builder2.setTitle(R.string.error);
				
				// add the exception message if available
				String msg = errMsgParsing;
				if(app.getLastExceptionGui() != null && !StringUtils.isBlank(app.getLastExceptionGui().getMessage())) {
					msg = msg + " (" + app.getLastExceptionGui().getMessage() + ")";
				}
				// The message ends with the value box text in quotes, after the parsing text and,
				// if present, the exception message in parentheses.
				msg = msg + ": \"" + mCellValue.getText() + "\"";
				
				builder2.setMessage(msg);
				builder2.setCancelable(true);
				builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				dialog = builder2.create();
				break;
			}
			// -----------------------------------------------------------
			case ID_DIALOG_WKB_NOT_OPEN: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_alert);
				builder2.setTitle(R.string.warning);
				builder2.setMessage(R.string.feature_mode_not_available);
				builder2.setCancelable(true);
				builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				dialog = builder2.create();
				break;
			}
			// -----------------------------------------------------------
			case ID_DIALOG_EXTERNAL_STORAGE_NOT_AVAILABLE: {
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.external_storage_not_found);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// Closing this dialog also closes the screen.
						ExcelViewerActivity.this.finish();
					}
				});
				
				dialog = builder.create();
				break;
			}
			// -----------------------------------------------------------
			case ID_DIALOG_FILE_ALREADY_EXISTS: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_info);
				builder2.setTitle(R.string.warning);
				builder2.setMessage(R.string.file_already_exists);
				// Not cancelable, so the user must choose. Yes deletes the target file and saves
				// again; no reopens the save-as dialog to pick another name.
				builder2.setCancelable(false);
				builder2.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						
						// if file exists already, we want to delete it recursively 
						FileUtils.deleteQuietly(getApp().getWkbConvertionInfos().getFullWkbFileForSave());
						
						saveCopy();
					}
				});
				builder2.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						showDialog(ID_DIALOG_SAVE_AS_CONFIRMATION);
					}
				});
				dialog = builder2.create();
				break;
			}
            // -----------------------------------------------------------
			case ID_DIALOG_INVALID_INPUT_DATA: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_alert);
				builder2.setTitle(R.string.error);
				
				// A blank line separates the generic parsing text from the validator message.
				String msg = errMsgParsing + "\n\n" + mLastValidationMsg;
				builder2.setMessage(msg);
				
				builder2.setCancelable(true);
				builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				dialog = builder2.create();
				break;
			}
			// -----------------------------------------------------------
			case ID_DIALOG_SAVE_COPY_FAILED: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_info);
				builder2.setTitle(R.string.error);
				
				// add the exception message if available
				String errMsg = getString(R.string.file_save_error);
				if(app.getLastExceptionGui() != null && !StringUtils.isBlank(app.getLastExceptionGui().getMessage())) {
					errMsg = errMsg + " (" + app.getLastExceptionGui().getMessage() + ")";
				}
				
				builder2.setMessage(errMsg);
				builder2.setCancelable(false);
				builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				dialog = builder2.create();
				break;
			}
            // -----------------------------------------------------------
			
			case ID_DIALOG_SAVE_AS_CONFIRMATION: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setTitle(R.string.save_as_title);
				builder2.setMessage(R.string.save_as_instructions);

				// Prefilled with the workbook's original file name. Since the dialog is reused,
				// later showings keep whatever text was last left in the field.
				final EditText input = new EditText(this);				
				input.setText(app.getInMemoryWorkbook().getOriginalFilename());
				builder2.setView(input);

				builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	final String newFilename = input.getText().toString();
				    	
				    	// A valid name becomes the save target and is marked as confirmed, so
				    	// later saves of non-file data skip this dialog. It also becomes the
				    	// workbook's original name.
				    	if(app.isValidFullFilename(newFilename)) {
					    	// getWkbConvertionInfos creates the infos from the original file name
					    	// when none exist yet.
					    	final WorkbookConvertionInfos infos = getWkbConvertionInfos();

					    	// file is valid, lets store the infos and save a copy
					    	infos.setFullWkbFilenameForSave(newFilename);
					    	infos.setFullWkbFilenameConfirmedByUser(true);
					    	
					    	// we also want to save a copy with the new name next time
					    	app.getInMemoryWorkbook().setOriginalFilename(newFilename);
					    	
				    		saveCopy();
				    	} else {
					    	// display a friendly message to the user
				    		Toast.makeText(ExcelViewerActivity.this, R.string.errors_no_write_permission, Toast.LENGTH_LONG).show();
				    		
				    		// reset the filename to what it was before and reopen the dialog (user may want to try again)
				    		input.setText( app.getWkbConvertionInfos().getFullWkbFilenameForSave() );
							dialog.dismiss();
				    		showDialog(ID_DIALOG_SAVE_AS_CONFIRMATION);
				    	}
				    }
				});
				builder2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	dialog.dismiss();
				    }
				});

				dialog = builder2.create();
				
				break;
			}
			// -----------------------------------------------------------
			
			case ID_DIALOG_SAVE_BEFORE_QUIT: {
				// Shown by the back key. Save keeps the screen open after saving, while discard
				// resets the application state and finishes without setting a result.
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_alert);
				builder2.setTitle(R.string.warning);
				builder2.setMessage(R.string.save_before_quit);
				builder2.setCancelable(true);
				builder2.setPositiveButton(R.string.save_before_quit_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						doSaveCurrentWorkbook();
					}
				});
				builder2.setNegativeButton(R.string.save_before_quit_discard, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						app.reset();
						ExcelViewerActivity.this.finish();
					}
				});
				dialog = builder2.create();
				break;
			}

			// -----------------------------------------------------------

			case ID_DIALOG_SAVE_BEFORE_QUIT_FROM_MENU: {
				// Shown by the quit menu item. Discard returns the quit result to the caller in
				// the same way as the quit item itself.
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_alert);
				builder2.setTitle(R.string.warning);
				builder2.setMessage(R.string.save_before_quit);
				builder2.setCancelable(true);
				builder2.setPositiveButton(R.string.save_before_quit_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						doSaveCurrentWorkbook();
					}
				});
				builder2.setNegativeButton(R.string.save_before_quit_discard, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						returnResult(RESPONSE_DATA_QUIT, RESPONSE_DATA_QUIT);
					}
				});
				dialog = builder2.create();
				break;
			}

			// -----------------------------------------------------------

			case ID_LICENSING_NOT_LICENSED: {
		        // Not cancelable, and both buttons close the screen; the first one opens the app's
		        // store page before closing.
		        dialog = new AlertDialog.Builder(this)
		            .setTitle("Application Not Licensed")
		            .setCancelable(false)
		            .setMessage("This application is not licensed. Please purchase it from Android Market")
		            .setPositiveButton("Buy App", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=" + getPackageName()));
		                    startActivity(marketIntent);
		                    finish();
		                }
		            })
		            .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    ExcelViewerActivity.this.finish();
		                }
		            }).create();
				break;
			}
			// -----------------------------------------------------------
			case ID_DIALOG_INTENT_FLAG_SET_DLG_DETATCH_FIRST:
		        // Shown by showException when the content stream can't be opened. Both buttons
		        // close the screen, and the first opens a store search before closing.
		        builder.setTitle(R.string.error);
		        builder.setMessage(R.string.error_must_detatch_first);
		        builder.setPositiveButton(R.string.install_utility, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			app.openAndroidMarket(ExcelViewerActivity.this, "search?q=\"attachment+to+sd\"");
		    			dialog.dismiss();
		                ExcelViewerActivity.this.finish();
		            }
		        });
		        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			dialog.dismiss();
		                ExcelViewerActivity.this.finish();
		            }
		        });
				dialog = builder.create();
				break;

			// -----------------------------------------------------------

			case ID_DIALOG_CHECK_FOR_PDF_READER: {
		        // Without an open workbook, the screen closes and null is returned, so no dialog
		        // appears.
		        if(!app.isWkbCurrentlyOpen()) {
		            ExcelViewerActivity.this.finish();
		            dialog = null;
		        	break;
		        }
		        
		        final WorkbookConvertionInfos convInfos = app.getWkbConvertionInfos();

		        final String template = getString(R.string.pdf_reader_not_found);
		        // The message names the path of the generated PDF.
		        final String msg = MessageFormat.format(template, convInfos.getPdf().getAbsolutePath());
		        builder.setMessage(msg);
		        builder.setCancelable(true);
		        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		               }
		           });
		        
		        dialog = builder.create();
				break;
			}

			// -----------------------------------------------------------

			case ID_DIALOG_ALL_UNLOCKED_CELLS_TO_BLANK: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_info);
				builder2.setTitle(R.string.warning);
				builder2.setMessage(R.string.confirm_clear_unlocked_cells);
				builder2.setCancelable(false);
				builder2.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Clearing runs only after this explicit confirmation.
						clearUnlockedCells();
					}
				});
				builder2.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				dialog = builder2.create();
				break;
			}
	        
			default:
				// Unknown ids produce no dialog.
				dialog = null;
				break;
		}
		
		return dialog;
	}

  /**
   * Conversion infos of the current workbook, created from the original file
   * when none exist yet.
   */
  protected WorkbookConvertionInfos getWkbConvertionInfos() {
    final ExcelViewerApplication app = getApp();
    WorkbookConvertionInfos infos = app.getWkbConvertionInfos();
    // Built lazily from the original file name: the folder is its parent, the save path is the
    // file itself and the Uri is the intent data. Later calls reuse the stored infos.
    if (infos == null) {
      final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
      final File f = new File(wkb.getOriginalFilename());
      infos = new WorkbookConvertionInfos();
      infos.setFolderName(f.getParent());
      infos.setUri(getIntent().getData());
      infos.setFullWkbFilenameForSave(f.getAbsolutePath());
      app.setWkbConvertionInfos(infos);
    }
    return infos;
  }

  /**
   * Save current workbook on disk, asking a confirmation if the file already
   * exist on SDCard.
   */
  private void saveCopy() {
    final ExcelViewerApplication app = getApp();
    final WorkbookConvertionInfos infos = app.getWkbConvertionInfos();
    // An existing target file needs confirmation through the file-exists dialog before being overwritten.
    // Expects conversion infos to exist already.
    if (infos.getFullWkbFileForSave().exists()) {
      showDialog(ID_DIALOG_FILE_ALREADY_EXISTS);
    } else {
      try {
        // A false result shows nothing. An exception shows the save-failure dialog with its
        // message.
        if (app.saveCurrentWorkbook()) {
          confirmSaveSuccess();
        }
      } catch (Exception e) {
        app.setLastExceptionGui(e);
        showDialog(ID_DIALOG_SAVE_COPY_FAILED);
      }
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs before every showing, including the first. Only the two dialogs whose text depends on
    // current state are rewritten here.
    final ExcelViewerApplication app = getApp();
    final WorkbookConvertionInfos convInfos = app.getWkbConvertionInfos();
    switch (id) {
      case ID_DIALOG_ERROR_PARSING: {
        // parsing error of the edited expression
        final String expression = mCellValue.getText().toString();
        String errMsg = getString(R.string.error_msg_parsing);
        if (app.getLastExceptionGui() != null
            && !StringUtils.isBlank(app.getLastExceptionGui().getMessage())) {
          errMsg = errMsg + " (" + app.getLastExceptionGui().getMessage() + ")";
        }
        errMsg = errMsg + ": \"" + expression + "\"";
        ((AlertDialog) dialog).setMessage(errMsg);
        break;
      }
      case ID_DIALOG_CHECK_FOR_PDF_READER: {
        // no PDF reader installed
        final String template = getString(R.string.pdf_reader_not_found);
        final String msg = MessageFormat.format(template, convInfos.getPdf().getAbsolutePath());
        ((AlertDialog) dialog).setMessage(msg);
        break;
      }
      default:
        super.onPrepareDialog(id, dialog);
        break;
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The checker exists only when a pro build started the license check.
    if (mChecker != null) {
      mChecker.onDestroy();
    }
  }

  // Puts one string extra into an OK result, finishes the screen and always returns true.
  protected boolean returnResult(String key, String val) {
    final Intent i = new Intent();
    i.putExtra(key, val);
    setResult(Activity.RESULT_OK, i);
    finish();
    return true;
  }

  /**
   * Save without confirmation when the workbook comes from a file or when the
   * user already confirmed the target filename.
   */
  protected void doSaveCurrentWorkbook() {
    final ExcelViewerApplication app = getApp();
    final WorkbookConvertionInfos infos = getWkbConvertionInfos();
    // The intent data must be non-null, which holds whenever the layout was set up.
    final Uri uri = getIntent().getData();
    boolean saveWithoutConfirmation = false;
    // Workbooks opened from a file path are saved in place; content URIs need the user to confirm
    // a target filename first, through the save-as dialog.
    if (uri.getScheme().equals("file")) {
      saveWithoutConfirmation = true;
    } else if (infos != null && infos.isFullWkbFilenameConfirmedByUser()) {
      saveWithoutConfirmation = true;
    }
    if (saveWithoutConfirmation) {
      try {
        if (app.saveCurrentWorkbook()) {
          confirmSaveSuccess();
        }
      } catch (Exception e) {
        app.setLastExceptionGui(e);
        showDialog(ID_DIALOG_SAVE_COPY_FAILED);
      }
    } else {
      showDialog(ID_DIALOG_SAVE_AS_CONFIRMATION);
    }
  }

  // Toasts the saved path read from the conversion infos.
  private void confirmSaveSuccess() {
    final ExcelViewerApplication app = getApp();
    final WorkbookConvertionInfos infos = app.getWkbConvertionInfos();
    final String fullFilename = infos.getFullWkbFilenameForSave();
    final String msg = MessageFormat.format(getString(R.string.file_save_ok), fullFilename);
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first closes the innermost state. Range selection returns to single-cell editing;
    // formula and single-cell editing close, with the suggestion list closing first; range editing
    // drops the range; and unsaved changes ask before leaving. Only when none of these applies, or
    // while a load is running, does the default back handling run. Key-down events of the four
    // D-pad keys move the selection by one cell.
    final ExcelViewerApplication app = getApp();
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (!app.isWorking()) {
        if (mPanelMode == PanelMode.RANGE_SELECTION) {
          preparePanelMode(PanelMode.SINGLE_CELL_EDIT);
          return true;
        }
        if (mPanelMode == PanelMode.FORMULA_EDIT) {
          preparePanelMode(PanelMode.NONE);
          return true;
        }
        if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
          if (isAutoCompleteModeVisible()) {
            toggleVisibilityListViewFilter(false);
          } else {
            preparePanelMode(PanelMode.NONE);
          }
          return true;
        }
        if (mPanelMode == PanelMode.RANGE_CELLS_EDIT) {
          unselectPreviousRange();
          preparePanelMode(PanelMode.NONE);
          return true;
        }
        if (app.isChanges()) {
          // unsaved changes
          showDialog(ID_DIALOG_SAVE_BEFORE_QUIT);
          return true;
        }
      }
    } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_DOWN:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
          goNextCell(keyCode);
          return true;
        default:
          break;
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Scroll automatically to the next cell, depending on direction (using left,
   * right, top, bottom arrows).
   */
  private void goNextCell(int keyCode) {
    final ExcelViewerApplication app = getApp();
    final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    
    // Nothing moves until a cell has been opened for editing, because the hint names the starting
    // cell.
    if ((mCellId == null) || (mCellId.getHint() == null)
        || StringUtils.isBlank(mCellId.getHint().toString())) {
      return;
    }
    
    final String id = mCellId.getHint().toString();
    final Cell c = app.findCellAt(id);
    
    Cell next = null;
    int displayDeltaY = 0;
    int displayDeltaX = 0;
    
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        // Left and right use the workbook's neighbour lookups. Up and down take the first
        // unfiltered row above or below, and create the target cell when that row lacks it.
        next = wkb.getCellAtLeft(c, true);
        displayDeltaX = -wkb.getColumnWidthInPx(c.getSheet(), c.getColumnIndex(),
            mWkbView.getScaleFactor());
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        next = wkb.getCellAtRight(c, false);
        displayDeltaX = wkb.getColumnWidthInPx(c.getSheet(), c
            .getColumnIndex(), mWkbView.getScaleFactor());
        break;
      case KeyEvent.KEYCODE_DPAD_UP:
        Row row = wkb.findFirstNonFilteredRowAbove(c);
        if (row != null) {
          next = row.getCell(c.getColumnIndex());
          if (next == null) {
            next = row.createCell(c.getColumnIndex());
          }
          displayDeltaY = -wkb.getRowHeightInPixelsAsInt(c.getRow(), mWkbView
              .getScaleFactor());
        }
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        Row row2 = wkb.findFirstNonFilteredRowBelow(c, false);
        if (row2 != null) {
          next = row2.getCell(c.getColumnIndex());
          if (next == null) {
            next = row2.createCell(c.getColumnIndex());
          }
        }
        // The down delta is computed even when no row is found, but it is used only when a target
        // exists.
        displayDeltaY = wkb.getRowHeightInPixelsAsInt(c.getRow(), mWkbView
            .getScaleFactor());
        break;
    }
    
    if (next != null) {
      if (app.isEditModeAutoScrollDisplayOnNext()) {
        // Deltas are negated for the view, as in the ENTER navigation.
        mWkbView.moveX(-displayDeltaX);
        mWkbView.moveY(-displayDeltaY);
      }
      cellClicked(wkb.getCellId(next));
    }
  }

  // True while the suggestion list is on screen. onKeyDown then closes the list before the panel.
  protected boolean isAutoCompleteModeVisible() {
    return mListViewFilter != null && mListViewFilter.getVisibility() == View.VISIBLE;
  }

  /**
   * Route a loading exception to the matching activity or dialog.
   */
  protected void showException(Exception e) {
    final ExcelViewerApplication app = getApp();
    // An interruption just closes the screen, an older binary format reopens the data in the other
    // viewer, an Office Open XML file goes to the conversion confirmation screen with the
    // exception stored, and an invalid header signature is retried as CSV.
    if (e instanceof InterruptedException) {
      finish();
    } else if (e instanceof OldExcelFormatException) {
      reopenWithOldViewer();
    } else if (e instanceof OfficeXmlFileException) {
      app.setLastException(e);
      finish();
      startActivity(new Intent(this, ConvertionConfirmActivity.class));
    } else if (e instanceof IOException && e.getMessage() != null
        && e.getMessage().indexOf("Invalid header signature") != -1) {
      // not an OLE2 document: try it as CSV
      final Intent intent = new Intent(this, CSVConvertActivity.class);
      intent.setData(getIntent().getData());
      finish();
      startActivity(intent);
    } else {
      // The full stack trace text, causes included, is searched, and only failures thrown from
      // ContentResolver.openInputStream are singled out.
      final String stackTrace = ExceptionUtils.getFullStackTrace(e);
      // Read or permission failures while opening the content stream show the detach-first dialog and keep this
      // activity open; every other failure goes to the exception screen.
      if (stackTrace.contains("android.content.ContentResolver.openInputStream")) {
        if (stackTrace.contains("java.lang.SecurityException")) {
          showDialog(ID_DIALOG_INTENT_FLAG_SET_DLG_DETATCH_FIRST);
          return;
        }
        if (stackTrace.contains("java.io.FileNotFoundException")) {
          showDialog(ID_DIALOG_INTENT_FLAG_SET_DLG_DETATCH_FIRST);
          return;
        }
      }
      app.setLastException(e);
      final Intent intent = new Intent(this, ShowExceptionActivity.class);
      intent.setData(getIntent().getData());
      startActivity(intent);
      finish();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results from the formatting screens apply to the selected cell in single-cell mode and to
    // the stored range in any other mode; the inner break skips the range call. Unknown request
    // codes go to the barcode parser, and only those that yield no barcode are logged.
    final ExcelViewerApplication app = getApp();
    switch (requestCode) {
      case ACTIVITY_SHOW_PREF_FONTS:
        if (resultCode == Activity.RESULT_OK) {
          if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
            applyChangesForCell(new MultipleFontAttributesChangesApplyer());
            break;
          }
          applyChangesForRange(new MultipleFontAttributesChangesApplyer());
        }
        break;
      case ACTIVITY_SHOW_PREF_FOREGROUND_COLOR:
        if (resultCode == Activity.RESULT_OK) {
          if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
            applyChangesForCell(new FontColorApplyer());
            break;
          }
          applyChangesForRange(new FontColorApplyer());
        }
        break;
      case ACTIVITY_SHOW_FUNCTIONS_REFERENCE:
        if (resultCode == Activity.RESULT_OK) {
          final String function = data.getStringExtra("function");
          insertIntoFormula(function);
        }
        break;
      case ACTIVITY_SHOW_PREF_BORDERS:
        if (resultCode == Activity.RESULT_OK) {
          if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
            applyChangesForCell(new MultipleCellAttributesChangesApplyer());
            break;
          }
          applyChangesForRange(new MultipleCellAttributesChangesApplyer());
        }
        break;
      case ACTIVITY_SHOW_PREF_BORDERS_STYLE:
        if (resultCode == Activity.RESULT_OK) {
          if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
            applyChangesForCell(new CellBordersStyleApplyer());
            break;
          }
          applyChangesForRange(new CellBordersStyleApplyer());
        }
        break;
      case ACTIVITY_SHOW_PREF_BACKGROUND_COLOR:
        if (resultCode == Activity.RESULT_OK) {
          if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
            applyChangesForCell(new CellBackgroundColorApplyer());
            break;
          }
          applyChangesForRange(new CellBackgroundColorApplyer());
        }
        break;
      case STARTED_ACTIVITY_PDF_CONVERTER:
        if (resultCode == Activity.RESULT_OK) {
          afterPdfCreation();
        }
        break;
      case ACTIVITY_SHOW_GRAPH_TYPES:
        if (resultCode == Activity.RESULT_OK) {
          // A result without the ID extra defaults to the pie chart, and an unknown icon id does
          // nothing.
          final int graphTypeID = data.getIntExtra("ID", R.drawable.chart_pie_simple);
          switch (graphTypeID) {
            case R.drawable.chart_bars:
              graphBarChart();
              break;
            case R.drawable.chart_lines:
              graphLineChart();
              break;
            case R.drawable.chart_pie_simple:
              graphPieChart();
              break;
            default:
              break;
          }
        }
        break;
      case ACTIVITY_EDIT_FILTERS:
        // Cancel clears all filtering. Any other code applies filters, all of them for RESULT_OK.
        if (resultCode == Activity.RESULT_CANCELED) {
          afterFiltersEditApplyNone();
          break;
        }
        afterFiltersEdit(resultCode);
        break;
      case PREFERENCES_REQUEST_ID:
        // Preferences are reapplied whatever the result code.
        afterPreferencesUpdate();
        break;
      case SORTING_REQUEST_ID:
        if (resultCode == Activity.RESULT_OK) {
          afterSorting();
        }
        break;
      case WORKSHEET_REQUEST_ID:
        if (resultCode == Activity.RESULT_OK) {
          // Without the extra, the current sheet stays selected and only the title is refreshed.
          final int which = data.getIntExtra("selectedSheet", app.getDisplayedSheet());
          doSelectSheet(which);
        }
        break;
      case ACTIVITY_MACRO_MANAGER:
        if (resultCode == Activity.RESULT_OK) {
          final String fullFilename = data.getStringExtra("fullFilename");
          launchExternJavaScript(fullFilename);
        }
        break;
      default: {
        final boolean result = retrieveBarcodeResult(requestCode, resultCode, data);
        if (!result) {
          System.err.println("Unhandled requestCode " + requestCode);
        }
        break;
      }
    }
  }

  // Selecting the sheet already shown only refreshes the title. Otherwise the view is detached
  // from this activity and repainted first, editing ends, the sheet index is recorded in both the
  // application and the view, selections are cleared, and the view is reinitialised at the origin
  // with its zoom rechecked.
  private void doSelectSheet(int which) {
    final ExcelViewerApplication app = getApp();
    if (which == app.getDisplayedSheet()) {
      refreshTitle();
    } else {
      mWkbView.setExcelViewerActivity(null);
      mWkbView.invalidate();
      preparePanelMode(PanelMode.NONE);
      app.setDisplayedSheet(which);
      mWkbView.setWorksheetToDisplay(which);
      mWkbView.resetSelections();
      mWkbView.init(this);
      mWkbView.setX(0);
      mWkbView.setY(0);
      mWkbView.ajustZoom();
      refreshTitle();
    }
  }

  // After a sort, formulas are re-evaluated, sizes and the view refreshed, and the title rebuilt
  // with its filtered count.
  private void afterSorting() {
    reEvaluateFormula();
    mWkbView.updateRowColDimensions();
    mWkbView.invalidate();
    refreshTitle();
  }

  // Rewires the toolbar, toggles, arrows and overlay buttons so the changed preferences take
  // effect, then reinitialises and repaints the view. The formula panel buttons and zoom controls
  // are left as they were.
  private void afterPreferencesUpdate() {
    prepareButtonEvents();
    prepareButtonsToggleEvents();
    prepareNavigationButtons();
    prepareFiltersButton();
    prepareSortButton();
    prepareGridButton();
    mWkbView.init(this);
    mWkbView.invalidate();
  }

  // The pie, line and bar chart screens are pro-only, and each other build gets the upgrade
  // suggestion.
  protected void graphPieChart() {
    final ExcelViewerApplication app = getApp();
    if (app.isProVersion()) {
      startActivity(new Intent(this, ParametersPieChart.class));
    } else {
      app.suggestUpgradeToProVersion(R.string.free_limited, this);
    }
  }

  protected void graphLineChart() {
    final ExcelViewerApplication app = getApp();
    if (app.isProVersion()) {
      startActivity(new Intent(this, ParametersLineChart.class));
    } else {
      app.suggestUpgradeToProVersion(R.string.free_limited, this);
    }
  }

  protected void graphBarChart() {
    final ExcelViewerApplication app = getApp();
    if (app.isProVersion()) {
      startActivity(new Intent(this, ParametersBarChart.class));
    } else {
      app.suggestUpgradeToProVersion(R.string.free_limited, this);
    }
  }

  /**
   * Show the generated PDF in an external viewer, if one is available.
   */
  private void afterPdfCreation() {
    final ExcelViewerApplication app = getApp();
    final WorkbookConvertionInfos convInfos = app.getWkbConvertionInfos();
    // Without a PDF viewer, a dialog shows where the file was written.
    if (!app.canDisplayPdf()) {
      showDialog(ID_DIALOG_CHECK_FOR_PDF_READER);
    } else {
      final Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      // The PDF is offered as a file: Uri with the application/pdf type, and its path is also
      // toasted.
      final Uri uri = Uri.fromFile(convInfos.getPdf());
      intent.setDataAndType(uri, "application/pdf");
      startActivity(intent);
      Toast.makeText(this, convInfos.getPdf().getAbsolutePath(), Toast.LENGTH_LONG).show();
    }
  }

  // Inserts the function into the formula box in formula mode, or into the value box otherwise, at
  // the caret and with the parenthesis rule of insertNewTextIntoEditTextBox.
  private void insertIntoFormula(String function) {
    if (mPanelMode == PanelMode.FORMULA_EDIT) {
      final EditText editTxt = (EditText) findViewById(R.id.formula_cell_value);
      insertNewTextIntoEditTextBox(function, editTxt);
    } else {
      insertNewTextIntoEditTextBox(function, mCellValue);
    }
  }

  /**
   * Put a scanned barcode into the selected cell, or into the clipboard when no
   * cell is selected.
   * @return true if a barcode was retrieved
   */
  private boolean retrieveBarcodeResult(int requestCode, int resultCode, Intent data) {
    // parseActivityResult returns null when the request code isn't the scanner's. The result is
    // then not handled, and onActivityResult logs the code.
    final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    boolean handled;
    if (scanResult != null) {
      final String barcodeData = scanResult.getContents();
      if (StringUtils.isEmpty(barcodeData)) {
        handled = false;
      } else {
        // With a cell open, the barcode text goes into that cell. Otherwise it is copied to the
        // clipboard and toasted, cut to 30 characters plus ... when longer.
        if (mCellId != null && mCellId.getHint() != null) {
          insertDataIntoCell(barcodeData);
        } else {
          final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
          clipboard.setText(barcodeData);
          String barcodeDisplayed = barcodeData;
          if (barcodeData.length() > 30) {
            barcodeDisplayed = StringUtils.left(barcodeData, 30) + "...";
          }
          final String msgTemplate = getString(R.string.barcode_to_clipboard);
          final String message = MessageFormat.format(msgTemplate, barcodeDisplayed);
          Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        handled = true;
      }
    } else {
      handled = false;
    }
    return handled;
  }

  // Public queries of the current panel mode.
  public boolean isRangeSelectionMode() {
    return mPanelMode == PanelMode.RANGE_SELECTION;
  }

  public boolean isRangeEditMode() {
    return mPanelMode == PanelMode.RANGE_CELLS_EDIT;
  }

  // Marks the view as paused and hides the soft keyboard of the value box.
  @Override
  protected void onPause() {
    super.onPause();
    // Without intent data the sheet view was never set up.
    if (mWkbView == null) {
      return;
    }
    mWkbView.setPaused(true);
    final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    mgr.hideSoftInputFromWindow(mCellValue.getWindowToken(), 0);
  }

  // Ends the view's pause and repaints it.
  @Override
  protected void onResume() {
    super.onResume();
    // Without intent data the sheet view was never set up.
    if (mWkbView == null) {
      return;
    }
    mWkbView.setPaused(false);
    mWkbView.invalidate();
  }

  /**
   * Change the height of the selected cell's row, or of every non filtered row
   * of the selected range.
   */
  public void doChangeRowHeight(int height) {
    final ExcelViewerApplication app = getApp();
    final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    app.setChanges(true);
    final String id = mCellId.getHint().toString();
    final Cell c = app.findCellAt(id);
    boolean atLeastOneRowFiltered = false;
    final Set<Integer> filteredRows = wkb.getFilteredRows();
    try {
      // A single cell's row is resized even when it is filtered. In range mode filtered rows are
      // skipped and reported by a toast after the other rows have changed, with the height in
      // points.
      if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
        c.getRow().setHeightInPoints(height);
      } else {
        final Sheet sheet = c.getSheet();
        final int start = app.getLastRangeTopLeftCell().getRowIndex();
        final int end = app.getLastRangeBottomRightCell().getRowIndex();
        for (int r = start; r <= end; r++) {
          if (filteredRows.contains(r)) {
            atLeastOneRowFiltered = true;
          } else {
            sheet.getRow(r).setHeightInPoints(height);
          }
        }
      }
      mWkbView.updateRowColDimensions();
      mWkbView.invalidate();
      if (atLeastOneRowFiltered) {
        Toast.makeText(this, getString(R.string.at_least_one_row_filtered_operation_cancelled),
            Toast.LENGTH_LONG).show();
      }
    } catch (Exception e) {
      app.setLastExceptionGui(e);
      // Any failure, including a row with no Row object in the sheet, shows the error dialog instead of
      // propagating.
      showDialog(ID_DIALOG_GENERIC_ERROR_MSG);
    }
  }
}
