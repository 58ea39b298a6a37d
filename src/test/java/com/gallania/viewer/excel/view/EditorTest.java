/*
 * Drives the editor from EditorSession's open workbook through its main jobs. Each job is checked
 * on the views, on the in-memory workbook or on the file the Save menu writes. Edits go through
 * the one-cell panel by cell id, menu items are clicked on the activity's shadow, and started
 * screens are built by hand with their results fed back. Some tests add rows or cells straight
 * into the in-memory POI sheet and then make the view lay out again before acting. One test opens
 * a second workbook in its own activity to show that each activity evaluates its own file.
 */
package com.gallania.viewer.excel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.Workbooks;

/** The editor's own jobs: open, move, freeze, edit, formulas, save, quit. */
public class EditorTest extends EditorSession {

    @Test
    public void theLicenceServerRefusesAndTheEditorSaysSo() {
        // Reads only the latest dialog, so any dialog shown after the licence answer during open
        // would be read instead.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Application Not Licensed", String.valueOf(shadowOf(dialog).getTitle()));
    }

    @Test
    public void editedValuesAndFormulasAreSaved() throws Exception {
        edit("0_B_2", R.id.toggle_btn_type_numeric, "15");
        edit("0_C_2", R.id.toggle_btn_type_formula, "=B2*2");
        edit("0_C_3", R.id.toggle_btn_type_date_time, "2026-12-15");
        edit("0_D_1", R.id.toggle_btn_type_numeric, "5");
        shadowOf(eva).clickMenuItem(R.id.mnu_save);
        Sheet sheet = saved();
        // D1 got a number, so it is saved right-aligned, while untouched A1 keeps general
        // alignment.
        assertEquals(CellStyle.ALIGN_RIGHT, sheet.getRow(0).getCell(3).getCellStyle().getAlignment());
        assertEquals(CellStyle.ALIGN_GENERAL, sheet.getRow(0).getCell(0).getCellStyle().getAlignment());
        // The typed date is saved as a date-formatted numeric cell whose day serial reads back as
        // 46371.
        assertTrue(org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(sheet.getRow(2).getCell(2)));
        assertEquals(46371, sheet.getRow(2).getCell(2).getNumericCellValue(), 0);
        assertEquals(15, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);
        // The formula is saved without its leading '=', together with its computed value, 15 * 2 =
        // 30.
        assertEquals("B2*2", sheet.getRow(1).getCell(2).getCellFormula());
        assertEquals(30, sheet.getRow(1).getCell(2).getNumericCellValue(), 0);
        // 45 is the new 15 in B2 plus the 30 in B3, so B4 was recomputed from the edit before
        // saving.
        assertEquals(45, sheet.getRow(3).getCell(1).getNumericCellValue(), 0);
    }

    @Test
    public void movingZoomingAndFreezingTheFirstRow() {
        WorkbookAndroidView sheetView = (WorkbookAndroidView) eva.findViewById(R.id.panelview);
        Sheet data = eva.getApp().getInMemoryWorkbook().getWorkbook().getSheetAt(0);
        // Adds rows 4 to 199 so the sheet is tall enough for the down arrow to scroll.
        for (int r = 4; r < 200; r++) {
            data.createRow(r).createCell(0).setCellValue(r);
        }
        float scale = sheetView.getScaleFactor();
        eva.doZoomIn();
        // One zoom-in step multiplies the scale by 1.25, so 1.0 becomes 1.25.
        assertEquals(scale * 1.25f, sheetView.getScaleFactor(), 0.001);
        eva.findViewById(R.id.btn_arrow_down).performClick();
        // Scrolling down shifts the drawing up, so the y offset goes negative, and one step back
        // up returns it to exactly 0.
        assertTrue(sheetView.getYOffset() < 0);
        eva.findViewById(R.id.btn_arrow_up).performClick();
        assertEquals(0, sheetView.getYOffset());
        shadowOf(eva).clickMenuItem(R.id.mnu_freeze);
        // Item 1 of the freeze dialog freezes the first row, which the view keeps as row index 0.
        pick(1);
        assertEquals(0, sheetView.getRowToFreeze());
    }

