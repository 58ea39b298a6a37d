/*
 * Tests conversions through Google Docs against GoogleDocsStandIn, whose address is put in the
 * googleapi.host system property before each test and cleared after. The main flow lists an .xlsx
 * in the file selector and opens it in the old viewer, which starts the conversion confirmation
 * screen. From there the login screen runs ConvertionController, and the result is read as the
 * .xls or PDF the next started intent points to. Other tests check a retried upload through an
 * overridden GoogleDocsApiWrapper, the empty-password check, the ten-conversion trial limit, and
 * PDF export from the editor in the pro build.
 */
package com.gallania.viewer.excel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.gallania.googleapi.ConvertionConfirmActivity;
import com.gallania.googleapi.ConvertionController;
import com.gallania.googleapi.DocGoogleApiInfos;
import com.gallania.googleapi.GoogleDocsApiWrapper;
import com.gallania.googleapi.GoogleProcessActivity;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.ShadowProBuild;
import com.gallania.viewer.excel.Workbooks;

import standin.googledocs.GoogleDocsStandIn;

/** Conversions through Google Docs, answered by the local stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GoogleDocsTest {
    /**
     * A new GoogleDocsStandIn for every test, so no uploads carry over between tests.
     */
    private GoogleDocsStandIn google;
    private final File root = Environment.getExternalStorageDirectory();

    @Before
    public void startStandIn() throws Exception {
        google = new GoogleDocsStandIn();
        // Set before any activity is built, so the app's Google calls go to this address.
        System.setProperty("googleapi.host", google.address());
    }

    @After
    public void stopStandIn() {
        // Cleared before stopping, so later tests in the same JVM never get the stopped address.
        System.clearProperty("googleapi.host");
        google.stop();
    }

    /**
     * Runs every task now due on the main looper without moving its clock, unlike
     * EditorSession.idle.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the login, connects and waits for the conversion to end. */
    private GoogleProcessActivity login(Intent toProcess, String email, String pwd) throws Exception {
        GoogleProcessActivity process = Robolectric.buildActivity(GoogleProcessActivity.class, toProcess).setup().get();
        ((EditText) process.findViewById(R.id.login_email)).setText(email);
        ((EditText) process.findViewById(R.id.login_pwd)).setText(pwd);
        process.findViewById(R.id.login_connect).performClick();
        // Waits while a progress dialog is the latest dialog and nothing has been started, for up
        // to 200 rounds of 50 ms, about ten seconds. It stops at once when the conversion starts
        // the next screen or another dialog, such as an error, replaces the progress dialog.
        for (int i = 0; i < 200 && shadowOf(process).peekNextStartedActivity() == null
                && ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog; i++) {
            Thread.sleep(50);
            idle();
        }
        return process;
    }

    /** Opens the .xlsx from the launcher until the app offers the Google conversion. */
    private ConvertionConfirmActivity openXlsx() throws Exception {
        XSSFWorkbook xlsx = new XSSFWorkbook();
        // Sheet Stock holds Item and 4, and sheet Prices holds Tea and 2.5; later checks read the
        // sheet name Prices and the 4.
        Workbooks.row(xlsx.createSheet("Stock"), 0, "Item", 4d);
        Workbooks.row(xlsx.createSheet("Prices"), 0, "Tea", 2.5d);
        FileOutputStream out = new FileOutputStream(new File(root, "stock.xlsx"));
        xlsx.write(out);
        out.close();
        FileSelectorActivity fsa = Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
        // Clicks every row whose item equals the file name.
        for (int i = 0; i < fsa.getListView().getCount(); i++) {
            if ("stock.xlsx".equals(fsa.getListView().getItemAtPosition(i))) {
                shadowOf(fsa.getListView()).performItemClick(i);
            }
        }
        // The old viewer, given the selector's intent, starts the confirmation screen for the
        // .xlsx.
        ExcelToHtmlViewActivity old = StartFlowTest.openInOldViewer(shadowOf(fsa).getNextStartedActivity());
        Intent toConfirm = shadowOf(old).getNextStartedActivity();
        return Robolectric.buildActivity(ConvertionConfirmActivity.class, toConfirm).setup().get();
    }

    @Test
    public void anXlsxOpensAfterTheConfirmationAndTheLogin() throws Exception {
        ConvertionConfirmActivity confirm = openXlsx();
        confirm.findViewById(R.id.convert_using_google_docs).performClick();
        // Confirms the dialog raised by the convert button; the reset that follows leaves only the
        // progress dialog login raises for its wait loop to see.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.reset();
        GoogleProcessActivity process = login(shadowOf(confirm).getNextStartedActivity(), "user@example.org", "secret");
        Intent viewer = shadowOf(process).getNextStartedActivity();
        // The converted file opens in the editor as an .xls that keeps both sheets and their
        // values.
        assertEquals(ExcelViewerActivity.class.getName(), viewer.getComponent().getClassName());
        FileInputStream in = new FileInputStream(new File(viewer.getData().getPath()));
        HSSFWorkbook xls = new HSSFWorkbook(in);
        in.close();
        assertEquals("Prices", xls.getSheetName(1));
        assertEquals(4, xls.getSheetAt(0).getRow(0).getCell(1).getNumericCellValue(), 0);
        // One conversion is counted and the email is remembered, but no password is kept in
        // preferences.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(process).getInt("number_of_converted_files", 0));
        assertEquals("user@example.org", PreferenceManager.getDefaultSharedPreferences(process).getString("google_email", null));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(process).contains("google_pwd"));
    }

    /** A first upload broken after some bytes is sent again whole; a result named as its source is kept. */
    @Test
    public void aBrokenUploadIsSentAgainWholeAndASameNamedResultIsKept() throws Exception {
        // Called for the file it writes and the app state it leaves; the returned screen is not
        // used.
        openXlsx();
        File mixed = new File(root, "Stock.Xlsx");
        assertTrue(new File(root, "stock.xlsx").renameTo(mixed));
        ExcelViewerApplication app = (ExcelViewerApplication) RuntimeEnvironment.getApplication();
        DocGoogleApiInfos docInfos = app.getDocInfos();
        docInfos.setUri(Uri.fromFile(mixed));
        docInfos.setSrcFileToConvert(mixed.getAbsolutePath());
        // The source is deleted after converting, and the result is read from the same path, so
        // that delete must not remove the result.
        docInfos.setDeleteSrcFileAfterConvertion(true);
        app.setGoogleDocsApi(new GoogleDocsApiWrapper("user@example.org", "secret") {
            private boolean broken;

            @Override
            public int upload(InputStream is, String mimeType, Uri uri) throws Exception {
                // broken is per instance, so only the first upload reads 100 bytes and fails;
                // every later call goes to the real upload.
                if (!broken) {
                    broken = true;
                    is.read(new byte[100]);
                    throw new IOException("connection reset");
                }
                return super.upload(is, mimeType, uri);
            }
        });
        ConvertionController controller = new ConvertionController();
        controller.setApp(app);
        // The progress callback ignores every step; process() runs on the test thread and is
        // checked as soon as it returns.
        controller.setProgress((step, percent) -> { });
        controller.process();
        // No exception may remain recorded once the retry has succeeded.
        assertEquals(null, app.getGoogleDocsApi().getLastException());
        FileInputStream in = new FileInputStream(mixed);
        assertEquals("Prices", new HSSFWorkbook(in).getSheetName(1));
        in.close();
    }

    @Test
    public void aBlankPasswordIsRefusedByTheLoginScreen() throws Exception {
        // Built directly with the controller named in the extra; only the email is filled in, so
        // connect shows the empty-password toast.
        GoogleProcessActivity process = Robolectric.buildActivity(GoogleProcessActivity.class,
                new Intent().putExtra("controller", "ConvertionController")).setup().get();
        ((EditText) process.findViewById(R.id.login_email)).setText("user@example.org");
        process.findViewById(R.id.login_connect).performClick();
        assertEquals(process.getString(R.string.error_pwd_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterTenConversionsTheFreeTrialIsOver() throws Exception {
        ConvertionConfirmActivity confirm = openXlsx();
        // Ten conversions already counted leave none, so the positive button must be missing,
        // disabled or hidden.
        PreferenceManager.getDefaultSharedPreferences(confirm).edit().putInt("number_of_converted_files", 10).commit();
        confirm.findViewById(R.id.convert_using_google_docs).performClick();
        AlertDialog trial = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(String.valueOf(shadowOf(trial).getMessage()).contains("0 left"));
        assertFalse(trial.getButton(AlertDialog.BUTTON_POSITIVE) != null && trial.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled()
                && trial.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == android.view.View.VISIBLE);
    }

    @Test
    @Config(shadows = ShadowProBuild.class, instrumentedPackages = "com.gallania.viewer.excel")
    public void theSheetIsExportedToPdfThroughGoogleDocs() throws Exception {
        File book = Workbooks.twoSheets(new File(root, "book.xls"));
        ExcelViewerActivity eva = Robolectric.buildActivity(ExcelViewerActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(book))).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        EditorSession.installPdfReader(eva);

        shadowOf(eva).clickMenuItem(R.id.mnu_convert_to_pdf);
        // Item 1 of the conversion dialog picks Google Docs; ExportTest picks item 0 for the local
        // converter.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        Activity settings = Robolectric.buildActivity(com.gallania.viewer.excel.view.GooglePDFConvertionActivity.class, shadowOf(eva).getNextStartedActivity()).setup().get();
        settings.findViewById(R.id.ok).performClick();
        // Clears dialogs so the login wait loop watches only its own progress dialog.
        ShadowAlertDialog.reset();
        GoogleProcessActivity process = login(shadowOf(settings).getNextStartedActivity(), "user@example.org", "secret");
        Intent view = shadowOf(process).getNextStartedActivity();
        PDDocument pdf = PDDocument.load(new File(view.getData().getPath()));
        String text = new PDFTextStripper().getText(pdf);
        org.apache.pdfbox.pdmodel.common.PDRectangle page = pdf.getPage(0).getMediaBox();
        pdf.close();
        // The PDF must show computed values such as 42 rather than the SUM formula text, and the
        // word second.
        assertTrue(text, text.contains("Apples") && text.contains("30") && text.contains("42") && !text.contains("SUM") && text.contains("second"));
        // 792 by 612 points is a letter page in landscape.
        assertEquals(792, page.getWidth(), 0);
        assertEquals(612, page.getHeight(), 0);
    }
}
