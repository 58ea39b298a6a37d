package com.gallania.viewer.excel.view;

import android.app.Activity;
import android.content.Context;
import android.text.ClipboardManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.SheetArea;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.filters.ExcelFilter;
import com.gallania.viewer.excel.filters.IFilter;
import com.gallania.viewer.excel.view.applyer.DataFormatApplyer;
import com.gallania.viewer.excel.view.applyer.FormulaApplyer;
import com.gallania.viewer.excel.view.applyer.WholeStyleApplyer;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang.math.IntRange;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public final class ExcelViewerActivity extends Activity {

	/**
	 * Arrow buttons hidden at setup and shown again on touch.
	 */
	private static final int[] TRANSIENT_BUTTONS_ARROWS = new int[] {
			R.id.btn_arrow_up, R.id.btn_arrow_down, R.id.btn_arrow_left, R.id.btn_arrow_right };

	private TextView mCellId;
	private EditText mCellValue;
	protected PanelMode mPanelMode = PanelMode.NONE;
	private Date lastTouchEvent;
	private WorkbookAndroidView mWkbView;
	private ZoomControls mZoomControls;

	/**
	 * Filters document and displays result
	 */
	private void afterFiltersEdit(int resultCode) {
		ExcelViewerApplication app = getApp();
		List<IFilter> filters;
		Set<Integer> filteredRows = new HashSet<Integer>();
		// A result other than RESULT_OK loads only the checked filters. RESULT_OK loads all of
		// them.
		boolean onlyChecked = resultCode!=RESULT_OK;
		try {
			filters = ExcelFilter.loadFilters(app.getAppDefaultFilterFile(), onlyChecked);
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(14);
			return;
		}
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet()); 
		int maxRow = sheet.getLastRowNum();
		int maxCol = wkb.getMaxColIndex(sheet);
		SheetArea sheetArea = new SheetArea(0, maxRow, 0, maxCol);

		// do apply filters...
		for (IFilter filter : filters) {
			for(int r=sheetArea.getRowMin();r<=sheetArea.getRowMax();r++){
				if (filteredRows.contains(r))
					continue;
				
				// getRow returns null for a row that has no cells, and that null is passed to the
				// filter unchanged.
				Row row = sheet.getRow(r);
				if (!filter.isRowMatch(wkb, row)) {
					
					filteredRows.add(r);
				}
			}

		}
		wkb.setFilteredRows(filteredRows);
		// Scrolling goes back to the top-left before re-zooming, because the set of visible rows
		// has just changed.
		mWkbView.setX(0);
		mWkbView.setY(0);
		mWkbView.ajustZoom();

		// Visible rows over all rows. For example, if getNbRows gives 10 and 3 rows are filtered,
		// the toast reads "7 / 10".
		String msg = (sheetArea.getNbRows() - filteredRows.size()) + " / " + (sheetArea.getNbRows());		
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		refreshTitle();
	}
	
	private void afterFiltersEditAplyNone() {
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
		Button btnUp = (Button) findViewById(R.id.btn_arrow_up);
		Button btnDn = (Button) findViewById(R.id.btn_arrow_down);
		Button btnLf = (Button) findViewById(R.id.btn_arrow_left);
		Button btnRg = (Button) findViewById(R.id.btn_arrow_right);

		ExcelViewerApplication app = getApp();
		if (app.isShowNavButtons()) {
			this.setViewColor(btnUp);
			this.setViewColor(btnDn);
			this.setViewColor(btnLf);
			this.setViewColor(btnRg);

			btnUp.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Every arrow click and long click records the touch time.
					lastTouchEvent = new Date();
					mWkbView.moveScreenVertical(-1);
				}
			});
			// Header
			btnUp.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					lastTouchEvent = new Date();
					mWkbView.moveScreenVerticalTop();
					// Returning true consumes the long click, so no normal click follows it.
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
			// When navigation buttons are enabled, they start hidden until the first touch.
			this.changeViewsVisibility(View.INVISIBLE,
					TRANSIENT_BUTTONS_ARROWS);
		}

	}

	protected void doZoomIn() {
		// Zooming in always makes zooming out possible again.
		mZoomControls.setIsZoomOutEnabled(true);
		// Grows by 25%, capped at 5. For example, 4.5 becomes 5.625, which is clamped to 5 and
		// disables zoom-in.
		float newScale = mWkbView.getScaleFactor() * 1.25f;
		if (newScale > 5) {
			newScale = 5.0f;
			mZoomControls.setIsZoomInEnabled(false);
		}
		mWkbView.setScaleFactor(newScale);
		mWkbView.ajustZoom();
	}

	protected void doZoomOut() {
		mZoomControls.setIsZoomInEnabled(true);
		// Shrinks by 25%, floored at 0.25. For example, 0.3 becomes 0.225, which is clamped to
		// 0.25 and disables zoom-out.
		float newScale = mWkbView.getScaleFactor() * 0.75f;
		if (newScale < 0.25f) {
			newScale = 0.25f;
			mZoomControls.setIsZoomOutEnabled(false);
		}
		mWkbView.setScaleFactor(newScale);
		mWkbView.ajustZoom();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		ExcelViewerApplication app = getApp();
		// Every touch records its time and shows the zoom controls, the arrow buttons when
		// enabled, and any toolbar buttons not hidden by the edit-mode options.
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

	protected void doInsertCols(int nbToAdd) {
		ExcelViewerApplication app = getApp();
		app.setChanges(true);
		// The selected cell id is read from the hint of the cell-id field.
		String id = mCellId.getHint().toString();
		Cell c = app.findCellAt(id);

		try {
			// Columns are shifted at the selected cell's column. Changes are flagged before the
			// attempt.
			app.getInMemoryWorkbook().shiftColumns(app.getDisplayedSheet(), nbToAdd, c.getColumnIndex());
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(14);
		} finally {
			mWkbView.updateRowColDimensions();
			mWkbView.invalidate();
		}
	}

	protected void doInsertRows(int nbToAdd) {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
		// This is last minus first, not a count. For rows 0..89 it gives 89, so adding 11 makes
		// 100, which is over 99 and shows the upgrade suggestion.
		int nbRows = sheet.getLastRowNum() - sheet.getFirstRowNum();
		if(!app.isProVersion() && nbRows + nbToAdd > 99){
			app.suggestUpgradeToProVersion(R.string.free_limited_rows, this);
		} else if (!protectAgainsFilteredRowAndDisplayWarning()){
			
			app.setChanges(true);
			String id = mCellId.getHint().toString();
			Cell c = app.findCellAt(id);
	
			try {
				app.getInMemoryWorkbook().insertRows(app.getDisplayedSheet(), nbToAdd, c.getRowIndex());
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(14);
			} finally {
				mWkbView.updateRowColDimensions();
				mWkbView.invalidate();
			}
		}
	}

	protected void doAddCols(int nbToAdd) {
		ExcelViewerApplication app = getApp();
		app.setChanges(true);
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		try {
			wkb.addCols(app.getDisplayedSheet(), nbToAdd);
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(14);
		} finally {
			mWkbView.updateRowColDimensions();
			mWkbView.invalidate();
		}
	}

	protected void doAddRows(int nbToAdd) {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
		int nbRows = sheet.getLastRowNum() - sheet.getFirstRowNum();
		// Same free-version row limit as doInsertRows.
		if(!app.isProVersion() && nbRows + nbToAdd > 99){
			app.suggestUpgradeToProVersion(R.string.free_limited_rows, this);
		} else if (!protectAgainsFilteredRowAndDisplayWarning()){
			try {
				app.setChanges(true);
				wkb.addRows(app.getDisplayedSheet(), nbToAdd);
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(14);
			} finally {
				mWkbView.updateRowColDimensions();
				mWkbView.invalidate();
			}
		}
	}

	/**
	 * @return true if operation must be cancelled
	 */
	protected boolean protectAgainsFilteredRowAndDisplayWarning(){
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook wkb = app.getInMemoryWorkbook();
		if(!wkb.getFilteredRows().isEmpty()){
			Toast.makeText(this, getString(R.string.at_least_one_row_filtered_operation_cancelled), Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}
	
	protected void clipboardPaste() {
		ExcelViewerApplication app = getApp();
		if (!protectAgainsFilteredRowAndDisplayWarning()){
			
			try {
				String id = mCellId.getHint().toString();
				app.clipboardPaste(id);
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(14);
			}
			// Runs whether or not the paste succeeded.
			reEvaluateFormula();
		}
	}

	protected void clipboardPasteRows() {
		ExcelViewerApplication app = getApp();
		if (!protectAgainsFilteredRowAndDisplayWarning()){

			try {
				String id = mCellId.getHint().toString();
				app.clipboardPasteRows(id);
				// Unlike clipboardPaste, formulas are re-evaluated only when pasting rows
				// succeeded.
				reEvaluateFormula();
			} catch (Exception e) {
				app.setLastExceptionGui(e);
				showDialog(14);
			} finally {
				mWkbView.updateRowColDimensions();
				mWkbView.invalidate();
			}
		}
	}

	protected void clipboardPasteColumns() {
		// No filtered-row check is made here, unlike the row paste.
		ExcelViewerApplication app = getApp();
		try {
			String id = mCellId.getHint().toString();
			app.clipboardPasteColumns(id);
			reEvaluateFormula();
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(14);
		} finally {
			mWkbView.updateRowColDimensions();
			mWkbView.invalidate();
		}
	}

	protected void clipboardCopy() {
		android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		// A single cell copies its value alone. Otherwise the last selected range is copied as
		// tab-separated text.
		if (mPanelMode == PanelMode.SINGLE_CELL_EDIT)
			clipboard.setText(buildSelCellText());
		else
			clipboard.setText(buildRangeText().toString());
		Toast.makeText(this, R.string.clipboard_selection_copied,
				Toast.LENGTH_LONG).show();
	}

	/**
	 * Stores the row range on the application instead of the system clipboard. It is refused while
	 * rows are filtered.
	 */
	protected void clipboardCopyRows(){
		ExcelViewerApplication app = getApp();
		
		if (!protectAgainsFilteredRowAndDisplayWarning()){
			IntRange selectedRows;
			if (mPanelMode == PanelMode.SINGLE_CELL_EDIT){
				String id = mCellId.getHint().toString();
				Cell c = app.findCellAt(id);
				// A single cell selects just its own row, as a one-row range.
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
		for (int r = app.getLastRangeTopLeftCell().getRowIndex(); r <= app.getLastRangeBottomRightCell().getRowIndex(); r++) {
			// Filtered rows are skipped, so the copied text matches what is visible.
			if (filteredRows.contains(r))
				continue;
			row = sheet.getRow(r);
			for (int c = app.getLastRangeTopLeftCell().getColumnIndex(); c <= app.getLastRangeBottomRightCell().getColumnIndex(); c++) {
				cell = row.getCell(c);
				sb.append(wkb.getCellValue(cell));
				sb.append("\t");
			}
			sb.append(ExcelViewerApplication.LF);
		}
		return sb;
	}

	/**
	 * Pro only. Needs exactly one selected cell, and that cell must hold a formula.
	 */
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
		
		// This is the same source-cell slot that clipboardCopyStyle fills, so a later style copy
		// replaces this formula source and the other way round.
		app.setSourceCell(c);
		Toast.makeText(this, R.string.clipboard_cell_formula_copied,
				Toast.LENGTH_LONG).show();
	}
	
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
	
	protected void clipboardPasteStyle(){
		ExcelViewerApplication app = getApp();
		Cell c = app.getSourceCell();
		
		if (c == null) {
			Toast.makeText(this, R.string.clipboard_cell_style_copied_source_missing,
					Toast.LENGTH_LONG).show();
			return;
		}

		// Applies the source cell's whole style to the current cell or range. No filtered-row
		// check is made here.
		if (mPanelMode == PanelMode.SINGLE_CELL_EDIT)
			applyChangesForCell(new WholeStyleApplyer(c.getCellStyle()));
		else
			applyChangesForRange(new WholeStyleApplyer(c.getCellStyle()));
	}

	protected void clipboardPasteFormula() {
		ExcelViewerApplication app = getApp();
		Cell c = app.getSourceCell();
		
		if (c == null) {
			Toast.makeText(this, R.string.clipboard_cell_formula_copied_source_missing,
					Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!protectAgainsFilteredRowAndDisplayWarning()){
			
			try {
				// Changes are flagged before applying, so the flag stays set even if applying
				// throws.
				app.setChanges(true);
				
				if (mPanelMode == PanelMode.SINGLE_CELL_EDIT)
				{
					applyChangesForCell(new FormulaApplyer(), false);
					
					String id = mCellId.getHint().toString();
					Cell targetCell = app.findCellAt(id);
					// Shows the newly written formula in the editor for the single target cell.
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
				showDialog(14);
			}
		}
	}

	/** Apply format to cell or range... */
	public void doApplyFormat(String fmt, boolean isDate) {
		ExcelViewerApplication app = getApp();
		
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
			showDialog(14);
		}
	}

	protected void revert() {
		ExcelViewerApplication app = getApp();
		try {
			// Resets application state, then reloads the workbook from the intent that started
			// this activity, so unsaved edits are dropped.
			app.reset();
			app.reloadInMemoryWorkbook(getIntent());
			preparePanelMode(PanelMode.NONE);
			refreshTitle();
			// The view is re-initialised after the reload so it draws the new workbook.
			mWkbView.init(this);
			mWkbView.ajustZoom();
		} catch (Exception e) {
			app.setLastExceptionGui(e);
			showDialog(14);
		}

	}
    
}
