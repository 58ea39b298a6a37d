/*
 * Drives the sheets list, sort and filter screens opened from the editor, then checks the
 * in-memory or saved workbook. screen builds each child from the intent just started and records
 * that intent. back hands a finished child's result code and intent to its parent under that
 * recorded intent, then idles; this hand-back is how the parent learns of the change. Sort keys
 * and filters are entered by writing preferences and pressing OK on an OkCancelPreferences screen,
 * once per key.
 */
package com.gallania.viewer.excel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.apache.poi.ss.usermodel.Sheet;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.Workbooks;
import com.gallania.viewer.excel.filters.ExcelFiltersListActivity;
import com.gallania.viewer.excel.sheetnames.SheetRenameActivity;
import com.gallania.viewer.excel.sheetnames.SheetsListActivity;
import com.gallania.viewer.excel.sort.ExcelSortListActivity;

/** The editor's list screens: sheets, sort and filters. */
public class SheetsSortFiltersTest extends EditorSession {

    /**
     * Consumes the next started intent and stores it for back. A copy is retargeted at cls, so the
     * screen builds whatever component the original intent named.
     */
    private <T extends Activity> T screen(Activity from, Class<T> cls, Intent[] started) {
        started[0] = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(cls, new Intent(started[0]).setClass(from, cls)).setup().get();
    }

    /**
     * Only meaningful once from has set its result. idle(200) lets the receiver finish handling
     * it.
     */
    private void back(Activity from, Intent started, Activity to) {
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle(200);
    }

    /** Opens the name screen from the list's own action, types the name and presses OK. */
    private SheetRenameActivity name(SheetsListActivity list, String typed) {
        Intent[] started = new Intent[1];
        SheetRenameActivity rename = screen(list, SheetRenameActivity.class, started);
        ((EditText) rename.findViewById(R.id.txt_sheet_new_name)).setText(typed);
        rename.findViewById(R.id.ok).performClick();
        // A refused name leaves the rename screen open, so no result is handed back.
        if (rename.isFinishing()) {
            back(rename, started[0], list);
        }
        return rename;
    }

    /**
     * Removes row index 3 of the session sheet, then writes each array as a row from index 0 using
     * Workbooks.row.
     */
    private void data(Object[]... rows) {
        Sheet sheet = eva.getApp().getInMemoryWorkbook().getWorkbook().getSheetAt(0);
        sheet.removeRow(sheet.getRow(3));
        for (int r = 0; r < rows.length; r++) {
            Workbooks.row(sheet, r, rows[r]);
        }
    }

    @Test
    public void sheetsAreAddedRenamedCopiedMovedAndRemoved() throws Exception {
        shadowOf(eva).clickMenuItem(R.id.mnu_worksheet);
        Intent[] toList = new Intent[1];
        SheetsListActivity list = screen(eva, SheetsListActivity.class, toList);

        shadowOf(list).clickMenuItem(R.id.mnu_add);
        // Each of these names must be refused with a non-empty toast while the screen stays open.
        // The unused intent is drained and add is pressed again for the next attempt.
        for (String refused : new String[] { " ", "a/b", "other" }) {
            assertTrue(!name(list, refused).isFinishing());
            assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
            shadowOf(list).getNextStartedActivity();
            shadowOf(list).clickMenuItem(R.id.mnu_add);
        }
        // The positions passed to the context actions are list rows as they stand at the moment of
        // each call.
        name(list, "Extra");
        list.onContextItemSelected(RoboContextItem.at(R.id.mnu_sheet_rename, 0));
        name(list, "First");
        list.onContextItemSelected(RoboContextItem.at(R.id.mnu_sheet_copy, 0));
        name(list, "Copy");
        list.onContextItemSelected(RoboContextItem.at(R.id.mnu_move_up, 2));
        list.onContextItemSelected(RoboContextItem.at(R.id.mnu_sheet_remove, 2));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);

