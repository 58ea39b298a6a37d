/*
 * Displays a spreadsheet as an HTML page in a WebView and lets the user edit its cells, writing
 * each edit into the in-memory workbook held by the application object. onCreate sends CSV-like
 * MIME types to another activity and starts a background conversion service. It then starts a
 * progress-listener thread, and once conversion ends showResult loads the generated HTML file. The
 * page calls back through EditCellContent when a cell is tapped. Edits are applied to the workbook
 * and pushed back to the page as javascript: calls carrying '~'- and '|'-separated cell data.
 * Selection state is shared through the application object (range corners, displayed sheet,
 * changes flag), mCellId's hint (the selected cell's field id) and mPanelMode (which edit panel is
 * showing).
 */
package com.gallania.viewer.excel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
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

import com.dradenia.converter.ConvertionStepEnum;
import com.dradenia.converter.IProgressUpdate;
import com.dradenia.converter.WorkbookHtmlConverter;
import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.utils.ExceptionAdapter;
import com.dradenia.utils.MemoryUtils;
import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gallania.googleapi.ConvertionConfirmActivity;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.ExcelViewerService;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.convertionmodel.SheetConvertionInfos;
import com.gallania.viewer.excel.convertionmodel.WorkbookConvertionInfos;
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
import com.gallania.viewer.excel.view.applyer.ValueApplyer;
import com.gallania.viewer.excel.view.applyer.WholeStyleApplyer;
import com.gallania.viewer.excel.view.chart.ParametersBarChart;
import com.gallania.viewer.excel.view.chart.ParametersLineChart;
import com.gallania.viewer.excel.view.chart.ParametersPieChart;
import com.gallania.viewer.excel.view.chart.PickGraphTypeActivity;
import com.gallania.viewer.excel.view.validator.DateTimeValidator;
import com.gallania.viewer.excel.view.validator.FormulaValidator;
import com.gallania.viewer.excel.view.validator.IDataValidator;
import com.gallania.viewer.excel.view.validator.NumberValidator;
import com.gallania.viewer.excel.view.validator.TextValidator;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang.math.IntRange;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

public class ExcelToHtmlViewActivity extends Activity implements IConvertionProcessListener, IProgressUpdate {

