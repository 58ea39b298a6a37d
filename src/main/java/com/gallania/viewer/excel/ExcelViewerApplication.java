/*
 * Serves as the process-wide hub of a spreadsheet viewer and editor, holding the open workbook,
 * its per-sheet HTML conversion state, the current selection and the change flag, plus many typed
 * getters over shared preferences. Screens read and mutate this shared state. They call
 * setInMemoryWorkbook or reloadInMemoryWorkbook first, then the conversion infos, and only then
 * the editing helpers (paste, delete, auto-sum), which all act on the sheet chosen by
 * getDisplayedSheet. Every edit sets the change flag, and a successful save or reload clears it.
 * Temporary xls and html files live under the app folder on external storage and are purged before
 * each new export.
 */
package com.gallania.viewer.excel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.Toast;

import com.dradenia.converter.IProgressUpdate;
import com.dradenia.converter.WorkbookFastHtmlConverter;
import com.dradenia.converter.WorkbookHtmlConverter;
import com.dradenia.tags.workbook.model.EntityEnum;
import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.InMemoryWorkbookBin;
import com.dradenia.tags.workbook.model.RGBColorInfo;
import com.dradenia.utils.ExceptionAdapter;
import com.dradenia.utils.FileCleanupUtils;
import com.dradenia.web.utils.BrowserInfo;
import com.gallania.googleapi.DocGoogleApiInfos;
import com.gallania.googleapi.GoogleDocsApiWrapper;
import com.gallania.viewer.excel.convertionmodel.SheetConvertionInfos;
import com.gallania.viewer.excel.convertionmodel.WorkbookConvertionInfos;
import com.gallania.viewer.excel.filters.ExcelFilter;
import com.gallania.viewer.excel.view.applyer.MultipleCellAttributesChangesApplyer;
import com.gallania.viewer.excel.view.validator.DateTimeValidator;
import com.gallania.viewer.excel.view.validator.NumberValidator;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.IntRange;
import org.apache.poi.hssf.record.formula.function.FunctionMetadataReader;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;

public final class ExcelViewerApplication extends Application {
  public static final String  LAST_HTML_RESULT           = "ExcelViewer/ExcelViewer_temp.html";
  public static final String  MIME_TYPE_PDF              = "application/pdf";
  /**
   * Prefix passed to File.createTempFile for exported xls and html files, and the same prefix
   * cleanupTempFiles hands to the cleanup utility, so each export removes the previous ones.
   */
  public static final String  ECELL                      = "E-cell";
  /**
   * Base of the registration-check request; isRegisteredUserOnServer appends the serial number
   * from getSerialNumber directly, without encoding.
   */
  private static final String URL_REGISTRATION_CHECK_PAGE = "http://www.maker.example/excelViewer/paymentCheck.php?custom=";

  /**
   * Platform line separator, used by clipboardPaste to split clipboard text into rows.
   */
  public static final String  LF                         = System.getProperty("line.separator");

  /**
   * List of Ad Sense user to be excluded from ads.
   */
  public static final String[] NO_AD_SENSE_USERS = new String[] { };

  /**
   * List of Ad Sense user to be excluded from ads.
   */
  public static final List<String> NO_AD_SENSE_USERS_LIST = Arrays.asList(NO_AD_SENSE_USERS);
  
  /**
   * List of serial numbers to be excluded from ads.
   */
  public static final String[] NO_AD_SENSE_SERIAL_NUMBERS = new String[] { };
  
  /**
   * List of serial numbers to be excluded from ads.
   */
  public static final List<String> NO_AD_SENSE_SERIAL_NUMBERS_LIST = Arrays.asList(NO_AD_SENSE_SERIAL_NUMBERS);

  /**
   * Rows chosen as the copy source for clipboardPasteRows, which reads its minimum and maximum; it
   * must be set before that call.
   */
  private IntRange selectedRows;

  /**
   * Columns chosen as the copy source for clipboardPasteColumns, read the same way as
   * selectedRows.
   */
  private IntRange selectedCols;

  /**
   * This is the current sheet being viewed by the user.<br/>
   */
  private int mDisplayedSheet;

  /**
   * The <code>InMemoryWorkbook</code> object if the user opened a workbook
   * file.<br/>
   */
  private InMemoryWorkbook mInMemWkb;

  /**
   * Tells whether background work is in progress.<br/>
   */
  private boolean mWorking;

  /**
   * Tells the result of last operation.<br/>
   */
  private Exception mLastException;

  /**
   * Tells the result of last operation throwed by exceptions captured by the
   * GUI.<br/>
   */
  private Throwable mLastExceptionGui;

  private DocGoogleApiInfos docInfos;
  private GoogleDocsApiWrapper googleDocsApi;
  
  /**
   * Cleared together with the range corners and the row and column selections whenever
   * resetSelections runs.
   */
  private Cell sourceCell = null;
  /**
   * Top-left corner of the last selected range; autoSumFromRange and doAutoSumFromRange need it
   * and the bottom-right corner to be non-null.
   */
  private Cell lastRangeTopLeftCell = null;
  private Cell lastRangeBottomRightCell = null;
  private Vibrator mVibrator;
  private ConnectivityManager mConnectivityManager;
  /**
   * Per-sheet conversion state of the open workbook; null means nothing is converted, and several
   * getters return null or false in that case.
   */
  private WorkbookConvertionInfos mWkbConvertionInfos;
  /**
   * Keyed by sheet-qualified reference, valued by formula text; null and empty both count as no
   * errors in hasFormulaEvaluationErrors.
   */
  private Map<String, String> mLastFormulaEvaluationErrors;
  /**
   * Unsaved-modification flag, set by every editing helper here and cleared by saveCurrentWorkbook
   * on success and by reloadInMemoryWorkbook.
   */
  private boolean changes;
  private String lastSelectedFullFilename;

  /**
   * Returns to the state of no open workbook. The workbook is cleared through setInMemoryWorkbook,
   * so selections are reset there as well as by the final resetSelections call.
   */
  public void reset() {
    setDisplayedSheet(0);
    setInMemoryWorkbook(null);
    setLastException(null);
    setLastFormulaEvaluationErrors(null);
    setWkbConvertionInfos(null);
    setChanges(false);
    resetSelections();
  }

  /**
   * Clears every selection-related field but leaves the workbook, displayed sheet and conversion
   * infos untouched.
   */
  public void resetSelections() {
    setLastRangeBottomRightCell(null);
    setLastRangeTopLeftCell(null);
    setSelectedCols(null);
    setSelectedRows(null);
    setSourceCell(null);
  }