        Sheet first = saveAndRead();
        org.apache.poi.ss.usermodel.Workbook saved = first.getWorkbook();
        // The workbook must end with exactly three sheets, in the order First, Extra, Copy.
        assertEquals(3, saved.getNumberOfSheets());
        assertEquals("First", saved.getSheetName(0));
        assertEquals("Extra", saved.getSheetName(1));
        assertEquals("Copy", saved.getSheetName(2));
    }

    /** Adds the sort keys through the key screen, then applies them all and waits for the sort. */
    private void sortBy(String[][] keys, boolean header, boolean rangeOnly) throws Exception {
        eva.findViewById(R.id.btn_sort).performClick();
        Intent[] toSort = new Intent[1];
        ExcelSortListActivity sort = screen(eva, ExcelSortListActivity.class, toSort);
        for (String[] key : keys) {
            shadowOf(sort).clickMenuItem(R.id.mnu_add);
            Intent[] toKey = new Intent[1];
            OkCancelPreferences prefs = screen(sort, OkCancelPreferences.class, toKey);
            // The key goes into eva's default preferences before OK is pressed: a column letter
            // and then asc or desc.
            PreferenceManager.getDefaultSharedPreferences(eva).edit().putString("pref_sort_column_name", key[0]).putString("pref_sort_direction", key[1]).commit();
            prefs.findViewById(R.id.ok).performClick();
            back(prefs, toKey[0], sort);
        }
        ((CheckBox) sort.findViewById(R.id.pref_sort_first_row_is_header)).setChecked(header);
        ((CheckBox) sort.findViewById(R.id.pref_sort_cell_range_only)).setChecked(rangeOnly);
        sort.findViewById(R.id.btn_apply_all).performClick();
        // Waits up to 100 rounds of 50 ms plus looper idling for the sort screen to finish. back
        // runs whether or not it has finished.
        for (int i = 0; i < 100 && !sort.isFinishing(); i++) {
            Thread.sleep(50);
            idle(50);
        }
        back(sort, toSort[0], eva);
    }

    private String column(Sheet sheet, int col, int rows) {
        StringBuilder order = new StringBuilder();
        for (int r = 0; r < rows; r++) {
            // DataFormatter gives each cell's displayed text, so dates follow their cell format
            // and 2.0 shows as 2.
            order.append(new org.apache.poi.ss.usermodel.DataFormatter().formatCellValue(sheet.getRow(r).getCell(col)));
        }
        return order.toString();
    }

    @Test
    public void rowsAreSortedOnTwoColumns() throws Exception {
        // Qty 2 appears twice, so the second key, A ascending, decides between b and a.
        data(new Object[] { "Name", "Qty" }, new Object[] { "b", 2d }, new Object[] { "a", 2d }, new Object[] { "c", 1d }, new Object[] { "d", 5d });
        Sheet data = eva.getApp().getInMemoryWorkbook().getWorkbook().getSheetAt(0);
        org.apache.poi.ss.usermodel.CellStyle date = data.getWorkbook().createCellStyle();
        date.setDataFormat((short) 14);
        for (int r = 1; r <= 4; r++) {
            // Rows 1 to 4 get March 1 to 4, since GregorianCalendar months start at 0. Each date
            // marks the row it started on.
            data.getRow(r).createCell(2).setCellValue(new java.util.GregorianCalendar(2024, 2, r).getTime());
            data.getRow(r).getCell(2).setCellStyle(date);
        }
        eva.cellClicked("0_C_2");
        // The editor's value field shows a date as year-month-day.
        assertEquals("2024-03-01", ((EditText) eva.findViewById(R.id.cell_value)).getText().toString());
        eva.cellClicked("0_A_1");
        sortBy(new String[][] { { "B", "desc" }, { "A", "asc" } }, true, false);
        Sheet sheet = saveAndRead();
        // The header stays first. Sorting B descending gives d(5), then the tie a(2) and b(2)
        // ordered by A, then c(1).
        assertEquals("Namedabc", column(sheet, 0, 5));
        // The dates moved with their rows: d had March 4, a March 2, b March 1 and c March 3.
        assertEquals("3/4/243/2/243/1/243/3/24", column(sheet, 2, 5));
    }

    @Test
    public void aRangeAwayFromColumnASortsWithoutAHeader() throws Exception {
        // Only B1:C3 is sorted, by C ascending, with no header. Column A keeps 1, 2, 3, while b/2,
        // a/3, c/1 become c/1, b/2, a/3.
        data(new Object[] { "1", "b", 2d }, new Object[] { "2", "a", 3d }, new Object[] { "3", "c", 1d });
        selectRange("B1", "C3");
        sortBy(new String[][] { { "C", "asc" } }, false, true);
        Sheet sheet = saveAndRead();
        assertEquals("123", column(sheet, 0, 3));
        assertEquals("cba", column(sheet, 1, 3));
        assertEquals("123", column(sheet, 2, 3));
    }

    /** "A contains apple", then "B is greater than 20" joined to it with the given and/or, applied. */
    private java.util.Set<Integer> appleOrAbove20(String join) {
        // The data rows are apple 12, pineapple 30 and pear 40 under a header row.
        data(new Object[] { "Name", "Qty" }, new Object[] { "apple", 12d }, new Object[] { "pineapple", 30d }, new Object[] { "pear", 40d });
        eva.findViewById(R.id.btn_filters).performClick();
        Intent[] toFilters = new Intent[1];
        ExcelFiltersListActivity filters = screen(eva, ExcelFiltersListActivity.class, toFilters);
        // Each filter is given as column, criterion, value and join word, in that order.
        for (String[] f : new String[][] { { "A", "contains", "apple", "and" }, { "B", "is greater than", "20", join } }) {
            shadowOf(filters).clickMenuItem(R.id.mnu_add);
            Intent[] toFilter = new Intent[1];
            OkCancelPreferences prefs = screen(filters, OkCancelPreferences.class, toFilter);
            PreferenceManager.getDefaultSharedPreferences(eva).edit().putString("pref_filter_column_name", f[0]).putString("pref_filter_criterion", f[1])
                    .putString("pref_filter_criterion_value", f[2]).putString("pref_filter_or_and", f[3]).commit();
            prefs.findViewById(R.id.ok).performClick();
            back(prefs, toFilter[0], filters);
        }
        filters.findViewById(R.id.btn_apply_all).performClick();
        back(filters, toFilters[0], eva);
        // The set holds the row indexes that fail the filters, including header row 0.
        return eva.getApp().getInMemoryWorkbook().getFilteredRows();
    }

    @Test
    public void filtersHideTheOtherRowsUntilNoneApplies() throws Exception {
        // With "and", only pineapple (row 2) passes both filters, so rows 0, 1 and 3 are filtered
        // out.
        assertEquals(new java.util.HashSet<Integer>(java.util.Arrays.asList(0, 1, 3)), appleOrAbove20("and"));

        Intent[] toFilters = new Intent[1];
        eva.findViewById(R.id.btn_filters).performClick();
        ExcelFiltersListActivity filters = screen(eva, ExcelFiltersListActivity.class, toFilters);
        // Applying none clears the filtered set.
        filters.findViewById(R.id.btn_apply_none).performClick();
        back(filters, toFilters[0], eva);
        assertTrue(eva.getApp().getInMemoryWorkbook().getFilteredRows().isEmpty());
    }

    @Test
    public void anOrFilterShowsTheRowsThatMatchEither() throws Exception {
        // With "or", every data row passes, so only the header is filtered. The toast then reports
        // 3 of 4 rows.
        assertEquals(java.util.Collections.singleton(0), appleOrAbove20("or"));
        assertEquals("3 / 4", ShadowToast.getTextOfLatestToast());
    }
}
