package com.gallania.viewer.excel.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.view.applyer.FontBoldToggleApplyer;
import com.gallania.viewer.excel.view.applyer.FontItalicToggleApplyer;
import com.gallania.viewer.excel.view.applyer.ParagraphAlignApplyer;
import com.gallania.viewer.excel.view.applyer.WordWrapToggleApplyer;
import com.gallania.viewer.excel.view.chart.PickGraphTypeActivity;
import org.apache.poi.ss.usermodel.HorizontalAlignment;

/**
 * Excel viewer activity. Among others, it wires the click listeners of the
 * toolbar buttons to their actions (editing, formatting, clipboard, rows and
 * columns, macros and special features).
 */
public final class ExcelViewerActivity extends Activity
{	

	/**
	 * Its hint, not its text, carries the reference of the selected cell that the formatting
	 * buttons pass on.
	 */
	private TextView	mCellId;

	/**
	 * Starts as NONE. The delete buttons read it on each click to decide whether to confirm.
	 */
	protected PanelMode				mPanelMode						= PanelMode.NONE;

	/**
	 * Assigned outside prepareButtonEvents and must be non-null before it runs.
	 */
	private ImageButton				mBtnEditFormula;

	/**
	 * Assigned outside prepareButtonEvents and must be non-null before it runs.
	 */
	private ImageButton				mBtnEditFunctions;
	/**
	 * Wires every toolbar button to its action. Every id looked up here must exist in the current
	 * content view, because a missing id makes findViewById return null and the following
	 * setOnClickListener throws. mBtnEditFunctions and mBtnEditFormula are not looked up here, so
	 * they must already be assigned before this runs.
	 */
	private void prepareButtonEvents()
	{
		// Both locals are final so the anonymous listeners can capture them. One ViewHelper serves
		// every button, so all dialogs it opens share the same activity.
		final ExcelViewerApplication app = getApp();
		final ViewHelper viewHelper = new ViewHelper(this);
		// COMMON
		Button btnOk = (Button) this.findViewById(R.id.ok);
		btnOk.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				commitChanges();
			}
		});

		ImageButton btnSave = (ImageButton) this.findViewById(R.id.btn_save);
		btnSave.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Saves directly only when a workbook is held in memory. Otherwise dialog 2 is
				// shown instead.
				if (app.getInMemoryWorkbook() != null)
					ExcelViewerActivity.this.doSaveCurrentWorkbook();
				else
					ExcelViewerActivity.this
							.showDialog(2);

			}
		});

		ImageButton btnSaveRange = (ImageButton) this
				.findViewById(R.id.btn_save_range);
		btnSaveRange.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Behaves exactly like the plain save button. It does not limit saving to the
				// selected range.
				if (app.getInMemoryWorkbook() != null)
					ExcelViewerActivity.this.doSaveCurrentWorkbook();
				else
					ExcelViewerActivity.this
							.showDialog(2);

			}
		});

		ImageButton btnRangeSelection = (ImageButton) this
				.findViewById(R.id.btn_range_selection);
		btnRangeSelection.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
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
				// Cancelling a range selection returns to single-cell editing, not to NONE, so the
				// cell panel stays open.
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
				// The previous range is unselected before the mode switches to NONE, so no
				// highlighted range remains once the range panel closes.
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
				// The hint is read as the selected cell's reference and must be set before any
				// click, since toString on a null hint throws. It is loaded before the screen is
				// started, so whatever is loaded is in place when the screen opens.
				app.loadSelectedCellPreferencesFont(mCellId.getHint().toString());
				Intent i = new Intent(ExcelViewerActivity.this,
						OkCancelPreferences.class);
				i.putExtra("contentView_layout", R.xml.preferences_edit_font);
				// Request code 0 is shared with the range font button, so a result from either
				// screen is handled the same way.
				startActivityForResult(i, 0);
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
				// Request code 1 is shared by the single-cell and range foreground pickers. This
				// is an implicit action, so startActivityForResult throws
				// ActivityNotFoundException if no installed activity handles it.
				startActivityForResult(i, 1);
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
				startActivityForResult(i, 1);
			}
		});

		ImageButton btnEditDateFmt = (ImageButton) this
				.findViewById(R.id.btn_edit_format_date);
		btnEditDateFmt.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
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
				// The same applyer type as the single-cell button, but applied across the selected
				// range.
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
				// The single-cell and range buttons both call mergeUnmerge, so the current
				// selection decides what gets merged or unmerged.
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
				// Special insert is pro only. The free version is offered an upgrade instead.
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
				// Range bold and italic go through doApplyFontBold and doApplyFontItalic rather
				// than applyChangesForRange with a toggle applyer, unlike word wrap and alignment.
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
				// The range font screen is keyed by the same cell-reference hint and uses request
				// code 0, like the single-cell font button.
				app.loadSelectedCellPreferencesFont(mCellId.getHint().toString());
				Intent i = new Intent(ExcelViewerActivity.this,
						OkCancelPreferences.class);
				i.putExtra("contentView_layout", R.xml.preferences_edit_font);
				startActivityForResult(i, 0);
			}
		});

		mBtnEditFunctions.setOnClickListener(new OnClickListener() 
		{
		
			@Override
			public void onClick(View v) 
			{
				// Request code 2 here is a request code, unrelated to the dialog id 2 used by the
				// save buttons.
				startActivityForResult(new Intent(ExcelViewerActivity.this, ExcelFunctionsView.class), 2);
			}
		}
				
		);

		mBtnEditFormula.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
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
				// The single-cell alignment buttons pass the POI HorizontalAlignment to the
				// applyer. The range buttons below repeat the same three values through
				// applyChangesForRange.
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
				// Borders and fill use loadSelectedCellPreferences, not the font variant, keyed by
				// the same cell reference from the hint.
				app.loadSelectedCellPreferences(mCellId.getHint().toString());
				Intent i = new Intent(ExcelViewerActivity.this,
						OkCancelPreferences.class);
				i.putExtra("contentView_layout",
						R.xml.preferences_edit_borders_styles);
				// Request code 4 (border styles) is distinct from 3 (borders layout), although
				// both open OkCancelPreferences, so results can be told apart by code alone.
				startActivityForResult(i, 4);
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
				// Request code 5 is shared by the single-cell and range background pickers. As
				// with the foreground picker, the implicit action must resolve to an installed
				// activity.
				startActivityForResult(i, 5);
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
				startActivityForResult(i, 3);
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
				startActivityForResult(i, 4);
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
				startActivityForResult(i, 5);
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
				startActivityForResult(i, 3);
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
				// Width is an int and height is a float, matching the types that
				// confirmColumnWidth and confirmRowHeight take. In both edit modes only the first
				// selected column or row supplies the value shown.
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
				// The pro version lets the user choose the kind of delete. The free version asks
				// for confirmation only for a range in RANGE_CELLS_EDIT mode and clears a single
				// cell's values at once without asking. mPanelMode is read at click time, not when
				// the listener is wired.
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
				// Auto sum needs a range. In the pro version this single-cell button only shows a
				// hint to select a range, and it never sums anything.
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
				// Request code 7 identifies the graph type picker's result.
				startActivityForResult(i, 7);				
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
					// Same branching as the single-cell delete button, so both buttons stay in
					// step.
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
				// Rows and columns can be added at the end or inserted. Each case has its own
				// confirmation dialog.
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
				viewHelper.confirmNbRowsToinsert();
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


		// Runs after all listeners are attached, so the visibility of each button can be adjusted
		// once its wiring is complete.
		showOrHideButtonsFeatures();
	}
}
