/*
 * Drives the launcher, the CSV import screen and the new-workbook flows under Robolectric, and
 * checks the workbook each flow hands to the viewer. importCsv writes a file into external
 * storage, stores the separator preference, taps the file in a fresh launcher and presses import
 * on the convert screen that the tap started. It then polls, sleeping and draining the main
 * looper, until a viewer intent is started or a toast appears. read opens the path in that
 * intent's data as a binary workbook with POI and returns its first sheet.
 */
package com.gallania.viewer.excel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.ShadowProBuild;

/** CSV import from the launcher, and new workbooks (the pro build's generator, the free build's demos). */
@RunWith(RobolectricTestRunner.class)
public class ImportAndNewWorkbookTest {
    /**
     * Files written here are the ones the launcher lists, which importCsv relies on when it looks
     * for the name among the rows.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * Every call builds and sets up a new launcher, so it sees the files and preferences as they
     * are at that moment.
     */
    private static FileSelectorActivity launcher() {
        return Robolectric.buildActivity(FileSelectorActivity.class).setup().get();
    }

    /**
     * Expects the intent's data to be a file path that POI can parse as a binary workbook, and
     * returns only sheet 0.
     */
    private static Sheet read(Intent viewer) throws Exception {
        FileInputStream in = new FileInputStream(new File(viewer.getData().getPath()));
        HSSFWorkbook wkb = new HSSFWorkbook(in);
        in.close();
        return wkb.getSheetAt(0);
    }

    /** Taps the file, presses import, and returns the viewer the import opens (or null). */
    private Intent importCsv(String name, String content, String separator) throws Exception {
        FileUtils.writeStringToFile(new File(root, name), content, "UTF-8");
        // This first launcher only supplies a context for the default preferences. commit writes
        // synchronously, so the launcher built on the next line already sees the separator.
        PreferenceManager.getDefaultSharedPreferences(launcher()).edit().putString("pref_separators", separator).commit();
        FileSelectorActivity fsa = launcher();
        // Clicks the row whose item equals the file name. If no row matches, nothing is clicked
        // and no convert screen is started.
        for (int i = 0; i < fsa.getListView().getCount(); i++) {
            if (name.equals(fsa.getListView().getItemAtPosition(i))) {
                shadowOf(fsa.getListView()).performItemClick(i);
            }
        }
        // The convert screen is built from the intent that the tap started, so it receives the
        // chosen file.
        CSVConvertActivity csv = Robolectric.buildActivity(CSVConvertActivity.class, shadowOf(fsa).getNextStartedActivity()).setup().get();
        // Old toasts are cleared so that the loop below stops only on a toast raised by this
        // import.
        ShadowToast.reset();
        csv.findViewById(R.id.importCSV).performClick();
        Intent viewer = null;
        // At most 100 rounds of 50 ms, about 5 s in all. A toast ends the loop with viewer still
        // null, which is how a failed import is reported to the caller.
        for (int i = 0; i < 100 && viewer == null && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            viewer = shadowOf(csv).getNextStartedActivity();
        }
        return viewer;
    }

    @Test
    public void csvFilesOpenAsWorkbooks() throws Exception {
        // The quoted field keeps its comma, so B2 reads "Paris, France" instead of splitting into
        // two cells.
        Sheet quoted = read(importCsv("quoted.csv", "Name,Note\nAnn,\"Paris, France\"\n", ","));
        assertEquals("Paris, France", quoted.getRow(1).getCell(1).getStringCellValue());
        // The same import handles a .txt file split on ';'. The 3 is read back as a string cell.
        Sheet semi = read(importCsv("semi.txt", "a;b;c\n1;2;3\n", ";"));
        assertEquals("3", semi.getRow(1).getCell(2).getStringCellValue());
        // "TAB" is the preference value the import takes for a tab separator.
        Sheet tabs = read(importCsv("tabs.tab", "x\ty\n", "TAB"));
        assertEquals("y", tabs.getRow(0).getCell(1).getStringCellValue());
    }

    @Test
    public void anEmptyCsvShowsTheAppsMessage() throws Exception {
        // An empty file starts no viewer, and the toast carries the app's error_bad_file text.
        assertEquals(null, importCsv("empty.csv", "", ","));
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.error_bad_file), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(shadows = ShadowProBuild.class, instrumentedPackages = "com.gallania.viewer.excel")
    public void theProBuildGeneratesANewWorkbook() throws Exception {
        FileSelectorActivity fsa = launcher();
        // Five columns, three rows, a header row and the title "Budget". The title is expected in
        // A1, and rows at least up to index 3 must exist.
        PreferenceManager.getDefaultSharedPreferences(fsa).edit().putString("pref_number_of_columns", "5").putString("pref_number_of_rows", "3")
                .putBoolean("pref_is_header_row", true).putString("pref_title", "Budget").commit();
        shadowOf(fsa).clickMenuItem(R.id.mnu_new_wkb);
        NewWorkbookActivity create = Robolectric.buildActivity(NewWorkbookActivity.class, shadowOf(fsa).getNextStartedActivity()).setup().get();
        create.findViewById(R.id.ok).performClick();
        Sheet sheet = read(shadowOf(create).getNextStartedActivity());
        assertEquals("Budget", sheet.getRow(0).getCell(0).getStringCellValue());
        assertTrue(sheet.getLastRowNum() >= 3);
    }

    @Test
    public void theFreeBuildOffersTheDemoWorkbooks() throws Exception {
        FileSelectorActivity fsa = launcher();
        shadowOf(fsa).clickMenuItem(R.id.mnu_new_wkb);
        // In the free build the new-workbook menu shows a chooser. The positive button opens the
        // loan demo, and the neutral button below opens the second demo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Sheet loan = read(shadowOf(fsa).getNextStartedActivity());
        // B4 holds a payment formula built from B1, B2 and B3. getNumericCellValue returns its
        // stored result, which is checked to within 0.01.
        assertEquals("PMT(B2/12,B3*12,-B1)", loan.getRow(3).getCell(1).getCellFormula());
        assertEquals(299.71, loan.getRow(3).getCell(1).getNumericCellValue(), 0.01);
        shadowOf(fsa).clickMenuItem(R.id.mnu_new_wkb);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second demo's G2 must be exactly 37.5.
        assertEquals(37.5, read(shadowOf(fsa).getNextStartedActivity()).getRow(1).getCell(6).getNumericCellValue(), 0);
    }
}