    @Test
    public void aFormulaIsBuiltWithThePanelAndTheFunctionList() throws Exception {
        eva.cellClicked("0_C_3");
        eva.findViewById(R.id.toggle_btn_type_formula).performClick();
        assertEquals(View.VISIBLE, eva.findViewById(R.id.btn_edit_formula).getVisibility());
        eva.findViewById(R.id.btn_edit_formula).performClick();
        eva.findViewById(R.id.formula_fonctions).performClick();
        // The function list runs as its own activity; its JsInterface is called directly, as the
        // page's script would call it, to pick MAX.
        Intent toFunctions = shadowOf(eva).getNextStartedActivity();
        ExcelFunctionsView functions = Robolectric.buildActivity(ExcelFunctionsView.class, toFunctions).setup().get();
        ((ExcelFunctionsView.JsInterface) shadowOf((WebView) functions.findViewById(R.id.webview)).getJavascriptInterface("JsInterface")).select("MAX");
        // Returning the list's result puts MAX( into the formula field; the test then replaces the
        // field with a whole formula.
        shadowOf(eva).receiveResult(toFunctions, Activity.RESULT_OK, shadowOf(functions).getResultIntent());
        assertTrue(((EditText) eva.findViewById(R.id.formula_cell_value)).getText().toString().contains("MAX("));
        ((EditText) eva.findViewById(R.id.formula_cell_value)).setText("MAX(B2:B3)");
        eva.findViewById(R.id.formula_ok).performClick();
        idle(200);
        shadowOf(eva).clickMenuItem(R.id.mnu_save);
        // MAX over B2 = 12 and B3 = 30 gives 30, saved in C3.
        assertEquals(30, saved().getRow(2).getCell(2).getNumericCellValue(), 0);
    }

    @Test
    public void aMalformedNumberIsRefusedAndChangesNothing() throws Exception {
        // "1.2.3" does not parse as a number, so an error dialog shows and B2 keeps the workbook's
        // 12.
        edit("0_B_2", R.id.toggle_btn_type_numeric, "1.2.3");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(12, ((ExcelViewerApplication) eva.getApplication()).getInMemoryWorkbook().getWorkbook().getSheetAt(0).getRow(1).getCell(1).getNumericCellValue(), 0);
        // Dismissed so that a showing latest dialog below can only come from the second edit.
        ShadowDialog.getLatestDialog().dismiss();
        // A lone minus sign is refused too, and A2 keeps its text.
        edit("0_A_2", R.id.toggle_btn_type_numeric, "-");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Apples", eva.getApp().getInMemoryWorkbook().getWorkbook().getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
    }

    @Test
    public void quittingWithUnsavedChangesAsksFirst() {
        // One unsaved edit is enough for Quit to ask before closing, and the activity is not
        // finishing while the question shows.
        edit("0_B_2", R.id.toggle_btn_type_numeric, "15");
        shadowOf(eva).clickMenuItem(R.id.mnu_quit);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(eva.isFinishing());
    }

    /** A finger tap at the centre of a drawn cell, through the window, as the user's finger gives it. */
    private String fingerTap(String ref) {
        WorkbookAndroidView view = (WorkbookAndroidView) eva.findViewById(R.id.panelview);
        // The drawer and its column widths come from the private fields mWkbDrawer and mColWidths
        // by reflection, so renaming either field breaks this helper.
        AndroidWkbDrawer drawer = org.robolectric.util.ReflectionHelpers.getField(view, "mWkbDrawer");
        java.util.List<Integer> widths = org.robolectric.util.ReflectionHelpers.getField(drawer, "mColWidths");
        CellReference cell = new CellReference(ref);
        // x is the row-header width, plus the widths of every column left of the cell, plus half
        // its own width; with a 40 px header and 100 px columns, C3 gives 40 + 200 + 50 = 290.
        int x = drawer.getRowsRefWidth() + widths.get(cell.getCol()) / 2;
        for (int c = 0; c < cell.getCol(); c++) {
            x += widths.get(c);
        }
        // y is built the same way, from the grid header height and the row heights.
        int y = drawer.getGridRefHeight() + drawer.getRowHeight(cell.getRow()) / 2;
        for (int r = 0; r < cell.getRow(); r++) {
            y += drawer.getRowHeight(r);
        }
        int[] at = new int[2];
        // Offsets by the view's screen position, because the events enter through the activity and
        // are routed to the view from there.
        view.getLocationOnScreen(at);
        long now = android.os.SystemClock.uptimeMillis();
        eva.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
        // The up event comes 50 ms after the down, at the same point, so it reads as a short tap.
        eva.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Returns the editor's cell label, which the caller compares with the ref, such as B2.
        return ((TextView) eva.findViewById(R.id.cell_id)).getText().toString();
    }

