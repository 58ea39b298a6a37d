package com.gallania.viewer.excel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gallania.googleapi.ConvertionConfirmActivity;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.convertionmodel.WorkbookConvertionInfos;
import com.gallania.viewer.excel.view.applyer.CellBackgroundColorApplyer;
import com.gallania.viewer.excel.view.applyer.CellBordersStyleApplyer;
import com.gallania.viewer.excel.view.applyer.FontColorApplyer;
import com.gallania.viewer.excel.view.applyer.MultipleCellAttributesChangesApplyer;
import com.gallania.viewer.excel.view.applyer.MultipleFontAttributesChangesApplyer;
import com.gallania.viewer.excel.view.chart.ParametersBarChart;
import com.gallania.viewer.excel.view.chart.ParametersLineChart;
import com.gallania.viewer.excel.view.chart.ParametersPieChart;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public final class ExcelViewerActivity extends Activity {
  private TextView mCellId;
  private EditText mCellValue;
  private LicenseChecker mChecker;
  private ListView mListViewFilter;
  private WorkbookAndroidView mWkbView;
  protected PanelMode mPanelMode = PanelMode.NONE;

  /**
   * Conversion infos of the current workbook, created from the original file
   * when none exist yet.
   */
  protected WorkbookConvertionInfos getWkbConvertionInfos() {
    final ExcelViewerApplication app = getApp();
    WorkbookConvertionInfos infos = app.getWkbConvertionInfos();
    // Created once and cached in the application, so later calls reuse the same target path and
    // URI.
    if (infos == null) {
      final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
      final File f = new File(wkb.getOriginalFilename());
      infos = new WorkbookConvertionInfos();
      infos.setFolderName(f.getParent());
      infos.setUri(getIntent().getData());
      // By default the save target is the original file itself.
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
    // An existing target file needs confirmation through dialog 6 before being overwritten.
    // Expects conversion infos to exist already.
    if (infos.getFullWkbFileForSave().exists()) {
      showDialog(6);
    } else {
      try {
        if (app.saveCurrentWorkbook()) {
          confirmeSaveSuccess();
        }
      } catch (Exception e) {
        app.setLastExceptionGui(e);
        showDialog(5);
      }
    }
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    final ExcelViewerApplication app = getApp();
    final WorkbookConvertionInfos convInfos = app.getWkbConvertionInfos();
    switch (id) {
      case 1: {
        // parsing error of the edited expression
        final String expression = mCellValue.getText().toString();
        String errMsg = getString(R.string.error_msg_parsing);
        // Example message: base text, then " (cause)" when the last exception has a non-blank
        // message, then ": "expression"".
        if (app.getLastExceptionGui() != null
            && !StringUtils.isBlank(app.getLastExceptionGui().getMessage())) {
          errMsg = errMsg + " (" + app.getLastExceptionGui().getMessage() + ")";
        }
        errMsg = errMsg + ": \"" + expression + "\"";
        ((AlertDialog) dialog).setMessage(errMsg);
        break;
      }
      case 11: {
        // no PDF reader installed
        final String template = getString(R.string.pdf_reader_not_found);
        // The PDF path is substituted into the template's first placeholder.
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
    // Releases the license checker's resources when one was created.
    if (mChecker != null) {
      mChecker.onDestroy();
    }
  }

  /**
   * Finishes with RESULT_OK and the single extra; returns true so a handler can return it
   * directly.
   */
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
    final WorkbookConvertionInfos infos = app.getWkbConvertionInfos();
    final Uri uri = getIntent().getData();
    boolean saveWithoutConfirmation = false;
    // Workbooks opened from a file path are saved in place; content URIs need the user to confirm
    // a target filename first, through dialog 3.
    if (uri.getScheme().equals("file")) {
      saveWithoutConfirmation = true;
    } else if (infos != null && infos.isFullWkbFilenameConfirmedByUser()) {
      saveWithoutConfirmation = true;
    }
    if (saveWithoutConfirmation) {
      try {
        // A false return shows neither the success toast nor an error.
        if (app.saveCurrentWorkbook()) {
          confirmeSaveSuccess();
        }
      } catch (Exception e) {
        app.setLastExceptionGui(e);
        showDialog(5);
      }
    } else {
      showDialog(3);
    }
  }

  private void confirmeSaveSuccess() {
    final ExcelViewerApplication app = getApp();
    final WorkbookConvertionInfos infos = app.getWkbConvertionInfos();
    final String fullFilename = infos.getFullWkbFilenameForSave();
    final String msg = MessageFormat.format(getString(R.string.file_save_ok), fullFilename);
    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    final ExcelViewerApplication app = getApp();
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // While the application is working, every mode check is skipped and back goes to the default
      // handling, which finishes the activity.
      if (!app.isWorking()) {
        // Back unwinds one panel level at a time: range selection returns to single cell edit,
        // other edit modes close the panel.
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
        // Only with no panel open and no unsaved changes does back reach the default handling and
        // leave.
        if (app.isChanges()) {
          // unsaved changes
          showDialog(12);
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
    
    // The selected cell id is kept as the hint of mCellId; with no selection the arrow key is
    // still consumed but nothing moves.
    if ((mCellId == null) || (mCellId.getHint() == null)
        || StringUtils.isBlank(mCellId.getHint().toString())) {
      return;
    }
    
    final String id = mCellId.getHint().toString();
    final Cell c = app.findCellAt(id);
    
    Cell next = null;
    int displayDeltaY = 0;
    int displayDeltaX = 0;
    
    // Deltas use the size of the current cell's column or row, not the target's. The view moves by
    // the negated delta, so moving right by a 120 px column shifts the display 120 px left.
    switch (keyCode) {
      case KeyEvent.KEYCODE_DPAD_LEFT:
        next = wkb.getCellAtLeft(c, true);
        displayDeltaX = -wkb.getColumWidthInPx(c.getSheet(), c.getColumnIndex(),
            mWkbView.getScaleFactor());
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        next = wkb.getCellAtRight(c, false);
        displayDeltaX = wkb.getColumWidthInPx(c.getSheet(), c
            .getColumnIndex(), mWkbView.getScaleFactor());
        break;
      case KeyEvent.KEYCODE_DPAD_UP:
        Row row = wkb.findFirstNonFilteredRowAbove(c);
        if (row != null) {
          next = row.getCell(c.getColumnIndex());
          // A missing cell is created in the row, so arrow navigation over empty cells adds blank
          // cells to the workbook.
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
        // Computed even when no row was found below, but then next stays null and no scroll
        // happens.
        displayDeltaY = wkb.getRowHeightInPixelsAsInt(c.getRow(), mWkbView
            .getScaleFactor());
        break;
    }
    
    if (next != null) {
      if (app.isEditModeAutoScrollDisplayOnNext()) {
        mWkbView.moveX(-displayDeltaX);
        mWkbView.moveY(-displayDeltaY);
      }
      cellClicked(wkb.getCellId(next));
    }
  }

  protected boolean isAutoCompleteModeVisible() {
    return mListViewFilter != null && mListViewFilter.getVisibility() == View.VISIBLE;
  }

  /**
   * Route a loading exception to the matching activity or dialog.
   */
  protected void showException(Exception e) {
    final ExcelViewerApplication app = getApp();
    // The order of these checks decides the route; a generic IOException must not be tested before
    // the format-specific exceptions.
    if (e instanceof InterruptedException) {
      finish();
    } else if (e instanceof OldExcelFormatException) {
      reopenWithOldViewer();
    } else if (e instanceof OfficeXmlFileException) {
      app.setLastException(e);
      finish();
      // The exception is stored before leaving so the conversion screen can read it.
      startActivity(new Intent(this, ConvertionConfirmActivity.class));
    } else if (e instanceof IOException && e.getMessage() != null
        && e.getMessage().indexOf("Invalid header signature") != -1) {
      // not an OLE2 document: try it as CSV
      final Intent intent = new Intent(this, CSVConvertActivity.class);
      intent.setData(getIntent().getData());
      finish();
      startActivity(intent);
    } else {
      final String stackTrace = ExceptionUtils.getFullStackTrace(e);
      // Read or permission failures while opening the content stream show dialog 4 and keep this
      // activity open; every other failure goes to the exception screen.
      if (stackTrace.contains("android.content.ContentResolver.openInputStream")) {
        if (stackTrace.contains("java.lang.SecurityException")) {
          showDialog(4);
          return;
        }
        if (stackTrace.contains("java.io.FileNotFoundException")) {
          showDialog(4);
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
    final ExcelViewerApplication app = getApp();
    switch (requestCode) {
      case 0:
        if (resultCode == Activity.RESULT_OK) {
          // In single cell edit the change goes to that cell; in any other mode to the last
          // selected range. The break inside the if leaves the switch.
          if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
            applyChangesForCell(new MultipleFontAttributesChangesApplyer());
            break;
          }
          applyChangesForRange(new MultipleFontAttributesChangesApplyer());
        }
        break;
      case 1:
        if (resultCode == Activity.RESULT_OK) {
          if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
            applyChangesForCell(new FontColorApplyer());
            break;
          }
          applyChangesForRange(new FontColorApplyer());
        }
        break;
      case 2:
        if (resultCode == Activity.RESULT_OK) {
          final String function = data.getStringExtra("function");
          insertIntoFormula(function);
        }
        break;
      case 3:
        if (resultCode == Activity.RESULT_OK) {
          if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
            applyChangesForCell(new MultipleCellAttributesChangesApplyer());
            break;
          }
          applyChangesForRange(new MultipleCellAttributesChangesApplyer());
        }
        break;
      case 4:
        if (resultCode == Activity.RESULT_OK) {
          if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
            applyChangesForCell(new CellBordersStyleApplyer());
            break;
          }
          applyChangesForRange(new CellBordersStyleApplyer());
        }
        break;
      case 5:
        if (resultCode == Activity.RESULT_OK) {
          if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
            applyChangesForCell(new CellBackgroundColorApplyer());
            break;
          }
          applyChangesForRange(new CellBackgroundColorApplyer());
        }
        break;
      case 6:
        if (resultCode == Activity.RESULT_OK) {
          afterPdfCreation();
        }
        break;
      case 7:
        if (resultCode == Activity.RESULT_OK) {
          // Without an ID extra the pie chart is used.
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
      case 8:
        // Cancel clears the filter edit; any other result code, not only RESULT_OK, is passed on.
        if (resultCode == Activity.RESULT_CANCELED) {
          afterFiltersEditAplyNone();
          break;
        }
        afterFiltersEdit(resultCode);
        break;
      case 9:
        // Runs whatever the result code, since the preferences screen has no cancel outcome here.
        afterPreferencesUpdate();
        break;
      case 10:
        if (resultCode == Activity.RESULT_OK) {
          afterSorting();
        }
        break;
      case 11:
        if (resultCode == Activity.RESULT_OK) {
          // Without the extra the displayed sheet is kept, which only refreshes the title.
          final int which = data.getIntExtra("selectedSheet", app.getDisplayedSheet());
          doSelectSheet(which);
        }
        break;
      case 12:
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

  private void doSelectSheet(int which) {
    final ExcelViewerApplication app = getApp();
    // Reselecting the displayed sheet only refreshes the title.
    if (which == app.getDisplayedSheet()) {
      refreshTitle();
    } else {
      // The view is detached while the sheet changes and reattached by init, then scrolled back to
      // the origin and re-zoomed.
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

  private void afterSorting() {
    // Sorting moves cells, so formulas are recomputed before sizes and drawing are refreshed.
    reEvaluateFormula();
    mWkbView.updateRowColDimensions();
    mWkbView.invalidate();
    refreshTitle();
  }

  private void afterPreferencesUpdate() {
    // Buttons and the view are set up again so they follow the updated preferences.
    prepareButtonEvents();
    prepareButtonsToggleEvents();
    prepareNavigationButtons();
    prepareFiltersButton();
    prepareSortButton();
    prepareGridButton();
    mWkbView.init(this);
    mWkbView.invalidate();
  }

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
    // Without a PDF viewer, dialog 11 shows where the file was written.
    if (!app.canDisplayPdf()) {
      showDialog(11);
    } else {
      final Intent intent = new Intent();
      intent.setAction(Intent.ACTION_VIEW);
      final Uri uri = Uri.fromFile(convInfos.getPdf());
      intent.setDataAndType(uri, "application/pdf");
      startActivity(intent);
      Toast.makeText(this, convInfos.getPdf().getAbsolutePath(), Toast.LENGTH_LONG).show();
    }
  }

  private void insertIntoFormula(String function) {
    // Functions go into the formula box in formula edit, otherwise into the cell value box.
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
    // Returns null when the request code does not belong to the barcode scanner, so unrelated
    // results end up logged as unhandled.
    final IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
    boolean handled;
    if (scanResult != null) {
      final String barcodeData = scanResult.getContents();
      // An empty scan counts as not handled.
      if (StringUtils.isEmpty(barcodeData)) {
        handled = false;
      } else {
        if (mCellId != null && mCellId.getHint() != null) {
          insertDataIntoCell(barcodeData);
        } else {
          final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
          clipboard.setText(barcodeData);
          String barcodeDisplayed = barcodeData;
          // The toast shows at most 30 characters: a 45 character code is shown as its first 30
          // plus "...".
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

  public boolean isRangeSelectionMode() {
    return mPanelMode == PanelMode.RANGE_SELECTION;
  }

  public boolean isRangeEditMode() {
    return mPanelMode == PanelMode.RANGE_CELLS_EDIT;
  }

  @Override
  protected void onPause() {
    super.onPause();
    mWkbView.setPaused(true);
    // The soft keyboard is hidden so it does not stay open over another screen.
    final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    mgr.hideSoftInputFromWindow(mCellValue.getWindowToken(), 0);
  }

  @Override
  protected void onResume() {
    super.onResume();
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
    // Marked as changed before the attempt; rows set before a failure keep their new height.
    app.setChanges(true);
    // Expects a selected cell; its id is read from the hint of mCellId.
    final String id = mCellId.getHint().toString();
    final Cell c = app.findCellAt(id);
    boolean atLeastOneRowFiltered = false;
    final Set<Integer> filteredRows = wkb.getFilteredRows();
    try {
      if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {
        c.getRow().setHeightInPoints(height);
      } else {
        final Sheet sheet = c.getSheet();
        // Range bounds are inclusive. For rows 3 to 5 with row 4 filtered, rows 3 and 5 get the
        // height and a toast reports the skipped row.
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
      // Any failure, including a row with no Row object in the sheet, shows dialog 14 instead of
      // propagating.
      showDialog(14);
    }
  }

  private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
    @Override
    public void allow() {
      // The license callbacks do nothing once the activity is finishing.
      if (!ExcelViewerActivity.this.isFinishing()) {
        Log.i("*** e-Droid-Cell-Activity", "Android Market license verified");
      }
    }

    @Override
    public void applicationError(LicenseCheckerCallback.ApplicationErrorCode errorCode) {
      if (!ExcelViewerActivity.this.isFinishing()) {
        Log.e("*** e-Droid-Cell-Activity", errorCode.name());
      }
    }

    @Override
    public void dontAllow() {
      if (!ExcelViewerActivity.this.isFinishing()) {
        final ExcelViewerApplication app = ExcelViewerActivity.this.getApp();
        // A refused license only matters for the pro version; the free version ignores it.
        if (app.isProVersion()) {
          ExcelViewerActivity.this.showDialog(7);
        }
      }
    }
  }
}
