/*
 * Exercises the macro list, macro editor and preview, help, settings, the formula error report and
 * the failure screen, all reached from the editor eva that EditorSession sets up. Each screen is
 * built from the intent the previous one started. A child's result code and intent are handed back
 * through the editor's receiveResult under the intent that opened it, and this is how a picked
 * macro gets run. Macros are plain .js files in external storage, listed by file name.
 */
package com.gallania.viewer.excel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.view.macros.MacroEditorActivity;
import com.gallania.viewer.excel.view.macros.MacroPreviewActivity;
import com.gallania.viewer.excel.view.macros.MacrosFileSelectorActivity;

/** Macros, help, settings and the formula error report, from the editor. */
public class MacrosHelpSettingsTest extends EditorSession {

    /**
     * Selects A1 before pressing the macro button. The started intent is passed out through the
     * one-slot array, so that the list's result can later be returned to the editor under that
     * same intent.
     */
    private MacrosFileSelectorActivity macros(Intent[] started) {
        eva.cellClicked("0_A_1");
        eva.findViewById(R.id.btn_macro).performClick();
        started[0] = shadowOf(eva).getNextStartedActivity();
        return Robolectric.buildActivity(MacrosFileSelectorActivity.class, started[0]).setup().get();
    }

    /**
     * Linear search by equality over the list items. Returns -1 when the name is absent.
     */
    private int position(MacrosFileSelectorActivity list, String name) {
        for (int i = 0; i < list.getListView().getCount(); i++) {
            if (name.equals(list.getListView().getItemAtPosition(i))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void aMacroIsWrittenPreviewedAndRun() throws Exception {
        Intent[] toMacros = new Intent[1];
        MacrosFileSelectorActivity list = macros(toMacros);
        shadowOf(list).clickMenuItem(R.id.mnu_create_new_macro);
        MacroEditorActivity editor = Robolectric.buildActivity(MacroEditorActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.box)).setText("sheet.getRow(0).getCell(0).setCellValue(\"done\");\n"
                + "cell = sheet.getRow(1).getCell(1);\ncell.setCellValue(cell.getNumericCellValue() * 2);\n");
        // Saving asks for confirmation. Only after the positive button and some idling does
        // macro.js exist with the typed source.
        shadowOf(editor).clickMenuItem(R.id.mnu_save);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        File macro = new File(Environment.getExternalStorageDirectory(), "macro.js");
        assertTrue(FileUtils.readFileToString(macro).contains("done"));

        // A fresh list is built so that it includes the new file.
        list = macros(toMacros);
        // RoboContextItem supplies the row position as menu info, so the preview acts on macro.js.
        list.onContextItemSelected(RoboContextItem.at(R.id.ctx_mnu_preview, position(list, "macro.js")));
        MacroPreviewActivity preview = Robolectric.buildActivity(MacroPreviewActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        String page = shadowOf((WebView) preview.findViewById(R.id.webview)).getLastLoadedUrl();
        // The preview loads a file: URL. Stripping the scheme gives the path of a page that must
        // contain the macro source.
        assertTrue(FileUtils.readFileToString(new File(page.substring("file:".length()))).contains("setCellValue(\"done\")"));

        shadowOf(list.getListView()).performItemClick(position(list, "macro.js"));
        // Returning the list's result runs the macro on the session sheet: A1 becomes "done" and
        // B2 is doubled, so its 12 becomes 24.
        shadowOf(eva).receiveResult(toMacros[0], shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        shadowOf(eva).clickMenuItem(R.id.mnu_save);
        Sheet sheet = saved();
        assertEquals("done", sheet.getRow(0).getCell(0).getStringCellValue());
        assertEquals(24, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);
    }

    @Test
    public void aMacroWithASyntaxErrorShowsTheAppsError() throws Exception {
        // The unparsable script is written straight to storage, bypassing the editor.
        FileUtils.writeStringToFile(new File(Environment.getExternalStorageDirectory(), "broken.js"), "sheet.getRow(0.getCell(;");
        Intent[] toMacros = new Intent[1];
        MacrosFileSelectorActivity list = macros(toMacros);
        shadowOf(list.getListView()).performItemClick(position(list, "broken.js"));
        shadowOf(eva).receiveResult(toMacros[0], shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        // Running it must show a dialog whose message names the script file.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains("broken.js"));
    }

    @Test
    public void theHelpPagesOpen() throws Exception {
        shadowOf(eva).clickMenuItem(R.id.mnu_help);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(eva).getNextStartedActivity()).setup().get();
        // Help opens the bundled index page. The loop only checks that each listed page exists and
        // that its first byte is above zero.
        assertEquals("file:///android_asset/help/index.html", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());
        for (String context : new String[] { "index", "file-selector", "macros", "charts", "faq" }) {
            assertTrue(context, eva.getAssets().open("help/" + context + ".html").read() > 0);
        }
    }

    @Test
    public void enterGoesWhereTheSettingsSay() throws Exception {
        shadowOf(eva).clickMenuItem(R.id.mnu_preferences);
        Intent toSettings = shadowOf(eva).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(ExcelViewerPreferences.class, toSettings).setup().get();
        // The preference is written while the settings screen is open. The editor then receives
        // RESULT_OK, as if settings had been closed.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("pref_enter_key_will_do", "Go_Right").commit();
        shadowOf(eva).receiveResult(toSettings, Activity.RESULT_OK, null);
        edit("0_A_2", R.id.toggle_btn_type_text, "Plums");
        // With Go_Right, committing text in A2 moves the selected cell to B2.
        assertEquals("B2", ((TextView) eva.findViewById(R.id.cell_id)).getText().toString());
    }

    @Test
    public void theErrorReportListsTheFailedFormulas() throws Exception {
        // Two failing formulas are entered, but only the division by zero is asserted, in the
        // report's Sheet!Cell: formula form.
        edit("0_C_1", R.id.toggle_btn_type_formula, "=1/0");
        edit("0_C_2", R.id.toggle_btn_type_formula, "=A1+");
        shadowOf(eva).clickMenuItem(R.id.mnu_formula_errors);
        ErrorsReportActivity report = Robolectric.buildActivity(ErrorsReportActivity.class, shadowOf(eva).getNextStartedActivity()).setup().get();
        String text = ((TextView) report.findViewById(R.id.text)).getText().toString();
        assertTrue(text, text.contains("Data!C1: =1/0"));
    }

    @Test
    public void aFailureIsMailedToThePublisherOnRequest() {
        // The failure screen shows the exception that was stored on the app object.
        eva.getApp().setLastException(new IllegalStateException("broken state"));
        ShowExceptionActivity screen = Robolectric.buildActivity(ShowExceptionActivity.class).setup().get();
        screen.findViewById(R.id.forward_to_publisher).performClick();
        Intent mail = shadowOf(screen).getNextStartedActivity();
        // Forwarding starts an ACTION_SEND intent. Its first recipient is checked, and its body
        // must contain the exception message.
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("infos@maker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("broken state"));
        // The FAQ button must start FaqActivity.
        screen.findViewById(R.id.see_faq).performClick();
        assertEquals(FaqActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
