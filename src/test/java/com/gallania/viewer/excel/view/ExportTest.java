/*
 * Tests the editor's exports end to end. A menu item opens a settings screen, the test presses OK
 * there, waits for the export, and returns the screen's result to the editor. It then reads the
 * produced PDF or HTML file, or the attached .xls, from the intent the app started. PDFs are read
 * back with PDFBox for page width and text. Paper type and the range-only choice come from default
 * shared preferences set before the menu is clicked.
 */
package com.gallania.viewer.excel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.gallania.viewer.excel.R;

/** PDF and HTML exports and sending the workbook, from the editor. */
public class ExportTest extends EditorSession {

    /** Runs the settings screen the editor opened, presses OK, and waits for its worker. */
    private Activity runExport(Class<? extends Activity> screen) throws Exception {
        Intent started = shadowOf(eva).getNextStartedActivity();
        Activity settings = Robolectric.buildActivity(screen, new Intent(started).setClass(eva, screen)).setup().get();
        settings.findViewById(R.id.ok).performClick();
        // Polls up to 100 times, with 50 ms of real sleep plus 50 ms of looper time each, so the
        // worker thread and its posted callbacks both run; this gives about five seconds at most.
        for (int i = 0; i < 100 && !settings.isFinishing(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        // The result is passed back whether or not the screen finished in time.
        shadowOf(eva).receiveResult(started, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        return settings;
    }

    private String pdfText(String paper) throws Exception {
        installPdfReader(eva);
        PreferenceManager.getDefaultSharedPreferences(eva).edit().putString("pref_pdf_paper_type", paper).commit();
        shadowOf(eva).clickMenuItem(R.id.mnu_convert_to_pdf);
        // Item 0 of the conversion dialog picks the local converter; GoogleDocsTest picks item 1.
        pick(0);
        runExport(PDFConvertionActivity.class);
        Intent view = shadowOf(eva).getNextStartedActivity();
        assertEquals("application/pdf", view.getType());
        // offered once it is written
        PDDocument doc = PDDocument.load(new File(view.getData().getPath()));
        // The page width comes first so callers can check the paper: 595.2 points for A4, 792 for
        // letter in landscape.
        String text = doc.getPage(0).getMediaBox().getWidth() + " " + new PDFTextStripper().getText(doc);
        doc.close();
        return text;
    }

    @Test
    public void theSheetIsExportedToPdfOnThePaperChosen() throws Exception {
        String a4 = pdfText("Standard_UK_A4_paper");
        // (?s) lets .* cross line breaks, so only the order of the words matters.
        assertTrue(a4, a4.startsWith("595.2") && a4.matches("(?s).*Name.*Qty.*Apples.*12.*Pears.*30.*42.*"));
        String letter = pdfText("US_Letter_size_in_landscape");
        assertTrue(letter, letter.startsWith("792"));
    }

    @Test
    public void aOneRowRangeExportsOnlyTheRange() throws Exception {
        // Only A2:B2 is exported, the Apples row, so the header and the Pears row must be absent.
        PreferenceManager.getDefaultSharedPreferences(eva).edit().putBoolean("pref_cell_range_only", true).commit();
        selectRange("A2", "B2");
        String text = pdfText("Standard_UK_A4_paper");
        assertTrue(text, text.contains("Apples") && text.contains("12") && !text.contains("Pears") && !text.contains("Name"));
    }

    @Test
    public void theSheetIsSentAsAnHtmlPage() throws Exception {
        shadowOf(eva).clickMenuItem(R.id.mnu_send_sheet);
        Activity settings = runExport(HTMLConvertionActivity.class);
        // The HTML export starts its chooser from the settings screen, not the editor, so the send
        // intent is read there.
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/html", send.getType());
        String page = FileUtils.readFileToString(new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        assertTrue(page.contains("Apples") && page.contains("42"));
    }

    @Test
    public void theWorkbookIsSentAsAnXlsFile() throws Exception {
        shadowOf(eva).clickMenuItem(R.id.mnu_send_to);
        // Send To wraps the send intent in a chooser; the stream must be a non-empty copy ending
        // in .xls.
        Intent send = shadowOf(eva).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/excel", send.getType());
        File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(copy.length() > 0 && copy.getName().endsWith(".xls"));
    }
}
