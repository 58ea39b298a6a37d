/*
 * Drives the workbook viewer end to end under Robolectric, from each way a file reaches it to the
 * .xls saved afterwards. The launcher list, its context menu, a home-screen shortcut and a content
 * URI shared by another app each yield an intent. openInOldViewer walks that intent through
 * ExcelViewerActivity, which forwards and finishes, into ExcelToHtmlViewActivity, runs the
 * conversion service, and polls the main looper until a sheet page loads or the viewer finishes.
 * Tests then read that page through shownPage, or edit cells through the page's JavaScript
 * interface and the viewer's buttons and dialogs, save, and reopen the file with POI to check it.
 */
package com.gallania.viewer.excel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.ExcelViewerService;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.ShadowProBuild;
import com.gallania.viewer.excel.Workbooks;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    /** Starts what the screen asked for, as Android would, and runs the service's conversion. */
    static ExcelToHtmlViewActivity openInOldViewer(Intent viewerIntent) throws Exception {
        // Android runs no more of the lifecycle of an activity that finishes in onCreate
        ExcelViewerActivity eva = Robolectric.buildActivity(ExcelViewerActivity.class, viewerIntent).create().get();
        // This intent names the HTML viewer and is passed on unchanged, so extras set earlier,
        // such as FastConverter for fast open, reach the viewer.
        Intent toOld = shadowOf(eva).getNextStartedActivity();
        assertEquals(ExcelToHtmlViewActivity.class.getName(), toOld.getComponent().getClassName());
        assertTrue(eva.isFinishing());

        // setup() runs create, start and resume, during which the viewer asks for
        // ExcelViewerService; Robolectric only records that request, so the next line builds the
        // service and delivers the intent by hand.
        ExcelToHtmlViewActivity old = Robolectric.buildActivity(ExcelToHtmlViewActivity.class, toOld).setup().get();
        Intent service = shadowOf(old).getNextStartedService();
        Robolectric.buildService(ExcelViewerService.class, service).create().startCommand(0, 1);
        WebView web = (WebView) old.findViewById(R.id.webview);
        // At most 300 rounds of 50 ms, about 15 s, and each round idles the main looper so work
        // queued for it runs. The loop stops once the URL names a sheet_ page or the viewer
        // finishes, as it does on a conversion error; String.valueOf turns the null URL before any
        // load into "null". On timeout it returns anyway, and the caller's asserts fail.
        for (int i = 0; i < 300 && !String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("sheet_") && !old.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return old;
    }

    static String shownPage(ExcelToHtmlViewActivity old) throws Exception {
        String url = shadowOf((WebView) old.findViewById(R.id.webview)).getLastLoadedUrl();
        return FileUtils.readFileToString(new File(url.substring("file:///".length())));
    }

    /**
     * Workbooks written here are what FileSelectorActivity lists, as the first test checks with
     * other.xls.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * Compares each adapter item to name with equals, so items must be bare file names; -1 means
     * absent, which the delete test asserts.
     */
    private static int position(FileSelectorActivity fsa, String name) {
        ListView list = fsa.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A fresh selector, so its list shows files written just before; the caller reads the viewer
     * intent from its next started activity.
     */
    private static FileSelectorActivity tap(String name) {
        FileSelectorActivity fsa = Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
        shadowOf(fsa.getListView()).performItemClick(position(fsa, name));
        return fsa;
    }

    /**
     * Tests call onContextItemSelected without a long press, so this item supplies the
     * AdapterContextMenuInfo the activity takes the row from: no target view, and position used as
     * both position and id.
     */
    private static MenuItem contextItem(int id, final int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    @Test
    public void theLauncherListsTheWorkbooksAndOpensTheTappedOne() throws Exception {
        Workbooks.twoSheets(new File(root, "book.xls"));
        Workbooks.twoSheets(new File(root, "other.xls"));

        FileSelectorActivity fsa = Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
        assertTrue(position(fsa, "other.xls") >= 0);
        shadowOf(fsa.getListView()).performItemClick(position(fsa, "book.xls"));

        ExcelToHtmlViewActivity old = openInOldViewer(shadowOf(fsa).getNextStartedActivity());
        String page = shownPage(old);
        // Apples, Pears and 42 are what the first sheet from Workbooks.twoSheets should show; the
        // message argument prints the page on failure.
        assertTrue(page, page.contains("Apples") && page.contains("Pears") && page.contains("42"));
        assertTrue(((ExcelViewerApplication) old.getApplication()).getInMemoryWorkbook() != null);
    }

    @Test
    public void aFileThatIsNoWorkbookEndsInTheErrorScreen() throws Exception {
        // Text under an .xls name makes the conversion fail: the viewer starts
        // ShowExceptionActivity and finishes, which is the other way out of the polling loop.
        FileUtils.writeStringToFile(new File(root, "notes.xls"), "not a workbook");
        ExcelToHtmlViewActivity old = openInOldViewer(shadowOf(tap("notes.xls")).getNextStartedActivity());
        assertEquals(ShowExceptionActivity.class.getName(), shadowOf(old).getNextStartedActivity().getComponent().getClassName());
        assertTrue(old.isFinishing());
    }

    @Test
    public void quittingTheViewerClosesTheLauncher() throws Exception {
        Workbooks.twoSheets(new File(root, "book.xls"));
        FileSelectorActivity fsa = tap("book.xls");
        Intent toViewer = shadowOf(fsa).getNextStartedActivity();
        ExcelToHtmlViewActivity old = openInOldViewer(toViewer);
        shadowOf(old).clickMenuItem(R.id.mnu_quit);
        assertTrue(old.isFinishing());
        // the viewer answers in place of the editor that handed the file on
        shadowOf(fsa).receiveResult(toViewer, shadowOf(old).getResultCode(), shadowOf(old).getResultIntent());
        assertTrue(fsa.isFinishing());
    }

    @Test
    public void fastOpenAsksTheServiceForTheFastConverter() throws Exception {
        HSSFWorkbook wkb = new HSSFWorkbook();
        Sheet sheet = wkb.createSheet("Long");
        // 100 rows labelled row1. to row100.; the trailing dot keeps one label from being found
        // inside another, so a check for row10. cannot match row100.
        for (int r = 0; r < 100; r++) {
            Workbooks.row(sheet, r, "row" + (r + 1) + ".");
        }
        Workbooks.write(wkb, new File(root, "book.xls"));
        FileSelectorActivity fsa = Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
        fsa.onContextItemSelected(contextItem(R.id.ctx_mnu_fast_open, position(fsa, "book.xls")));
        ExcelToHtmlViewActivity old = openInOldViewer(shadowOf(fsa).getNextStartedActivity());
        assertEquals("TRUE", old.getIntent().getStringExtra("FastConverter"));
        // the user follows the "next" link from the first page to the last
        File page = new File(shadowOf((WebView) old.findViewById(R.id.webview)).getLastLoadedUrl().substring("file:///".length()));
        // Pages 1 to 3 each show p / 4 and a link whose text is the escaped > sign; its href,
        // relative to the current page's folder, names the next page.
        for (int p = 1; p < 4; p++) {
            String html = FileUtils.readFileToString(page);
            assertTrue(html, html.contains(p + " / 4"));
            java.util.regex.Matcher next = java.util.regex.Pattern.compile("href=\"([^\"]+)\">&gt;</a>").matcher(html);
            assertTrue(next.find());
            page = new File(page.getParentFile(), next.group(1));
        }
        String last = FileUtils.readFileToString(page);
        // The last page has row100. but not row90., so it starts after row 90; a split of 30, 30,
        // 30 and 10 rows, for example, would pass.
        assertTrue(last, last.contains("4 / 4") && last.contains("row100.") && !last.contains("row90."));
    }

    @Test
    public void filesAreRenamedAndDeletedFromTheList() throws Exception {
        Workbooks.twoSheets(new File(root, "book.xls"));
        FileSelectorActivity fsa = Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
        // Rename shows a dialog whose view is the EditText; idling after OK lets the work the
        // click posted to the main looper finish before the file is checked.
        fsa.onContextItemSelected(contextItem(R.id.ctx_mnu_rename, position(fsa, "book.xls")));
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("sales.xls");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(root, "sales.xls").exists());

        fsa.onContextItemSelected(contextItem(R.id.ctx_mnu_delete, position(fsa, "sales.xls")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(root, "sales.xls").exists());
        // After the confirmed delete the file is gone and position gives -1, so the list was
        // refreshed as well.
        assertEquals(-1, position(fsa, "sales.xls"));
    }

    @Test
    public void aShortcutOpensTheChosenWorkbook() throws Exception {
        Workbooks.twoSheets(new File(root, "book.xls"));
        // In shortcut mode a tap asks for confirmation instead of opening; OK sets the result,
        // with a launch intent under EXTRA_SHORTCUT_INTENT and the file name as label, and that
        // launch intent must then open the workbook.
        FileSelectorActivity fsa = Robolectric.buildActivity(FileSelectorActivity.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
        shadowOf(fsa.getListView()).performItemClick(position(fsa, "book.xls"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent shortcut = shadowOf(fsa).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("book.xls", shadowOf(fsa).getResultIntent().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertTrue(shownPage(openInOldViewer(shortcut)).contains("Pears"));
    }

    @Test
    public void theHtmlViewerEditsACellThroughThePageAndSaves() throws Exception {
        File book = Workbooks.twoSheets(new File(root, "book.xls"));
        ExcelToHtmlViewActivity old = openInOldViewer(shadowOf(tap("book.xls")).getNextStartedActivity());
        WebView web = (WebView) old.findViewById(R.id.webview);
        ((ExcelToHtmlViewActivity.EditCellContent) shadowOf(web).getJavascriptInterface("EditCellInterface")).editCell("0_B_2");
        shadowOf(Looper.getMainLooper()).idle();
        // Numeric mode makes the typed 20 be stored as a number, which getNumericCellValue needs.
        old.findViewById(R.id.toggle_btn_type_numeric).performClick();
        ((EditText) old.findViewById(R.id.cell_value)).setText("20");
        old.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        shadowOf(old).clickMenuItem(R.id.mnu_save);
        FileInputStream in = new FileInputStream(book);
        HSSFWorkbook saved = new HSSFWorkbook(in);
        in.close();
        assertEquals(20, saved.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue(), 0);
        // Going by the column test, B4 holds SUM(B2:B3), so 50 means the sum was worked out again:
        // the new 20 plus the 30 that, with the old 12, gave the 42 the first test finds.
        assertEquals(50, saved.getSheetAt(0).getRow(3).getCell(1).getNumericCellValue(), 0);
    }

    @Test
    public void theFreeBuildRefusesRowsPastItsLimit() throws Exception {
        HSSFWorkbook wkb = new HSSFWorkbook();
        Sheet sheet = wkb.createSheet("Long");
        // No ShadowProBuild here, so the free build runs; rows 0 to 96 make getLastRowNum 96
        // before the edit.
        for (int r = 0; r < 97; r++) {
            Workbooks.row(sheet, r, "row " + r);
        }
        Workbooks.write(wkb, new File(root, "long.xls"));
        ExcelToHtmlViewActivity old = openInOldViewer(shadowOf(tap("long.xls")).getNextStartedActivity());
        ((ExcelToHtmlViewActivity.EditCellContent) shadowOf((WebView) old.findViewById(R.id.webview)).getJavascriptInterface("EditCellInterface")).editCell("0_A_5");
        shadowOf(Looper.getMainLooper()).idle();
        // Insert rows from A5 with the fourth option; the free build shows free_limited_rows
        // instead, and a last row still at 96 proves nothing was inserted.
        old.findViewById(R.id.btn_edit_mode_insert_rows).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(old.getString(R.string.free_limited_rows), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(96, ((ExcelViewerApplication) old.getApplication()).getInMemoryWorkbook().getWorkbook().getSheetAt(0).getLastRowNum());
    }

    @Test
    public void aWorkbookSharedByAnotherAppIsCopiedAndShown() throws Exception {
        // The content resolver serves this URI from a workbook in a temp file, so the app gets the
        // data only through the URI and, as asserted below, must copy it.
        Uri shared = Uri.parse("content://org.example.mail/attachments/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(shared,
                new FileInputStream(Workbooks.twoSheets(tmpFile())));
        ExcelToHtmlViewActivity old = openInOldViewer(new Intent(Intent.ACTION_VIEW, shared).setClass(RuntimeEnvironment.getApplication(), ExcelViewerActivity.class));
        assertTrue(shownPage(old).contains("Apples"));
        File[] copies = new File(root, "E-Cell/Temp").listFiles((dir, name) -> name.startsWith("E-cell") && name.endsWith(".xls"));
        assertEquals(1, copies.length);
    }

    private File tmpFile() throws Exception {
        return File.createTempFile("shared", ".xls");
    }

    @Test
    @Config(shadows = ShadowProBuild.class, instrumentedPackages = "com.gallania.viewer.excel")
    public void theHtmlViewerSwitchesSheetsFromItsList() throws Exception {
        // Only this test runs with ShadowProBuild, which instrumentedPackages lets shadow the
        // app's own classes; the preference selects the old viewer.
        Workbooks.twoSheets(new File(root, "book.xls"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_old_viewer", true).commit();
        ExcelToHtmlViewActivity old = openInOldViewer(shadowOf(tap("book.xls")).getNextStartedActivity());
        shadowOf(old).clickMenuItem(R.id.mnu_worksheet);
        // Item 1 is the second sheet; its page is awaited like the first one, for at most 100
        // rounds of 50 ms, until the URL names sheet_1.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        WebView web = (WebView) old.findViewById(R.id.webview);
        for (int i = 0; i < 100 && !String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("sheet_1"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(shownPage(old).contains("second"));
    }

    @Test
    public void theFreeBuildShowsOnlyTheFirstSheet() throws Exception {
        Workbooks.twoSheets(new File(root, "book.xls"));
        ExcelToHtmlViewActivity old = openInOldViewer(shadowOf(tap("book.xls")).getNextStartedActivity());
        // In the free build only the first sheet is converted: the second sheet's entry keeps a
        // null file name, and the worksheet menu shows a message instead of a list.
        assertEquals(null, ((ExcelViewerApplication) old.getApplication()).getWkbConvertionInfos().getSheets().get(1).getFileName());
        shadowOf(old).clickMenuItem(R.id.mnu_worksheet);
        assertEquals(old.getString(R.string.worksheet_selection_free), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void theHtmlViewerInsertsColumnsAndCopiesRowsThroughItsDialogs() throws Exception {
        File book = Workbooks.twoSheets(new File(root, "book.xls"));
        ExcelToHtmlViewActivity old = openInOldViewer(shadowOf(tap("book.xls")).getNextStartedActivity());
        ExcelToHtmlViewActivity.EditCellContent page = (ExcelToHtmlViewActivity.EditCellContent) shadowOf((WebView) old.findViewById(R.id.webview))
                .getJavascriptInterface("EditCellInterface");
        // Inserting a column at B2 shifts B right, so the old 12 lands in C2 and B4's sum becomes
        // SUM(C2:C3) in C4, as asserted below.
        page.editCell("0_B_2");
        shadowOf(Looper.getMainLooper()).idle();
        old.findViewById(R.id.btn_edit_mode_insert_cols).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // the page is written again behind a progress dialog; the user waits for it
        for (int i = 0; i < 100 && ShadowAlertDialog.getLatestAlertDialog().isShowing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Cell ids keep the sheet_column_row form after the page is rewritten; A2 is copied and
        // then pasted at A6, each with option 1.
        page.editCell("0_A_2");
        shadowOf(Looper.getMainLooper()).idle();
        old.findViewById(R.id.btn_edit_mode_clipboard_copy).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        page.editCell("0_A_6");
        shadowOf(Looper.getMainLooper()).idle();
        old.findViewById(R.id.btn_edit_mode_clipboard_paste).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(old).clickMenuItem(R.id.mnu_save);
        FileInputStream in = new FileInputStream(book);
        Sheet sheet = new HSSFWorkbook(in).getSheetAt(0);
        in.close();
        assertEquals(12, sheet.getRow(1).getCell(2).getNumericCellValue(), 0);
        assertEquals("SUM(C2:C3)", sheet.getRow(3).getCell(2).getCellFormula());
        assertEquals("Apples", sheet.getRow(5).getCell(0).getStringCellValue());
    }

    @Test
    public void theHtmlViewerFormatsACell() throws Exception {
        File book = Workbooks.twoSheets(new File(root, "book.xls"));
        ExcelToHtmlViewActivity old = openInOldViewer(shadowOf(tap("book.xls")).getNextStartedActivity());
        ((ExcelToHtmlViewActivity.EditCellContent) shadowOf((WebView) old.findViewById(R.id.webview)).getJavascriptInterface("EditCellInterface"))
                .editCell("0_B_2");
        shadowOf(Looper.getMainLooper()).idle();
        // Bold, the numeric format's second option and center alignment on B2; the save must keep
        // that format as 0.00.
        old.findViewById(R.id.btn_edit_mode_font_bold).performClick();
        old.findViewById(R.id.btn_edit_format_numeric).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        old.findViewById(R.id.btn_edit_mode_align_center).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(old).clickMenuItem(R.id.mnu_save);
        FileInputStream in = new FileInputStream(book);
        HSSFWorkbook saved = new HSSFWorkbook(in);
        in.close();
        org.apache.poi.ss.usermodel.CellStyle style = saved.getSheetAt(0).getRow(1).getCell(1).getCellStyle();
        assertEquals(org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_BOLD, saved.getFontAt(style.getFontIndex()).getBoldweight());
        assertEquals("0.00", style.getDataFormatString());
        assertEquals(org.apache.poi.ss.usermodel.CellStyle.ALIGN_CENTER, style.getAlignment());
    }

    @Test
    public void theHtmlViewerKeepsOddTextAsTypedAndFormatsARangeOverAnEmptyRow() throws Exception {
        HSSFWorkbook wkb = new HSSFWorkbook();
        Workbooks.row(wkb.createSheet("Flags"), 0, "Paid", 1d);
        wkb.getSheetAt(0).getRow(0).getCell(1).setCellValue(true);
        Workbooks.row(wkb.getSheetAt(0), 2, "Due", 3d);
        File book = Workbooks.write(wkb, new File(root, "flags.xls"));
        ExcelToHtmlViewActivity old = openInOldViewer(shadowOf(tap("flags.xls")).getNextStartedActivity());
        WebView web = (WebView) old.findViewById(R.id.webview);
        ExcelToHtmlViewActivity.EditCellContent page = (ExcelToHtmlViewActivity.EditCellContent) shadowOf(web).getJavascriptInterface("EditCellInterface");
        page.editCell("0_B_1");
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) old.findViewById(R.id.cell_value)).setText("C:\\new%20'");
        old.findViewById(R.id.ok).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        page.editCell("0_A_1");
        shadowOf(Looper.getMainLooper()).idle();
        // Range from A1 to B3, across the empty row 2, then bold for all of it; the saved B3 must
        // be bold.
        old.findViewById(R.id.btn_range_selection).performClick();
        page.editCell("0_B_3");
        shadowOf(Looper.getMainLooper()).idle();
        old.findViewById(R.id.btn_edit_range_mode_font_bold).performClick();
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().contains("~C:\\\\new\\u002520\\u00B4|"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(old).clickMenuItem(R.id.mnu_save);
        FileInputStream in = new FileInputStream(book);
        HSSFWorkbook saved = new HSSFWorkbook(in);
        in.close();
        assertEquals("C:\\new%20'", saved.getSheetAt(0).getRow(0).getCell(1).getStringCellValue());
        short font = saved.getSheetAt(0).getRow(2).getCell(1).getCellStyle().getFontIndex();
        assertEquals(org.apache.poi.ss.usermodel.Font.BOLDWEIGHT_BOLD, saved.getFontAt(font).getBoldweight());
    }
}