	static final private byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0 };
	/**
	 * Key handed to LicenseChecker; the checker uses it to verify the server's license responses
	 * before calling MyLicenseCheckerCallback.
	 */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

	// Log tag
	private static final String TAG = "*** ExcelViewerActivity";

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them. Any code not
     * listed here falls into the default branch, which tries to parse a barcode scan result, so
     * new codes must be added as explicit cases.
     */
    private static final int ACTIVITY_SHOW_PREF_FONTS = 0;
    private static final int ACTIVITY_SHOW_PREF_FOREGROUND_COLOR = 1;
    private static final int ACTIVITY_SHOW_FUNCTIONS_REFERENCE = 2;
    private static final int ACTIVITY_SHOW_PREF_BORDERS = 3;
    private static final int ACTIVITY_SHOW_PREF_BORDERS_STYLE = 4;
    private static final int ACTIVITY_SHOW_PREF_BACKGROUND_COLOR = 5;
    private static final int STARTED_ACTIVITY_PDF_CONVERTER = 6;
    private static final int ACTIVITY_SHOW_GRAPH_TYPES = 7;

	
	/**
	 * Ids for the managed dialogs built in onCreateDialog; each must be unique because the
	 * Activity caches one dialog per id after its first showDialog call.
	 */
	private static final int DIALOG_ID_PARSE_ERROR = 1;
	private static final int DIALOG_ID_FEATURE_MODE_NOT_SUPPORTED = 2;
	private static final int DIALOG_ID_INPUT_SAVE = 3;
	private static final int DIALOG_ID_MUST_DETATCH_FIRST  = 4;
	private static final int DIALOG_ID_CONFIRM_SAVE_ERROR  = 5;
	private static final int DIALOG_ID_FILE_ALREADY_EXISTS  = 6;
	private static final int DIALOG_ID_LICENCE_NOT_VALID = 7;
	private static final int DIALOG_ID_VALIDATION_MESSAGE = 8;
	private static final int DIALOG_ID_EXTERNAL_STORAGE_REQUIRED = 10;
	private static final int DIALOG_ID_NO_PDF_READER_FOUND = 11;
	private static final int DIALOG_ID_SAVE_BEFORE_EXIT = 12;
	private static final int DIALOG_ID_SAVE_BEFORE_QUIT = 13;
	private static final int DIALOG_ID_EXCEPTION = 14;
	
	/**
	 * Upper size, in characters, of a payload sent in one javascript: call. Builders flush once
	 * they grow past it and start again, so a single call can exceed it by at most one cell entry.
	 */
	private static final int MAX_CELL_BUFFER = 8000;
	
	/**
	 * MIME types that onCreate reroutes to CSVConvertActivity instead of converting the file as a
	 * workbook here.
	 */
	private static final String[] csvTypeList = new String[] {
		"text/csv", "text/tsv", 
		"text/anytext", "text/comma-separated-values", 
		"text/tab-separated-values", "text/plain"			
	};

	
	private static final List<String> CSV_TYPES = Arrays.asList(csvTypeList);
	
	/**
	 * Created during construction on the UI thread, so everything posted to it runs on the main
	 * thread; the worker threads and the JavaScript bridge use it to touch views.
	 */
	private Handler mGuiHandler = new Handler();
	
	private View mEditPanelOneCell;
	private View mEditPanelRangeSelection;
	private View mEditPanelRangeEdit;
	private TextView mCellId;
	private TextView mCellsId;
	private EditText mCellValue;
	private ToggleButton mToggleDataTypeText;
	private ToggleButton mToggleDataTypeNumeric;
	private ToggleButton mToggleDataTypeDateTime;
	private ToggleButton mToggleDataTypeFormula;
	/**
	 * Receives progress from the ConvertionProgressListener thread, hides the progress bar, and is
	 * also used by the Enter-key listener to post the delayed reset of mHandlingKeycodeEnter.
	 */
	private ConvertionHandler mHandler;
	private WebView mWebView;
    private WorkbookHtmlConverter mConverter;
    private ImageButton mBtnEditFunctions;
    private LicenseChecker mChecker;
    private LicenseCheckerCallback mLicenseCheckerCallback;
    
    /**
     * Message returned by the last failing validator in commitChanges; onCreateDialog appends it
     * to the text of DIALOG_ID_VALIDATION_MESSAGE.
     */
    private String mLastValidationMsg;

    /**
     * Which edit panel is visible. Most actions branch on it to decide whether they target the one
     * cell named by mCellId's hint or the range stored in the application object.
     */
    protected PanelMode mPanelMode = PanelMode.NONE;
    
    /**
     * Backing list of the autocomplete ListView, refilled by the TextWatcher on every text change.
     */
    private List<String> mFilteredValues = new ArrayList<String>();
    private ListView mListViewFilter;
    private LinearLayout mSingleCellEditFeatures;
    /**
     * Shared between range application and whole-sheet refresh: each creates a new dialog and
     * stores it here, and both progress handlers read this field.
     */
    private ProgressDialog mProgressDialog;
    
    /**
     * Set when Enter triggers a commit and cleared 800 ms later, so that the several key events
     * one Enter press can produce commit only once.
     */
    private boolean mHandlingKeycodeEnter;
	
    
	 /** Called when the activity is first created. */
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Steps run in a fixed order: the window feature must be requested before setContentView,
		// and the views must be looked up before the button listeners and the panel mode use them.
		super.onCreate(savedInstanceState);

		ExcelViewerApplication app = getApp();
		if (!app.isShowTitle()) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.main);

		Intent originalIntent = getIntent();
		// Without a data URI there is nothing to convert; the empty layout stays on screen and no
		// listener or conversion is set up.
		if (originalIntent == null || originalIntent.getData() == null) {
			// nothing to open
			return;
		}
		
		String intentType = getMimeType();
		// CSV-like types are handed to the CSV converter with the same URI and type, and this
		// activity closes without converting anything.
		if (CSV_TYPES.contains(intentType)) {
			Intent intent = new Intent(this, CSVConvertActivity.class);
			intent.setDataAndType(getIntent().getData(), intentType);
			startActivity(intent);
			finish();
			return;
		}

		// Conversion writes its HTML output to external storage, so without it only the error
		// dialog is shown; its OK button finishes the activity.
		if (!app.hasExternalStorageDir()) {
			showDialog(DIALOG_ID_EXTERNAL_STORAGE_REQUIRED);
			return;
		}

		// Runs asynchronously; the verdict arrives later in MyLicenseCheckerCallback, which can
		// interrupt everything and block use if the license is refused.
		if (app.isProVersion()) {
			checkLicenceIsValid();
		}
		
		// A launch from a shortcut carries this extra; resetting the application state and
		// stopping the service makes the conversion below start fresh for this URI.
		String shortcutCreationDate = getIntent().getStringExtra("Creation Date");
		if(StringUtils.isNotBlank(shortcutCreationDate)) {
			// opened from a shortcut: reset any previous state
			interruptAllOperations();
		}
		
		// initBrowser must come first because showPleaseWait loads a placeholder page into
		// mWebView.
		initBrowser();
		showPleaseWait();

		// Fills the view fields and creates mHandler; the button listeners and
		// startWorkbookConvertion both depend on these references.
		prepareInstanceReferences();
		prepareButtonEvents();
		prepareButtonsToggleEvents();

		preparePanelMode(PanelMode.NONE);

		// An exception left in the application object by an earlier conversion is handled right
		// away instead of starting a new conversion.
		if (app.hadException()) {
			showException();
		} else {
			refreshTitle();
			startWorkbookConvertion();
		}
	}

	/**
	 * Falls back to resolving the type through the content resolver when the intent declares none,
	 * so files opened without an explicit type can still be recognised as CSV.
	 */
	private String getMimeType() {
		String intentType = getIntent().getType();
		if(StringUtils.isEmpty(intentType)) {
			intentType = getIntent().resolveType(this);
		}
		
		return intentType;
	}

	/**
	 * True while the suggestion list replaces the single-cell tool row; onKeyDown uses it so Back
	 * first closes the list.
	 */
	protected boolean isAutoCompleteModeVisible() {
		return 	mListViewFilter!=null && 	mListViewFilter.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * The list and the single-cell feature row are mutually exclusive. Showing the list is refused
	 * unless autocomplete is enabled in the preferences and this is the pro version; hiding always
	 * works.
	 */
	protected void toggleVisibilityListViewFilter(boolean show) {
		final ExcelViewerApplication app = getApp();
		
		if(show) {
			if(!app.isAutoCompleteMode() || !app.isProVersion()) {
				return;
			}
			
			mListViewFilter.setVisibility(View.VISIBLE);
			mSingleCellEditFeatures.setVisibility(View.GONE);
		} else {
			mListViewFilter.setVisibility(View.GONE);
			mSingleCellEditFeatures.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * Requires mCellValue to be set already, since the TextWatcher is attached to it;
	 * prepareInstanceReferences calls this last for that reason.
	 */
	private void prepareInstanceReferencesForAutoComplete() {
		final ExcelViewerApplication app = getApp();

		mSingleCellEditFeatures = (LinearLayout) findViewById(R.id.edit_panel2);
		mListViewFilter = (ListView) findViewById(R.id.listViewFilter);
		mListViewFilter.setAdapter(
				new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mFilteredValues));
		// Picking a suggestion copies it into the edit field with the caret at the end and hides
		// the list; the value is only written to the cell on commit.
		mListViewFilter.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
			  TextView txtView= (TextView) v;
			  String newValue = txtView.getText().toString();
			  mCellValue.setText(newValue);
			  mCellValue.setSelection(newValue.length());
			  
			  toggleVisibilityListViewFilter(false);
			}
		});
		
		// On every change it rebuilds the suggestions from the selected cell's column. Values come
		// from the first rows of the sheet whose edit-mode text starts with the typed text,
		// ignoring case. The set's case-insensitive order also removes duplicates: with "ab" typed
		// and a column holding "Abc", "abd" and "ABC", the list shows "Abc" and "abd", because
		// "ABC" counts as already present.
		mCellValue.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// No cell is selected until doEditCell sets the hint, so there is no column to
				// search.
				if(mCellId == null || mCellId.getHint() == null) {
					toggleVisibilityListViewFilter(false);
					return;
				}

				if(!app.isAutoCompleteMode() || !app.isProVersion()) {
					toggleVisibilityListViewFilter(false);
					return;
				}
				
				String id = mCellId.getHint().toString();
				// Shadows the outer app with a fresh lookup of the same application object.
				ExcelViewerApplication app = getApp();
				InMemoryWorkbook wkb = app.getInMemoryWorkbook();
				Cell c = app.findCellAt(id);
				if(!isCellTypeAutoCompleteSupported (c)) {
					toggleVisibilityListViewFilter(false);
					return;
				}
				
				
			  String txt = mCellValue.getText().toString();
			  String modelValue = wkb.getCellValueForEditMode(c);
			  // When the field still holds the cell's own value, typically right after doEditCell
			  // filled it, no suggestions are shown.
			  if(txt.equalsIgnoreCase(modelValue)) {
				  toggleVisibilityListViewFilter(false);
				  return;
			  }
			  
			  int textlength= txt.length();  

				  Sheet sheet = c.getSheet();
				  Set<String> values = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
				  // Scans from the first row through at most 200 rows beyond it, so at most 201
				  // rows: a sheet with rows 0..500 is only searched in rows 0..200.
				  int delta = sheet.getLastRowNum() - sheet.getFirstRowNum();
				  
				  final int MAX=200;
				  final int MAX_SUGGESTIONS=20;
				  int maxDelta = Math.min(MAX, delta);
				  int firstRowNum = sheet.getFirstRowNum();
				  for (int r = firstRowNum; r <= firstRowNum+maxDelta; r++) {
				    // After 20 suggestions the loop keeps running to its end but adds nothing
				    // more.
				    if(values.size() == MAX_SUGGESTIONS) {
				    	continue;
				    }
					Row row = sheet.getRow(r);
				    if(row == null) {
				    	continue;
				    }
				    
				    Cell aCell = row.getCell(c.getColumnIndex());
				    if(aCell == null) {
				    	continue;
				    }
				    
				    String value = wkb.getCellValueForEditMode(aCell);
				    if(values.contains(value)) continue;
				    if(StringUtils.isBlank(value)) continue;
				    // A value shorter than the typed text cannot start with it, and this check
				    // also keeps the substring call below within bounds.
				    if(textlength>value.length()) continue;
				    
					boolean b = txt.equalsIgnoreCase(value.substring(0, textlength));
					if(b) {
						values.add(value);
					}
				  }
				  
				  if(values.isEmpty()) {
					  toggleVisibilityListViewFilter(false);
					  return;
				  }
				  
				  toggleVisibilityListViewFilter(true);
				  mFilteredValues.clear();
				  mFilteredValues.addAll(values);
				  
				  // A new adapter is set on each change so the list redraws with the refilled
				  // backing list.
				  mListViewFilter.setAdapter(
							new ArrayAdapter<String>(ExcelToHtmlViewActivity.this, 
									android.R.layout.simple_list_item_1, 
									mFilteredValues));
			}
			  
			public void beforeTextChanged(CharSequence s, int start, 
			  int count, int after) {
			}
			public void afterTextChanged(Editable s) {
			}
		});
		
	}

	/**
	 * Strings, formulas and errors are suggested from; blank and boolean cells never are, and
	 * numeric cells only when POI reports them as date-formatted.
	 */
	protected boolean isCellTypeAutoCompleteSupported(Cell c) {
		boolean result = true;
		
		switch(c.getCellType()) {
		case Cell.CELL_TYPE_BLANK:
		case Cell.CELL_TYPE_BOOLEAN:
			result = false;
			break;
		case Cell.CELL_TYPE_NUMERIC:
			if(!DateUtil.isCellDateFormatted(c)) {
				result = false;
			}
			break;
		}
		
		return result;
	}
	
	/**
	 * Looks up the edit views, wires the Enter and IME actions to commitChanges and creates
	 * mHandler; onCreate calls it before any listener that uses these fields.
	 */
	private void prepareInstanceReferences() {
		mCellId = (TextView) findViewById(R.id.cell_id);
		mCellsId= (TextView) findViewById(R.id.cells_id);
		mCellValue = (EditText) findViewById(R.id.cell_value);

		mCellValue.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Enter is always consumed, so no newline reaches the field. Only the first Enter
		        // event commits; further Enter events within 800 ms are swallowed until the posted
		        // runnable clears the flag.
		        if(keyCode == KeyEvent.KEYCODE_ENTER) {
		        	if(!mHandlingKeycodeEnter) {
		        		mHandlingKeycodeEnter = true;
		        		commitChanges();
		        		
		        		mHandler.postDelayed(new Runnable() {
							public void run() {
								mHandlingKeycodeEnter = false;
							}
						}, 800);
		        	}
		        	
		            return true;
		        }

				return false;
			}
		});
		
		mCellValue.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The keyboard's Next action commits the same way as Enter, but without the 800 ms
				// guard.
				if(actionId == EditorInfo.IME_ACTION_NEXT) {
					System.out.println("EditorInfo.IME_ACTION_NEXT");
					commitChanges();
					
					return true;
				}
				
				return false;
			}
		});
		
	    mBtnEditFunctions = (ImageButton) findViewById(R.id.btn_edit_mode_fonctions);

		mEditPanelOneCell = findViewById(R.id.edit_panel_one_cell);
		mEditPanelRangeSelection = findViewById(R.id.edit_panel_range_selection);
		mEditPanelRangeEdit = findViewById(R.id.edit_panel_range_edit);

		mToggleDataTypeText = (ToggleButton) findViewById(R.id.toggle_btn_type_text);
		mToggleDataTypeNumeric = (ToggleButton) findViewById(R.id.toggle_btn_type_numeric);
		mToggleDataTypeDateTime = (ToggleButton) findViewById(R.id.toggle_btn_type_date_time);
		mToggleDataTypeFormula = (ToggleButton) findViewById(R.id.toggle_btn_type_formula);

		// Created here rather than in onCreate so that the Enter listener above, which posts to
		// it, and startWorkbookConvertion both find it set.
		mHandler = new ConvertionHandler(this); 

		prepareInstanceReferencesForAutoComplete();
	}

	/**
	 * Initializes the browser as follows:
	 * <ul>
	 * <li>javascript is enabled</li>
	 * <li>zoom control enabled and builtin (meaning that the pinch zoom is implicitly enabled)</li>
	 * <li>bind an implementation to the EditCell methods called from the HTML client</li>
	 * </ul>
	 */
	private void initBrowser() {
		ExcelViewerApplication app = getApp();
        mWebView = (WebView)findViewById(R.id.webview);
        mWebView.setInitialScale(app.getInitialScale());
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		// The page script reaches EditCellContent under this name. WebView calls such bridge
		// methods on a thread other than the UI thread, which is why EditCellContent posts its
		// work to mGuiHandler.
		mWebView.addJavascriptInterface(new EditCellContent(), "EditCellInterface");
		
		LoggingWebChromeClient chromeClient = new LoggingWebChromeClient();
        mWebView.setWebChromeClient(chromeClient);
	}
	
	/**
	 * Wires every toolbar button; single-cell and range buttons often share one handler. Font,
	 * border and color buttons first load the selected cell's current attributes into the
	 * application's preferences and then start an editor for result. The chosen attributes are
	 * applied in onActivityResult according to mPanelMode at that time. Range buttons also read
	 * mCellId's hint, which still holds the cell the range selection started from.
	 */
	private void prepareButtonEvents() {
		final ExcelViewerApplication app = getApp();
		// One helper instance serves all listeners; it shows the confirmation dialogs and calls
		// back into the do* methods of this activity.
		final ExcelToHtmlViewHelper viewHelper = new ExcelToHtmlViewHelper(this);
		
		Button btn = (Button) findViewById(R.id.ok);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				commitChanges();
			}
		});

		ImageButton btnRangeSelection = (ImageButton) findViewById(R.id.btn_range_selection);
		btnRangeSelection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				preparePanelMode(PanelMode.RANGE_SELECTION);
			}
		});

		Button btnCancelRangeSel = (Button) findViewById(R.id.range_selection_cancel);
		btnCancelRangeSel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				preparePanelMode(PanelMode.SINGLE_CELL_EDIT);
			}
		});

		Button btnRangeEditClose = (Button) findViewById(R.id.range_edit_close);
		btnRangeEditClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The range highlight must be removed before leaving the mode, since
				// unselectPreviousRange reads the stored range corners and then clears them.
				unselectPreviousRange();
				preparePanelMode(PanelMode.NONE);
			}
		});

		ImageButton btnEditFont = (ImageButton) findViewById(R.id.btn_edit_mode_font);
		btnEditFont.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.loadSelectedCellPreferencesFont(mCellId.getHint().toString());

				Intent intent = new Intent(ExcelToHtmlViewActivity.this, OkCancelPreferences.class);
				intent.putExtra("contentView_layout", R.xml.preferences_edit_font);
                startActivityForResult(intent, ACTIVITY_SHOW_PREF_FONTS);
			}
		});

		ImageButton btnEditFontColor = (ImageButton) findViewById(R.id.btn_edit_mode_font_color);
		btnEditFontColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.loadSelectedCellPreferencesFont(mCellId.getHint().toString());

				Intent intent = new Intent("com.gallania.colorpicker.PICK_COLOR_FOREGROUND");
                startActivityForResult(intent, ACTIVITY_SHOW_PREF_FOREGROUND_COLOR);
			}
		});

		ImageButton btnEditFontColorRange = (ImageButton) findViewById(R.id.btn_edit_range_mode_font_color);
		btnEditFontColorRange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.loadSelectedCellPreferencesFont(mCellId.getHint().toString());

				Intent intent = new Intent("com.gallania.colorpicker.PICK_COLOR_FOREGROUND");
                startActivityForResult(intent, ACTIVITY_SHOW_PREF_FOREGROUND_COLOR);
			}
		});

		ImageButton btnEditDateFmt = (ImageButton) findViewById(R.id.btn_edit_format_date);
		btnEditDateFmt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHelper.showDateFormatOptions();
			}
		});

		ImageButton btnEditDateFmtRange = (ImageButton) findViewById(R.id.btn_edit_range_format_date);
		btnEditDateFmtRange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHelper.showDateFormatOptions();
			}
		});

		ImageButton btnEditNumericFmt = (ImageButton) findViewById(R.id.btn_edit_format_numeric);
		btnEditNumericFmt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHelper.showNumericFormatOptions();
			}
		});

		ImageButton btnEditNumericFmtRange = (ImageButton) findViewById(R.id.btn_edit_range_format_numeric);
		btnEditNumericFmtRange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHelper.showNumericFormatOptions();
			}
		});

		ImageButton btnSpecialInsert = (ImageButton) findViewById(R.id.btn_special_insert);
		btnSpecialInsert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Special insert is pro-only; the free version gets the upgrade prompt instead.
				if(app.isProVersion()) {
					viewHelper.confirmTypeOfSpecialInsert();
				} else {
					app.suggestUpgradeToProVersion(R.string.free_limited, ExcelToHtmlViewActivity.this);
				}
			}
		});

		ImageButton btnEditFontBold = (ImageButton) findViewById(R.id.btn_edit_mode_font_bold);
		btnEditFontBold.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Bold and italic on one cell go through toggle applyers; the range buttons below
				// choose between setting and removing the attribute for the whole range.
				applyChangesForCell(new FontBoldToggleApplyer());
			}
		});
	
		ImageButton btnEditFontItalic = (ImageButton) findViewById(R.id.btn_edit_mode_font_italic);
		btnEditFontItalic.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyChangesForCell(new FontItalicToggleApplyer());
			}
		});

		ImageButton btnEditFontBoldRange = (ImageButton) findViewById(R.id.btn_edit_range_mode_font_bold);
		btnEditFontBoldRange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doApplyFontBold();
			}
		});

		ImageButton btnEditFontItalicRange = (ImageButton) findViewById(R.id.btn_edit_range_mode_font_italic);
		btnEditFontItalicRange.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				doApplyFontItalic();
			}
		});

		ImageButton btnEditRangeFont = (ImageButton) findViewById(R.id.btn_edit_range_mode_font);
		btnEditRangeFont.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.loadSelectedCellPreferencesFont(mCellId.getHint().toString());

				Intent intent = new Intent(ExcelToHtmlViewActivity.this, OkCancelPreferences.class);
				intent.putExtra("contentView_layout", R.xml.preferences_edit_font);
                startActivityForResult(intent, ACTIVITY_SHOW_PREF_FONTS);
			}
		});

		mBtnEditFunctions.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ExcelToHtmlViewActivity.this, ExcelFunctionsView.class),
						ACTIVITY_SHOW_FUNCTIONS_REFERENCE);
			}
		});

		ImageButton btnParagraphAlignLeft = (ImageButton) findViewById(R.id.btn_edit_mode_align_left);
		btnParagraphAlignLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyChangesForCell(new ParagraphAlignApplyer(HorizontalAlignment.LEFT));
			}
		});

		ImageButton btnParagraphAlignRight = (ImageButton) findViewById(R.id.btn_edit_mode_align_right);
		btnParagraphAlignRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyChangesForCell(new ParagraphAlignApplyer(HorizontalAlignment.RIGHT));
			}
		});

		ImageButton btnParagraphAlignCenter = (ImageButton) findViewById(R.id.btn_edit_mode_align_center);
		btnParagraphAlignCenter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyChangesForCell(new ParagraphAlignApplyer(HorizontalAlignment.CENTER));
			}
		});

		ImageButton btnRngParagraphAlignLeft = (ImageButton) findViewById(R.id.btn_edit_range_mode_align_left);
		btnRngParagraphAlignLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyChangesForRange(new ParagraphAlignApplyer(HorizontalAlignment.LEFT));
			}
		});

		ImageButton btnRngParagraphAlignRight = (ImageButton) findViewById(R.id.btn_edit_range_mode_align_right);
		btnRngParagraphAlignRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyChangesForRange(new ParagraphAlignApplyer(HorizontalAlignment.RIGHT));
			}
		});

		ImageButton btnRngParagraphAlignCenter = (ImageButton) findViewById(R.id.btn_edit_range_mode_align_center);
		btnRngParagraphAlignCenter.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				applyChangesForRange(new ParagraphAlignApplyer( HorizontalAlignment.CENTER));
			}
		});

		ImageButton btnEditBorders = (ImageButton) findViewById(R.id.btn_edit_mode_border_style);
		btnEditBorders.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.loadSelectedCellPreferences(mCellId.getHint().toString());

				Intent intent = new Intent(ExcelToHtmlViewActivity.this, OkCancelPreferences.class);
				intent.putExtra("contentView_layout", R.xml.preferences_edit_borders_styles);
              startActivityForResult(intent, ACTIVITY_SHOW_PREF_BORDERS_STYLE);
			}
		});

		ImageButton btnEditFillColor = (ImageButton) findViewById(R.id.btn_edit_mode_cell_fill_color);
		btnEditFillColor.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.loadSelectedCellPreferences(mCellId.getHint().toString());

				Intent intent = new Intent("com.gallania.colorpicker.PICK_COLOR_BACKGROUND");
                startActivityForResult(intent, ACTIVITY_SHOW_PREF_BACKGROUND_COLOR);
			}
		});

		ImageButton btnEditBordersAndBackground = (ImageButton) findViewById(R.id.btn_edit_mode_borders);
		btnEditBordersAndBackground.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.loadSelectedCellPreferences(mCellId.getHint().toString());

				Intent intent = new Intent(ExcelToHtmlViewActivity.this, OkCancelPreferences.class);
				intent.putExtra("contentView_layout", R.xml.preferences_edit_borders);
                startActivityForResult(intent, ACTIVITY_SHOW_PREF_BORDERS);
			}
		});

		ImageButton btnEditBordersRng = (ImageButton) findViewById(R.id.btn_edit_range_mode_border_style);
		btnEditBordersRng.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.loadSelectedCellPreferences(mCellId.getHint().toString());

				Intent intent = new Intent(ExcelToHtmlViewActivity.this, OkCancelPreferences.class);
				intent.putExtra("contentView_layout", R.xml.preferences_edit_borders_styles);
              startActivityForResult(intent, ACTIVITY_SHOW_PREF_BORDERS_STYLE);
			}
		});

		ImageButton btnEditFillColorRng = (ImageButton) findViewById(R.id.btn_edit_range_mode_cell_fill_color);
		btnEditFillColorRng.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.loadSelectedCellPreferences(mCellId.getHint().toString());

				Intent intent = new Intent("com.gallania.colorpicker.PICK_COLOR_BACKGROUND");
                startActivityForResult(intent, ACTIVITY_SHOW_PREF_BACKGROUND_COLOR);
			}
		});

		ImageButton btnEditBordersAndBackgroundRng = (ImageButton) findViewById(R.id.btn_edit_range_mode_borders);
		btnEditBordersAndBackgroundRng.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				app.loadSelectedCellPreferences(mCellId.getHint().toString());

				Intent intent = new Intent(ExcelToHtmlViewActivity.this, OkCancelPreferences.class);
				intent.putExtra("contentView_layout", R.xml.preferences_edit_borders);
                startActivityForResult(intent, ACTIVITY_SHOW_PREF_BORDERS);
			}
		});

		ImageButton btnEditColumnWidth = (ImageButton) findViewById(R.id.btn_edit_mode_column_width);
		btnEditColumnWidth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// The dialog is prefilled with the width of the selected cell's column, in POI's
				// units of 1/256 of a character width.
				int width = getFirstSelectedColumnWidth();
				viewHelper.confirmColumnWidth(width);
			}
		});

		ImageButton btnEditColumnWidthRange = (ImageButton) findViewById(R.id.btn_edit_range_mode_column_width);
		btnEditColumnWidthRange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int width = getFirstSelectedColumnWidth();
				viewHelper.confirmColumnWidth(width);
			}
		});

		ImageButton btnDeleteSelection = (ImageButton) findViewById(R.id.btn_edit_mode_delete);
		btnDeleteSelection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Pro users choose what to delete; the free version clears values, asking for
				// confirmation only when a whole range is selected.
				if (app.isProVersion()) {
					viewHelper.confirmTypeOfDelete();
				} else { // free version
					if (mPanelMode == PanelMode.RANGE_CELLS_EDIT) {
						viewHelper.confirmDeleteSelection();
					} else {
						doDeleteCellValues();
					}
				}
			}
		});

		ImageButton btnClipboardCopy = (ImageButton) findViewById(R.id.btn_edit_mode_clipboard_copy);
		btnClipboardCopy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHelper.confirmTypeOfCopy();
			}
		});

		ImageButton btnClipboardPaste = (ImageButton) findViewById(R.id.btn_edit_mode_clipboard_paste);
		btnClipboardPaste.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHelper.confirmTypeOfPaste();
			}
		});

		ImageButton btnSpecialPhoneCall = (ImageButton) findViewById(R.id.btn_special_phone_call);
		btnSpecialPhoneCall.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				specialPhoneCall();
			}
		});

		ImageButton btnSpecialWebSiteGo = (ImageButton) findViewById(R.id.btn_special_website_go);
		btnSpecialWebSiteGo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				specialWebSiteGo();
			}
		});

		ImageButton btnRunMacro = (ImageButton) findViewById(R.id.btn_macro);
		btnRunMacro.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openMacrosManager();
			}
		});

		ImageButton btnSpecialAutoSum = (ImageButton) findViewById(R.id.btn_special_auto_sum);
		btnSpecialAutoSum.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// On a single cell the pro version only explains that a range must be selected;
				// the range button further down performs the sum.
				if(!app.isProVersion()) {
					app.suggestUpgradeToProVersion(R.string.free_limited, ExcelToHtmlViewActivity.this);
				} else {
					Toast.makeText(ExcelToHtmlViewActivity.this, R.string.must_select_range_of_cells, Toast.LENGTH_LONG).show();
				}
			}
		});

		ImageButton btnSpecialAutoSumRange = (ImageButton) findViewById(R.id.btn_special_auto_sum_range);
		btnSpecialAutoSumRange.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				specialAutoSumRange();
			}
		});

		ImageButton btnSpecialScanBarcode = (ImageButton) findViewById(R.id.btn_special_scan_barcode);
		btnSpecialScanBarcode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				specialScanBarcode();
			}
		});

		ImageButton btnGraphs = (ImageButton) findViewById(R.id.btn_edit_mode_graphs);
		btnGraphs.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// select graph type (Pie, Line, Bar)
				Intent intent = new Intent(ExcelToHtmlViewActivity.this, PickGraphTypeActivity.class);
				startActivityForResult(intent, ACTIVITY_SHOW_GRAPH_TYPES);
			}
		});

		ImageButton btnDeleteRangeSelection = (ImageButton) findViewById(R.id.btn_edit_range_mode_delete);
		btnDeleteRangeSelection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (app.isProVersion()) {
					viewHelper.confirmTypeOfDelete();
				} else { // free version
					if (mPanelMode == PanelMode.RANGE_CELLS_EDIT) {
						viewHelper.confirmDeleteSelection();
					} else {
						doDeleteCellValues();
					}
				}
			}
		});

		ImageButton btnClipboardRangeCopy = (ImageButton) findViewById(R.id.btn_edit_range_mode_clipboard_copy);
		btnClipboardRangeCopy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHelper.confirmTypeOfCopy();
			}
		});

		ImageButton btnAddRows = (ImageButton) findViewById(R.id.btn_edit_mode_add_rows);
		btnAddRows.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHelper.confirmNbRowsToAddAtEnd();
			}
		});

		ImageButton btnInsertRows = (ImageButton) findViewById(R.id.btn_edit_mode_insert_rows);
		btnInsertRows.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHelper.confirmNbRowsToInsert();
			}
		});

		ImageButton btnAddCols = (ImageButton) findViewById(R.id.btn_edit_mode_add_cols);
		btnAddCols.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHelper.confirmNbColsToAddAtEnd();
			}
		});

		ImageButton btnInsertCols = (ImageButton) findViewById(R.id.btn_edit_mode_insert_cols);
		btnInsertCols.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHelper.confirmNbColsToInsert();
			}
		});

		ImageButton btnClipboardRangePaste = (ImageButton) findViewById(R.id.btn_edit_range_mode_clipboard_paste);
		btnClipboardRangePaste.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHelper.confirmTypeOfPaste();
			}
		});
		
		ImageButton btnUndo = (ImageButton) findViewById(R.id.btn_edit_mode_undo);
		btnUndo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHelper.confirmUndo();
			}
		});
		
		ImageButton btnRngUndo = (ImageButton) findViewById(R.id.btn_edit_range_mode_undo);
		btnRngUndo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewHelper.confirmUndo();
			}
		});
	}

	/**
	 * Free users get the upgrade prompt; pro users are told the feature lives in the other viewer.
	 */
	protected void openMacrosManager() {
		ExcelViewerApplication app = getApp();
		if(!app.isProVersion()) {
			app.suggestUpgradeToProVersion(R.string.free_limited, this);
		} else {
			Toast.makeText(this, R.string.must_switch_to_modern_viewer, Toast.LENGTH_LONG).show();
		}
	}

	protected void specialWebSiteGo() {
		final ExcelViewerApplication app = getApp();
		if(!app.isProVersion()) {
			app.suggestUpgradeToProVersion(R.string.free_limited, this);
		} else {
			InMemoryWorkbook wkb = app.getInMemoryWorkbook();
			String id = mCellId.getHint().toString();
			Cell c = app.findCellAt(id);
			String info = wkb.getCellValueForEditMode(c);
			info = StringUtils.replace(info , "\r\n", " ");
			info = StringUtils.replace(info , "\n", " ");
			if(!StringUtils.isBlank(info)) {
				try {
					// open it as a website when:
					// - there is no space in the text
					// - there is a period .
					// otherwise run a web search
					if(info.indexOf(' ') == -1 && info.indexOf('.') != -1) {
						// add http if it does not begin with http or https
						if(!info.toLowerCase().startsWith("http")) {
							info = "http://" + info;
						}
						
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info)));
					} else {
						Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
						intent.putExtra(SearchManager.QUERY, info);
						startActivity(intent);
					}
				} catch (Exception e) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Unlike most special actions this one has no pro check: the selected cell's text, with line
	 * breaks turned into spaces, is appended to "tel:" and opened in the dialer without being
	 * placed.
	 */
	protected void specialPhoneCall() {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);
		String dialNo;
		try {
			dialNo = wkb.getCellValueForEditMode(c);
			dialNo = StringUtils.replace(dialNo , "\r\n", " ");
			dialNo = StringUtils.replace(dialNo , "\n", " ");
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dialNo))); 
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Pro-only; the scan result comes back through onActivityResult's default branch into
	 * retrieveBarcodeResult.
	 */
	protected void specialScanBarcode() {
		final ExcelViewerApplication app = getApp();
		if(!app.isProVersion()) {
			app.suggestUpgradeToProVersion(R.string.free_limited, this);
		} else {
			IntentIntegrator.initiateScan(this, 
					R.string.scan_not_found_title, R.string.scan_app_install,
					R.string.yes, R.string.no);
		}
	}

	/**
	 * Reads the column width in POI's units of 1/256 of a character width; both width buttons use
	 * it to prefill the width dialog.
	 */
	protected int getFirstSelectedColumnWidth() {
		ExcelViewerApplication app = getApp();
		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);
		int width = c.getSheet().getColumnWidth(c.getColumnIndex());
		return width;
	}

	/**
	 * Shifts columns at the selected cell's column index by the requested count, then regenerates
	 * the whole sheet page. The changes flag is set before the attempt, so it stays set even when
	 * the shift fails and the exception dialog is shown.
	 */
	protected void doInsertCols(int nbToAdd) {
		ExcelViewerApplication app = getApp();
		app.setChanges(true);
		
		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);
		try {
			app.getInMemoryWorkbook().shiftColumns(app.getDisplayedSheet(), nbToAdd, c.getColumnIndex());
			refreshWholeSheetView();
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(DIALOG_ID_EXCEPTION);
		}
	}

	/**
	 * In the free version the sheet may not grow past the row limit. The current size is measured
	 * as last minus first row index, so a sheet with rows 0..79 counts as 79; adding 25 gives 104,
	 * above 99, and only the upgrade prompt appears, while adding 20 gives 99 and is allowed. New
	 * rows go in at the selected cell's row.
	 */
	protected void doInsertRows(int nbToAdd) {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
		int nbRows = sheet.getLastRowNum() - sheet.getFirstRowNum();
		if(!app.isProVersion() && ((nbRows + nbToAdd) > 99)) {
			app.suggestUpgradeToProVersion(R.string.free_limited_rows, this);
		} else {
			app.setChanges(true);
			String id = mCellId.getHint().toString();
			Cell c = app.findCellAt(id);
			try {
				app.getInMemoryWorkbook().insertRows(app.getDisplayedSheet(), nbToAdd, c.getRowIndex());
				refreshWholeSheetView();
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(DIALOG_ID_EXCEPTION);
			}
		}
	}

	/**
	 * Appends columns at the end of the displayed sheet; no free-version limit applies to columns.
	 */
	protected void doAddCols(int nbToAdd) {
		ExcelViewerApplication app = getApp();
		app.setChanges(true);
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		
		try {
			wkb.addCols(app.getDisplayedSheet(), nbToAdd);
			refreshWholeSheetView();
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(DIALOG_ID_EXCEPTION);
		}
	}

	/**
	 * Same free-version row limit as doInsertRows, but the rows are appended at the end of the
	 * displayed sheet instead of at the selection.
	 */
	protected void doAddRows(int nbToAdd) {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
		int nbRows = sheet.getLastRowNum() - sheet.getFirstRowNum();
		if(!app.isProVersion() && ((nbRows + nbToAdd) > 99)) {
			app.suggestUpgradeToProVersion(R.string.free_limited_rows, this);
		} else {
			try {
				app.setChanges(true);
				wkb.addRows(app.getDisplayedSheet(), nbToAdd);
				refreshWholeSheetView();
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(DIALOG_ID_EXCEPTION);
			}
		}
	}

	/**
	 * Pastes at the selected cell and regenerates the page. Formulas are re-evaluated afterwards
	 * even when the paste failed, because that call sits outside the try block.
	 */
	protected void clipboardPaste() {
		ExcelViewerApplication app = getApp();
		try {
			String id = mCellId.getHint().toString();
			app.clipboardPaste(id);
			refreshWholeSheetView();
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(DIALOG_ID_EXCEPTION);
		}
		
		reEvaluateFormula();
	}

	/**
	 * Pastes the rows recorded by clipboardCopyRow at the selected cell, regenerates the page,
	 * then re-evaluates formulas.
	 */
	protected void clipboardPasteRow() {
		ExcelViewerApplication app = getApp();
		try {
			String id = mCellId.getHint().toString();
			app.clipboardPasteRows(id);
			refreshWholeSheetView();
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(DIALOG_ID_EXCEPTION);
		}
		
		reEvaluateFormula();
	}
	
	/**
	 * Pastes the columns recorded by clipboardCopyColumn at the selected cell, regenerates the
	 * page, then re-evaluates formulas.
	 */
	protected void clipboardPasteColumn() {
		ExcelViewerApplication app = getApp();
		try {
			String id = mCellId.getHint().toString();
			app.clipboardPasteColumns(id);
			refreshWholeSheetView();
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(DIALOG_ID_EXCEPTION);
		}
		
		reEvaluateFormula();
	}
	
	/**
	 * Single-cell mode copies that cell's display text to the system clipboard; any other mode
	 * copies the stored range as tab-separated text.
	 */
	protected void clipboardCopy() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

		if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
			clipboard.setText(buildSelCellText());
		} else { // range
			clipboard.setText(buildRangeText().toString());
		}

		Toast.makeText(this, R.string.clipboard_selection_copied, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Copies nothing to the system clipboard: it only records the row interval in the application
	 * object, where clipboardPasteRow reads it. A single cell records one row, for example row 4
	 * as [4..4].
	 */
	protected void clipboardCopyRow() {
		ExcelViewerApplication app = getApp();
		IntRange selectedRows = null;
		
		if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
			String id = mCellId.getHint().toString();
			Cell c = app.findCellAt(id);
			selectedRows = new IntRange(c.getRowIndex(), c.getRowIndex());
		} else { // range
			int rowBegin = app.getLastRangeTopLeftCell().getRowIndex();
			int rowEnd = app.getLastRangeBottomRightCell().getRowIndex();
			selectedRows  = new IntRange(rowBegin, rowEnd);
		}
		
		app.setSelectedRows(selectedRows);
		Toast.makeText(this, R.string.clipboard_selection_copied_rows, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Same as clipboardCopyRow but records a column interval, for example columns 2 to 5 of a
	 * range as [2..5].
	 */
	protected void clipboardCopyColumn() {
		ExcelViewerApplication app = getApp();
		IntRange selectedCols = null;
		
		if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
			String id = mCellId.getHint().toString();
			Cell c = app.findCellAt(id);
			selectedCols = new IntRange(c.getColumnIndex(), c.getColumnIndex());
		} else { // range
			int colBegin= app.getLastRangeTopLeftCell().getColumnIndex();
			int colEnd = app.getLastRangeBottomRightCell().getColumnIndex();
			selectedCols = new IntRange(colBegin, colEnd);
		}
		
		app.setSelectedCols(selectedCols);
		Toast.makeText(this, R.string.clipboard_selection_copied_cols, Toast.LENGTH_LONG).show();
	}

	/**
	 * Uses the display value rather than the edit-mode value, so a formula cell copies its result
	 * and not its formula text.
	 */
	private CharSequence buildSelCellText() {
		String id = mCellId.getHint().toString();
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Cell c = app.findCellAt(id);
		return wkb.getCellValue(c);
	}

	/**
	 * Each cell's display value is followed by a tab, trailing one included, and each row ends
	 * with the application's line separator. A 2x2 range holding 1, 2 / 3, 4 gives "1\t2\t" LF
	 * "3\t4\t" LF.
	 */
	private StringBuilder buildRangeText() {
		StringBuilder sb = new StringBuilder();

		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
		for (int r = app.getLastRangeTopLeftCell().getRowIndex(); r <= app.getLastRangeBottomRightCell().getRowIndex(); r++) {
			Row row = sheet.getRow(r);
			for (int c = app.getLastRangeTopLeftCell().getColumnIndex(); c <= app.getLastRangeBottomRightCell().getColumnIndex(); c++) {
				Cell cell = row.getCell(c);
				sb.append(wkb.getCellValue(cell));
				sb.append("\t");
			}

			sb.append(ExcelViewerApplication.LF);
		}
		return sb;
	}
	
	/**
	 * When every cell of the range is already italic the attribute is removed from all of them;
	 * otherwise all become italic, so a range with 3 of 4 italic cells ends fully italic.
	 */
	protected void doApplyFontItalic() {
		ExcelViewerApplication app = getApp();
		if (FontItalicApplyer.isAllCellItalicInRange(
				app, app.getLastRangeTopLeftCell(), app.getLastRangeBottomRightCell())) {
			applyChangesForRange(new FontItalicRemoverApplyer());
		} else {
			applyChangesForRange(new FontItalicApplyer());
		}
	}

	/**
	 * Same all-or-nothing rule as italic: only a range that is bold throughout gets unbolded.
	 */
	protected void doApplyFontBold() {
		ExcelViewerApplication app = getApp();
		if (FontBoldApplyer.isAllCellBoldInRange(app, app.getLastRangeTopLeftCell(), app.getLastRangeBottomRightCell())) {
			applyChangesForRange(new FontUnboldApplyer());
		} else {
			applyChangesForRange(new FontBoldApplyer());
		}
	}

	/**
	 * In single-cell mode the edit field is cleared as well so it matches the emptied cell;
	 * formulas are re-evaluated afterwards since they may reference the deleted values.
	 */
	protected void doDeleteCellValues() {
		if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
			applyChangesForCell(new DeleteApplyer());
			mCellValue.setText("");
		} else {
			applyChangesForRange(new DeleteApplyer());
		}
		reEvaluateFormula();
	}

	/**
	 * The four toggles act as a radio group: a click checks the clicked one, unchecks the rest,
	 * and re-applies the keyboard type for the newly chosen data type.
	 */
	protected void prepareButtonsToggleEvents() {
		mToggleDataTypeText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mToggleDataTypeText.setChecked(true);
				mToggleDataTypeNumeric.setChecked(false);
				mToggleDataTypeDateTime.setChecked(false);
				mToggleDataTypeFormula.setChecked(false);
				
				prepareInputClass();
			}
		});

		mToggleDataTypeNumeric.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mToggleDataTypeNumeric.setChecked(true);
				mToggleDataTypeText.setChecked(false);
				mToggleDataTypeDateTime.setChecked(false);
				mToggleDataTypeFormula.setChecked(false);
				
				prepareInputClass();
			}
		});

		mToggleDataTypeDateTime.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mToggleDataTypeDateTime.setChecked(true);
				mToggleDataTypeText.setChecked(false);
				mToggleDataTypeNumeric.setChecked(false);
				mToggleDataTypeFormula.setChecked(false);
				
				prepareInputClass();
			}
		});

		mToggleDataTypeFormula.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mToggleDataTypeFormula.setChecked(true);
				mToggleDataTypeText.setChecked(false);
				mToggleDataTypeNumeric.setChecked(false);
				mToggleDataTypeDateTime.setChecked(false);
				
				prepareInputClass();
			}
		});

	}

	/**
	 * Each editor result is applied only on RESULT_OK. Whether it hits one cell or the range
	 * depends on mPanelMode when the editor returns.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
        case (ACTIVITY_SHOW_PREF_FONTS):
			if (resultCode == RESULT_OK) {
				if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
					applyChangesForCell(new MultipleFontAttributesChangesApplyer());
				} else {
					applyChangesForRange(new MultipleFontAttributesChangesApplyer());
				}
			}

			break;
        case (ACTIVITY_SHOW_PREF_FOREGROUND_COLOR):
			if (resultCode == RESULT_OK) {
				if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
					applyChangesForCell(new FontColorApplyer());
				} else {
					applyChangesForRange(new FontColorApplyer());
				}
			}

			break;
        case (ACTIVITY_SHOW_FUNCTIONS_REFERENCE):
			if (resultCode == RESULT_OK) {
				// The functions reference returns the chosen function text, which is only inserted
				// if the edit field is blank (see insertIntoFormula).
				String function = data.getStringExtra("function");
				insertIntoFormula(function);
			}

			break;
        case (ACTIVITY_SHOW_PREF_BORDERS):
			if (resultCode == RESULT_OK) {
				if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
					applyChangesForCell(new MultipleCellAttributesChangesApplyer());
				} else {
					applyChangesForRange(new MultipleCellAttributesChangesApplyer());
				}
			}

			break;
        case (ACTIVITY_SHOW_PREF_BORDERS_STYLE):
			if (resultCode == RESULT_OK) {
				if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
					applyChangesForCell(new CellBordersStyleApplyer());
				} else {
					applyChangesForRange(new CellBordersStyleApplyer());
				}
			}

			break;
        case (ACTIVITY_SHOW_PREF_BACKGROUND_COLOR):
			if (resultCode == RESULT_OK) {
				if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
					applyChangesForCell(new CellBackgroundColorApplyer());
				} else {
					applyChangesForRange(new CellBackgroundColorApplyer());
				}
			}

			break;
        case (STARTED_ACTIVITY_PDF_CONVERTER):
			if (resultCode == RESULT_OK) {
				afterPdfCreation();
			}

			break;
        case (ACTIVITY_SHOW_GRAPH_TYPES):
			if (resultCode == RESULT_OK) {
				// The chart picker returns the drawable id of the chosen type; a missing extra
				// defaults to the pie chart.
				int graphTypeID = data.getIntExtra("ID", R.drawable.chart_pie_simple);
				switch (graphTypeID) {
				case R.drawable.chart_pie_simple:
					graphPieChart();
					break;
				case R.drawable.chart_lines:
					graphLineChart();
					break;
				case R.drawable.chart_bars:
					graphBarChart();
					break;
				default: 
					break;
				}
			}

			break;
		default:
			// Codes not listed above are offered to the barcode integrator; only a code it does
			// not recognise, or an empty scan, is logged as unhandled.
			boolean result = retrieveBarcodeResult(requestCode, resultCode, data);
			if (!result) {
				System.err.println("Unhandled requestCode " + requestCode);
			}
			break;
		}
	}

	/**
	 * Returns true only for a scan that produced content. With no cell selected the content goes
	 * to the system clipboard and a toast previews it; otherwise it is written into the selected
	 * cell.
	 */
	private boolean retrieveBarcodeResult(int requestCode, int resultCode, Intent data) {
		boolean result;
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if(scanResult != null) {
			String barcodeData = scanResult.getContents();
			if(StringUtils.isEmpty(barcodeData)) {
				result = false;
			} else {
				// if no cell is selected, post the barcode on clipboard
				if(mCellId == null || mCellId.getHint() == null) {
					ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
					clipboard.setText(barcodeData);
					
					String barcodeDisplayed = barcodeData;
					// The preview is cut to 30 characters plus "...": a 45-character code shows
					// its first 30 characters followed by the dots, while the clipboard keeps all
					// 45.
					if(barcodeData.length() > 30) {
						barcodeDisplayed = StringUtils.left(barcodeData, 30) + "...";
					}
					
					String msgTemplate = getString(R.string.barcode_to_clipboard);
					String message = MessageFormat.format(msgTemplate, barcodeDisplayed);
					Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
				} else { // we have one cell selected
					insertDataIntoCell(barcodeData);
				}

				result = true;
			}
		} else {
			result = false;
		}
		
		return result;
	}

	/**
	 * Runs after the PDF converter returns OK. If the application reports that no PDF viewer is
	 * available, a dialog gives the file path; otherwise the PDF is opened and its path shown as a
	 * toast.
	 */
	private void afterPdfCreation() {
		ExcelViewerApplication app = getApp();
		WorkbookConvertionInfos convInfos = app.getWkbConvertionInfos();
		
		if (!app.canDisplayPdf()) {
			showDialog(DIALOG_ID_NO_PDF_READER_FOUND);
		} else {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			Uri uri = Uri.fromFile(convInfos.getPdf());
			intent.setDataAndType(uri, "application/pdf");
			startActivity(intent);
	
			Toast.makeText(this, convInfos.getPdf().getAbsolutePath(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only fills a blank field, with the caret placed just after the first '(' so arguments can be
	 * typed. "SUM()" puts the caret at index 4, between the brackets; text without '(' puts it at
	 * 0.
	 */
	private void insertIntoFormula(String function) {
		String s= mCellValue.getText().toString();
		if(StringUtils.isBlank(s)) {
			mCellValue.setText(function);
			mCellValue.setSelection(function.indexOf('(') + 1);
		}
	}
	
	/**
	 * Chooses how to apply a change to the stored range, based on its cell count. Up to 20 cells
	 * run synchronously and update the page cell by cell. Above 20, whole-style pastes always run
	 * on a worker thread with a progress dialog. Other applyers run there only up to 100 cells and
	 * are refused with a toast beyond that. For example B2:E11 is 10 x 4 = 40 cells and goes to
	 * the worker, while A1:J20 is 200 cells and is refused unless it is a style paste. The changes
	 * flag is set in every case, including the refused one.
	 */
	protected void applyChangesForRange(ICellChangeApplyer applyer) {
		boolean isWholeStyleApplyer = applyer instanceof WholeStyleApplyer;
		ExcelViewerApplication app = getApp();
		app.setChanges(true);

		int rowStartIdx = app.getLastRangeTopLeftCell().getRowIndex();
		int rowEndIdx = app.getLastRangeBottomRightCell().getRowIndex();
		int nbRows = rowEndIdx - rowStartIdx + 1;
		
		int colStartIdx = app.getLastRangeTopLeftCell().getColumnIndex();
		int colEndIdx = app.getLastRangeBottomRightCell().getColumnIndex();
		int nbCols = colEndIdx - colStartIdx + 1;
		
		int nbCells = nbRows * nbCols;
		
		if(nbCells > 20) {
			// running in separate thread
			if(isWholeStyleApplyer) {
				applyChangesForRangeWithProgressDlg(applyer, rowStartIdx, rowEndIdx, colStartIdx, colEndIdx, nbCells);
			} else {
				// currently, style application is limited to 100 cells.
				if(nbCells > 100) {
					Toast.makeText(this, 
							getString(R.string.wait_applying_transformations_too_many_cells), 
							Toast.LENGTH_SHORT).show();
				} else {
					applyChangesForRangeWithProgressDlg(applyer, rowStartIdx, rowEndIdx, colStartIdx, colEndIdx, nbCells);
				}
			}
		} else {
			// few cells: no progress dialog, running on current thread
			applyChangesForRange(applyer, rowStartIdx, rowEndIdx, colStartIdx, colEndIdx);
		}
	}
	
	/**
	 * Applies the change cell by cell on the calling thread, creating missing rows and cells so
	 * every position in the range exists. In the pro version locked cells are skipped and reported
	 * in a single toast at the end. Each handled cell adds "id~style~value|" to the payload, where
	 * style is the HTML style returned by the applyer. Apostrophes in the value are replaced by
	 * U+00B4 before the string is escaped for the page.
	 */
	protected void applyChangesForRange(ICellChangeApplyer applyer, int rowStartIdx, int rowEndIdx, int colStartIdx, int colEndIdx) {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());

		StringBuilder sb = new StringBuilder();
		boolean atLeastOneCellLock = false;
		for (int r = rowStartIdx; r <= rowEndIdx; r++) {
			Row row = sheet.getRow(r);
			if(row == null) {
				// missing row for range selection
				row = sheet.createRow(r);
			}
			for (int c = colStartIdx; c <= colEndIdx; c++) {
				Cell cell = row.getCell(c);
				if(cell == null) {
					// missing cell for range selection
					cell = row.createCell(c);
				}
				
				if (app.isProVersion() && wkb.isCellLocked(cell)) {
					atLeastOneCellLock = true;
					continue;
				}

				String id = wkb.getCellId(cell);
				sb.append(id);
				sb.append("~");
				sb.append(applyer.applyChangesToModel(app, cell, true));
				sb.append("~");
				String value = StringUtils.replace( wkb.getCellValue(cell), "'", "\u00B4");
				sb.append(value);
				sb.append("|");
				
				// Large ranges are sent in several updateCellsRange calls rather than one
				// oversized javascript: URL.
				if(sb.length() > MAX_CELL_BUFFER) {
					mWebView.loadUrl("javascript:updateCellsRange('" + jsString(sb.toString()) + "');"); 
					sb = new StringBuilder();
				}
			}
		}

		// The final flush always runs, so the page may receive an empty payload when every cell
		// was locked or already flushed.
		mWebView.loadUrl("javascript:updateCellsRange('" + jsString(sb.toString()) + "');"); 
		
		if(atLeastOneCellLock)  {
			Toast.makeText(this, 
					getString(R.string.at_least_one_cell_is_locked), 
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Runs the range change on a worker thread with applyChangesToModel's page-update flag false,
	 * so no per-cell page update is built. When the loop ends, the UI thread dismisses the dialog
	 * and regenerates the whole sheet page instead. The counter advances before the lock check, so
	 * locked cells still count toward the total shown.
	 */
	protected void applyChangesForRangeWithProgressDlg(final ICellChangeApplyer applyer, 
			final int rowStartIdx, final int rowEndIdx, 
			final int colStartIdx, final int colEndIdx,
			final int nbCells) {
		final ExcelViewerApplication app = getApp();
		final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		final Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
		prepareProgressDlg(applyer);
		
		Thread t = new Thread(new Runnable() {
			public void run() {
				int count = 0;
				for (int r = rowStartIdx; r <= rowEndIdx; r++) {
					Row row = sheet.getRow(r);
					for (int c = colStartIdx; c <= colEndIdx; c++) {
						count++;
						// Progress goes through mRangeProgressHandler, because the dialog may only
						// be changed on the UI thread.
						refreshProgressDlgMsg(count, nbCells);
						
						Cell cell = row.getCell(c);
						if(cell == null) {
							cell = row.createCell(c);
						}
						
						if (app.isProVersion() && wkb.isCellLocked(cell)) {
							continue;
						}
						
						applyer.applyChangesToModel(app, row.getCell(c), false);
					}
				}
				
				// Dismissing the dialog and regenerating the page touch views, so they are posted
				// to the UI thread. Any exception there is dropped, including one from a dialog
				// already dismissed.
				mGuiHandler.post(new Runnable() {
					public void run() {
						try {
							mProgressDialog.dismiss();
							refreshWholeSheetView();
							MemoryUtils.doGC();
						} catch(Exception e) {
							// ignore 
						}
					}
				});
			}
		});
		
		t.start();
	}

	/**
	 * Called from the worker thread for every cell. It packs count and total into a message that
	 * mRangeProgressHandler formats on the UI thread, and sends nothing once the dialog is no
	 * longer showing.
	 */
	protected void refreshProgressDlgMsg(int count, int nbCells) {
		if(mRangeProgressHandler != null && mProgressDialog.isShowing()) {
			Message msg = mRangeProgressHandler.obtainMessage();
			Bundle bundle = new Bundle();
			bundle.putInt("count", count);
			bundle.putInt("total", nbCells);
			msg.setData(bundle);
			mRangeProgressHandler.sendMessage(msg);
		}
	}

	/**
	 * Shows a spinner dialog for range work. Except for whole-style pastes it adds a help button
	 * that opens HelpActivity, started from a separate thread so the click returns at once.
	 */
	protected void prepareProgressDlg(ICellChangeApplyer applyer) {
		String wait = getString(R.string.wait);
		boolean isWholeStyleApplyer = applyer instanceof WholeStyleApplyer;
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setTitle(wait);
		mProgressDialog.setMessage(wait);

		mProgressDialog.setProgress(0);
		
		if(!isWholeStyleApplyer) {
			String help = getString(R.string.mnu_help);
			mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, help, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Thread t = new Thread(new Runnable() {
						public void run() {
							startActivity(new Intent(ExcelToHtmlViewActivity.this, HelpActivity.class));
						}
					});
					t.start();
				}
			});
		}
		
		mProgressDialog.show();
	}

	/**
	 * Applies one change to the selected cell. The applyer gets the cell's field id and returns
	 * the HTML style. Page data is "id~style~value" with no trailing '|', sent to
	 * updateCellStyleAndValue. A locked cell in the pro version only gets a toast naming it. The
	 * data-type toggles are re-synced afterwards, because a change such as a date format can
	 * change which toggle matches the cell.
	 */
	protected void applyChangesForCell(ICellChangeApplyer applyer) {
		ExcelViewerApplication app = getApp();
		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);
		
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		if (app.isProVersion() && wkb.isCellLocked(c)) {
			Toast.makeText(this, getCellLockedMsg(c), Toast.LENGTH_SHORT).show();
		} else {
			app.setChanges(true);

			String htmlStyle = applyer.applyChangesToModel(getApp(), id, true);
			String value = StringUtils.replace( wkb.getCellValue(c), "'", "\u00B4");
			
			StringBuilder sb = new StringBuilder();
			sb.append(id).append("~").append(htmlStyle).append("~");
			sb.append(value);
			
			final String data = sb.toString();
			
			// The page call is posted rather than made directly, so it runs after the current
			// event, which may come from a listener or an activity result.
			mGuiHandler.post(new Runnable() {
				public void run() {
					mWebView.loadUrl("javascript:updateCellStyleAndValue('" + jsString(data) + "');"); 
				}
			});

			prepareDataTypeButtons(c);
		}
	}

	/**
	 * Shows exactly one of the three edit panels, or none for NONE, and records the mode that most
	 * actions consult.
	 */
	protected void preparePanelMode(PanelMode mode) {
		mPanelMode = mode;
		if (mode == PanelMode.SINGLE_CELL_EDIT) {
			mEditPanelOneCell.setVisibility(View.VISIBLE);
			mEditPanelRangeSelection.setVisibility(View.GONE);
			mEditPanelRangeEdit.setVisibility(View.GONE);
		} else if (mode == PanelMode.RANGE_SELECTION) {
			mEditPanelOneCell.setVisibility(View.GONE);
			mEditPanelRangeSelection.setVisibility(View.VISIBLE);
			mEditPanelRangeEdit.setVisibility(View.GONE);
		} else if (mode == PanelMode.RANGE_CELLS_EDIT) {
			mEditPanelOneCell.setVisibility(View.GONE);
			mEditPanelRangeSelection.setVisibility(View.GONE);
			mEditPanelRangeEdit.setVisibility(View.VISIBLE);
		} else if (mode == PanelMode.NONE) {
			mEditPanelOneCell.setVisibility(View.GONE);
			mEditPanelRangeSelection.setVisibility(View.GONE);
			mEditPanelRangeEdit.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds the license checker with a policy whose cached responses are obscured using the salt,
	 * package name and device id. The check itself is asynchronous, and its verdict arrives in
	 * MyLicenseCheckerCallback.
	 */
	private void checkLicenceIsValid() {
		String deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Construct the LicenseCheckerCallback. The library calls this when done.
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		// Construct the LicenseChecker with a policy.
		mChecker = new LicenseChecker(this, new ServerManagedPolicy(this,
				new AESObfuscator(SALT, getPackageName(), deviceId)), BASE64_PUBLIC_KEY);
		doCheck();
	}

	/**
	 * Performs the LVL check.
	 */
	private void doCheck() {
		// Requires checkLicenceIsValid to have created mChecker and the callback first.
		mChecker.checkAccess(mLicenseCheckerCallback);
	}
	
    /**
     * Writes the edit field into the selected cell. It does nothing unless the single-cell panel
     * is visible, so Enter in other modes is ignored. Empty text makes the cell blank without
     * validation. Otherwise the validator chosen from the toggles both checks and writes the
     * value, and a non-null message aborts with the validation dialog while leaving the field as
     * typed. Any exception shows the parse error dialog instead.
     */
    protected void commitChanges() {
    	if(mEditPanelOneCell.getVisibility() != View.VISIBLE) {
    		return;
    	}

    	toggleVisibilityListViewFilter(false);
    	
    	ExcelViewerApplication app = getApp();
    	// Every committed cell id is added to this set, even when the value did not change;
    	// onPageLoaded replays these cells after the page reloads.
    	Set<String> updatedValues = app.getWkbConvertionInfos().getUpdatedValues();

		try {
			String cellId = mCellId.getHint().toString();
			String value = mCellValue.getText().toString();
			InMemoryWorkbook wkb = app.getInMemoryWorkbook();
			Cell cell = app.findCellAt(cellId);
			String previousValue = wkb.getCellValueForEditMode(cell);
			
			if(value.equals("")) {
				// handling empty value
				cell.setCellType(Cell.CELL_TYPE_BLANK);
			} else {
				IDataValidator validator = getValidator();
				mLastValidationMsg = validator.validateAndCommit(this, cell, value);
				if(mLastValidationMsg != null) {
					showDialog(DIALOG_ID_VALIDATION_MESSAGE);
					return;
				}
			}

			// The page shows the display value, for example a formatted number, rather than the
			// typed text.
			value = wkb.getCellValue(cell);
			// The changes flag reflects a real difference only: retyping "12" over a cell already
			// holding 12 updates the page but leaves the flag untouched.
			if(!previousValue.equals(wkb.getCellValueForEditMode(cell))) {
				app.setChanges(true);
			}
			
			updatedValues.add(cellId);
			
			StringBuilder sb = new StringBuilder();
			sb.append(cellId);
			sb.append("~");
			sb.append(value);
			sb.append("|");
			
			updateViewAndReEval(cell, sb);
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(DIALOG_ID_PARSE_ERROR);
		}
    }

	/**
	 * The three runnables share one delay on the same handler, so they run in posting order: the
	 * new value reaches the page first, then recalculated formulas, and only then does the
	 * selection move. Moving first would let goNextCell change mCellId's hint before the committed
	 * cell's updates had been sent.
	 */
	private void updateViewAndReEval(final Cell cell, final StringBuilder sb) {
		// the updates are posted with a 50ms delay so that they run
		// on the GUI thread one after the other.
		mGuiHandler.postDelayed(new Runnable() {
			public void run() {
				String values = StringUtils.replace( sb.toString(), "'", "\u00B4");
				mWebView.loadUrl("javascript:updateCellsValues('" + jsString(values) + "');");
			}
		}, 50);
		
		mGuiHandler.postDelayed(new Runnable () {
			public void run() {
				reEvaluateFormula();
			}
		}, 50);
		
		mGuiHandler.postDelayed(new Runnable () {
			public void run() {
				goNextCell(cell);
			}
		}, 50);
	}

	/**
	 * Follows the "pref_enter_key_will_do" preference, whose default is "Go_Down". "Do_Nothing"
	 * stops here and "Close_Soft_Keyboard" only hides the keyboard. "Go_Down" moves to the same
	 * column in the next row, creating the cell if that row exists but the cell does not; it stops
	 * at the last row. "Go_Right" only moves to an existing cell. A locked target in the pro
	 * version stops the move.
	 */
	protected void goNextCell(Cell cell) {
		ExcelViewerApplication app = getApp();
		String nextAction = app.getPref().getString("pref_enter_key_will_do", "Go_Down");

		if("Do_Nothing".equals(nextAction)) {
			return;
		} 
		
		if("Close_Soft_Keyboard".equals(nextAction)) {
			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(mCellValue.getWindowToken(), 0);
			return;
		} 
		
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Cell nextCell = null;
		
		if("Go_Down".equals(nextAction)) {
			Sheet sheet = wkb.getWorkbook().getSheetAt(app.getDisplayedSheet());
			Row nextRow = sheet.getRow(cell.getRowIndex() + 1);
			if(nextRow != null) {
				nextCell = nextRow.getCell(cell.getColumnIndex());
				if(nextCell == null) {
					nextCell = nextRow.createCell(cell.getColumnIndex());
				}
			} 
		} else if("Go_Right".equals(nextAction)) {
			Row row = cell.getRow();
			nextCell = row.getCell(cell.getColumnIndex() + 1);
		}
		
		if(nextCell == null) {
			return;
		}

		if(app.isProVersion() && wkb.isCellLocked(nextCell))  {
			return;
		}
		
		String id = wkb.getCellId(nextCell);
		// The next cell is highlighted on the page and then opened for editing through the same
		// bridge method the page uses for a tap.
		mWebView.loadUrl("javascript:s('" + id + "');"); 
		EditCellContent editCellCont = new EditCellContent();
		editCellCont.editCell(id);
	}

	/**
	 * Picks the validator from the checked toggle. With the Text toggle and number auto-detection
	 * enabled, text that parses as a number still gets a NumberValidator, so "42" typed as text
	 * becomes a numeric cell. When no toggle is checked the result is null.
	 */
	private IDataValidator getValidator() {
		ExcelViewerApplication app = getApp();
		
		String currentValue = "";
		if(mCellValue != null) {
			currentValue = mCellValue.getText().toString() ;
		}
		
		IDataValidator validator = null;
		if(mToggleDataTypeText.isChecked()) {
			if(app.isAutoDetectNumbers() && NumberValidator.isNumber(currentValue)) {
				// in this case we force the generation of a numeric cell
				// instead of string, even if the user forgot to switch to the numeric 
				// input type before entering data.
				validator = new NumberValidator();
			} else {
				validator = new TextValidator();
			}
		} else if(mToggleDataTypeDateTime.isChecked()) {
			validator = new DateTimeValidator();
		} else if(mToggleDataTypeFormula.isChecked()) {
			validator = new FormulaValidator();
		} else if(mToggleDataTypeNumeric.isChecked()) {
			validator = new NumberValidator();
		}
		
		return validator;
	}

	/**
	 * Turns a thrown evaluation failure into a one-entry error map keyed by the exception's simple
	 * class name. The value joins the message and the cause's message; for stack overflow or
	 * out-of-memory errors it adds the memory hint. A StackOverflowError without messages yields
	 * key "StackOverflowError" with two newlines followed by that hint.
	 */
	private void recoverFromEvaluationError(Throwable e) {
		Map<String, String> errors;
		
		StringBuilder detail = new StringBuilder();
		if(e.getMessage() != null) {
			detail.append(e.getMessage()).append(" ");
		}
		
		if(e.getCause() != null && e.getCause().getMessage() != null) {
			detail.append(e.getCause().getMessage()).append(" ");	
		}
		
		if(e  instanceof StackOverflowError || e instanceof OutOfMemoryError) {
			detail.append("\n").append("\n").append(getString(R.string.error_memory));
		}
		
		errors = new HashMap<String, String>();
		errors.put(e.getClass().getSimpleName(), detail.toString());
		
		getApp().setLastFormulaEvaluationErrors(errors);
	}

	/**
	 * Recalculates the workbook, stores the returned errors map, then sends the value of every
	 * formula cell on the displayed sheet to the page in chunks. It catches Throwable, including
	 * memory errors: after a collection the failure is recorded through
	 * recoverFromEvaluationError, and the page is left as it was.
	 */
	private void reEvaluateFormula() {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		if(wkb == null) {
			return;
		}
		
		try {
			Map<String, String> resultMap = wkb.reEvaluateFormula();
			
			app.setLastFormulaEvaluationErrors(resultMap);
		} catch(Throwable e) {
			// do a GC asap
			MemoryUtils.doGC();
			
			recoverFromEvaluationError(e);
			
			return;
		}

		Sheet sheet = wkb.getWorkbook().getSheetAt(app.getDisplayedSheet());

		StringBuilder sb = new StringBuilder();
		// updating the view is as easy as changing the field value with javascript
		for (Row row : sheet) {
			for (Cell c : row) {
				// update only formulas
				if (c.getCellType() != Cell.CELL_TYPE_FORMULA) {
					continue;
				}
				
				String cellId = wkb.getCellId(c);
				String value = wkb.getCellValue(c);
				sb.append(cellId);
				sb.append("~");
				sb.append(value);
				sb.append("|");
			
				if(sb.length() > MAX_CELL_BUFFER) {
					updateView(sb.toString());
					sb = new StringBuilder();
				}
			}
		}
		
		updateView(sb.toString());
	}

	/**
	 * Resends the values of the cells the user committed on the displayed sheet, so they stay
	 * visible after a fresh page load. Missing workbooks are ignored, and large sets are sent in
	 * chunks.
	 */
	private void updateViewWithUserCellChanges() {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		if(wkb == null) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		Set<String> updatedValues = app.getWkbConvertionInfos().getUpdatedValuesForSheet(
				app.getDisplayedSheet());
		
		// updating the view is as easy as changing the field value
		// with javascript
		for(Iterator<String> i = updatedValues.iterator(); i.hasNext();) {
			String cellId = i.next();
			Cell c = app.findCellAt(cellId);
			String value = wkb.getCellValue(c);
			sb.append(cellId);
			sb.append("~");
			sb.append(value);
			sb.append("|");
			
			if(sb.length() > MAX_CELL_BUFFER) {
				updateView(sb.toString());
				sb = new StringBuilder();
			}
		}
		
		updateView(sb.toString());	
	}

	/** The text as the inside of a javascript string literal that a javascript: URL keeps as it is. */
	private static String jsString(String text) {
		return StringUtils.replace(StringEscapeUtils.escapeJavaScript(text), "%", "\\u0025");
	}

	/**
	 * Posted to the UI thread because reEvaluateFormula and updateViewWithUserCellChanges may be
	 * called off it; apostrophes become U+00B4 before escaping, as in the range updates.
	 */
	private void updateView(final String allValues) {
		mGuiHandler.post(new Runnable() {
			public void run() {
				String values = StringUtils.replace( allValues, "'", "\u00B4");
				mWebView.loadUrl("javascript:updateCellsValues('" + jsString(values) + "');"); 
			}
		});
	}

	/**
	 * Completes a range selection between the anchor cell, whose displayed reference is in
	 * mCellId's text, and the tapped cell: anchor B3 and tapped D7 form "B3:D7". The corners
	 * computed by the workbook are stored in the application object for every range operation. The
	 * panel switches to range edit, the label shows the range, and existing cells in it are
	 * highlighted in chunks.
	 */
	private void doCompleteRangeSelection(String id) {
		ExcelViewerApplication app = getApp();
		preparePanelMode(PanelMode.RANGE_CELLS_EDIT);
		
		InMemoryWorkbook wkb = getApp().getInMemoryWorkbook();
		CellRangeAddress range = CellRangeAddress.valueOf(mCellId.getText() + ":" + buildDisplayedCellId(id));
		app.setLastRangeTopLeftCell(wkb.getTopLeftCorner(range, getApp().getDisplayedSheet()));
		app.setLastRangeBottomRightCell(wkb.getBottomRightCorner(range, getApp().getDisplayedSheet()));


		String topLeftCellId = wkb.getCellId(app.getLastRangeTopLeftCell());
		String bottomRightCellId = wkb.getCellId(app.getLastRangeBottomRightCell());
		String msgTemplate = getString(R.string.selected_range);
		String from = buildDisplayedCellId(topLeftCellId);
		String to = buildDisplayedCellId(bottomRightCellId);
		String message = MessageFormat.format(msgTemplate, from + ":" + to);
		mCellsId.setText(message);
		
		StringBuilder sb = new StringBuilder();
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
		for (int r = app.getLastRangeTopLeftCell().getRowIndex(); 
				r <= app.getLastRangeBottomRightCell().getRowIndex(); 
				r++) {
			Row row = sheet.getRow(r);
			if(row != null) {
				for (int c = app.getLastRangeTopLeftCell().getColumnIndex(); c <= app.getLastRangeBottomRightCell().getColumnIndex(); c++) {
					Cell cell = row.getCell(c);
					if(cell != null) {
						sb.append(wkb.getCellId(cell));
						sb.append("|");
						
						if(sb.length() > MAX_CELL_BUFFER) {
							mWebView.loadUrl("javascript:selectRange('" + sb + "');"); 
							sb = new StringBuilder();
						}
					}
				}
			}
		}
		
		mWebView.loadUrl("javascript:selectRange('" + sb + "');"); 
	}

	/**
	 * Blank ids and ids without an underscore are not cell field ids, so the tap is taken as a row
	 * header and ignored by editCell.
	 */
	public boolean isSelectingRow(String id) {
		if(StringUtils.isBlank(id)) {
			return true;
		}
		
		String[] parts = StringUtils.split(id, "_");
		return parts.length == 1;
	}

	/**
	 * Same test as isSelectingRow; both reject the same ids.
	 */
	public boolean isSelectingColumn(String id) {
		if(StringUtils.isBlank(id)) {
			return true;
		}
		
		String[] parts = StringUtils.split(id, "_");
		return parts.length == 1;
	}

	/**
	 * Repaints every cell of the stored range with its own background, white unless its color was
	 * modified, in which case the converter's hex color is used. It then clears the stored
	 * corners; if no range is stored it returns at once.
	 */
	private void unselectPreviousRange() {
		ExcelViewerApplication app = getApp();
		
		if(app.getLastRangeTopLeftCell() == null) {
			return;
		}

		WorkbookHtmlConverter conv = new WorkbookHtmlConverter();
		InMemoryWorkbook wkb = getApp().getInMemoryWorkbook();

		StringBuilder sb = new StringBuilder();
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
		for (int r = app.getLastRangeTopLeftCell().getRowIndex(); r <= app.getLastRangeBottomRightCell().getRowIndex(); r++) {
			Row row = sheet.getRow(r);
			for (int c = app.getLastRangeTopLeftCell().getColumnIndex(); c <= app.getLastRangeBottomRightCell().getColumnIndex(); c++) {
				Cell cell = row.getCell(c);
				String color = "white";
				if (wkb.isColorModified(cell)) {
					color = conv.getBgColorAsHtmlHex(wkb, cell);
				}
				
				sb.append(wkb.getCellId(cell));
				sb.append("~");
				sb.append(color);
				sb.append("|");
				
				if(sb.length() > MAX_CELL_BUFFER) {
					mWebView.loadUrl("javascript:unselectRange('" + sb + "');"); 
					sb = new StringBuilder();
				}
			}
		}
		
		mWebView.loadUrl("javascript:unselectRange('" + sb + "');"); 
		
		app.setLastRangeTopLeftCell(null);
		app.setLastRangeBottomRightCell(null);
	}

	/**
	 * Used when a tapped cell turns out to be locked, to take back the highlight the tap put on
	 * it, restoring white or the cell's own modified background.
	 */
	private void unselectCurrentCell(String currentCellId) {
		InMemoryWorkbook wkb = getApp().getInMemoryWorkbook();
		CellReference cellRef = wkb.getCellReferenceFromFieldName(currentCellId);
		Cell cell = wkb.getCellAt(cellRef);
		
		String color = "white";
		if (wkb.isColorModified(cell)) {
			WorkbookHtmlConverter conv = new WorkbookHtmlConverter();
			color = conv.getBgColorAsHtmlHex(wkb, cell);
		}
		
		mWebView.loadUrl("javascript:u('" + currentCellId + "', '" + color + "');"); 
	}

	/**
	 * Removes the highlight from the cell named by mCellId's hint before another cell is selected.
	 * Nothing happens when no cell was selected or the same cell is tapped again. In fast-open
	 * mode the background is always reset to white.
	 */
	private void unselectPreviousCell(String currentCellId) {
		if(mCellId.getHint() == null || StringUtils.isBlank(mCellId.getHint().toString())) {
			return;
		}

		String previousCellId = mCellId.getHint().toString();
		if(StringUtils.isBlank(previousCellId) || currentCellId.equals(previousCellId)) {
			return;
		}
		
		InMemoryWorkbook wkb = getApp().getInMemoryWorkbook();
		CellReference cellRef = wkb.getCellReferenceFromFieldName(previousCellId);
		Cell cell = wkb.getCellAt(cellRef);
		
		String color = "white";
		if (!isFastOpenMode() && wkb.isColorModified(cell)) {
			WorkbookHtmlConverter conv = new WorkbookHtmlConverter();
			color = conv.getBgColorAsHtmlHex(wkb, cell);
		}
		
		mWebView.loadUrl("javascript:u('" + previousCellId + "', '" + color + "');"); 
	}

	/**
	 * Opens a cell for editing. A locked cell in the pro version is unhighlighted and reported
	 * instead. Otherwise the single-cell panel shows, the previous cell is unhighlighted, and the
	 * new id is stored, in that order, since unselectPreviousCell reads the old hint. The toggles,
	 * keyboard type and edit text are then set from the cell, with line breaks flattened to
	 * spaces. The whole text is selected so typing replaces it.
	 */
	private void doEditCell(String id, boolean highlighCell) {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = getApp().getInMemoryWorkbook();
		CellReference cellRef = wkb.getCellReferenceFromFieldName(id);
		Cell c = wkb.getCellAt(cellRef);
		
		if (app.isProVersion() && wkb.isCellLocked(c)) {
			unselectCurrentCell(id);
			Toast.makeText(ExcelToHtmlViewActivity.this, getCellLockedMsg(c), Toast.LENGTH_SHORT).show();
		} else {
			preparePanelMode(PanelMode.SINGLE_CELL_EDIT);
			unselectPreviousCell(id);

			mCellId.setText(buildDisplayedCellId(id));
			mCellId.setHint(id);

			if (highlighCell) {
				// Only the range-edit path asks for the highlight here; the plain tap path passes
				// false, and goNextCell highlights the cell itself before calling editCell.
				mWebView.loadUrl("javascript:s('" + id + "');"); 
			}
			
			prepareDataTypeButtons(c);
			prepareInputClass();
			
			String val = wkb.getCellValueForEditMode(c);
			val = StringUtils.replace( val, "\r\n", " ");
			val = StringUtils.replace( val, "\n", " ");
			mCellValue.setText(val);
			
			Selection.setSelection(mCellValue.getEditableText(), 0, mCellValue.getEditableText().length());
			
			mCellValue.requestFocus();
		}
	}

	/**
	 * Sets the keyboard class for the checked toggle and shows the function-reference button only
	 * for formulas. Dates get a format hint, and numbers allow a sign and decimals, so "-3.5" can
	 * be typed.
	 */
	private void prepareInputClass() {
		int inputTypeFlags = InputType.TYPE_CLASS_TEXT;
		
		mBtnEditFunctions.setVisibility(View.GONE);
		
		if(mToggleDataTypeText.isChecked()) {
			inputTypeFlags = InputType.TYPE_CLASS_TEXT;
			mCellValue.setHint("");
		} else if(mToggleDataTypeDateTime.isChecked()) {
			inputTypeFlags = InputType.TYPE_CLASS_DATETIME;
			mCellValue.setHint(R.string.validation_edit_date_format);
		} else if(mToggleDataTypeFormula.isChecked()) {
			inputTypeFlags = InputType.TYPE_CLASS_TEXT;
			mBtnEditFunctions.setVisibility(View.VISIBLE);
			mCellValue.setHint("");
		} else if(mToggleDataTypeNumeric.isChecked()) {
			inputTypeFlags = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL;
			mCellValue.setHint("");
		}
		
		mCellValue.setInputType(inputTypeFlags);
	}

	/**
	 * Checks exactly one toggle from the cell's POI type. Blank, string and boolean map to Text;
	 * numeric maps to Date/Time when date-formatted and Numeric otherwise; formula and error map
	 * to Formula.
	 */
	private void prepareDataTypeButtons(Cell c) {
		mToggleDataTypeText.setChecked(false);
		mToggleDataTypeNumeric.setChecked(false);
		mToggleDataTypeDateTime.setChecked(false);
		mToggleDataTypeFormula.setChecked(false);
		
		switch(c.getCellType()) {
		case Cell.CELL_TYPE_BLANK:
		case Cell.CELL_TYPE_STRING:
		case Cell.CELL_TYPE_BOOLEAN:
			mToggleDataTypeText.setChecked(true);
			break;
		case Cell.CELL_TYPE_NUMERIC:
			if(DateUtil.isCellDateFormatted(c)) {
				mToggleDataTypeDateTime.setChecked(true);
			} else {
				mToggleDataTypeNumeric.setChecked(true);
			}
			break;
		case Cell.CELL_TYPE_FORMULA:
		case Cell.CELL_TYPE_ERROR:
			mToggleDataTypeFormula.setChecked(true);
			break;
		}
	}

	protected String buildDisplayedCellId(String cellId) {
		// Cell field ids split on '_' into at least three parts, the second and third forming the
		// A1 reference; parts C and 12 give "C12". StringUtils.split ignores empty parts between
		// adjacent separators.
		String[] parts = StringUtils.split(cellId, "_");
		return parts[1] + parts[2];
	}

	/**
	 * Starts the conversion service only if this URI is not already being converted, so a
	 * recreated activity attaches to the running conversion. The progress-listener thread is
	 * started either way to follow it, and the fast-converter extra is passed on to the service.
	 */
	protected void startWorkbookConvertion() {
		ExcelViewerApplication app = getApp();
		if(!app.isConvertingUri(getOpenedWorkbookUri())) {
			Intent serviceIntent = new Intent(this, ExcelViewerService.class);
			serviceIntent.setData(getIntent().getData());
			if(isFastOpenMode()) {
				serviceIntent.putExtra("FastConverter", "TRUE");
			}
			startService(serviceIntent);
			
			preparePanelMode(PanelMode.NONE);
		}

		Thread t = new Thread(new ConvertionProgressListener(mHandler, this, app));
		t.start();
	}

	/**
	 * True when the launching intent carries a non-blank "FastConverter" extra; it is forwarded to
	 * the service and changes how unselectPreviousCell repaints cells.
	 */
	private boolean isFastOpenMode() {
		String fast = getIntent().getStringExtra("FastConverter");
		return StringUtils.isNotBlank(fast);
	}

	/**
	 * The stop intent carries the same data URI as the one used to start the service.
	 */
	protected void stopService() {
	    Intent service = new Intent(this, ExcelViewerService.class);
	    service.setData(getIntent().getData());
	    stopService(service);
	}

	public Uri getOpenedWorkbookUri() {
		return getIntent().getData();
	}

	/**
	 * Called on the UI thread when a sheet conversion finishes; a recorded exception takes
	 * precedence over showing the page.
	 */
	public void onSheetConvertionTerminated() {
		ExcelViewerApplication app = getApp();
		if(app.hadException()) {
			showException();
		} else {
			showResult();
		}
	}

	/**
	 * Handles the exception recorded by the application during the conversion:
	 * closes this activity, redirects to another converter when the file format
	 * calls for it, or shows the exception.
	 */
	protected void showException() {
		// The progress bar is hidden first so none of the branches below leaves it on screen.
		mHandler.hideProgressBar();
		ExcelViewerApplication app = getApp();
		Exception e = app.getLastException();

		// An interrupted conversion, for example after Back during loading, closes the activity
		// quietly and clears the recorded exception.
		if(e instanceof InterruptedException) {
			app.setLastException(null);
			finish();
		} else if (e instanceof OfficeXmlFileException) {
			app.setLastException(null);
			finish();
			startActivity(new Intent(this, ConvertionConfirmActivity.class));
		} else if(e instanceof IOException && e.getMessage().indexOf("Invalid header signature") != -1) {
			// in case our CSV detection of the intent type didn't work
			// we try to open the file as CSV input
			Intent intent = new Intent(this, CSVConvertActivity.class);
			intent.setData(getIntent().getData());
			finish();
			startActivity(intent);
		} else {
			String stackTrace = ExceptionUtils.getFullStackTrace(e);
			
			// Failures while opening the input stream through the content resolver, whether a
			// security error or a missing file, show the dialog about detaching the file instead
			// of the generic exception screen.
			if(stackTrace.contains("android.content.ContentResolver.openInputStream")) {
				if(stackTrace.contains("java.lang.SecurityException")) {
					showDialog(DIALOG_ID_MUST_DETATCH_FIRST);
					return;
				} else if(stackTrace.contains("java.io.FileNotFoundException")) {
					showDialog(DIALOG_ID_MUST_DETATCH_FIRST);
					return;
				}
			}
			
			Intent intent = new Intent(this, ShowExceptionActivity.class);
			startActivity(intent);
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		ExcelViewerApplication app = getApp();
		
	    // Back is handled in steps. While the application is working it cancels the conversion.
	    // Otherwise it leaves range selection for single-cell edit. In single-cell edit it first
	    // closes the suggestion list, then the panel. In range edit it clears the range. With no
	    // panel open it offers to save if there are changes. Only with nothing left does the
	    // default behaviour close the activity.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if(app.isWorking()) {
	    		mHandler.hideProgressBar();
				interruptAllOperations();
	        } else {
		        if (mPanelMode == PanelMode.RANGE_SELECTION ) {
		        	preparePanelMode(PanelMode.SINGLE_CELL_EDIT);
		        	return true;
		        } 
		        
		        if(mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
		        	if(isAutoCompleteModeVisible()) {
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
	        
	        	if(app.isChanges()){
    	        	showDialog(DIALOG_ID_SAVE_BEFORE_EXIT);
    	        	return true;
	        	}
	        }
	    }

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The title shows the file name only if it contains ".xl", followed by the sheet name in
	 * brackets: "report.xlsx" with sheet "Q1" gives "report.xlsx [Q1]", while a name without ".xl"
	 * shows only " [Q1]". Before a workbook is loaded the name alone, or the parsing step text, is
	 * shown.
	 */
	private void refreshTitle() {
		final ExcelViewerApplication app = getApp();
		if (app.isShowTitle()) {
			
			String fullFilename = app.extractFilenameFromIntentData(getIntent());
			String filename = FilenameUtils.getName(fullFilename);
			if(filename.indexOf(".xl") == -1) {
				filename = "";
			} 
			
			InMemoryWorkbook wkb = app.getInMemoryWorkbook();
			if (wkb != null) {
				Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
				setTitle(filename + " [" + sheet.getSheetName() + "]");
			} else if(StringUtils.isBlank(filename)) {
				setTitle(getString(R.string.step_parsing_rows));
			} else {
				setTitle(filename);
			}
		}
	}
	
	/**
	 * Shows a please wait web page while the excel data are parsed.
	 */
	protected void showPleaseWait() {

		ExcelViewerApplication app = getApp();
		// Clearing cache and history drops the previous sheet's page before the placeholder loads;
		// the scale is set to 100 for the placeholder, and showResult restores the user's initial
		// scale.
		mWebView.clearCache(true);
		mWebView.clearHistory();
		MemoryUtils.doGC();
		
		mWebView.setInitialScale(100);
		if(app.isProVersion()) {    
        	mWebView.loadUrl("file:///android_asset/pleaseWaitPro.html"); 
		} else {
        	mWebView.loadUrl("file:///android_asset/pleaseWait.html"); 
		}

		app.sleep();
	}

	/**
	 * Loads the converted sheet page. If this URI is no longer being converted, or the displayed
	 * worksheet disappears, the activity finishes. The loop waits on the calling thread until the
	 * worksheet's HTML file name is known. When the page is still early in loading, a thread
	 * forwards the WebView's progress to mHandler until 100, waits 500 ms, and hides the bar only
	 * if no edit panel was opened meanwhile.
	 */
	protected void showResult() {
		final ExcelViewerApplication app = getApp();
		
		if(!app.isConvertingUri(getOpenedWorkbookUri())) {
			finish();
		} else {
			// we query the browser to get its progression
			// and hide the progress bar when the HTML page is loaded
			
			while(app.getDisplayedWorksheet() != null && StringUtils.isBlank(app.getDisplayedWorksheet().getFileName())) {
				app.sleep();
			}
			
			if(app.getDisplayedWorksheet() == null) {
				finish();
			} else {
				mWebView.loadUrl("file:///" + app.getDisplayedWorksheet().getFileName());  
				mWebView.setInitialScale(app.getInitialScale());
				
				if(mWebView.getProgress() < 10) {
					final String step = getString(R.string.step_drawing);
					Thread t = new Thread(new Runnable() {
						public void run() {
							int progress = mWebView.getProgress();
							while(progress < 100) {
								progress = mWebView.getProgress();
								mHandler.updateProgress(progress, step);
								app.sleep();
							}
							
							app.sleep(500);
							if(mPanelMode == PanelMode.NONE) {
								mHandler.hideProgressBar();
							}

							MemoryUtils.doGC();
						}
					});
					
					t.start();
				} else {
					if(mPanelMode == PanelMode.NONE) {
						mHandler.hideProgressBar();
					}
					MemoryUtils.doGC();
				}
			}
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_viewer_old, menu);
		return true;
    }

    private void startHtmlSheetConvertion() {
		Intent intent = new Intent(this, HTMLConvertionActivity.class);
		intent.setData(getIntent().getData());
		// Tells the converter whether a range is selected, so it can send only that range.
		intent.putExtra("rangeSelected", PanelMode.RANGE_CELLS_EDIT == mPanelMode);
		startActivity(intent);
	}

	/**
	 * Items that work on the workbook show the unsupported-mode dialog when none is loaded;
	 * several others are pro-only and show the upgrade prompt in the free version. Every item
	 * returns true, including ids not handled here.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
		ExcelToHtmlViewHelper viewHelper = new ExcelToHtmlViewHelper(this);
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		
        switch(item.getItemId()) {
        case R.id.mnu_help:
			startActivity(new Intent(this, HelpActivity.class));
        	break;
        case R.id.mnu_rate_this_app:
        	app.openAndroidMarket(this, "details?id=" + app.getPackageName());
        	break;
        case R.id.mnu_about:
        	app.displayAboutBox(this);
        	break;
        case R.id.mnu_save:
        	if(wkb == null) {
        		showDialog(DIALOG_ID_FEATURE_MODE_NOT_SUPPORTED);
        	} else {
        		doSaveCurrentWorkbook();
        	}
        	break;
        case R.id.mnu_send_to:
        	if(wkb == null) {
        		showDialog(DIALOG_ID_FEATURE_MODE_NOT_SUPPORTED);
        	} else {
    			startActivity(Intent.createChooser(app.forwardTo(), 
    					getString(R.string.mnu_send_wkb_to)));
        	}
			break;
        case R.id.mnu_quit:
        	// Quitting with unsaved changes asks first; otherwise it stops everything and returns
        	// the "quit" result to the caller.
        	if(app.isChanges()) {
        		showDialog(DIALOG_ID_SAVE_BEFORE_QUIT);
        	} else {
        		interruptAllOperations();
        		returnResult("quit", "quit");
        	}
			break;
        case R.id.mnu_preferences:
        	functionShowPreferences();
        	break;
        case R.id.mnu_worksheet:
        	if(app.isProVersion()) {
        		selectWorksheet();
        	} else {
        		app.suggestUpgradeToProVersion(R.string.worksheet_selection_free, this);
        	}
        	break;
        case R.id.mnu_freeze:
        case R.id.mnu_filters:
        case R.id.mnu_sort:
        case R.id.mnu_macro:
        	if(wkb == null) {
        		showDialog(DIALOG_ID_FEATURE_MODE_NOT_SUPPORTED);
        	} else if(app.isFreeVersion()) {
        		app.suggestUpgradeToProVersion(R.string.free_limited, this);
        	} else {
        		Toast.makeText(this, R.string.must_switch_to_modern_viewer, Toast.LENGTH_LONG).show();
        	}
       	break;
        case R.id.mnu_save_a_copy:
        	if(wkb == null) {
        		showDialog(DIALOG_ID_FEATURE_MODE_NOT_SUPPORTED);
        	} else {
				showDialog(DIALOG_ID_INPUT_SAVE);
        	}
        	break;
        case R.id.mnu_convert_to_pdf:
        	if(wkb == null) {
        		showDialog(DIALOG_ID_FEATURE_MODE_NOT_SUPPORTED);
        	} else {
        		if(app.isProVersion()) {
        			viewHelper.showConvertToPdfOptions();
        		} else {
        			app.suggestUpgradeToProVersion(R.string.free_limited, this);
        		}
        	}
			break;
        case R.id.mnu_send_sheet:
        	if(wkb == null) {
        		showDialog(DIALOG_ID_FEATURE_MODE_NOT_SUPPORTED);
        	} else if(app.isProVersion()) {
    			startHtmlSheetConvertion();
    		} else {
    			app.suggestUpgradeToProVersion(R.string.free_limited, this);
    		}
        	break;
        case R.id.mnu_formula_errors:
        	if(app.hasFormulaEvaluationErrors()) {
				Intent intent = new Intent(this, ErrorsReportActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(this, getString(R.string.no_error_to_report), 
						Toast.LENGTH_LONG).show();
			}
        	break;
        case R.id.mnu_redraw_worksheet:
        	if(wkb == null) {
        		showDialog(DIALOG_ID_FEATURE_MODE_NOT_SUPPORTED);
        	} else {
        		refreshWholeSheetView();
        	}
        	break;
		} // end of switch
        
        return true;
    }

	/**
	 * Resets the application state, stops the conversion service for this URI and stops any page
	 * load; interrupted conversions end up in showException as InterruptedException.
	 */
	private void interruptAllOperations() {
		ExcelViewerApplication app = getApp();
		app.reset();
    	stopService();
    	if(mWebView != null) {
			mWebView.stopLoading();
    	}
	}
	
	protected void functionShowPreferences() {
		Intent intent = new Intent(ExcelToHtmlViewActivity.this, ExcelViewerPreferences.class);
		startActivity(intent);
	}

	/**
	 * Saves to the name chosen in the save dialog. An existing file brings up the overwrite
	 * dialog, whose Yes deletes the file and calls this again. A false return from the save shows
	 * nothing, while an exception shows the save error dialog.
	 */
	private void saveCopy() {
		ExcelViewerApplication app = getApp();
		WorkbookConvertionInfos infos = app.getWkbConvertionInfos();
		if(infos.getFullWkbFileForSave().exists()) {
			showDialog(DIALOG_ID_FILE_ALREADY_EXISTS);
		} else {
			try {
				if(app.saveCurrentWorkbook()) {
					confirmSaveSuccess();
				} 
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(DIALOG_ID_CONFIRM_SAVE_ERROR);
			}
		}
	}

	private void confirmSaveSuccess() {
		ExcelViewerApplication app = getApp();
		WorkbookConvertionInfos infos = app.getWkbConvertionInfos();
		String fullFilename = infos.getFullWkbFilenameForSave();
		String msg = MessageFormat.format(getString(R.string.file_save_ok), fullFilename);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	protected void doSaveCurrentWorkbook() {
		ExcelViewerApplication app = getApp();
		WorkbookConvertionInfos infos = app.getWkbConvertionInfos();
		
		// Files opened through a file: URI are saved in place; other URIs are saved directly only
		// after the user has confirmed a file name once, and otherwise the save-as dialog is
		// shown.
		Uri uri = getIntent().getData();
		boolean saveWithoutConfirmation = false;
		if(uri.getScheme().equals("file")) {
			// uri uses "file://..." scheme, no problem we can save it
			saveWithoutConfirmation = true;
		} else if(infos.isFullWkbFilenameConfirmedByUser()) {
			// the user already confirmed the filename in the save a copy panel
			saveWithoutConfirmation = true;
		}
		
		if(saveWithoutConfirmation) {
			try {
				if(app.saveCurrentWorkbook()) {
					confirmSaveSuccess();
				} 
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(DIALOG_ID_CONFIRM_SAVE_ERROR);
			}
		} else {
			// propose to save a copy
			showDialog(DIALOG_ID_INPUT_SAVE);
		}
	}

	/**
	 * Lists the sheets as "1) Name", "2) Name" and so on. A sheet that is neither converted nor
	 * converting cannot be shown yet, and a toast names the sheet being converted. Otherwise the
	 * placeholder page appears, the displayed sheet changes, and a new progress-listener thread
	 * waits for that sheet's page.
	 */
	protected void selectWorksheet() {
		final ExcelViewerApplication app = getApp();
		if(app.getWkbConvertionInfos() != null) {
			int nbWorksheets = app.getWkbConvertionInfos().getNbSheets();
			final CharSequence[] items = new CharSequence[nbWorksheets]; 
			for(int i = 0; i < nbWorksheets; i++) {
				items[i] = (i + 1) + ") " + app.getWkbConvertionInfos().getSheets().get(i).getSheetName();
			}
	
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.worksheet_selection);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					SheetConvertionInfos sheetInfos = app.getWkbConvertionInfos().getSheets().get(which);
					if (!sheetInfos.isConverted() && !sheetInfos.isConverting()) {
						String msg = MessageFormat.format(getString(R.string.wait_actually_converting), app.getCurrentSheetConvInfos().getSheetName());
						Toast.makeText(ExcelToHtmlViewActivity.this, msg, Toast.LENGTH_LONG).show();
					} else {
						showPleaseWait();
						preparePanelMode(PanelMode.NONE);
						app.setDisplayedSheet(which);

						Thread t = new Thread(new ConvertionProgressListener(mHandler, ExcelToHtmlViewActivity.this, app));
						t.start();
						
						dialog.dismiss();

						refreshTitle();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			Toast.makeText(this, getString(R.string.wait), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The Activity calls this only the first time each id is shown and reuses the dialog
	 * afterwards. onPrepareDialog refreshes the message of the parse-error and PDF dialogs each
	 * time they are shown.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	final ExcelViewerApplication app = getApp();

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	String errMsgParsing = getString(R.string.error_msg_parsing);
    	
        switch(id) {
        case DIALOG_ID_PARSE_ERROR:
    		AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
    		builder1.setIcon(android.R.drawable.ic_dialog_alert);
    		builder1.setTitle(R.string.error);
    		if(app.getLastExceptionGui() != null && !StringUtils.isBlank(app.getLastExceptionGui().getMessage())) {
    			errMsgParsing += " (" + app.getLastExceptionGui().getMessage() + ")";
    		}
    		errMsgParsing += ": \"" + mCellValue.getText() + "\"";
			builder1.setMessage(errMsgParsing);
			builder1.setCancelable(true);
			builder1.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int whichButton) {
			                dialog.dismiss();
			           }
			       });
    		dialog = builder1.create();
    		break;
        case DIALOG_ID_FEATURE_MODE_NOT_SUPPORTED:
    		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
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
        case DIALOG_ID_INPUT_SAVE:
			AlertDialog.Builder builder3 = new AlertDialog.Builder(ExcelToHtmlViewActivity.this);
			builder3.setTitle(R.string.save_as_title);
			builder3.setMessage(R.string.save_as_instructions);

			// Set an EditText view to get user input 
			final EditText input = new EditText(ExcelToHtmlViewActivity.this);
			// Prefilled with the current save target; an invalid name shows a permission toast,
			// resets the text and reopens the same dialog.
			input.setText(getApp().getWkbConvertionInfos().getFullWkbFilenameForSave());
			builder3.setView(input);

			builder3.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int whichButton) {
			        String newFilename = input.getText().toString();
			        if(app.isValidFullFilename(newFilename)) {
						WorkbookConvertionInfos infos = app.getWkbConvertionInfos();
				        // Confirming a valid name records it as user-confirmed, so later saves of
				        // non-file URIs go straight through doSaveCurrentWorkbook.
				        infos.setFullWkbFilenameForSave(newFilename);
				        infos.setFullWkbFilenameConfirmedByUser(true);
					    saveCopy();
			        } else {
			        	Toast.makeText(ExcelToHtmlViewActivity.this, R.string.errors_no_write_permission, Toast.LENGTH_LONG).show();
			        	input.setText(getApp().getWkbConvertionInfos().getFullWkbFilenameForSave());
						dialog.dismiss();
			        	showDialog(DIALOG_ID_INPUT_SAVE);
			        }
			          }
			      });

			builder3.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			          public void onClick(DialogInterface dialog, int whichButton) {
			        	  dialog.dismiss();
			          }
			      });

			dialog = builder3.create();
			break;
        case DIALOG_ID_MUST_DETATCH_FIRST :
    		builder.setTitle(R.string.error);
    		builder.setMessage(R.string.error_must_detatch_first);
    		// The positive button opens a market search for a detaching utility; both buttons
    		// finish the activity, since the file could not be read.
    		builder.setPositiveButton(R.string.install_utility, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    					app.openAndroidMarket(ExcelToHtmlViewActivity.this, 
    							"search?q=\"attachment+to+sd\""
    							);
    			           dialog.dismiss();
    			           finish();
    			     }
    			  });
    		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
    			          public void onClick(DialogInterface dialog, int whichButton) {
    			        	  dialog.dismiss();
    			        	  finish();
    			          }
    			      });
    		dialog = builder.create();
    		break;
        case DIALOG_ID_CONFIRM_SAVE_ERROR :
    		AlertDialog.Builder builder6 = new AlertDialog.Builder(this);
    		builder6.setIcon(android.R.drawable.ic_dialog_info);
    		builder6.setTitle(R.string.error);
			String errMsg = getString(R.string.file_save_error);
			if(app.getLastExceptionGui() != null && !StringUtils.isBlank(app.getLastExceptionGui().getMessage())) {
				errMsg += " (" + app.getLastExceptionGui().getMessage() + ")";
			}
    		builder6.setMessage(errMsg);
			builder6.setCancelable(false);
			builder6.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			           }
			       });
    		dialog = builder6.create();
        	break;
        case DIALOG_ID_FILE_ALREADY_EXISTS:
    		AlertDialog.Builder builder7 = new AlertDialog.Builder(this);
    		builder7.setIcon(android.R.drawable.ic_dialog_info);
    		builder7.setTitle(R.string.warning);
    		builder7.setMessage(R.string.file_already_exists);
			builder7.setCancelable(false);
			builder7.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			    			FileUtils.deleteQuietly(getApp().getWkbConvertionInfos().getFullWkbFileForSave());
			           		saveCopy();
			           }
			       });
			builder7.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		           		showDialog(DIALOG_ID_INPUT_SAVE);
		           }
		       });
    		dialog = builder7.create();
        	break;
        case DIALOG_ID_LICENCE_NOT_VALID:
        	dialog = new AlertDialog.Builder(ExcelToHtmlViewActivity.this)
                .setTitle("Application Not Licensed")
                .setCancelable(false)
                .setMessage("This application is not licensed. Please purchase it from Android Market")
                .setPositiveButton("Buy App", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW, 
                                Uri.parse("http://market.android.com/details?id="
                                        + getPackageName())); 
                        startActivity(marketIntent); 
                        finish();
                    }
                })
                .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .create();
        	break;
        case DIALOG_ID_VALIDATION_MESSAGE:
    		AlertDialog.Builder builder8 = new AlertDialog.Builder(this);
    		builder8.setIcon(android.R.drawable.ic_dialog_alert);
    		builder8.setTitle(R.string.error);
    		errMsgParsing = errMsgParsing + "\n\n" + mLastValidationMsg;
			builder8.setMessage(errMsgParsing);
			builder8.setCancelable(true);
			builder8.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int whichButton) {
			                dialog.dismiss();
			           }
			       });
    		dialog = builder8.create();
        	break;
        case DIALOG_ID_EXTERNAL_STORAGE_REQUIRED:
    		builder.setTitle(R.string.error);
    		builder.setMessage(R.string.external_storage_not_found);
    		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int whichButton) {
    					dialog.dismiss();
    					finish();
    			     }
    			  });
    		dialog = builder.create();
    		break;
        case DIALOG_ID_NO_PDF_READER_FOUND:
        	// Without an open workbook there is no PDF path to show, so the activity finishes and
        	// no dialog is created.
        	if(!app.isWkbCurrentlyOpen()) {
        		finish();
        		return null; 
        	}
        	
		    WorkbookConvertionInfos convInfos = app.getWkbConvertionInfos();
			String template = getString(R.string.pdf_reader_not_found);
			String msg = MessageFormat.format(template, convInfos.getPdf().getAbsolutePath());
			builder.setMessage(msg);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.cancel();
			           }
			       });
    		dialog = builder.create();
    		break;
        case DIALOG_ID_SAVE_BEFORE_EXIT:
    		AlertDialog.Builder builder9 = new AlertDialog.Builder(this);
    		builder9.setIcon(android.R.drawable.ic_dialog_alert);
    		builder9.setTitle(R.string.warning);
    		builder9.setMessage(R.string.save_before_quit);
			builder9.setCancelable(true);
			builder9.setPositiveButton(R.string.save_before_quit_save, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		               dialog.dismiss();
		               doSaveCurrentWorkbook();
		           }
		       });
			// Discarding on Back resets the application state and closes the activity without
			// setting a result.
			builder9.setNegativeButton(R.string.save_before_quit_discard, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		               dialog.dismiss();
		               app.reset();
	            	   finish();
		           }
		       });
    		dialog = builder9.create();
    		break;
        case DIALOG_ID_SAVE_BEFORE_QUIT:
    		AlertDialog.Builder builder10 = new AlertDialog.Builder(this);
    		builder10.setIcon(android.R.drawable.ic_dialog_alert);
    		builder10.setTitle(R.string.warning);
    		builder10.setMessage(R.string.save_before_quit);
			builder10.setCancelable(true);
			builder10.setPositiveButton(R.string.save_before_quit_save, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		               dialog.dismiss();
		               doSaveCurrentWorkbook();
		           }
		       });
			// Discarding from the Quit menu stops the service and returns the "quit" result,
			// unlike the Back variant above.
			builder10.setNegativeButton(R.string.save_before_quit_discard, new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int whichButton) {
		               dialog.dismiss();
		        	   interruptAllOperations();
		        	   returnResult("quit", "quit");
		           }
		       });
    		dialog = builder10.create();
    		break;
        case DIALOG_ID_EXCEPTION:
        	AlertDialog.Builder builder11 = new AlertDialog.Builder(this);
    		builder11.setIcon(android.R.drawable.ic_dialog_alert);
    		builder11.setTitle(R.string.error);
			// Shows the message of the exception the calling action stored with
			// setLastExceptionGui just before showDialog.
			builder11.setMessage(app.getLastExceptionGui().getMessage());
			builder11.setCancelable(true);
			builder11.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int whichButton) {
			                dialog.dismiss();
			           }
			       });
    		dialog = builder11.create();
    		break;
        default:
            dialog = null;
        }
        
        return dialog;
    }

	/**
	 * All workbook state lives in the application object, so it is shared with the service and
	 * other activities.
	 */
	protected ExcelViewerApplication getApp() {
		return (ExcelViewerApplication)getApplication();
	}

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	ExcelViewerApplication app = getApp();
		WorkbookConvertionInfos convInfos = app.getWkbConvertionInfos();

        switch(id) {
        // Rebuilds the parse-error text from the current edit field and stored exception, since
        // the cached dialog would otherwise keep the text from its first creation.
        case DIALOG_ID_PARSE_ERROR:
        	String expression = mCellValue.getText().toString();
        	String errMsg = getString(R.string.error_msg_parsing);
			if(app.getLastExceptionGui() != null && !StringUtils.isBlank(app.getLastExceptionGui().getMessage())) {
				errMsg += " (" + app.getLastExceptionGui().getMessage() + ")";
			}
			errMsg += ": \"" + expression + "\"";
        	((AlertDialog)dialog).setMessage(errMsg);
            break;
        case DIALOG_ID_NO_PDF_READER_FOUND:
			// Refreshes the path, which changes whenever a new PDF is created.
			String template = getString(R.string.pdf_reader_not_found);
			String msg = MessageFormat.format(template, convInfos.getPdf().getAbsolutePath());
        	((AlertDialog)dialog).setMessage(msg);
            break;
        default:
        	super.onPrepareDialog(id, dialog);
        	
        	break;
        }
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The checker is only created for the pro version, so it may be null here.
		if (mChecker != null) {
			mChecker.onDestroy();
		}
	}

	
	/**
	 * Receives the asynchronous license verdict. Every callback returns early once the activity is
	 * finishing, so no dialog is shown on a closing window.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

		public void allow() {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			
			Log.i(TAG, "Android Market license verified");
		}

		public void dontAllow() {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			
			ExcelViewerApplication app = getApp();
			// A refusal stops the conversion and shows the blocking not-licensed dialog, whose
			// buttons both close the activity.
			if(app.isProVersion()) {
				interruptAllOperations();
				showDialog(DIALOG_ID_LICENCE_NOT_VALID);
			}
		}

		public void applicationError(ApplicationErrorCode errorCode) {
			if (isFinishing()) {
				// Don't update UI if Activity is finishing.
				return;
			}
			
			// This is a polite way of saying the developer made a mistake
			// while setting up or calling the license checker library.
			Log.e(TAG, errorCode.name());
			Toast.makeText(ExcelToHtmlViewActivity.this, errorCode.name(), Toast.LENGTH_LONG).show();
		}		
	}

	/**
	 * The caller receives RESULT_OK with the given key and value as an extra; the activity then
	 * finishes.
	 */
	protected boolean returnResult(String key, String val) {
		Intent i = new Intent();
		i.putExtra(key, val);
		setResult(Activity.RESULT_OK, i);
		finish();
		return true;
	}

	/**
	 * Closes the edit panels, shows a horizontal progress dialog driven by updateProgress, and
	 * regenerates the displayed sheet's HTML. The reload happens when the conversion ends.
	 */
	private void refreshWholeSheetView() {
		preparePanelMode(PanelMode.NONE);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage(getString(R.string.wait));

		mProgressDialog.setProgress(0);
		mProgressDialog.show();
		
		startSheetConvertion(this);
	}
	
	/**
	 * The HTML file is opened on the calling thread, then a worker writes the start asset, the
	 * converted sheet and the end asset into it, closing it in every case. On success it posts
	 * onSheetConvertionTerminated, which reloads the page. Failures, in setup or in the worker,
	 * are rethrown wrapped in ExceptionAdapter.
	 */
	private void startSheetConvertion(final IProgressUpdate progressUpdate) {
		MemoryUtils.doGC();
		
		final ExcelViewerApplication app = getApp();
		final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		final WorkbookConvertionInfos infos = app.getWkbConvertionInfos();
		SheetConvertionInfos sheetInfos = infos.getSheets().get(app.getDisplayedSheet());

		try {
			mConverter = app.getPoiHtmlConverter(app.getDisplayedSheet(), true);
			mConverter.setProgress(progressUpdate);
		    final Writer w = new FileWriter(sheetInfos.getFileName());

		    Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						w.write(app.getAssetContent("html_start.txt"));
						mConverter.convert(w, app.getBrowserInfo(), wkb);
						w.write(app.getAssetContent("html_end.txt"));
						w.flush();
						MemoryUtils.doGC();
						mGuiHandler.post(new Runnable() {
							public void run() {
								onSheetConvertionTerminated();
							}
						});
					} catch(Exception e) {
						throw new ExceptionAdapter(e);
					} finally {
						IOUtils.closeQuietly(w);
					}
				}
			});
		    t.start();
		} catch(Exception e) {
			throw new ExceptionAdapter(e);
		}
	}

	/**
	 * Called by the converter, possibly from its worker thread; only the percentage is forwarded,
	 * the step is ignored, and the dialog is changed later on the UI thread by mProgressHandler.
	 */
	public void updateProgress(ConvertionStepEnum step, float progress) throws InterruptedException {
		Message msg = mProgressHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putInt("total", (int) progress);
		msg.setData(bundle);
		mProgressHandler.sendMessage(msg);
	}

	/**
	 * Sets the dialog's progress and dismisses it once 100 is reached; errors from dismissing a
	 * dialog that is already gone are dropped.
	 */
	final Handler mProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(mProgressDialog != null) {
				int total= msg.getData().getInt("total");
				mProgressDialog.setProgress(total);
				if(total >= 100) {
					try {
						mProgressDialog.dismiss();
					} catch(Exception e) {
						// ignore
					}
				}
			}
		}
	};

	/**
	 * Formats the range-progress template with count and total, for example 12 of 40, and shows it
	 * as the spinner dialog's message while the dialog is up.
	 */
	final Handler mRangeProgressHandler = new Handler() {
		public void handleMessage(Message msg) {
			if(mProgressDialog != null && mProgressDialog.isShowing()) {
				int count = msg.getData().getInt("count");
				int total = msg.getData().getInt("total");
				String template = getString(R.string.wait_applying_transformations);
				String txtMsg = MessageFormat.format(template, 
						new Integer(count), new Integer(total));
					
				mProgressDialog.setMessage(txtMsg);
			}
		}
	};

	/**
	 * Applies a number or date format chosen in the helper's dialogs to one cell or to the range,
	 * depending on mPanelMode.
	 */
	public void doApplyFormat(String fmt, boolean isDate) {
		ExcelViewerApplication app = getApp();
		try {
			if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
				applyChangesForCell(new DataFormatApplyer(fmt, isDate));
			} else {
				applyChangesForRange(new DataFormatApplyer(fmt, isDate));
			}
		} catch(Exception e) {
			app.setLastExceptionGui(e);
			showDialog(DIALOG_ID_EXCEPTION);
		}
	}

	/**
	 * Reloads the workbook from the intent's data, dropping unsaved in-memory edits, then
	 * regenerates the page.
	 */
	protected void revert() {
		ExcelViewerApplication app = getApp();
		try {
			app.reloadInMemoryWorkbook(getIntent());
			refreshWholeSheetView();
		} catch(Exception e) {
			app.setLastExceptionGui(e);
			showDialog(DIALOG_ID_EXCEPTION);
		}
	}

	/**
	 * Sets the width on the selected cell's column, or on every column of the range, then
	 * regenerates the page. The changes flag is set before the attempt.
	 */
	public void doChangeColumnWidth(int colWidth) {
		ExcelViewerApplication app = getApp();
		app.setChanges(true);
		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);
		int colIdx = c.getColumnIndex();
		Sheet sheet = c.getSheet();
		try {
			
			if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
				sheet.setColumnWidth(colIdx, colWidth);
			} else {
				int start = app.getLastRangeTopLeftCell().getColumnIndex();
				int end  = app.getLastRangeBottomRightCell().getColumnIndex();
				for (int col = start; col <= end; col++) {
					sheet.setColumnWidth(col, colWidth);
				}
			}
			
			refreshWholeSheetView();
		} catch(Exception e) {
			app.setLastExceptionGui(e);
			showDialog(DIALOG_ID_EXCEPTION);
		}
	}

	/**
	 * Stores a reference to the selected cell itself, not a copy of its style, so
	 * clipboardPasteStyle uses the style the source has at paste time.
	 */
	protected void clipboardCopyStyle() {
		if(mPanelMode == PanelMode.RANGE_CELLS_EDIT) {
			Toast.makeText(this, R.string.select_only_one_cell_for_style_copy, Toast.LENGTH_LONG).show();
		} else {
			ExcelViewerApplication app = getApp();
			String id = mCellId.getHint().toString();
			Cell c = app.findCellAt(id);
			app.setSourceCell(c);
			Toast.makeText(this, R.string.clipboard_cell_style_copied, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Whole-style pastes on ranges larger than 20 cells always run on the worker thread, with no
	 * upper limit on the cell count.
	 */
	protected void clipboardPasteStyle() {
		ExcelViewerApplication app = getApp();
		Cell c = app.getSourceCell();
		if(c == null) {
			Toast.makeText(this, R.string.clipboard_cell_style_copied_source_missing, Toast.LENGTH_LONG).show();
		} else {
			if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
				applyChangesForCell(new WholeStyleApplyer(c.getCellStyle()));
			} else {
				applyChangesForRange(new WholeStyleApplyer(c.getCellStyle()));
			}
		}
	}

	/**
	 * The converter is told whether a range is selected; its OK result leads to afterPdfCreation.
	 */
	protected void startPdfConvertion() {
		Intent intent = new Intent(this, PDFConvertionActivity.class);
		intent.setData(getIntent().getData());
		intent.putExtra("rangeSelected", PanelMode.RANGE_CELLS_EDIT == mPanelMode);
		startActivityForResult(intent, STARTED_ACTIVITY_PDF_CONVERTER);
	}
	
	protected void startGooglePdfConvertion() {
		Intent intent = new Intent(this, GooglePDFConvertionActivity.class);
		intent.setData(getIntent().getData());
		startActivityForResult(intent, STARTED_ACTIVITY_PDF_CONVERTER);
	}
	
	/**
	 * The edit field always shows the inserted date as "yyyy-MM-dd HH:mm:ss", whatever format the
	 * cell receives.
	 */
	protected void insertDateIntoCell(Date date, String fmt) {
		applyChangesForCell(new DateInsertApplyer(fmt, date));
		mCellValue.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
		reEvaluateFormula();
	}
	
	/**
	 * The edit field shows "NOW()" to match the formula the applyer writes.
	 */
	protected void insertDateFormulaIntoCell(String fmt) {
		applyChangesForCell(new DateFormulaInsertApplyer(fmt));
		mCellValue.setText("NOW()");
		reEvaluateFormula();
	}
	
	/**
	 * Also used for barcode scans when a cell is selected; formulas are re-evaluated afterwards,
	 * since they may depend on the new value.
	 */
	protected void insertDataIntoCell(String data) {
		applyChangesForCell(new ValueApplyer(data));
		mCellValue.setText(data);
		reEvaluateFormula();
	}

	/**
	 * Each chart type opens its own parameter screen in the pro version and the upgrade prompt
	 * otherwise.
	 */
	protected void graphPieChart() {
		final ExcelViewerApplication app = getApp();
		if(app.isProVersion()) {
			startActivity(new Intent(this, ParametersPieChart.class));
		} else {
			app.suggestUpgradeToProVersion(R.string.free_limited, this);
		}
	}

	protected void graphLineChart() {
		final ExcelViewerApplication app = getApp();
		if(app.isProVersion()) {
			startActivity(new Intent(this, ParametersLineChart.class));
		} else {
			app.suggestUpgradeToProVersion(R.string.free_limited, this);
		}
	}

	protected void graphBarChart() {
		final ExcelViewerApplication app = getApp();
		if(app.isProVersion()) {
			startActivity(new Intent(this, ParametersBarChart.class));
		} else {
			app.suggestUpgradeToProVersion(R.string.free_limited, this);
		}
	}

	/**
	 * Deletes the selected cell's row, or every row of the range: rows 4 to 7 delete 4 rows
	 * starting at 4. The page is then regenerated.
	 */
	public void doDeleteSelectedRows() {
		ExcelViewerApplication app = getApp();
		try {
			if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
				String id = mCellId.getHint().toString();
				Cell c = app.findCellAt(id);
				app.deleteRows(c.getRowIndex(), 1);
			} else {
				Cell topLeft = app.getLastRangeTopLeftCell();
				Cell bottomRight = app.getLastRangeBottomRightCell();
				app.deleteRows(topLeft.getRowIndex(), bottomRight.getRowIndex() - topLeft.getRowIndex() + 1);
			}
			refreshWholeSheetView();
		} catch(Exception e) {
			app.setLastExceptionGui(e);
			showDialog(DIALOG_ID_EXCEPTION);
		}
	}

	/**
	 * Same as doDeleteSelectedRows for columns: columns 2 to 3 delete 2 columns starting at 2.
	 */
	public void doDeleteSelectedColumns() {
		ExcelViewerApplication app = getApp();
		
		try {
			if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
				String id = mCellId.getHint().toString();
				Cell c = app.findCellAt(id);
				app.deleteColumns(c.getColumnIndex(), 1);
			} else {
				Cell topLeft = app.getLastRangeTopLeftCell();
				Cell bottomRight = app.getLastRangeBottomRightCell();
				app.deleteColumns(topLeft.getColumnIndex(), 
						bottomRight.getColumnIndex() - topLeft.getColumnIndex() +1);
			}
			refreshWholeSheetView();
		} catch(Exception e) {
			app.setLastExceptionGui(e);
			showDialog(DIALOG_ID_EXCEPTION);
		}
	}

	/**
	 * Pro-only, and single-cell only. The selected cell must hold a formula; a reference to it is
	 * stored as the source for clipboardPasteFormula.
	 */
	public void clipboardSmartFormulaCopy() {
		final ExcelViewerApplication app = getApp();
		if(!app.isProVersion()) {
			app.suggestUpgradeToProVersion(R.string.free_limited, this);
			return;
		}
		
		if(mPanelMode == PanelMode.RANGE_CELLS_EDIT) {
			Toast.makeText(this, R.string.select_only_one_cell_for_smart_formula_copy, Toast.LENGTH_LONG).show();
		} else {
			String id = mCellId.getHint().toString();
			Cell c = app.findCellAt(id);
			if(c.getCellType() != Cell.CELL_TYPE_FORMULA) {
				Toast.makeText(this, R.string.selected_cell_is_not_a_formula, Toast.LENGTH_LONG).show();
				return; 
			}
			
			app.setSourceCell(c);
			Toast.makeText(this, R.string.clipboard_cell_formula_copied, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The formula applyer works from the stored source cell. After a single-cell paste the edit
	 * field shows the formula the target received.
	 */
	protected void clipboardPasteFormula() {
		final ExcelViewerApplication app = getApp();
		Cell c = app.getSourceCell();
		if(c == null) {
			Toast.makeText(this, R.string.clipboard_cell_formula_copied_source_missing, Toast.LENGTH_LONG).show();
		} else {
			try {
				app.setChanges(true);
				
				if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
					applyChangesForCell(new FormulaApplyer());
					String id = mCellId.getHint().toString();
					Cell target = app.findCellAt(id);
					mCellValue.setText(target.getCellFormula());
				} else {
					applyChangesForRange(new FormulaApplyer());
				}
				
				reEvaluateFormula();
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(DIALOG_ID_EXCEPTION);
			}
		}
	}

	/**
	 * Runs the application's auto-sum on the stored range. When a formula results, it goes into
	 * the edit field and formulas are recalculated. The page is regenerated only if the sum made
	 * the sheet grow by a row or column; otherwise the value update is enough.
	 */
	protected void specialAutoSumRange() {
		final ExcelViewerApplication app = getApp();
		if(!app.isProVersion()) {
			app.suggestUpgradeToProVersion(R.string.free_limited, this);
		} else {
			InMemoryWorkbook wkb = app.getInMemoryWorkbook();
			Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
			int nbRowsBefore = sheet.getLastRowNum() - sheet.getFirstRowNum();
			int nbColsBefore = wkb.getMaxColIndex(sheet);

			try {
				String newFormula = app.autoSumFromRange(this);
				if(!StringUtils.isBlank(newFormula)) {
					app.setChanges(true);
					mCellValue.setText(newFormula);
					reEvaluateFormula();
				}

				int nbRowsAfter = sheet.getLastRowNum() - sheet.getFirstRowNum();
				if(nbRowsAfter > nbRowsBefore) {
					refreshWholeSheetView();
				} else {
					int nbColsAfter = wkb.getMaxColIndex(sheet);
					if(nbColsAfter > nbColsBefore) {
						refreshWholeSheetView();
					}
				}
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(DIALOG_ID_EXCEPTION);
			}
		}
	}

	/**
	 * Converts the 0-based indexes to an A1 reference for the message: column index 2 and row
	 * index 4 give "C5".
	 */
	private String getCellLockedMsg(Cell c) {
		String colName = CellReference.convertNumToColString(c.getColumnIndex());
		String ref = colName + (c.getRowIndex() + 1);
		String msgTemplate = getString(R.string.cell_is_locked);
		String message = MessageFormat.format(msgTemplate, ref);
		return message;
	}

	/**
	 * Methods here are called by the page script through the "EditCellInterface" bridge on a
	 * non-UI thread, so anything that touches views is posted to mGuiHandler.
	 */
	final class EditCellContent
    {
        /**
         * Tells the user that this feature isn't available.
         */
        public void editCell95() {
			Toast.makeText(ExcelToHtmlViewActivity.this, R.string.feature_mode_not_available_toast, Toast.LENGTH_LONG).show();
        }

    	public void hideEditMode() {
    		// Posted because the panel's visibility may only be changed on the UI thread.
    		mGuiHandler.post(new Runnable() {
				public void run() {
					preparePanelMode(PanelMode.NONE);				
				}
			});
    	}
    	
        /**
         * Entry point for cell taps, also called by goNextCell. Header ids are ignored, and an
         * optional 20 ms vibration is given. In range selection the tap completes the range. In
         * range edit the range is cleared and the cell opened with a highlight. Otherwise the cell
         * is simply opened.
         */
        public void editCell(final String id) {
        	if(isSelectingRow(id)) {
        		return;
        	}
        	
        	if(isSelectingColumn(id)) {
        		return;
        	}
        	
        	if(getApp().isHapticFeedback()) {
        		getApp().getVibrator().vibrate(20);
        	}

        	if(mPanelMode == PanelMode.RANGE_SELECTION) {
        		mGuiHandler.post(new Runnable() {
    				public void run() {
        				doCompleteRangeSelection(id);
    				}
				});
        		
        		return;
        	}
        	
        	if (mPanelMode == PanelMode.RANGE_CELLS_EDIT) {
        		mGuiHandler.post(new Runnable() {
    				public void run() {
        				unselectPreviousRange();
        	        	doEditCell(id, true);
    				}
				});
        		
        		return;
        	}
        	
        	mGuiHandler.post(new Runnable() {
				public void run() {
					doEditCell(id, false);
				}
			});
        }

        /**
         * Called once the page is loaded: shows the user's cell changes
         * and re-evaluates the formulas.
         */
        public void onPageLoaded() {
        	// User edits are replayed before formulas are recalculated, so the recalculated values
        	// are the last ones sent to the page.
        	updateViewWithUserCellChanges();
	        reEvaluateFormula();
        }
    }
}
