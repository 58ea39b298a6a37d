package com.gallania.viewer.excel.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;

import com.dradenia.converter.ConvertionStepEnum;
import com.dradenia.converter.IProgressUpdate;
import com.dradenia.converter.WorkbookOrinocoPdfConverter;
import com.dradenia.utils.ErrorUtils;
import com.dradenia.utils.ExceptionAdapter;
import com.dradenia.utils.MemoryUtils;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.convertionmodel.WorkbookConvertionInfos;

import java.io.File;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.util.CellReference;

import orinoco.PDFWriter;
import orinoco.Paper;

/**
 * Displays the PDF export settings and, when confirmed by the user, runs the PDF conversion with a progress dialog
 */
public class PDFConvertionActivity extends PreferenceActivity implements View.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, IProgressUpdate{

    /**
     * A list of preferences keys which state (summary) will be changed
     * dynamically when its value changes
     */
    private static final List<String> PREFERENCES_WITH_VALUES = Arrays.asList(new String[] {
        "pref_pdf_paper_type",
        "pref_export_zoom",
    });


    /**
     * Keeps track of preferences original summaries before they are touched to display
     * their current value.
     */
    private Map<String, String> mSummaries = new HashMap<String, String>();

    /**
     * pdf generator instance
     */
    private WorkbookOrinocoPdfConverter mPdfConverter;

    /**
     * progress dialog displayed
     */
    private ProgressDialog mProgressDialog;

    /**
     * progress dialog dialog ID
     */
    private static final int PROGRESS_DIALOG = 0;


    /**
     * Used to notify the UI of the conversion progress
     */
    final Handler mHandler = new Handler() {
       // The handler is created on the UI thread, so progress sent from the worker thread is
       // applied here on the UI thread.
       @Override
       public void handleMessage(Message msg) {
           ExcelViewerApplication app = getApp();
           WorkbookConvertionInfos convInfos = app.getWkbConvertionInfos();

           // With no conversion info or PDF file there is nothing to report. The activity closes
           // without setting a result, which leaves the default RESULT_CANCELED.
           if(convInfos == null || convInfos.getPdf() == null) {
               finish();
               return;
           }
           
           // "total" is the converter progress rounded to an int, in percent. Any value of 100 or
           // more ends the screen.
           int total = msg.getData().getInt("total");

           // update progress dialog text and bar
           mProgressDialog.setProgress(total);
           mProgressDialog.setMessage(convInfos.getPdf().getAbsolutePath());
           if (total >= 100) {
               try {
                   // dismissDialog throws if the dialog is not currently managed. Catching that
                   // here lets the OK result and finish still happen.
                   dismissDialog(PROGRESS_DIALOG);
               } catch(Exception e) {
                   e.printStackTrace();
               }
               setResult(RESULT_OK);
               finish();
           }
       }
   };

    /**
     * Called when activity created.
     * 
     * @see android.app.Activity#onCreate(Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref);

        // parse XML provided PDF settings
        addPreferencesFromResource(R.xml.preferences_pdf);

        View button = findViewById(R.id.ok);
        button.setOnClickListener(this);
        
        findViewById(R.id.cancel).setOnClickListener(this);

        // store default state (summary) to be able to display it augmented with preference's value 
        buildPreferenceScreenSummaries();
    }

    /**
     * Iterate through preferences list of preferences to build a map with the original preferences summaries.
     */
    protected void buildPreferenceScreenSummaries() {
        PreferenceScreen prefScreen = getPreferenceScreen();
    
        // add/update summary (label) for preferences which change their label based on their value        
        for (String key : PREFERENCES_WITH_VALUES) {
            Preference pref = prefScreen.findPreference(key);
            if (pref != null) {
                String originalSummary = pref.getSummary().toString();
                mSummaries.put(key, originalSummary);
                updatePrefSummary(key);
            }
        }
    }
    
