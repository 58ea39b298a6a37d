package com.gallania.viewer.excel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.ShadowProBuild;
import com.gallania.viewer.excel.Workbooks;

/** The editor runs in the pro build only, behind its licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProBuild.class, instrumentedPackages = "com.gallania.viewer.excel")
public class EditorTest {
    private File book;
    private ExcelViewerActivity eva;

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void open() throws Exception {
        book = Workbooks.twoSheets(new File(Environment.getExternalStorageDirectory(), "book.xls"));
        eva = Robolectric.buildActivity(ExcelViewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup().get();
        idle(200);
    }

    private void edit(String id, int type, String value) {
        eva.cellClicked(id);
        eva.findViewById(type).performClick();
        ((EditText) eva.findViewById(R.id.cell_value)).setText(value);
        ((Button) eva.findViewById(R.id.ok)).performClick();
        idle(200);
    }

    private Sheet saved() throws Exception {
        FileInputStream in = new FileInputStream(book);
        HSSFWorkbook wkb = new HSSFWorkbook(in);
        in.close();
        return wkb.getSheetAt(0);
    }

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
        shadowOf(eva).clickMenuItem(R.id.mnu_save);
        Sheet sheet = saved();
        assertEquals(15, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);
        assertEquals("B2*2", sheet.getRow(1).getCell(2).getCellFormula());
        assertEquals(30, sheet.getRow(1).getCell(2).getNumericCellValue(), 0);
        assertEquals(45, sheet.getRow(3).getCell(1).getNumericCellValue(), 0);
    }

    private void pick(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        idle(100);
    }

    @Test
    public void movingZoomingAndFreezingTheFirstRow() {
        WorkbookAndroidView sheetView = (WorkbookAndroidView) eva.findViewById(R.id.panelview);
        float scale = sheetView.getScaleFactor();
        eva.doZoomIn();
        assertEquals(scale * 1.25f, sheetView.getScaleFactor(), 0.001);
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
