package com.gallania.viewer.excel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

/** The editor's own jobs: open, move, freeze, edit, formulas, save, quit. */
public class EditorTest extends EditorSession {

    @Test
    public void theLicenceServerRefusesAndTheEditorSaysSo() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Application Not Licensed", String.valueOf(shadowOf(dialog).getTitle()));
    }

    @Test
    public void editedValuesAndFormulasAreSaved() throws Exception {
        edit("0_B_2", R.id.toggle_btn_type_numeric, "15");
        edit("0_C_2", R.id.toggle_btn_type_formula, "=B2*2");
        edit("0_C_3", R.id.toggle_btn_type_date_time, "2026-12-15");
        shadowOf(eva).clickMenuItem(R.id.mnu_save);
        Sheet sheet = saved();
        assertTrue(org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(sheet.getRow(2).getCell(2)));
        assertEquals(46371, sheet.getRow(2).getCell(2).getNumericCellValue(), 0);
        assertEquals(15, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);
        assertEquals("B2*2", sheet.getRow(1).getCell(2).getCellFormula());
        assertEquals(30, sheet.getRow(1).getCell(2).getNumericCellValue(), 0);
        assertEquals(45, sheet.getRow(3).getCell(1).getNumericCellValue(), 0);
    }

    @Test
    public void movingZoomingAndFreezingTheFirstRow() {
        WorkbookAndroidView sheetView = (WorkbookAndroidView) eva.findViewById(R.id.panelview);
        Sheet data = eva.getApp().getInMemoryWorkbook().getWorkbook().getSheetAt(0);
        for (int r = 4; r < 200; r++) {
            data.createRow(r).createCell(0).setCellValue(r);
        }
        float scale = sheetView.getScaleFactor();
        eva.doZoomIn();
        assertEquals(scale * 1.25f, sheetView.getScaleFactor(), 0.001);
        eva.findViewById(R.id.btn_arrow_down).performClick();
        assertTrue(sheetView.getYOffset() < 0);
        eva.findViewById(R.id.btn_arrow_up).performClick();
        assertEquals(0, sheetView.getYOffset());
        shadowOf(eva).clickMenuItem(R.id.mnu_freeze);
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
        Intent toFunctions = shadowOf(eva).getNextStartedActivity();
        ExcelFunctionsView functions = Robolectric.buildActivity(ExcelFunctionsView.class, toFunctions).setup().get();
        ((ExcelFunctionsView.JsInterface) shadowOf((WebView) functions.findViewById(R.id.webview)).getJavascriptInterface("JsInterface")).select("MAX");
        shadowOf(eva).receiveResult(toFunctions, Activity.RESULT_OK, shadowOf(functions).getResultIntent());
        assertTrue(((EditText) eva.findViewById(R.id.formula_cell_value)).getText().toString().contains("MAX("));
        ((EditText) eva.findViewById(R.id.formula_cell_value)).setText("MAX(B2:B3)");
        eva.findViewById(R.id.formula_ok).performClick();
        idle(200);
        shadowOf(eva).clickMenuItem(R.id.mnu_save);
        assertEquals(30, saved().getRow(2).getCell(2).getNumericCellValue(), 0);
    }

    @Test
    public void aMalformedNumberIsRefusedAndChangesNothing() throws Exception {
        edit("0_B_2", R.id.toggle_btn_type_numeric, "1.2.3");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(12, ((ExcelViewerApplication) eva.getApplication()).getInMemoryWorkbook().getWorkbook().getSheetAt(0).getRow(1).getCell(1).getNumericCellValue(), 0);
    }

    @Test
    public void quittingWithUnsavedChangesAsksFirst() {
        edit("0_B_2", R.id.toggle_btn_type_numeric, "15");
        shadowOf(eva).clickMenuItem(R.id.mnu_quit);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(eva.isFinishing());
    }
}