    @Test
    @Config(qualifiers = "w600dp-h800dp")
    public void aTapOpensTheCellUnderTheFinger() {
        Sheet data = eva.getApp().getInMemoryWorkbook().getWorkbook().getSheetAt(0);
        data.createRow(4).createCell(0).setCellValue("five");
        data.getRow(2).createCell(2).setCellValue("c3");
        eva.doZoomOut(); // lays the sheet out again with its new cells
        // B2, C3 and A5 differ in both row and column, so an error in either sum shows up.
        for (String ref : new String[] { "B2", "C3", "A5" }) {
            assertEquals(ref, fingerTap(ref));
        }
    }

    @Test
    public void theWorkbookOpenedIsTheOneEvaluated() throws Exception {
        HSSFWorkbook wkb = new HSSFWorkbook();
        // Row 0 of sheet Errors holds 1 and 0, so both formulas below divide by zero.
        Workbooks.row(wkb.createSheet("Errors"), 0, 1d, 0d);
        wkb.getSheetAt(0).getRow(0).createCell(2).setCellFormula("1/0");
        wkb.getSheetAt(0).getRow(0).createCell(3).setCellFormula("A1/B1");
        File errors = Workbooks.write(wkb, new File(book.getParentFile(), "errors.xls"));
        ExcelViewerActivity opened = Robolectric.buildActivity(ExcelViewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(errors))).setup().get();
        idle(200);
        shadowOf(opened).clickMenuItem(R.id.mnu_formula_errors);
        // The report screen is built from the intent the menu started and lists each failing cell
        // as sheet!ref: =formula.
        ErrorsReportActivity report = Robolectric.buildActivity(ErrorsReportActivity.class, shadowOf(opened).getNextStartedActivity()).setup().get();
        String text = ((TextView) report.findViewById(R.id.text)).getText().toString();
        assertTrue(text, text.contains("Errors!C1: =1/0") && text.contains("Errors!D1: =A1/B1"));

        // The workbook opened second has no errors, so a report carried over from the first
        // activity would fail here.
        ExcelViewerActivity clean = Robolectric.buildActivity(ExcelViewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup().get();
        idle(200);
        shadowOf(clean).clickMenuItem(R.id.mnu_formula_errors);
        assertEquals(clean.getString(R.string.no_error_to_report), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anOpenEditPanelOutlivesARotation() {
        // A separate controller is kept so this activity's state can be saved.
        org.robolectric.android.controller.ActivityController<ExcelViewerActivity> shown = Robolectric.buildActivity(ExcelViewerActivity.class, eva.getIntent()).setup();
        idle(200);
        shown.get().cellClicked("0_A_2");
        android.os.Bundle state = new android.os.Bundle();
        // Saving state while the one-cell panel is open and rebuilding from that bundle plays the
        // part of a rotation.
        shown.saveInstanceState(state);
        ExcelViewerActivity rotated = Robolectric.buildActivity(ExcelViewerActivity.class, eva.getIntent()).setup(state).get();
        idle(200);
        assertEquals(View.VISIBLE, rotated.findViewById(R.id.edit_panel_one_cell).getVisibility());
    }

    @Test
    public void withNoWorkbookTheEditorSaysSoAndKeepsNoState() {
        // With no workbook in the app, the menu item shows the not-available message instead of
        // acting.
        eva.getApp().setInMemoryWorkbook(null);
        shadowOf(eva).clickMenuItem(R.id.mnu_clear_unlocked_cells);
        assertEquals(eva.getString(R.string.feature_mode_not_available),
                String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // An activity started with an empty intent must also save its state without throwing;
        // nothing else is checked.
        Robolectric.buildActivity(ExcelViewerActivity.class, new Intent()).setup().saveInstanceState(new android.os.Bundle());
    }
}