    /**
     * Set the shared preference listener so we can update the text for this preference.
     */    
    @Override
    protected void onResume() {
        super.onResume();
        
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Unregister the listener when the activity is paused
     */    
    @Override
    protected void onPause() {
        super.onPause();
        
        SharedPreferences sharedPreferences = getPreferenceScreen().getSharedPreferences();
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }
    
    /**
     * Shared preference callback modification 
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (PREFERENCES_WITH_VALUES.contains(key) == true) {
            updatePrefSummary(key);
        }
    }

    /**
     * Updates the preference summary to include the value of the preference. The summary for this 
     * preference is set to have a {0} in it, so we format the text to include the selected
     * value.
     * 
     * @param key
     */
    private void updatePrefSummary(String key) {
        String newValue = getPreferenceScreen().getSharedPreferences().getString(key, "");
        String originalSummary = mSummaries.get(key);
        
        // update the summary text with the selected value
        String summary =  MessageFormat.format(originalSummary, newValue);
        getPreferenceScreen().findPreference(key).setSummary(summary);
    }

    /**
     * OK and Cancel buttons click callback
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        switch(id) {
            case R.id.ok:
                // A managed dialog is built by onCreateDialog only the first time this id is
                // shown. The conversion therefore starts once, even if OK is pressed again.
                showDialog(PROGRESS_DIALOG);
                break;
            case R.id.cancel:
                setResult(RESULT_CANCELED);
                finish();
                break;
        }
    }

    /**
     * Sleeps for default time (100ms)
     */
    protected void sleep() {
        sleep(100L);
    }

    /**
     * Holds the thread for a while
     * @param millis
     */
    protected void sleep(long millis) {
        try {
            // An interrupt only cuts the wait short and is otherwise ignored.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Convenient function to get the application instance 
     *
     * @return application instance
     */
    protected ExcelViewerApplication getApp() {
        return (ExcelViewerApplication) getApplication();
    }

    /**
     * Start the background thread that generates the PDF file.
     */
    private void startPdfConvertion() {
        final ExcelViewerApplication app = getApp();
        WorkbookConvertionInfos convInfos = app.getWkbConvertionInfos();

        // ensure all possible memory is really released before doing a new massive start
        MemoryUtils.doGC();
        // This runs on the UI thread inside onCreateDialog, so the screen blocks for the 100 ms
        // pause after the collection request.
        sleep();
        
        try {

            // The file is created in the default temp directory, for example "Report-123.pdf". It
            // is stored on convInfos before conversion starts so the handler can show its path.
            // The application must already hold conversion infos, or this line fails on null.
            File f = File.createTempFile("Report-", ".pdf");
            convInfos.setPdf(f);

            final PDFWriter writer = new PDFWriter(f);

            mPdfConverter = new WorkbookOrinocoPdfConverter();
            // The converter calls updateProgress from the worker thread.
            mPdfConverter.setProgress(this);
    
            // chosen paper and scale factor
            mPdfConverter.setPaper(getPaperPref());
            mPdfConverter.setScaleFactor(getScaleFactor());
    
            // currently displayed sheet name
            mPdfConverter.setWorksheetToDisplay(app.getDisplayedSheet());
            
            // tells if user specified only a range of cells to convert
            if(isExportOnlyCellsRange()) {
                // This applies only when the preference is on, a range was selected and both
                // corner cells are set.
                mPdfConverter.setCellsToDisplay(getCellsRange());
            }
            
            // the real PDF generation is here!
            Thread t = new Thread(
                    new Runnable() {
                      @Override
                      public void run() {
                          try {
                            // This runs off the UI thread. An exception here is reported on the UI
                            // thread, where the progress dialog is closed.
                            mPdfConverter.convert(writer, app.getInMemoryWorkbook());
                        } catch(final Exception e) {
                          runOnUiThread(new Runnable() {
                              public void run() {
                                  removeDialog(PROGRESS_DIALOG);
                                  ErrorUtils.askToSendExceptionToDevelopers(app.getFullTitle(), e, PDFConvertionActivity.this);
                              }
                          });
                      }
                    }
                  }
            );
            t.start();
        } catch (Exception e) {
            // Failures before the thread starts, such as temp file creation, are thrown out of
            // onCreateDialog.
            throw new ExceptionAdapter(e);
        }
    }
    
    /**
     * @return cell range string representation (ie: 'SheetName!A1:C4')
     */
    private String getCellsRange() {
        ExcelViewerApplication app = getApp();
        Cell topLeft = app.getLastRangeTopLeftCell();
        Cell bottomRight = app.getLastRangeBottomRightCell();
        
        // Columns and rows are 0-based, so rows get +1. Columns 0 and 2 with rows 0 and 3 on
        // "Sheet1" give "Sheet1!A1:C4".
        return app.getDisplayedSheet() + "!"
             + CellReference.convertNumToColString(topLeft.getColumnIndex()) + (topLeft.getRowIndex()+1)
             + ":"
             + CellReference.convertNumToColString(bottomRight.getColumnIndex()) + (bottomRight.getRowIndex()+1);
    }
    
    /**
     * @return <code>true</code> if and only if the user specified that he wants to generate
     * cell range only (from preference setting) and user has made a cell range selection
     */
    public boolean isExportOnlyCellsRange() {
        ExcelViewerApplication app = getApp();
        boolean rc = app.getPref().getBoolean("pref_cell_range_only", false);
        
        if(!rc) {
            return false;
        }
        
        // check if user did make a selection for this action
        Bundle extras = getIntent().getExtras();
        rc = (extras != null && extras.getBoolean("rangeSelected", false));
        if(!rc) {
            return false;
        }
        
        Cell topLeft = app.getLastRangeTopLeftCell();
        Cell bottomRight = app.getLastRangeBottomRightCell();
        return topLeft != null && bottomRight != null;
    }

    /**
     * @return scale factor to be applied to the generated PDF
     */
    private float getScaleFactor() {
        ExcelViewerApplication app = getApp();
        String zoomFactor = app.getPref().getString("pref_export_zoom", "100");
        // "150" gives 1.5 and the default "100" gives 1.0. A non-numeric value throws
        // NumberFormatException.
        return new Float(zoomFactor) / 100;
    }

    /**
     * @return PDF format preference
     */
    private Paper getPaperPref() {
        ExcelViewerApplication app = getApp();
        // Matching ignores case. Any unknown id falls back to US Letter landscape.
        Paper paper = Paper.LETTER_LANDSCAPE;
        String paperId = app.getPref().getString("pref_pdf_paper_type", "US_Letter_size_in_landscape");
        if("US_Letter_size_in_landscape".equalsIgnoreCase(paperId)) {
            paper = Paper.LETTER_LANDSCAPE;
        } else if("US_Letter_size".equalsIgnoreCase(paperId)) {
            paper = Paper.LETTER;
        } else if("US_Legal_size_in_landscape".equalsIgnoreCase(paperId)) {
            paper = Paper.LEGAL_LANDSCAPE;
        } else if("US_Legal_size".equalsIgnoreCase(paperId)) {
            paper = Paper.LEGAL;
        } else if("Standard_UK_A4_paper_landscape".equalsIgnoreCase(paperId)) {
            paper = Paper.A4_LANDSCAPE;
        } else if("Standard_UK_A4_paper".equalsIgnoreCase(paperId)) {
            paper = Paper.A4;
        }
        return paper;
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case PROGRESS_DIALOG:
                // mProgressDialog is assigned before the conversion starts, so the first handler
                // message always finds it.
                mProgressDialog = new ProgressDialog(PDFConvertionActivity.this);
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setMessage( getString(R.string.wait) );
                startPdfConvertion();
                dialog = mProgressDialog;
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Will be called by the PDF converter and will send the progress
     * to the user interface.
     */
    @Override
    public void updateProgress(ConvertionStepEnum step, float progress) throws InterruptedException {
        // update user interface
        Message msg = mHandler.obtainMessage();
        Bundle bundle = new Bundle();
        // Rounding means 99.5 or more already counts as 100 and closes the screen.
        bundle.putInt("total", Math.round(progress));
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
