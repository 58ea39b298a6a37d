/*
 * Collects chart parameters from the user and launches a chart activity with them. The parameters
 * are the start and end cells for labels and values, whether series run down columns or along
 * rows, an optional series count, and whether ends are auto-detected. initReferences finds the
 * views, wires their listeners and restores the last used values from the application's
 * preferences. The OK button runs validate and then processGraph, which writes the values back to
 * those preferences and starts the subclass's activity. Validation and auto-detection read the
 * currently displayed sheet of the application's in-memory workbook. Every validation error is
 * shown through one dialog whose text is held in mLastErrorMsg.
 */
package com.gallania.viewer.excel.view.chart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.utils.ErrorUtils;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.view.HelpActivity;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;

/**
 * Subclasses supply the target chart activity through getChartActivity and are expected to call
 * initReferences once their layout, containing all the ids it looks up, is the content view.
 */
public abstract class AbstractParamsChart extends Activity {

	// dialogs ID
	protected static final int DIALOG_ID_INVALID_PARAMETER = 0;

	protected EditText mStartPosiLabels;
	protected EditText mStartPosiValues;
	protected EditText mEndPosiLabels;
	protected EditText mEndPosiValues;
	/**
	 * May be null when the layout has no series-count field; each read of it below checks for null
	 * first.
	 */
	protected EditText mNbSeries;
	protected RadioButton mRadioColumns;
	protected RadioButton mRadioRows;
	protected CheckBox mChkAutodetectEnds;
	

	/**
	 * Set just before showDialog so onCreateDialog (first show) or onPrepareDialog (later shows)
	 * can put it into the error dialog.
	 */
	protected String mLastErrorMsg;