  @Override
  public void onCreate() {
    // get reference to the system vibrator
    mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

    // A failure to build the formula metadata registry is only printed, so application start-up
    // continues and the default folder is still created.
    try {
      // load the formula function metadata registry
      createFunctionMetadataReaderRegistry();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    createDefaultFolder();
  }

  private void createDefaultFolder() {
    // Writes the external storage path only when the stored value is blank, so a folder the user
    // already chose is kept.
    String defFolder = getPref().getString("pref_default_workbooks_folder", "");

    if (StringUtils.isBlank(defFolder)) {
      savePreference("pref_default_workbooks_folder", Environment.getExternalStorageDirectory().getAbsolutePath());
    }
  }

  public boolean hasExternalStorageDir() {
    try {
      final File externalStorage = Environment.getExternalStorageDirectory();
      // The folder must both exist and be writable; any exception thrown while checking is treated
      // as no usable storage.
      return (externalStorage.exists() && externalStorage.canWrite());
    }
    catch (Exception e) {
      return false;
    }
  }

  /**
   * Reads the bundled function metadata asset into a list of raw lines and hands it to the static
   * FunctionMetadataReader.lines field before calling createRegistry, so the registry is built
   * from exactly this list. An I/O error propagates to the caller; onCreate catches it.
   */
  public void createFunctionMetadataReaderRegistry() throws Exception {
    InputStream is = getAssets().open("poi/functionMetadata.txt");
    BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    List<String> lines = new ArrayList<String>();
    String line;

    while ((line = br.readLine()) != null) {
      // Empty lines and lines whose first character is '#' are dropped; a '#' after leading spaces
      // does not make a comment line.
      if (line.length() < 1 || line.charAt(0) == '#') {
        continue; // ignore comment lines
      }
      String trimLine = line.trim();
      if (trimLine.length() < 1) {
        continue; // ignore blank lines
      }
      // The untrimmed line is kept; trimming was used only to detect whitespace-only lines.
      lines.add(line);
    }

    IOUtils.closeQuietly(br);
    IOUtils.closeQuietly(is);

    // The static list has to be assigned before createRegistry runs, since the registry is built
    // from it.
    FunctionMetadataReader.lines = lines;
    FunctionMetadataReader.createRegistry();
  }

  @Override
  public void onTerminate() {
    // Stops the background service only while a conversion is flagged as running via setWorking.
    if (isWorking()) {
      Intent service = new Intent(this, ExcelViewerService.class);
      this.stopService(service);
    }
  }

  public final boolean isFreeVersion() {
    return !isProVersion();
  }

  public final boolean isProVersion() {
    // The edition is decided purely by the package name suffix, e.g. a package ending in ".pro" is
    // the pro edition and any other is free.
    return getPackageName().endsWith(".pro");
  }

  public WorkbookConvertionInfos getWkbConvertionInfos() {
    return mWkbConvertionInfos;
  }

  public void setWkbConvertionInfos(WorkbookConvertionInfos wkbConvertionInfos) {
    mWkbConvertionInfos = wkbConvertionInfos;
  }

  public boolean hasAtLeastOneConvertedSheet() {
    // True when the conversion infos hold at least one sheet entry; the per-sheet converted flag
    // is not consulted here.
    return (mWkbConvertionInfos == null) ? false : !mWkbConvertionInfos.getSheets().isEmpty();
  }

  public boolean isConvertingUri(Uri uri) {
    // Without any sheet entry this returns false, so a null conversion state never reaches
    // getUri().
    return !hasAtLeastOneConvertedSheet() ? false : mWkbConvertionInfos.getUri().equals(uri); 
  }

  public String getFullTitle() {
    return new StringBuilder(getString(R.string.app_name)).append(" ").append(getVersionName()).toString();
  }

  private String getVersionName() {
    PackageInfo packageInfo;
    try {
      // Looks up this package's own info to read versionName; the empty-string fallback feeds both
      // getFullTitle and isShowWhatsNew.
      packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
    }
    catch (NameNotFoundException e) {
      e.printStackTrace();
      return "";
    }
    return packageInfo.versionName;
  }

  public boolean isConnected() {
    try {
      // Null network info means no active network; any exception, including an uninitialised
      // manager, also yields false.
      NetworkInfo netInfo = mConnectivityManager.getActiveNetworkInfo();
      return (netInfo != null && netInfo.isConnected());
    }
    catch (Exception e) {
      return false;
    }
  }

  public SharedPreferences getPref() {
    // Every preference helper in this class goes through this default shared-preferences store of
    // the application context.
    return PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
  }

  /**
   * Helper method to decide whether or not to show the 'What's New' dialog.<br/>
   * @return boolean
   */
  public boolean isShowWhatsNew() {
    // Has a side effect: the first call after a version change returns true and stores the current
    // version, so the next call returns false.
    boolean show = false;

    String versionName = getVersionName();
    String whatsNewVersionName = getPref().getString("pref_show_whats_new", "");

    // On a first run the stored value is the empty default, which differs from any non-empty
    // version name, so the dialog shows.
    if (!versionName.equals(whatsNewVersionName)) {
      show = true;
      Editor editor = getPref().edit();
      editor.putString("pref_show_whats_new", versionName);
      editor.commit();
    }

    return show;
  }

  public String getDefaultEmail() {
    return getPref().getString("pref_send_to_email_address", "").trim();
  }

  public String getSerialNumber() {
    // Generated once and persisted, so later calls return the same value; note that isSpecialUser
    // also triggers generation through this method.
    String sn = getPref().getString("pref_sn", "").trim();

    if (StringUtils.isBlank(sn)) {
      // Current time in milliseconds, a dash, then a number from generateRandomNumber, e.g.
      // "12345-678".
      sn = System.currentTimeMillis() + "-" + generateRandomNumber();

      Editor editor = getPref().edit();
      editor.putString("pref_sn", sn);
      editor.commit();
    }

    return sn;
  }

  private int generateRandomNumber() {
    double d = Math.random();
    // Math.random() lies in [0, 1), so the result ranges from 0 to 999999; for example 0.4567891
    // gives 456789.
    return (Double.valueOf(1000000D * d)).intValue();
  }

  /**
   * Special users (by e-mail or serial number) and registered users do not
   * see ads.<br/>
   * 
   * @return
   */
  public boolean isAdSenseUser() {
    // Special users never see ads; for everyone else ads follow the registration flag, which
    // defaults to true.
    return isSpecialUser() ? false : !isRegisteredUser();
  }

  public boolean isSpecialUser() {
    final String add = getDefaultEmail();
    final String serialNo = getSerialNumber();
    // Membership checks against the two exclusion lists; both arrays are declared empty, so this
    // returns false until entries are added.
    return NO_AD_SENSE_USERS_LIST.contains(add) ||
            NO_AD_SENSE_SERIAL_NUMBERS_LIST.contains(serialNo);
  }

  public boolean isRegisteredUser() {
    // Defaults to true when the preference has never been written; setRegisteredUser overwrites
    // it.
    return getPref().getBoolean("pref_registered_user", true);
  }

  public boolean isAutoCompleteMode() {
    return getPref().getBoolean("pref_auto_complete", true);
  }

  public boolean isAutoDetectNumbers() {
    return getPref().getBoolean("pref_auto_detect_numbers", true);
  }

  public boolean isShowNavButtons() {
    return getPref().getBoolean("pref_nav", true);
  }

  public boolean isShowTitle() {
    return getPref().getBoolean("pref_title_worksheet", false);
  }

  public boolean isOldViewerPref() {
    return getPref().getBoolean("pref_old_viewer", false);
  }

  public void setRegisteredUser(boolean registered) {
    Editor editor = getPref().edit();
    editor.putBoolean("pref_registered_user", registered);
    editor.commit();
  }

  public boolean isRegisteredUserOnServer() throws IOException {
    boolean considerOk = true;
    // Only the first response line is examined, after trimming. An exact "0" means not registered,
    // while an empty response or any other text counts as registered, and I/O failures propagate
    // as IOException.
    List<String> responseLines = HttpUtils.doHttpGet(URL_REGISTRATION_CHECK_PAGE + getSerialNumber());
    if (!responseLines.isEmpty()) {
      String response = responseLines.iterator().next().trim();
      if ("0".equals(response)) {
        considerOk = false;
      }
    }
    return considerOk;
  }

  public boolean isWorking() {
    return mWorking;
  }

  public void setWorking(boolean working) {
    // Clearing the working flag also clears every sheet's converting flag, so no sheet stays
    // marked as in progress after the background work stops.
    mWorking = working;

    // reset all current conv infos
    if (!working && (mWkbConvertionInfos != null)) {
      for (SheetConvertionInfos infos : mWkbConvertionInfos.getSheets().values()) {
        infos.setConverting(false);
      }
    }
  }

  public void setLastException(Exception e) {
    mLastException = e;
  }

  public Exception getLastException() {
    return mLastException;
  }

  public boolean hadException() {
    return mLastException != null;
  }

  /**
   * @return first sheet not converted yet, <code>null<code/> if all sheets
   * are converted or no conversion infos are available.<br/>
   */
  public SheetConvertionInfos getCurrentSheetConvInfos() {
    // Looks up sheets by index from 0 up to getNbSheets() - 1 and returns the first whose
    // converted flag is false; e.g. with sheets 0 and 1 converted and 2 not, sheet 2 is returned.
    if (mWkbConvertionInfos != null) {
      for (int i = 0; i < mWkbConvertionInfos.getNbSheets(); i++) {
        SheetConvertionInfos sheetConvInfos = mWkbConvertionInfos.getSheets().get(i);
        if (!sheetConvInfos.isConverted()) {
          return sheetConvInfos;
        }
      }
      // means we are done
      return null;
    }
    else {
      return null;
    }
  }

  public int getDisplayedSheet() {
    return mDisplayedSheet;
  }

  public void setDisplayedSheet(final int iSheet) {
    mDisplayedSheet = iSheet;
  }

  /**
   * @return <code>SheetConvertionInfos</code> object corresponding to the
   * current displayed workheet. Can be <code>null</code> if displayed sheet
   * has not been converted yet.<br/>
   */
  public SheetConvertionInfos getDisplayedWorksheet() {
    // Lookup by the displayed sheet index; returns null when the conversion state is null or has
    // no entry for that index.
    return mWkbConvertionInfos == null ? null : mWkbConvertionInfos.getSheets().get(mDisplayedSheet);
  }

  /**
   * Resets the displayed sheet and the conversion infos.<br/>
   */
  public void resetConvertionInfos() {
    // Sets the fields directly, so selections and the workbook are left as they are, unlike
    // reset().
    mDisplayedSheet = 0;
    mWkbConvertionInfos = null;
  }

  /**
   * 
   * @param ctx <code>Context</code> object allowing to display a modal dialog.
   */
  public void functionSendFeedbacks(final Context ctx) {
    final String subjectTemplate = getString(R.string.leave_feedbacks_subject);
    // The localized subject template receives the full title (app name plus version) as its first
    // argument.
    final String subject = MessageFormat.format(subjectTemplate, getFullTitle());
    final String dialogBoxTitle = getString(R.string.leave_feedbacks_dialog_box_title);

    final Intent emailIntent = new Intent(Intent.ACTION_SEND);
    emailIntent.setType("plain/text");
    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "infos@maker.example" });
    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
    ctx.startActivity(Intent.createChooser(emailIntent, dialogBoxTitle));
  }

  /**
   * Sets the <code>InMemoryWorkbook</code> object to a user opened workbook.
   * 
   * @param wkb <code>InMemoryWorkbook</code> object.
   */
  public void setInMemoryWorkbook(final InMemoryWorkbook wkb) {
    // new workbook set - we need to reset selections
    if ((wkb == null) || (mInMemWkb != wkb)) {
      // Selections belong to a particular workbook: clearing it or switching to another instance
      // resets them, while setting the same instance again keeps them.
      resetSelections();
    }
    mInMemWkb = wkb;
  }

  /**
   * @return <code>InMemoryWorkbook</code> object.
   */
  public InMemoryWorkbook getInMemoryWorkbook() {
    return mInMemWkb;
  }

  /**
   * @return <code>Map</code> of formula references as keys and formulas as
   * values.<br/>
   * E.g.: "Sheet1!A12" -> "SUM(A1:B10)".<br/>
   * May be null if no errors.<br/>
   */
  public Map<String, String> getLastFormulaEvaluationErrors() {
    return mLastFormulaEvaluationErrors;
  }

  /**
   * @param formulasWithError <code>Map</code> where keys=reference and
   *          values=formulas.<br/>
   */
  public void setLastFormulaEvaluationErrors(Map<String, String> formulasWithError) {
    mLastFormulaEvaluationErrors = formulasWithError;
  }

  public boolean hasFormulaEvaluationErrors() {
    // A null map and an empty map both mean no errors.
    return (mLastFormulaEvaluationErrors != null) && !mLastFormulaEvaluationErrors.isEmpty();
  }

  /**
   * @return <code>File</code> object (folder).
   * @throws IOException
   */
  public File getTempFolder() throws IOException {
    File wkbDir = new File(getAppFolder(), "Temp");
    // mkdirs may fail silently, so existence is checked afterwards and a missing folder is
    // reported as IOException.
    wkbDir.mkdirs();
    if (!wkbDir.exists()) {
      throw new IOException("Cannot create the folder " + wkbDir);
    }
    return wkbDir;
  }

  /**
   * @return <code>File</code> object (folder).
   * @throws IOException
   */
  public File getAppFolder() throws IOException {
    File root = Environment.getExternalStorageDirectory();
    // Missing external storage is reported as an unchecked IllegalStateException with a localized
    // message, not as IOException.
    if (root == null) {
      throw new IllegalStateException(getString(R.string.external_storage_not_found));
    }
    // All app files live in this subfolder of external storage; getTempFolder nests "Temp" inside
    // it.
    File appDir = new File(root, "E-Cell");
    appDir.mkdirs();
    if (!appDir.exists()) {
      throw new IOException("Cannot create the folder " + appDir);
    }
    return appDir;
  }

  public String getAppDefaultFilterFile() throws IOException {
    // Builds the path by plain concatenation of the app folder path and the file name; the file
    // itself is not created here.
    return getAppFolder().getAbsoluteFile() + "/filters-do-not-modify.txt";
  }

  public boolean fileExists(String filename) throws IOException {
    File f = new File(filename);
    return f.exists();
  }

  public File createFile(final String filename) {
    File file;
    try {
      // The parent of the temp folder is the app folder, so the file is placed there; the folder
      // lookup is used partly for its side effect of creating both folders.
      File dir = getTempFolder().getParentFile();
      file = new File(dir, filename);
    }
    catch (IOException e) {
      e.printStackTrace();
      file = null;
    }
    return file;
  }

  /**
   * @return <code>String</code> value with the full filename (full path).
   */
  public String constructHtmlFullFilename(final int worksheetNumber) throws IOException {
    final File wkbDir = getTempFolder();
    // One file per sheet index, e.g. worksheet 3 gives "sheet_3.html" inside the Temp folder.
    final File tmpFile = new File(wkbDir, "sheet_" + worksheetNumber + ".html");
    return tmpFile.getAbsolutePath();
  }

  public boolean isHapticFeedback() {
    return getPref().getBoolean("pref_haptic_feedback", true);
  }

  public boolean isShowTooltips() {
    return getPref().getBoolean("pref_show_tooltip", true);
  }

  public boolean isShowAllCellBorders() {
    return getPref().getBoolean("pref_cell_borders", false);
  }

  public void toggleShowAllCellBorders() {
    // Flips the stored border preference, which getPoiHtmlConverter reads each time it builds a
    // converter.
    savePreference("pref_cell_borders", !isShowAllCellBorders());
  }

  public boolean isShowCellReferences() {
    return getPref().getBoolean("pref_cell_references", true);
  }

  public boolean isRemoveEmptyRowsAndCols() {
    return getPref().getBoolean("pref_remove_empty_rows_cols", true);
  }

  public Vibrator getVibrator() {
    return mVibrator;
  }

  public String getAssetContent(String assetFilename) throws IOException {
    AssetManager assetManager = getAssets();
    InputStream inputStream;

    // An asset that is missing throws here as IOException, before any reading starts.
    inputStream = assetManager.open(assetFilename);

    return readTextFile(inputStream);
  }

  private String readTextFile(InputStream inputStream) {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    byte buf[] = new byte[1024];
    int len;
    try {
      // Copies the stream in 1 KB chunks; a read error is swallowed, so the text read so far is
      // returned.
      while ((len = inputStream.read(buf)) != -1) {
        outputStream.write(buf, 0, len);
      }
      outputStream.close();
      inputStream.close();
    }
    catch (IOException e) {
    }
    // Bytes are decoded with the platform default charset.
    return outputStream.toString();
  }

  public int getInitialScale() {
    final String val = getPref().getString("pref_initial_scale", "250");
    // Stored as a string preference; a non-numeric stored value makes parseInt throw
    // NumberFormatException. The same holds for the other numeric string preferences below.
    return Integer.parseInt(val);
  }

  public int getNewWkbNbCols() {
    final String val = getPref().getString("pref_number_of_columns", "10");
    return Integer.parseInt(val);
  }

  public int getNewWkbNbRows() {
    final String val = getPref().getString("pref_number_of_rows", "50");
    return Integer.parseInt(val);
  }

  public boolean isNewWkbHeaderRow() {
    return getPref().getBoolean("pref_is_header_row", true);
  }

  public boolean isNewWkbHeaderCol() {
    return getPref().getBoolean("pref_is_header_column", false);
  }

  public String getNewWkbTitle() {
    return getPref().getString("pref_title", "Title");
  }

  public String getNewWkbSheetName() {
    return getPref().getString("pref_worksheet_name", "Sheet1");
  }

  public int getNewWkbDefaultColWidth() {
    final String val = getPref().getString("pref_default_column_width", "10");
    return Integer.parseInt(val);
  }

  public void suggestUpgradeToProVersion(final int msgId, final Activity activity) {

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.app_name);
    builder.setMessage(msgId);
    builder.setCancelable(false);
    // The positive button opens the store page of the pro package; the dialog is non-cancelable,
    // so the user must pick one of the two buttons.
    builder.setPositiveButton(R.string.get_full_version, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        openAndroidMarket(activity, "details?id=com.gallania.viewer.excel.pro");
        dialog.dismiss();
      }
    });
    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
      }
    });

    AlertDialog dialog = builder.create();
    dialog.show();
  }

  public void displayAboutBox(final Activity activity) {
    final Dialog dialog = new Dialog(activity);

    // The content layout must be set before findViewById, otherwise the OK and more-apps buttons
    // would not be found.
    dialog.setContentView(R.layout.about_dialog);
    dialog.setTitle(getFullTitle());

    Button btnOk = (Button) dialog.findViewById(R.id.ok);
    btnOk.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dialog.dismiss();
      }
    });

    // Opens a publisher search in the store and then closes the dialog.
    Button btnMoreApps = (Button) dialog.findViewById(R.id.more_apps);
    btnMoreApps.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        openAndroidMarket(activity, "search?q=pub:maker.example");
        dialog.dismiss();
      }
    });

    dialog.show();
  }

  public void showErrorDialog(String msg, Activity activity) {
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(R.string.error);
    builder.setMessage(msg);
    builder.setCancelable(false);
    // The single button cancels the dialog; because the builder is non-cancelable, pressing back
    // does not dismiss it.
    builder.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * Store in persistent storage a preference for specified key.<br/>
   */
  public void savePreference(String name, String value) {
    Editor editor = getPref().edit();
    editor.putString(name, value);
    // commit() writes synchronously, so a following getPref() read sees the new value.
    editor.commit();
  }

  /**
   * Store in persistent storage a preference for specified key.<br/>
   */
  public void savePreference(String name, boolean value) {
    Editor editor = getPref().edit();
    editor.putBoolean(name, value);
    editor.commit();
  }

  /**
   * Fetch the color preference stored under the specified key.<br/>
   */
  public String getColorPref(String colorPrefName) {
    return getPref().getString(colorPrefName, "");
  }

  /**
   * @return final <code>boolean</code> for a valid xls full filename.<br/>
   * Basically, it makes only sense to save a workbook in folder where user
   * have the right to write.<br/>
   */
  public boolean isValidFullFilename(final String newFilename) {
    // A null or blank name is rejected before any File is built.
    if (StringUtils.isBlank(newFilename)) {
      return false;
    }

    File f = new File(newFilename);
    try {
      // Creates missing parent folders first so canWrite can succeed on a new path; a name without
      // a parent makes getParentFile() null, and that exception is swallowed here.
      f.getParentFile().mkdirs();
    }
    catch (Exception e) {
      // ignore
    }
    // Validity means the target folder is writable; with no parent folder the file itself must be
    // writable, which is false for a file that does not exist yet.
    return (f.getParentFile() != null) ? f.getParentFile().canWrite() : f.canWrite();
  }

  public boolean saveCurrentWorkbook() throws IOException {
    // Requires both the conversion infos and the workbook to be set, otherwise a
    // NullPointerException results.
    final File file = getWkbConvertionInfos().getFullWkbFileForSave();
    getInMemoryWorkbook().writeTo(file);
    // Success is judged only by the target file existing after the write, and only then is the
    // change flag cleared.
    final boolean saveOk = file.exists();
    if (saveOk) {
      // reset
      setChanges(false);
    }
    return saveOk;
  }

  public void cleanupTempFiles() {
    try {
      // deletes the temporary xls and html files
      final File dir = getTempFolder();
      // Deletes earlier exported files from the Temp folder using the same prefix as the temp
      // files created by forwardTo and forwardSheetTo.
      FileCleanupUtils.removeQuietly(dir, "E-cell", ".xls");
      FileCleanupUtils.removeQuietly(dir, "E-cell", ".html");
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * 
   * @param id full field name value (should be "excelcell"!!!).
   */
  public void loadSelectedCellPreferences(String id) {
    final Editor editor = getPref().edit();

    final WorkbookHtmlConverter conv = new WorkbookHtmlConverter();

    final InMemoryWorkbook wkb = getInMemoryWorkbook();
    // The field name is turned into a cell reference and then into a cell of the open workbook,
    // just as findCellAt does.
    final CellReference cellRef = wkb.getCellReferenceFromFieldName(id);
    final Cell c = wkb.getCellAt(cellRef);
    final CellStyle style = c.getCellStyle();

    // background
    final String htmlColorCodeBackground = conv.getBgColorAsHtmlHex(wkb, c);

    // borders color
    RGBColorInfo borderColorLeft = wkb.getColor(style, EntityEnum.BORDER_LEFT);
    // A border with no resolvable color falls back to black {0,0,0}; the same rule is applied to
    // all four sides.
    if (borderColorLeft == null) {
      borderColorLeft = new RGBColorInfo(new short[] { 0, 0, 0 });
    }

    RGBColorInfo borderColorRight = wkb.getColor(style, EntityEnum.BORDER_RIGHT);
    if (borderColorRight == null) {
      borderColorRight = new RGBColorInfo(new short[] { 0, 0, 0 });
    }

    RGBColorInfo borderColorTop = wkb.getColor(style, EntityEnum.BORDER_TOP);
    if (borderColorTop == null) {
      borderColorTop = new RGBColorInfo(new short[] { 0, 0, 0 });
    }

    RGBColorInfo borderColorBottom = wkb.getColor(style, EntityEnum.BORDER_BOTTOM);
    if (borderColorBottom == null) {
      borderColorBottom = new RGBColorInfo(new short[] { 0, 0, 0 });
    }

    // borders style
    final String borderStyleLeft = MultipleCellAttributesChangesApplyer.getBorderStyleAsString(style.getBorderLeft());
    final String borderStyleRight = MultipleCellAttributesChangesApplyer.getBorderStyleAsString(style.getBorderRight());
    final String borderStyleTop = MultipleCellAttributesChangesApplyer.getBorderStyleAsString(style.getBorderTop());
    final String borderStyleBottom = MultipleCellAttributesChangesApplyer.getBorderStyleAsString(style.getBorderBottom());

    // let's save everything to local storage
    editor.putString("pref_background_color", htmlColorCodeBackground);

    // Colors are saved as HTML hex strings built from the RGB triplet, matching the background
    // value above.
    editor.putString("pref_border_color_left", conv.getColorAsHtmlHex(borderColorLeft.getTriplet()));
    editor.putString("pref_border_color_right", conv.getColorAsHtmlHex(borderColorRight.getTriplet()));
    editor.putString("pref_border_color_top", conv.getColorAsHtmlHex(borderColorTop.getTriplet()));
    editor.putString("pref_border_color_bottom", conv.getColorAsHtmlHex(borderColorBottom.getTriplet()));

    editor.putString("pref_border_style_left", borderStyleLeft);
    editor.putString("pref_border_style_right", borderStyleRight);
    editor.putString("pref_border_style_top", borderStyleTop);
    editor.putString("pref_border_style_bottom", borderStyleBottom);

    // One commit for all nine keys, so the preference screens see the whole style of the selected
    // cell at once.
    editor.commit();
  }

  public void loadSelectedCellPreferencesFont(String id) {
    final Editor editor = getPref().edit();

    final WorkbookHtmlConverter conv = new WorkbookHtmlConverter();

    final InMemoryWorkbook wkb = getInMemoryWorkbook();
    final CellReference cellRef = wkb.getCellReferenceFromFieldName(id);
    final Cell c = wkb.getCellAt(cellRef);
    final CellStyle style = c.getCellStyle();

    // The cell style holds only a font index; the font object is looked up in the underlying
    // workbook.
    final Font font = wkb.getWorkbook().getFontAt(style.getFontIndex());
    final boolean isBold = font.getBoldweight() == Font.BOLDWEIGHT_BOLD;
    RGBColorInfo colorInfos = wkb.getColor(font);

    if (colorInfos == null) {
      colorInfos = new RGBColorInfo(new short[] { 0, 0, 0 });
    }

    final String htmlColorCode = conv.getColorAsHtmlHex(colorInfos.getTriplet());

    // let's save everything to local storage
    editor.putString("pref_font_name", font.getFontName());
    // Point size is cast to int and stored as text, e.g. 10.5 pt becomes "10".
    editor.putString("pref_font_size", "" + (int) font.getFontHeightInPoints());
    editor.putBoolean("pref_font_italic", font.getItalic());
    editor.putBoolean("pref_font_bold", isBold);
    editor.putString("pref_foreground_color", htmlColorCode);

    editor.commit();
  }

  /**
   * @param cellIDs <code>boolean</code> to add or not as attribute the full
   *          field name.
   * @return {@link WorkbookHtmlConverter} to convert the current workbook
   *         (object must be set beforehand via {@link #setInMemoryWorkbook(InMemoryWorkbook)}).
   */
  public WorkbookHtmlConverter getPoiHtmlConverter(int worksheetNumber, boolean cellIDs) throws Exception {
    final WorkbookHtmlConverter conv = new WorkbookHtmlConverter();
    // CRLF and TAB are static, so blanking them affects every converter instance and keeps the
    // generated HTML on one line with no indentation.
    WorkbookHtmlConverter.CRLF = "";
    WorkbookHtmlConverter.TAB = "";

    conv.setBorderCollapse(true);
    conv.setEditMode(false);
    conv.setShowFormula(false);
    conv.setForceRowHeight(true);
    conv.setDrawEndLine(false);
    conv.setWorksheetToDisplay(worksheetNumber);
    conv.setAddCellClickEvent(false); // click event still executed
    conv.setIdForTD(cellIDs);
    conv.setAddMouseOverEvent(false);
    // Unlike the fast converter, this one follows the user's border and reference preferences.
    conv.setShowAllBorders(isShowAllCellBorders());
    conv.setShowRowCol1stLines(isShowCellReferences());

    return conv;
  }

  /**
   * @param cellIDs <code>boolean</code> to add or not as attribute the full
   *          field name.
   * @return {@link WorkbookFastHtmlConverter} to convert the current workbook
   *         (object must be set beforehand via {@link #setInMemoryWorkbook(InMemoryWorkbook)}).
   */
  public WorkbookFastHtmlConverter getPoiFastHtmlConverter(int worksheetNumber, boolean cellIDs) throws Exception {
    final WorkbookFastHtmlConverter conv = new WorkbookFastHtmlConverter();
    // The fast converter still clears the static fields of WorkbookHtmlConverter, so both
    // converters produce compact HTML.
    WorkbookHtmlConverter.CRLF = "";
    WorkbookHtmlConverter.TAB = "";

    conv.setBorderCollapse(true);
    conv.setEditMode(false);
    conv.setShowFormula(false);
    conv.setForceRowHeight(true);
    conv.setDrawEndLine(false);
    conv.setWorksheetToDisplay(worksheetNumber);
    conv.setAddCellClickEvent(false); // click event still executed
    conv.setIdForTD(cellIDs);
    conv.setAddMouseOverEvent(false);
    // Borders are always drawn here, regardless of the border preference.
    conv.setShowAllBorders(true);
    conv.setHeaderRow(getPref().getBoolean("pref_fast_open_mode_header", true));
    // Output is paged by the row count stored in preferences, 30 by default.
    conv.setMaxRowsPerPage(getNbRowsPerPage());
    conv.setBrowserInfo(getBrowserInfo());

    return conv;
  }

  public int getNbRowsPerPage() {
    final String val = getPref().getString("pref_fast_open_mode_nb_rows", "30");
    return Integer.parseInt(val);
  }

  public Intent forwardTo() {
    String emailTo = "";
    String emailCC = "";
    String defaultSubject = "Excel workbook";

    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailTo });
    emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[] { emailCC });
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, defaultSubject);
    emailIntent.setType("application/excel");

    File file;
    try {
      // Removes older exported files first, so the Temp folder keeps only the file attached to
      // this intent.
      cleanupTempFiles();
      // createTempFile adds a unique part between the prefix and the ".xls" suffix, so repeated
      // sends never overwrite each other.
      file = File.createTempFile(ECELL, ".xls", getTempFolder());
      getInMemoryWorkbook().writeTo(file);
    }
    catch (IOException e) {
      // The method has no throws clause, so the IOException is wrapped in ExceptionAdapter, which
      // must therefore be unchecked.
      throw new ExceptionAdapter(e);
    }
    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

    return emailIntent;
  }

  /**
   * @param progress <code>IProgressUpdate</code> object (may be
   *          <code>null</code> for no feedback).<br/>
   * @param scaleFactor <code>float</code> scale factor.<br/>
   * @param cells <code>String</code> object with format <firstCell>:<lastCell>.
   *          May be <code>null<code>.<br/>
   */
  public Intent forwardSheetTo(IProgressUpdate progress, float scaleFactor, String cells) {
    String emailTo = "";
    String emailCC = "";
    String defaultSubject = "Workheet";

    final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailTo });
    emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[] { emailCC });
    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, defaultSubject);
    emailIntent.setType("text/html");

    File file;
    try {
      cleanupTempFiles();
      // Same cleanup-then-create pattern as forwardTo, but the attachment is the displayed sheet
      // rendered as HTML.
      file = File.createTempFile(ECELL, ".html", getTempFolder());
      rewriteHtmlFile(file, progress, scaleFactor, cells);
    }
    catch (Exception e) {
      throw new ExceptionAdapter(e);
    }
    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

    return emailIntent;
  }

  /**
   * Rewrites specified <code>File</code> object with the current HTML page and
   * sheet.<br/>
   * No cell ID and no row/column references are written.<br/>
   * 
   * @param f <code>File</code> object corresponding to the final file saved
   *          locally.<br/>
   * @param progress <code>IProgressUpdate</code> object (may be
   *          <code>null</code> for no feedback).<br/>
   * @param scaleFactor <code>float</code> scale factor.<br/>
   * @param cells <code>String</code> object with format <firstCell>:<lastCell>.
   *          May be <code>null<code>.<br/>
   */
  public void rewriteHtmlFile(final File f, final IProgressUpdate progress, final float scaleFactor, final String cells) throws Exception {
    // Builds a full HTML page: the opening asset, the converted sheet body, then the closing
    // asset, written in that order to one writer.
    final Writer writer = new FileWriter(f);
    try {
      writer.write(getAssetContent("html_start_no_event.txt"));

      final WorkbookHtmlConverter converter = getPoiHtmlConverter(getDisplayedSheet(), false);
      // Row and column headers are switched off after the converter is built, since
      // getPoiHtmlConverter sets them from the preference.
      converter.setShowRowCol1stLines(false);
      converter.setProgress(progress);
      converter.setScaleFactor(scaleFactor);
      // With a null range the whole displayed sheet is written; otherwise only the range given,
      // e.g. "A1:D20".
      if (cells != null) {
        converter.setCellsToDisplay(cells);
      }
      converter.convert(writer, getBrowserInfo(), getInMemoryWorkbook());

      writer.write(getAssetContent("html_end.txt"));
    }
    finally {
      // The writer is closed even when conversion fails, so the file handle is released and the
      // exception still propagates.
      writer.close();
    }
  }

  public BrowserInfo getBrowserInfo() {
    // The converters receive the same fixed browser identity built from this three-element array.
    final String[] infos = { "MSIE", "MSIE", "MSIE" };
    return new BrowserInfo(infos);
  }

  /**
   * Suspend current thread execution.<br/>
   */
  public void sleep() {
    sleep(100L);
  }

  /**
   * Suspend current thread execution during the specified number of
   * milliseconds.<br/>
   * 
   * @param millis <code>long</code> number of millis.<br/>
   */
  public void sleep(long millis) {
    try {
      // An interrupt only ends the sleep early; it is swallowed and the thread's interrupted
      // status stays cleared.
      Thread.sleep(millis);
    }
    catch (InterruptedException e) {
      // ignore
    }
  }

  public Cell getLastRangeTopLeftCell() {
    return lastRangeTopLeftCell;
  }

  public void setLastRangeTopLeftCell(Cell lastRangeTopLeftCell) {
    this.lastRangeTopLeftCell = lastRangeTopLeftCell;
  }

  public Cell getLastRangeBottomRightCell() {
    return lastRangeBottomRightCell;
  }

  public void setLastRangeBottomRightCell(Cell lastRangeBottomRightCell) {
    this.lastRangeBottomRightCell = lastRangeBottomRightCell;
  }

  public IntRange getSelectedRows() {
    return selectedRows;
  }

  public void setSelectedRows(IntRange selectedRows) {
    this.selectedRows = selectedRows;
  }

  /**
   * @param id full field name.<br/>
   * @return cell at specified full field name.<br/>
   */
  public Cell findCellAt(final String id) {
    final InMemoryWorkbook wkb = getInMemoryWorkbook();
    // Converts the field name to a cell reference, then fetches the cell from the open workbook;
    // requires a workbook to be set.
    final CellReference cellRef = wkb.getCellReferenceFromFieldName(id);
    return wkb.getCellAt(cellRef);
  }

  public IntRange getSelectedCols() {
    return selectedCols;
  }

  public void setSelectedCols(IntRange selectedCols) {
    this.selectedCols = selectedCols;
  }

  /**
   * @param id full field name value (should be "excelcell"!!!).
   */
  public void clipboardPaste(final String id) {
    // we have paste operation, so there will be changes
    setChanges(true);

    // Uses the older text-only clipboard API, so only plain text can be pasted.
    final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    final CharSequence clipText = clipboard.getText();
    // The change flag is already set at this point, so it stays set even when there is nothing to
    // paste.
    if (clipText == null) {
      return;
    }
    final String dataToParse = clipText.toString();

    if (dataToParse.length() == 0) {
      return;
    }

    final InMemoryWorkbook wkb = getInMemoryWorkbook();
    final Sheet sheet = wkb.getWorkbook().getSheetAt(getDisplayedSheet());

    // e.g. "C5" -> col=2 and row=4
    final Cell pasteTopLeft = findCellAt(id);

    // StringUtils.split merges adjacent separators, so blank lines are dropped and do not leave
    // empty rows.
    final String[] lines = StringUtils.split(dataToParse, LF);
    for (int i = 0; i < lines.length; i++) {
      final String line = lines[i];
      // Rows are laid out from the paste anchor downward; e.g. anchor C5 is row index 4, so the
      // third clipboard line goes to row index 6.
      int r = pasteTopLeft.getRowIndex() + i;

      Row row = sheet.getRow(r);
      if (row == null) {
        // Missing rows and cells are created on demand, so a paste can extend the sheet.
        row = sheet.createRow(r);
      }

      // splitPreserveAllTokens keeps empty fields, so columns stay aligned: "1\t\t3" gives ["1",
      // "", "3"] and the middle cell is skipped, keeping its old content.
      final String[] rowCellsValues = StringUtils.splitPreserveAllTokens(line, '\t');
      for (int j = 0; j < rowCellsValues.length; j++) {
        if (rowCellsValues[j].length() == 0) {
          continue;
        }
        final int c = pasteTopLeft.getColumnIndex() + j;
        Cell cell = row.getCell(c);

        if (cell == null) {
          cell = row.createCell(c);
        }

        final String cellValue = rowCellsValues[j];
        // The existing cell type decides how the text is parsed; a new cell takes the default
        // branch.
        final int cellType = cell.getCellType();

        // maybe use Data type validation to remove exception catch??? ...
        // not good for performance, remember that 100+ cells are pasted...
        switch (cellType) {
        case Cell.CELL_TYPE_NUMERIC:
          // can be date or numeric:
          if (DateUtil.isCellDateFormatted(cell)) {
            // A date-formatted numeric cell is parsed with that cell's own format, e.g. a
            // dd/MM/yyyy cell accepts "03/04/2020"; text that does not parse falls back to
            // setCellRawValue.
            DateFormat fmt = (DateFormat) wkb.getNonNullCellFormat(cell);
            try {
              final Date dt = fmt.parse(cellValue);
              cell.setCellValue(dt);
            }
            catch (ParseException e) {
              // numeric format but not able to parse as date:
              // maybe it's a text??? it's NOT a number???
              setCellRawValue(cell, cellValue);
            }
          }
          else {
            // we have cell with format => parse must use it!!!
            NumberFormat fmt = (NumberFormat) wkb.getNonNullCellFormat(cell);
            // A plain numeric cell is parsed with its own number format, so a pattern with
            // grouping accepts "1,234" as 1234.
            try {
              final Number num = fmt.parse(cellValue);
              cell.setCellValue(num.doubleValue());
            }
            catch (ParseException e) {
              // numeric format but not able to parse as number => maybe
              // it's a text???
              setCellRawValue(cell, cellValue);
            }
          }
          break;
        // Text, blank, formula and other types are all guessed by content.
        default:
          // everything else (text, empty, date, etc...)
          setCellRawValue(cell, cellValue);
        }
      }
    }
  }

  /**
   * Sets the value to specified cell as number, date or text.<br/>
   */
  private void setCellRawValue(Cell cell, String cellValue) {
    // Detection order is number, then date, then text, so text that is both a valid number and a
    // date is stored as a number.
    if (NumberValidator.isNumber(cellValue)) {
      cell.setCellValue(Double.parseDouble(cellValue));
    }
    else if (DateTimeValidator.isValid(cellValue)) {
      cell.setCellValue(DateTimeValidator.asDate(cellValue));
    }
    else {
      cell.setCellValue(cellValue);
    }
  }

  /**
   * @param id full field name value (should be "excelcell"!!!).
   */
  public void clipboardPasteRows(final String id) {
    setChanges(true);

    final InMemoryWorkbook wkb = getInMemoryWorkbook();
    final Cell pasteTopLeft = findCellAt(id);
    // Copies the selected source rows to start at the anchor's row on the displayed sheet;
    // selectedRows must be set beforehand.
    final int firstOriRow = selectedRows.getMinimumInteger();
    final int lastOriRow = selectedRows.getMaximumInteger();
    final int firstDestRow = pasteTopLeft.getRowIndex();
    wkb.duplicateRows(getDisplayedSheet(), firstOriRow, lastOriRow, firstDestRow);
  }

  /**
   * @param id full field name value (should be "excelcell"!!!).
   */
  public void clipboardPasteColumns(final String id) {
    setChanges(true);

    final InMemoryWorkbook wkb = getInMemoryWorkbook();
    final Cell pasteTopLeft = findCellAt(id);
    // Column counterpart of clipboardPasteRows: the selected columns are duplicated starting at
    // the anchor's column.
    final int firstOriCol = selectedCols.getMinimumInteger();
    final int lastOriCol = selectedCols.getMaximumInteger();
    final int firstDestCol = pasteTopLeft.getColumnIndex();
    wkb.duplicateCols(getDisplayedSheet(), firstOriCol, lastOriCol, firstDestCol);
  }

  public void reloadInMemoryWorkbook(final Intent intent) throws IOException {
    // Content URIs are read through the content resolver and the URI string becomes the workbook
    // name.
    if (intent.getData().getScheme().equals("content")) {
      InputStream inputStream = new BufferedInputStream(getContentResolver().openInputStream(intent.getData()));
      // Assigns the field directly rather than through setInMemoryWorkbook, so the current
      // selections are not reset.
      mInMemWkb = new InMemoryWorkbookBin(inputStream, intent.getData().toString());
      IOUtils.closeQuietly(inputStream);
    }
    else if (intent.getData().getScheme().equals("file")) {
      final String xlsFile = extractFilenameFromIntentData(intent);
      InputStream inputStream = new BufferedInputStream(new FileInputStream(xlsFile));
      mInMemWkb = new InMemoryWorkbookBin(inputStream, xlsFile);
      IOUtils.closeQuietly(inputStream);
    }
    // A freshly loaded workbook has no unsaved edits.
    setChanges(false);
  }

  public String extractFilenameFromIntentData(final Intent intent) {
    return extractFilenameFromUri(intent.getData());
  }

  public GoogleDocsApiWrapper getGoogleDocsApi() {
    return googleDocsApi;
  }

  public void setGoogleDocsApi(GoogleDocsApiWrapper googleDocsApi) {
    this.googleDocsApi = googleDocsApi;
  }

  public DocGoogleApiInfos getDocInfos() {
    return docInfos;
  }

  public void setDocInfos(DocGoogleApiInfos docInfos) {
    this.docInfos = docInfos;
  }

  public String extractFilenameFromUri(final Uri uri) {
    final String uriString = uri.toString();
    final String xlsFile = extractFilename(uriString);
    String result;
    try {
      // UTF-8 is tried first; if that throws, the file.encoding system property is tried, and
      // finally the single-argument decode that uses the platform default.
      result = URLDecoder.decode(xlsFile, "UTF-8");
    }
    catch (Exception e) {
      String enc = System.getProperty("file.encoding");
      if (enc != null) {
        try {
          result = URLDecoder.decode(xlsFile, enc);
        }
        catch (Exception e1) {
          result = URLDecoder.decode(xlsFile);
        }
      }
      else {
        result = URLDecoder.decode(xlsFile);
      }
    }
    return result;
  }

  /**
   * @param protocolAndFilename <code>String</code> object with the full
   *          protocol + full path + filename.<br/>
   */
  private String extractFilename(final String protocolAndFilename) {
    // The string is split on the whole "://" token, not on its single characters.
    final String[] parts = StringUtils.splitByWholeSeparator(protocolAndFilename, "://");
    String xlsFile;
    // With exactly one separator the part after it is used; with none the input is returned as is,
    // and with several the first part is returned.
    if (parts.length == 2) {
      xlsFile = parts[1];
    }
    else {
      xlsFile = parts[0];
    }
    Log.i(getClass().getSimpleName(), "extractFilename: [" + xlsFile + "]");
    return xlsFile;
  }

  public boolean isWkbCurrentlyOpen() {
    // Both the conversion infos and the workbook must be set for a workbook to count as open.
    return (mWkbConvertionInfos != null) && (mInMemWkb != null);
  }

  public Cell getSourceCell() {
    return sourceCell;
  }

  public void setSourceCell(Cell sourceCell) {
    this.sourceCell = sourceCell;
  }

  public boolean canDisplayPdf() {
    final PackageManager packageManager = getPackageManager();
    final Intent testIntent = new Intent(Intent.ACTION_VIEW);
    testIntent.setType(ExcelViewerApplication.MIME_TYPE_PDF);
    final int flags = PackageManager.MATCH_DEFAULT_ONLY;
    // MATCH_DEFAULT_ONLY restricts the query to activities that accept implicit view intents, so a
    // non-empty list means a PDF can be opened.
    List<ResolveInfo> list = packageManager.queryIntentActivities(testIntent, flags);
    return list.size() > 0;
  }

  /**
   * Opens the Android Market<div/>
   * @param activity <code>Activity</code> object.<div/>
   * @param marketContext <code>String</code> object appended to "market://"
   * (e.g. "details?id=..." or "search?q=...").<div/>
   * A Toast is shown if the market is not available.<br/>
   */
  public void openAndroidMarket(final Activity activity, final String marketContext) {
    String uri = "market://" + marketContext;
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
    catch (Exception e) {
      // Any failure to start the activity, typically no handler installed, ends in a toast shown
      // with the application context.
      Toast.makeText(this, R.string.market_not_available, Toast.LENGTH_LONG).show();
    }
  }

  public boolean isChanges() {
    return changes;
  }

  /**
   * Whenever a modification is done on the in-memory workbook, method
   * <code>setChanges(true)</code> should be called.<br/>
   */
  public void setChanges(final boolean changes) {
    this.changes = changes;
  }

  public String getLastSelectedFullFilename() {
    return lastSelectedFullFilename;
  }

  /**
   * Last full filename selected<div/>
   * @param lastSelectedFullFilename
   */
  public void setLastSelectedFullFilename(String lastSelectedFullFilename) {
    this.lastSelectedFullFilename = lastSelectedFullFilename;
  }

  /**
   * 
   * @param startRowIdx <code>int</code> row to start.<br/>
   * @param nbRowsToDelete <code>int</code> number of rows to drop.<br/>
   */
  public void deleteRows(final int startRowIdx, final int nbRowsToDelete) {
    setChanges(true);

    final InMemoryWorkbook wkb = getInMemoryWorkbook();
    final Sheet sheet = wkb.getWorkbook().getSheetAt(getDisplayedSheet());

    // general case: delete n rows, and all rows below move up n rows
    final int firstRowToMoveUp = startRowIdx + nbRowsToDelete;
    // Example: start 5 and count 3 gives 8; when 8 lies beyond the last row, there is nothing to
    // move up and rows 7 down to 5 are simply removed.
    if (firstRowToMoveUp > sheet.getLastRowNum()) {
      // delete from n to the last row: remove each row one by one...
      final int lastRowIdx = startRowIdx + nbRowsToDelete - 1;
      // Rows are removed from the bottom up; gaps are skipped because getRow returns null for
      // them.
      for (int i = lastRowIdx; i >= startRowIdx; i--) {
        final Row row = sheet.getRow(i);
        if (row != null) {
          sheet.removeRow(row);
        }
      }

      // keep at least one row with a blank cell in the worksheet
      if (sheet.getLastRowNum() == sheet.getFirstRowNum()) {
        // When the sheet ends up with first and last row numbers equal and no row at that index, a
        // row with a single-space cell is created, so the sheet still has content.
        Row row = sheet.getRow(sheet.getFirstRowNum());
        if (row == null) {
          sheet.createRow(sheet.getFirstRowNum()).createCell(0).setCellValue(" ");
        }
      }
    }
    else {
      // Otherwise every row from the first surviving one to the end moves up by the count,
      // overwriting the deleted rows; e.g. rows 8..20 move to 5..17. The true flag copies row
      // heights.
      sheet.shiftRows(firstRowToMoveUp, sheet.getLastRowNum(), -nbRowsToDelete, true, false);
    }
  }

  /**
   * @param startColIdx <code>int</code> column to start.<br/>
   * @param nbColsToDelete <code>int</code> number of columns to drop.<br/>
   */
  public void deleteColumns(final int startColIdx, final int nbColsToDelete) {
    setChanges(true);

    final InMemoryWorkbook wkb = getInMemoryWorkbook();
    final Sheet sheet = wkb.getWorkbook().getSheetAt(getDisplayedSheet());
    // The widest used column index over the sheet, used to tell trailing deletions from deletions
    // in the middle.
    final int lastColumnNum = wkb.getMaxColIndex(sheet);

    // general case: delete n cols, and all cols after move left n cols
    final int firstColToMoveLeft = startColIdx + nbColsToDelete;
    // Deletion reaching past the last used column: every cell from startColIdx rightwards is
    // removed in each row.
    if (firstColToMoveLeft > lastColumnNum) {
      // iterate all rows and delete corresponding cells
      for (Iterator<Row> rowIt = sheet.iterator(); rowIt.hasNext();) {
        // The cast assumes an xls (HSSF) workbook; other row types would raise ClassCastException.
        final HSSFRow r = (HSSFRow) rowIt.next();
        // Starts at getLastCellNum(), which is one past the last cell index, and walks leftwards;
        // null cells are skipped.
        for (int i = r.getLastCellNum(); i >= startColIdx; i--) {
          final Cell cell = r.getCell(i);
          if (cell != null) {
            r.removeCell(cell);
          }
        }
      }
    }
    else {
      // Otherwise the columns right of the deleted block shift left by the count onto the deleted
      // positions.
      wkb.shiftColumns(getDisplayedSheet(), -nbColsToDelete, firstColToMoveLeft);
    }
  }

  /**
   * @param ctx
   * @return <code>String</code> object with the formula inserted in the
   * appreciated cell.<br/>
   * <code>null</code> if a problem occurred during execution and a Toast
   * display the type of error.<br/>
   */
  public String autoSumFromRange(final Context ctx) {
    String affectedRef = null;
    // Both range corners must be set; a one-cell range has zero row span and takes the single-row
    // branch.
    final int rowStartIdx = getLastRangeTopLeftCell().getRowIndex();
    final int rowEndIdx = getLastRangeBottomRightCell().getRowIndex();
    // Single row: the sum goes in the cell to the right of the range, as in the D4:H4 example.
    // Single column: it goes below. Any other shape only shows a toast and returns null.
    if (rowEndIdx - rowStartIdx == 0) {
      // e.g. "D4:H4" -> formula on cell I4
      final Cell target = mInMemWkb.getCellAtRight(getLastRangeBottomRightCell(), true);
      affectedRef = doAutoSumFromRange(target, ctx);
    }
    else {
      final int colStartIdx = getLastRangeTopLeftCell().getColumnIndex();
      final int colEndIdx = getLastRangeBottomRightCell().getColumnIndex();
      if (colEndIdx - colStartIdx == 0) {
        // e.g. "D4:D10" -> formula on cell D11
        Cell target = mInMemWkb.getCellBelow(getLastRangeBottomRightCell(), true);
        affectedRef = doAutoSumFromRange(target, ctx);
      }
      else {
        // error: not valid
        Toast.makeText(ctx, R.string.must_select_single_row_or_single_col, Toast.LENGTH_LONG).show();
      }
    }
    // Holds the inserted formula text, not the target cell's reference.
    return affectedRef;
  }

  /**
   * @param ctx
   * @return <code>String</code> object with the inserted formula
   */
  private String doAutoSumFromRange(Cell c, Context ctx) {
    // getCellRefParts returns sheet, row and column parts; joining column then row gives a
    // relative reference such as "D" + "4" = "D4".
    final CellReference cellRefTopLeft = new CellReference(getLastRangeTopLeftCell());
    String[] parts = cellRefTopLeft.getCellRefParts();
    final String refTopLeft = parts[2] + parts[1];

    final CellReference cellRefBottomRight = new CellReference(getLastRangeBottomRightCell());
    parts = cellRefBottomRight.getCellRefParts();
    final String refBottomRight = parts[2] + parts[1];

    // The target cell is blanked first so its old value does not survive, then the formula, e.g.
    // "SUM(D4:D10)", is set.
    c.setCellType(Cell.CELL_TYPE_BLANK);
    String formula = "SUM(" + refTopLeft + ":" + refBottomRight + ")";
    c.setCellFormula(formula);

    return formula;
  }

  /**
   * @return <code>Throwable</code> object of last exception captured by the
   * GUI.<br/>
   */
  public Throwable getLastExceptionGui() {
    return mLastExceptionGui;
  }

  /**
   * Set the last exception captured by the GUI.<br/>
   * Helpful to trace stacktrace when exception is captured (e.g. handler).<br/>
   */
  public void setLastExceptionGui(final Throwable t) {
    mLastExceptionGui = t;
  }

  /**
   * @return <code>String</code> value for the encoding (UTF-8, ISO-8859-1,
   * etc...). 
   */
  public String getEncoding() {
    return getPref().getString("pref_encoding", "UTF-8");
  }

  /**
   * @return <code>char</code> value for the default CSV separator.<br/>
   */
  public char getDefaultSeparator() {
    // The stored word "TAB" is turned into a tab character, then the first character is used, e.g.
    // ";" gives ';'.
    String val = getPref().getString("pref_separators", ",");
    val = StringUtils.replace(val, "TAB", "\t");
    return val.charAt(0);
  }
  
  /**
   * @return <code>char</code> to use for quoting text fields.<br/>
   */
  public char getDefaultQuoteChar() {
    // Only the first character of the stored value counts, e.g. "'" makes single quotes the quote
    // character.
    return getPref().getString("pref_quote_char", "\"").charAt(0);
  }

  public File getUserDefaultFolder() {
    File externalStorageDir = Environment.getExternalStorageDirectory();
    // External storage is the default, and it is also used when the stored folder is blank,
    // missing or unreadable.
    String defaultFolder = getPref().getString("pref_default_workbooks_folder", externalStorageDir.getAbsolutePath());
    File defFolder;

    if (StringUtils.isNotBlank(defaultFolder)) {

      defFolder = new File(defaultFolder);
      if (!defFolder.exists() || !defFolder.canRead()) {
        defFolder = Environment.getExternalStorageDirectory();
      }
    }
    else {
      defFolder = Environment.getExternalStorageDirectory();
    }

    return defFolder;
  }

  public String getFilterOrAnd() {
    return getPref().getString("pref_filter_or_and", "and");
  }

  public String getFilterColName() {
    return getPref().getString("pref_filter_column_name", "A");
  }

  public String getFilterCriterion() {
    return getPref().getString("pref_filter_criterion", "contains");
  }

  public String getFilterCriterionValue() {
    return getPref().getString("pref_filter_criterion_value", "");
  }

  public boolean isFilterCaseSensitive() {
    return getPref().getBoolean("pref_filter_case_sensitive", false);
  }

  public void populateFilterFromPrefs(ExcelFilter filter) {
    // Copies the five stored filter settings onto the given filter; all have defaults, so an empty
    // preference store still yields a complete filter.
    filter.setAndOr(getFilterOrAnd());
    filter.setCol(getFilterColName());
    filter.setCriterion(getFilterCriterion());
    filter.setValue(getFilterCriterionValue());
    filter.setCaseSensitive(isFilterCaseSensitive());
  }

  /**
   * @return <code>boolean</code> for auto select all text in edit mode.<br/>
   */
  public boolean isEditModeAutoSelectAllText() {
    return getPref().getBoolean("pref_edit_mode_auto_select_all", true);
  }

  /**
   * @return <code>boolean</code> for auto soft keyboard in edit mode.<br/>
   */
  public boolean isEditModeOpenSoftKeyboard() {
    return getPref().getBoolean("pref_edit_mode_open_soft_keyboard", false);
  }

  /**
   * @return <code>boolean</code> for hide data type buttons bar in edit mode.<br/>
   */
  public boolean isEditModeHideButtonsDataType() {
    return getPref().getBoolean("pref_edit_mode_hide_data_type_buttons_bar", false);
  }

  /**
   * @return <code>boolean</code> for hide features buttons bar in edit mode.<br/>
   */
  public boolean isEditModeHideButtonsFeature() {
    return getPref().getBoolean("pref_edit_mode_hide_features_buttons_bar", false);
  }

  /**
   * @return <code>boolean</code> for hide filters in edit mode.<br/>
   */
  public boolean isEditModeHideFiltersButton() {
    return getPref().getBoolean("pref_edit_mode_hide_filters_button", false);
  }

  /**
   * @return <code>boolean</code> for hide sort in edit mode.<br/>
   */
  public boolean isEditModeHideSortButton() {
    return getPref().getBoolean("pref_edit_mode_hide_sort_button", false);
  }

  /**
   * @return <code>boolean</code> for hide grid in edit mode.<br/>
   */
  public boolean isEditModeHideGridButton() {
    return getPref().getBoolean("pref_edit_mode_hide_grid_button", false);
  }

  /**
   * @return <code>boolean</code> for hide excel functions in edit mode.<br/>
   */
  public boolean isEditModeHideExcelFunctionsButton() {
    return getPref().getBoolean("pref_edit_mode_hide_excel_functions", false);
  }

  /**
   * @return <code>boolean</code> for auto scroll to next cell on display.<br/>
   */
  public boolean isEditModeAutoScrollDisplayOnNext() {
    return getPref().getBoolean("pref_edit_mode_auto_scroll_on_next", false);
  }

  /**
   * @return <code>boolean</code> whenever edit mode is to be displayed on
   * single tap.<br/>
   */
  public boolean isEditModeOnSingleTap() {
    return getPref().getBoolean("pref_edit_mode_single_tap", true);
  }

  /**
   * @return <code>String</code> value for the default data type for blank
   * cell.<br/>
   */
  public String getDefaultDataTypeForBlankCell() {
    return getPref().getString("pref_edit_mode_default_data_type", "text");
  }

  /**
   * @return <code>boolean</code> for allowing to select locked cells.<br/>
   */
  public boolean isSelectLockedCells() {
    return getPref().getBoolean("pref_edit_mode_allow_select_locked_cells", true);
  }
  
  /**
   * @return <code>double</code> (default value = 1.25).<br/>
   */
  public double getFontAdjustmentFactor() {
    final String val = getPref().getString("pref_font_adjustment_factor", "1.25");
    // A stored value that is not a valid number falls back to 1.25 instead of throwing.
    return NumberValidator.isNumber(val) ? Double.parseDouble(val) : 1.25;
  }
  
  /**
   * Sort settings default to column "A", ascending, with the first row treated as a header.
   */
  public String getSortColName() {
    return getPref().getString("pref_sort_column_name", "A");
  }
  
  public String getSortDirection() {
    return getPref().getString("pref_sort_direction", "asc");
  }
  
  public boolean isFirstRowIsHeader() {
    return getPref().getBoolean("pref_sort_first_row_is_header", true);
  }
  
  public boolean isSortSelectedRangeOnly() {
    return getPref().getBoolean("pref_sort_cell_range_only", false);
  }
  
}
