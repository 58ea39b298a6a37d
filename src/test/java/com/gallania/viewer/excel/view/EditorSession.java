/*
 * Shared setup for the editor tests. Before each test it writes a two-sheet .xls to external
 * storage, opens it in ExcelViewerActivity through an ACTION_VIEW intent, and lets the main looper
 * run. Subclasses then drive the editor through helpers that click cells, type values, pick dialog
 * items, run started screens and feed their results back. Other helpers read the saved file back
 * with POI. Every helper that sets off posted work ends with idle, so queued main-thread tasks
 * have run before the test asserts. book and eva are set in open and shared by all helpers.
 */
package com.gallania.viewer.excel.view;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.ShadowProBuild;
import com.gallania.viewer.excel.Workbooks;

/** The editor open on a two-sheet workbook, in the pro build (by this test's own shadow), behind its licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowProBuild.class, instrumentedPackages = "com.gallania.viewer.excel")
public abstract class EditorSession {
    /**
     * saved() rereads this file from disk, so assertions see only what the editor last wrote to
     * it.
     */
    protected File book;
    /**
     * Built through create, start and resume by open, fresh for every test.
     */
    protected ExcelViewerActivity eva;

    /**
     * Moves the paused main looper's clock forward by millis and runs every task due in that
     * window; tasks posted with a longer delay stay queued.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Before
    public void open() throws Exception {
        // Workbooks.twoSheets writes the workbook and returns its file, which becomes the Uri of
        // the view intent below.
        book = Workbooks.twoSheets(new File(Environment.getExternalStorageDirectory(), "book.xls"));
        eva = Robolectric.buildActivity(ExcelViewerActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))).setup().get();
        // Lets the work the activity posted while loading run before any test touches it.
        idle(200);
    }

    /**
     * The id names sheet index, column letter and 1-based row, so "0_B_2" is B2 of the first
     * sheet; type is the id of the type toggle to press before the value is typed and OK pressed.
     */
    protected void edit(String id, int type, String value) {
        eva.cellClicked(id);
        eva.findViewById(type).performClick();
        ((EditText) eva.findViewById(R.id.cell_value)).setText(value);
        ((Button) eva.findViewById(R.id.ok)).performClick();
        // Gives the OK handler's posted work, such as an error dialog, time to show before the
        // caller checks.
        idle(200);
    }

    /**
     * Returns only the first sheet, parsed from the file and not from the in-memory workbook.
     */
    protected Sheet saved() throws Exception {
        FileInputStream in = new FileInputStream(book);
        HSSFWorkbook wkb = new HSSFWorkbook(in);
        in.close();
        return wkb.getSheetAt(0);
    }

    /**
     * Clicks the list item at index item in the most recently shown AlertDialog, so the caller
     * must have just opened that list dialog.
     */
    protected void pick(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        idle(100);
    }

    /** Runs the screen the editor started, lets the user act on it, and hands its result back. */
    protected void answer(Class<? extends Activity> screen, int clickId) {
        // Removes the editor's most recent start from the queue; the screen must already have been
        // started.
        Intent started = shadowOf(eva).getNextStartedActivity();
        // The copy is given screen as its explicit class, so the screen gets the editor's extras
        // whatever component the intent named.
        Activity activity = Robolectric.buildActivity(screen, new Intent(started).setClass(eva, screen)).setup().get();
        activity.findViewById(clickId).performClick();
        // Passing the same started intent lets the shadow find the request code the editor used.
        shadowOf(eva).receiveResult(started, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        idle(200);
    }

    /** Taps a cell as the sheet view's hit test does: it marks the cell, then tells the editor. */
    protected void tap(String ref) {
        WorkbookAndroidView view = (WorkbookAndroidView) eva.findViewById(R.id.panelview);
        // The ref is resolved on the sheet named Data.
        Cell cell = eva.getApp().getInMemoryWorkbook().getCellAt(new CellReference("Data!" + ref));
        // In range-selection mode a tap moves the range's end and keeps its start; otherwise it
        // starts a new selection.
        if (eva.isRangeSelectionMode()) {
            view.setSelEnd(cell);
        } else {
            view.setSelStart(cell);
        }
        eva.cellClicked(eva.getApp().getInMemoryWorkbook().getCellId(cell));
    }

    /**
     * The range button must be pressed between the two taps, or the second tap would start a new
     * one-cell selection instead of setting the end.
     */
    protected void selectRange(String from, String to) {
        tap(from);
        eva.findViewById(R.id.btn_range_selection).performClick();
        tap(to);
        idle(100);
    }

    protected Sheet saveAndRead() throws Exception {
        shadowOf(eva).clickMenuItem(R.id.mnu_save);
        return saved();
    }

    /** A PDF reader, as a device would have one. */
    static void installPdfReader(Activity activity) {
        ResolveInfo reader = new ResolveInfo();
        reader.activityInfo = new ActivityInfo();
        reader.activityInfo.packageName = "org.example.reader";
        reader.activityInfo.name = "Reader";
        // Registered for ACTION_VIEW with type application/pdf, so a query for that intent
        // resolves to this one activity.
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setType("application/pdf");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, reader);
    }
}