	/**
	 * Looks up every view, so calling it before the layout is set leaves the fields null and the
	 * first listener call fails.
	 */
	public void initReferences() {

		Button btnOk = (Button) findViewById(R.id.ok);
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// validate shows its own error dialog when it returns false, so nothing more
					// is needed here on failure.
					if (validate()) {
						processGraph();
					}
				} catch (Exception exc) {
					// Any exception from validation or chart launch, including a
					// NumberFormatException from an oversized series count, ends up in the
					// error-report prompt.
					sendErrToDev(exc);
				}
			}
		});

		Button btnCancel = (Button) findViewById(R.id.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		mStartPosiLabels = (EditText)findViewById(R.id.labels_start_position);
		mStartPosiValues = (EditText)findViewById(R.id.values_start_position);
		mEndPosiLabels = (EditText)findViewById(R.id.labels_end_position);
		mEndPosiValues = (EditText)findViewById(R.id.values_end_position);
		mNbSeries = (EditText) findViewById(R.id.number_of_series);
		mRadioColumns = (RadioButton)findViewById(R.id.radio_col);
		mRadioRows = (RadioButton)findViewById(R.id.radio_row);
		mChkAutodetectEnds = (CheckBox)findViewById(R.id.auto_complete_ends);
		
		// With auto-detect on, the end fields are filled from the sheet, so they are disabled to
		// stop manual edits being overwritten.
		mChkAutodetectEnds.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mEndPosiLabels.setEnabled(!isChecked);
				mEndPosiValues.setEnabled(!isChecked);
			}
		});
		
		// Leaving a start field fills the matching end field immediately, so the user sees the
		// detected range before pressing OK.
		mStartPosiLabels.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && mChkAutodetectEnds.isChecked()) {
					autoCompleteLabelsEnds();
				}
			}
		});
		mStartPosiValues.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus && mChkAutodetectEnds.isChecked()) {
					autoCompleteValuesEnds();
				}
			}
		});
	
		// Restores what processGraph last saved; defaults are empty refs, one series, rows
		// orientation and auto-detect off.
		ExcelViewerApplication app = getApp();
		mStartPosiLabels.setText(app.getPref().getString("startLabels", ""));
		mStartPosiValues.setText(app.getPref().getString("startValues", ""));
		mEndPosiLabels.setText(app.getPref().getString("endLabels", ""));
		mEndPosiValues.setText(app.getPref().getString("endValues", ""));
		if (mNbSeries != null) {
			mNbSeries.setText(app.getPref().getString("nbSeries", "1"));
		}
		
		boolean isColumn = app.getPref().getBoolean("isColumn", false);
		mRadioColumns.setChecked(isColumn);
		mRadioRows.setChecked(!isColumn);
		
		boolean autodetect = app.getPref().getBoolean("autodetect", false);
		// The change listener is already registered, so if this call changes the box's state it
		// also sets the enabled state of the end fields.
		mChkAutodetectEnds.setChecked(autodetect);
		
		// Keeps the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
	}

	/**
	 * The application's full title is passed along as the signature for the report.
	 */
	protected void sendErrToDev(Exception e) {
		String appSig = getApp().getFullTitle();
		ErrorUtils.askToSendExceptionToDevelopers(appSig, e, AbstractParamsChart.this);
	}

	/**
	 * Parses the start ref, then walks down the column (columns mode) or right along the row (rows
	 * mode) to the last non-blank cell and writes its ref. Example: start B2, B2 to B6 filled, B7
	 * blank, columns mode, gives "B6". Any failure, such as an unparsable ref or a blank start
	 * cell, is swallowed and leaves the end field as it was.
	 */
	protected void autoCompleteValuesEnds() {
		try {
			String stPosiVals = mStartPosiValues.getText().toString();
			CellReference cellRefVals = new CellReference(stPosiVals);
			String endPosi;
			if (mRadioColumns.isChecked()) {
				endPosi = findLastCellInColumn(cellRefVals);
			}
			else {
				endPosi = findLastCellInRow(cellRefVals);
			}
			mEndPosiValues.setText(endPosi);
		}
		catch(Exception exc) {
			// do nothing
		}
	}

	/**
	 * Same walk as autoCompleteValuesEnds, applied to the labels start and end fields.
	 */
	protected void autoCompleteLabelsEnds() {
		try {
			String stPosiLbls = mStartPosiLabels.getText().toString();
			CellReference cellRefLbls = new CellReference(stPosiLbls);
			String endPosi;
			if (mRadioColumns.isChecked()) {
				endPosi = findLastCellInColumn(cellRefLbls);
			}
			else {
				endPosi = findLastCellInRow(cellRefLbls);
			}
			mEndPosiLabels.setText(endPosi);
		}
		catch(Exception exc) {
			// do nothing
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which sets mLastErrorMsg, usually
	 * moves focus to the offending field and shows the error dialog. Start fields are checked
	 * before auto-detect runs because detection needs parsable starts; end fields are checked
	 * after it, because detection may have just filled them.
	 */
	protected boolean validate() {

		// if row or column: validate each boundary this way:
		// a) start labels != null, otherwise popup err msg
		// b) start values != null, otherwise popup err msg
		// c) start labels = valid excel cell ref, otherwise popup err msg
		// d) start values = valid excel cell ref, otherwise popup err msg
		// e) start labels and values at the same row or same col, otherwise popup err
		// f) end label ... as above a) to e)
		// g) end values ... as above a) to e)
		
		mStartPosiLabels.setText(mStartPosiLabels.getText().toString().toUpperCase());
		// All four fields are rewritten upper-cased, so every later read, including the one in
		// processGraph, sees the same text.
		mStartPosiValues.setText(mStartPosiValues.getText().toString().toUpperCase());
		mEndPosiLabels.setText(mEndPosiLabels.getText().toString().toUpperCase());
		mEndPosiValues.setText(mEndPosiValues.getText().toString().toUpperCase());

		String stPosiLbls = mStartPosiLabels.getText().toString();
		String stPosiVals = mStartPosiValues.getText().toString();
		
		if (StringUtils.isBlank(stPosiLbls)) {
			mLastErrorMsg = getString(R.string.error_graph_empty_cell_ref);
			mStartPosiLabels.requestFocus();
			showDialog(DIALOG_ID_INVALID_PARAMETER);
			return false;
		}
		
		if (StringUtils.isBlank(stPosiVals)) {
			mLastErrorMsg = getString(R.string.error_graph_empty_cell_ref);
			mStartPosiValues.requestFocus();
			showDialog(DIALOG_ID_INVALID_PARAMETER);
			return false;
		}
		
		// isValidCellRef also requires the cell to exist on the displayed sheet, so a well-formed
		// ref to a row or cell that is not defined gets this same message.
		if (!isValidCellRef(stPosiLbls)) {
			String template = getString(R.string.error_graph_invalid_cell_ref);
			mLastErrorMsg = MessageFormat.format(template, stPosiLbls);
			mStartPosiLabels.requestFocus();
			showDialog(DIALOG_ID_INVALID_PARAMETER);
			return false;
		}
		
		if (!isValidCellRef(stPosiVals)) {
			String template = getString(R.string.error_graph_invalid_cell_ref);
			mLastErrorMsg = MessageFormat.format(template, stPosiVals);
			mStartPosiValues.requestFocus();
			showDialog(DIALOG_ID_INVALID_PARAMETER);
			return false;
		}
		
		CellReference cellRefLbls = new CellReference(stPosiLbls);
		CellReference cellRefVals = new CellReference(stPosiVals);
		// Overwrites both end fields before they are read below; if detection fails the fields
		// keep their previous text and the end checks report it.
		if (mChkAutodetectEnds.isChecked()) {
			autoCompleteLabelsEnds();
			autoCompleteValuesEnds();
		}
		
		// In columns mode labels and values run side by side down two columns, so their starts
		// must share a row: A2 and B2 pass, A2 and B3 fail. In rows mode they sit one above the
		// other, so the starts must share a column.
		if (mRadioColumns.isChecked() && cellRefLbls.getRow() != cellRefVals.getRow()) {
			mLastErrorMsg = getString(R.string.error_graph_invalid_cell_refs_start_row );
			showDialog(DIALOG_ID_INVALID_PARAMETER);
			return false;
		}
		if (mRadioRows.isChecked() && cellRefLbls.getCol() != cellRefVals.getCol()) {
			mLastErrorMsg = getString(R.string.error_graph_invalid_cell_refs_start_col );
			showDialog(DIALOG_ID_INVALID_PARAMETER);
			return false;
		}
				
		// Read only now, after auto-detect may have replaced the text.
		String endPosiLbls = mEndPosiLabels.getText().toString();
		if (StringUtils.isBlank(endPosiLbls)) {
			mLastErrorMsg = getString(R.string.error_graph_empty_cell_ref_end);
			mEndPosiLabels.requestFocus();
			showDialog(DIALOG_ID_INVALID_PARAMETER);
			return false;
		}
				
		String endPosiVals = mEndPosiValues.getText().toString();
		if (StringUtils.isBlank(endPosiVals)) {
			mLastErrorMsg = getString(R.string.error_graph_empty_cell_ref_end);
			mEndPosiValues.requestFocus();
			showDialog(DIALOG_ID_INVALID_PARAMETER);
			return false;
		}
				
		if (!isValidCellRef(endPosiLbls)) {
			String template = getString(R.string.error_graph_invalid_cell_ref);
			mLastErrorMsg = MessageFormat.format(template, endPosiLbls);
			mEndPosiLabels.requestFocus();
			showDialog(DIALOG_ID_INVALID_PARAMETER);
			return false;
		}
		
		if (!isValidCellRef(endPosiVals)) {
			String template = getString(R.string.error_graph_invalid_cell_ref);
			mLastErrorMsg = MessageFormat.format(template, endPosiVals);
			mEndPosiValues.requestFocus();
			showDialog(DIALOG_ID_INVALID_PARAMETER);
			return false;
		}
		
		// Only the first and last value cells are tested for numeric content; the message shows
		// the range as "start:end", for example "B2:B6".
		if (!isNumeric(stPosiVals)) {
			String template = getString(R.string.error_graph_invalid_cell_not_numeric);
			mLastErrorMsg = MessageFormat.format(template, stPosiVals + ":" + endPosiVals);
			mStartPosiValues.requestFocus();
			showDialog(DIALOG_ID_INVALID_PARAMETER);
			return false;
		}
		
		if (!isNumeric(endPosiVals)) {
			String template = getString(R.string.error_graph_invalid_cell_not_numeric);
			mLastErrorMsg = MessageFormat.format(template, stPosiVals + ":" + endPosiVals);
			mEndPosiValues.requestFocus();
			showDialog(DIALOG_ID_INVALID_PARAMETER);
			return false;
		}
				
		// Same alignment rule as for the starts, applied to the end cells; focus goes to the
		// values end field.
		CellReference endCellLabels = new CellReference(endPosiLbls);
		CellReference endCellVals = new CellReference(endPosiVals);
		if (mRadioColumns.isChecked()) {
			if (endCellLabels.getRow() != endCellVals.getRow()) {
				mLastErrorMsg = getString(R.string.error_graph_invalid_cell_refs_rows );
				mEndPosiValues.requestFocus();
				showDialog(DIALOG_ID_INVALID_PARAMETER);
				return false;
			}
		}
		else {
			if (endCellLabels.getCol() != endCellVals.getCol()) {
				mLastErrorMsg = getString(R.string.error_graph_invalid_cell_refs_cols);
				mEndPosiValues.requestFocus();
				showDialog(DIALOG_ID_INVALID_PARAMETER);
				return false;
			}
		}

		// validate nb series
		if (mNbSeries != null) {
			// A blank series count, one with any non-digit character (so "-2" or "2.5"), or zero
			// is reset to "1" and written back, so processGraph saves and sends the corrected
			// value.
			String nbSeries = mNbSeries.getText().toString().trim();
			if (StringUtils.isBlank(nbSeries) || !StringUtils.isNumeric(nbSeries) || Integer.parseInt(nbSeries)<=0) {
				nbSeries = "1";
				mNbSeries.setText(nbSeries);
			}
			int nbSer = Integer.parseInt(nbSeries);
			// A single series is the selected range itself, which has already been checked.
			if (nbSer>1) {  
				if (mRadioColumns.isChecked()) {
					if (!validateOtherColumnSeries(nbSer, cellRefVals, endCellVals)) {
						mLastErrorMsg = getString(R.string.error_graph_invalid_nb_series);
						mNbSeries.requestFocus();
						showDialog(DIALOG_ID_INVALID_PARAMETER);
						return false;
					}
				}
				else {
					if (!validateOtherRowSeries(nbSer, cellRefVals, endCellVals)) {
						mLastErrorMsg = getString(R.string.error_graph_invalid_nb_series);
						mNbSeries.requestFocus();
						showDialog(DIALOG_ID_INVALID_PARAMETER);
						return false;
					}
				}
			}
		}
		
		
		return true;
	}

	/**
	 * In columns mode each extra series sits one column further right. For series 2 to nbSer, the
	 * cells beside the current first and last value cells must exist and be numeric. Example:
	 * values B2:B6 with nbSer 3 checks C2, C6, D2 and D6. Only the first and last cell of each
	 * extra series are tested.
	 */
	protected boolean validateOtherColumnSeries(int nbSer, CellReference cellRefVals, CellReference endCellVals) {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Workbook workbook = wkb.getWorkbook();
		Sheet sheet = workbook.getSheetAt(getApp().getDisplayedSheet());
		
		Cell cellBegin = wkb.getCellAt(sheet, cellRefVals);
		Cell cellEnd   = wkb.getCellAt(sheet, endCellVals);
		
		for(int i=1; i<nbSer; i++) {
			// The next column index comes from the first cell and is used in both the first and
			// the last row.
			int nextCol = cellBegin.getColumnIndex() + 1;
			cellBegin = cellBegin.getRow().getCell( nextCol );
			cellEnd   = cellEnd.getRow().getCell( nextCol );
			if (cellBegin==null || cellEnd==null) {
				// TODO ajouter msg qui dit que le nombre de cellules numériques n'est pas égal pour les
				// series et donc que le nombre de series ne peut être atteint à partir de cette ref de cellule.
				return false;
			}
			if (!wkb.isNumericCell(cellBegin) || !wkb.isNumericCell(cellEnd)) {
				// TODO ajouter msg qui dit que le nombre de cellules numériques n'est pas égal pour les
				// series et donc que le nombre de series ne peut être atteint à partir de cette ref de cellule.
				return false;
			}
		}
		return true;
	}

	/**
	 * In rows mode each extra series sits one row lower, with the same first and last columns.
	 * Example: values B2:F2 with nbSer 2 checks B3 and F3. It fails when the next row or either
	 * cell is not defined, or either cell is not numeric.
	 */
	protected boolean validateOtherRowSeries(int nbSer, CellReference cellRefVals, CellReference endCellVals) {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Workbook workbook = wkb.getWorkbook();
		Sheet sheet = workbook.getSheetAt(getApp().getDisplayedSheet());
		
		Cell cellBegin = wkb.getCellAt(sheet, cellRefVals);
		Cell cellEnd   = wkb.getCellAt(sheet, endCellVals);
		
		for(int i=1; i<nbSer; i++) {
			// The row below is taken from the first cell's row, and both cells of that series are
			// read from it.
			Row nextRow = sheet.getRow(cellBegin.getRowIndex() + 1);
			if (nextRow==null) {
				// TODO ajouter msg qui dit que le nombre de cellules numériques n'est pas égal pour les
				// series et donc que le nombre de series ne peut être atteint à partir de cette ref de cellule.
				return false;
			}
			
			cellBegin = nextRow.getCell(cellBegin.getColumnIndex());
			cellEnd   = nextRow.getCell(cellEnd.getColumnIndex());
			if (cellBegin==null || cellEnd==null) {
				// TODO ajouter msg qui dit que le nombre de cellules numériques n'est pas égal pour les
				// series et donc que le nombre de series ne peut être atteint à partir de cette ref de cellule.
				return false;
			}
			if (!wkb.isNumericCell(cellBegin) || !wkb.isNumericCell(cellEnd)) {
				// TODO ajouter msg qui dit que le nombre de cellules numériques n'est pas égal pour les
				// series et donc que le nombre de series ne peut être atteint à partir de cette ref de cellule.
				return false;
			}
		}
		return true;
	}


	/**
	 * Resolves the ref on the displayed sheet and defers the numeric test to the in-memory
	 * workbook helper.
	 */
	protected boolean isNumeric(String cellRf) {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Workbook workbook = wkb.getWorkbook();
		Sheet sheet = workbook.getSheetAt(getApp().getDisplayedSheet());
		CellReference cellRef = new CellReference(cellRf);
		Cell cell = wkb.getCellAt(sheet, cellRef);
		return wkb.isNumericCell(cell);
	}

	/**
	 * Moves right one column at a time while the cell's value is non-blank and returns the ref of
	 * the last non-blank cell. Example: start B2 with C2 to E2 filled and F2 blank gives the ref
	 * of E2. If the start cell itself is blank, nothing is recorded and the final call throws,
	 * which the auto-complete callers catch.
	 */
	protected String findLastCellInRow(CellReference cellRef) {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Workbook workbook = wkb.getWorkbook();
		Sheet sheet = workbook.getSheetAt(getApp().getDisplayedSheet());
	
		Cell cell = wkb.getCellAt(sheet, cellRef);
		CellReference lastValidCellRef = null;
		while (!StringUtils.isBlank(wkb.getCellValue(cell))) {
			lastValidCellRef = new CellReference(cell);
			cell = wkb.getCellAt(sheet, cell.getRowIndex(), cell.getColumnIndex()+1);
		}
		
		return lastValidCellRef.formatAsString();
	}

	/**
	 * Same walk as findLastCellInRow, but stepping down one row at a time within the start column.
	 */
	protected String findLastCellInColumn(CellReference cellRef) {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Workbook workbook = wkb.getWorkbook();
		Sheet sheet = workbook.getSheetAt(getApp().getDisplayedSheet());
	
		Cell cell = wkb.getCellAt(sheet, cellRef);
		CellReference lastValidCellRef = null;
		while (!StringUtils.isBlank(wkb.getCellValue(cell))) {
			lastValidCellRef = new CellReference(cell);
			cell = wkb.getCellAt(sheet, cell.getRowIndex()+1, cell.getColumnIndex());
		}
		
		return lastValidCellRef.formatAsString();
	}
	
	/**
	 * Two stages: the text must classify as a plain single-cell reference under Excel 97 limits,
	 * and that cell must then exist physically on the displayed sheet, so a ref to an undefined
	 * row or cell is rejected.
	 */
	protected boolean isValidCellRef(String cellRef) {

		CellReference.NameType nameType = CellReference.classifyCellReference(cellRef, SpreadsheetVersion.EXCEL97);
		if (CellReference.NameType.CELL != nameType) {
			return false;
		}
		
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Workbook workbook = wkb.getWorkbook();
		Sheet sheet = workbook.getSheetAt(getApp().getDisplayedSheet());
		CellReference cellRefObj = new CellReference(cellRef);
		
		Row row = sheet.getRow(cellRefObj.getRow());
		if (row==null) {
			return false;
		}
		
		Cell cell = row.getCell(cellRefObj.getCol());
		if (cell==null) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Called only after validate succeeds, so the fields already hold the upper-cased text and a
	 * corrected series count.
	 */
	protected void processGraph() {
		ExcelViewerApplication app = getApp();
		String stPosiLbls = mStartPosiLabels.getText().toString();
		String stPosiVals = mStartPosiValues.getText().toString();
		String endPosiLbls = mEndPosiLabels.getText().toString();
		String endPosiVals = mEndPosiValues.getText().toString();
		boolean isColumn = mRadioColumns.isChecked();
		boolean autodetect = mChkAutodetectEnds.isChecked();
		String nbSeries = null;
		
		if (mNbSeries!=null) {
			nbSeries = mNbSeries.getText().toString();
		}
		
		SharedPreferences.Editor editor = app.getPref().edit();
		editor.putString("startLabels", stPosiLbls);
		editor.putString("startValues", stPosiVals);
		editor.putString("endLabels", endPosiLbls);
		editor.putString("endValues", endPosiVals);
		editor.putBoolean("isColumn", isColumn);
		editor.putBoolean("autodetect", autodetect);
		// The series count is only saved and sent when the field exists and is non-blank.
		if (!StringUtils.isBlank(nbSeries)) {
			editor.putString("nbSeries", nbSeries);					
		}
		// commit writes synchronously, so the values are stored before the chart activity starts.
		editor.commit();

		Intent intent = new Intent(this, getChartActivity() );
		// Ranges are passed as "start:end" text, for example "A2:A6" for labels and "B2:B6" for
		// values.
		intent.putExtra("LABELS", stPosiLbls+":"+endPosiLbls);
		intent.putExtra("VALUES", stPosiVals+":"+endPosiVals);
		if (!StringUtils.isBlank(nbSeries)) {
			intent.putExtra("NB_SERIES", nbSeries);					
		}
		startActivity(intent);
	}

	protected abstract Class<? extends Activity> getChartActivity();

	protected ExcelViewerApplication getApp() {
		// Assumes the running application object is an ExcelViewerApplication; any other type
		// fails the cast.
		return (ExcelViewerApplication)getApplication();
	}
	
	/**
	 * showDialog reuses the dialog after its first creation, so the message is refreshed here from
	 * mLastErrorMsg on every show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case DIALOG_ID_INVALID_PARAMETER:
				((AlertDialog)dialog).setMessage(mLastErrorMsg);
				break;
				
			default:
				super.onPrepareDialog(id, dialog);
		}
	}
	
	/**
	 * Only the invalid-parameter id builds a dialog; any other id returns null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		switch (id) {
		case AbstractParamsChart.DIALOG_ID_INVALID_PARAMETER:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setTitle(R.string.error);
			builder.setMessage(mLastErrorMsg);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			
			});
			dialog = builder.create();
			break;
		}
		return dialog;
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.graph_param_menu, menu);
		return true;
	}

	/**
	 * Reports every item as handled, including ones not matched below.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.mnu_help:
			openContextualHelp();
			break;
		case R.id.mnu_feedbacks:
			getApp().functionSendFeedbacks(this);
			break;

		default:
			break;
		}

		return true;
	}
	
	/**
	 * The "charts" context is passed so the help screen can open on the chart topic.
	 */
	protected void openContextualHelp() {
		Intent helpIntent = new Intent(this, HelpActivity.class);
		helpIntent.putExtra("help_context", "charts");
		startActivity(helpIntent);
	}

}
