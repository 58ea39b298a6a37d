/*
 * Checks the editor's row, column, clipboard, undo, protection and special-insert actions against
 * the workbook saved afterwards. Each test works on the inherited editor eva: tap or selectRange
 * picks cells, a button opens a choice that pick(n) answers by index, and saveAndRead returns the
 * saved first sheet. The assertions show the starting sheet holds Qty in B1, Apples/12 in row 2,
 * Pears/30 in row 3, and in B4 a sum of B2:B3 showing 42.
 */
package com.gallania.viewer.excel.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.junit.Test;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;

import com.gallania.viewer.excel.R;

/** Rows, columns, the clipboard and the special inserts in the editor. */
public class RowsAndClipboardTest extends EditorSession {

    /**
     * Returns "" when the row or cell is missing, otherwise POI's toString. That gives "30.0" for
     * numbers and the formula text for formula cells.
     */
    private String text(Sheet sheet, String ref) {
        CellReference r = new CellReference(ref);
        Cell cell = sheet.getRow(r.getRow()) == null ? null : sheet.getRow(r.getRow()).getCell(r.getCol());
        return cell == null ? "" : cell.toString();
    }

    @Test
    public void insertedRowsAndColumnsMoveCellsAndFormulas() throws Exception {
        tap("B3");
        eva.findViewById(R.id.btn_edit_mode_insert_rows).performClick();
        pick(1);
        eva.findViewById(R.id.btn_edit_mode_insert_cols).performClick();
        pick(1);
        eva.findViewById(R.id.btn_edit_mode_add_rows).performClick();
        pick(0);
        // Pears ends in A5 and 30 in D5, two rows down and two columns right of where they
        // started. The sum now spans D2:D5 and sits at row index 5, which is D6.
        Sheet sheet = saveAndRead();
        assertEquals("Pears", text(sheet, "A5"));
        assertEquals("30.0", text(sheet, "D5"));
        assertEquals("SUM(D2:D5)", sheet.getRow(5).getCell(3).getCellFormula());
        assertEquals(6, sheet.getLastRowNum());
    }

    @Test
    public void deletingARowAndAColumnMovesTheRest() throws Exception {
        tap("A2");
        eva.findViewById(R.id.btn_edit_mode_delete).performClick();
        pick(1);
        tap("A1");
        eva.findViewById(R.id.btn_edit_mode_delete).performClick();
        pick(2);
        Sheet sheet = saveAndRead();
        // Deleting row 2 and then column A leaves Qty in A1 and 30 in A2. The sum shrinks to A2:A2
        // and moves up to A3.
        assertEquals("Qty", text(sheet, "A1"));
        assertEquals("30.0", text(sheet, "A2"));
        assertEquals("SUM(A2:A2)", sheet.getRow(2).getCell(0).getCellFormula());
    }

    @Test
    public void trailingRowsAroundAnEmptyOneAreDeleted() throws Exception {
        selectRange("A4", "A6");
        eva.findViewById(R.id.btn_edit_range_mode_delete).performClick();
        pick(1);
        // After deleting rows 4 to 6, the last row index is 2, which is row 3.
        assertEquals(2, saveAndRead().getLastRowNum());
    }

    @Test
    public void copiedValuesGoThroughTheClipboardAsTabbedText() throws Exception {
        selectRange("A2", "B4");
        eva.findViewById(R.id.btn_edit_range_mode_clipboard_copy).performClick();
        pick(0);
        ClipboardManager clipboard = (ClipboardManager) eva.getSystemService(Context.CLIPBOARD_SERVICE);
        // Each copied row is its cells, each followed by a tab, then a newline. The empty A4 gives
        // a leading tab, and numbers are written without ".0".
        assertEquals("Apples\t12\t\nPears\t30\t\n\t42\t\n", clipboard.getText().toString());
        tap("D1");
        eva.findViewById(R.id.btn_edit_mode_clipboard_paste).performClick();
        pick(0);
        Sheet sheet = saveAndRead();
        // Pasting at D1 puts Apples/12 on row 1, so Pears/30 land in D2:E2, and the blank and 42
        // land in D3:E3. The pasted numbers read back as numeric cells.
        assertEquals("Pears", text(sheet, "D2"));
        assertEquals("30.0", text(sheet, "E2"));
        assertEquals("", text(sheet, "D3"));
        assertEquals("42.0", text(sheet, "E3"));
    }

    @Test
    public void aRangeSelectedUpwardsOverAnEmptyRowIsCopied() throws Exception {
        selectRange("B6", "A3");
        eva.findViewById(R.id.btn_edit_range_mode_clipboard_copy).performClick();
        pick(0);
        ClipboardManager clipboard = (ClipboardManager) eva.getSystemService(Context.CLIPBOARD_SERVICE);
        // A selection dragged upward from B6 to A3 is still copied top-down, rows 3 to 6. The
        // empty rows 5 and 6 become two tabs each.
        assertEquals("Pears\t30\t\n\t42\t\n\t\t\n\t\t\n", clipboard.getText().toString());
    }

    @Test
    public void pastedRowsAndFormulasMoveTheirReferences() throws Exception {
        // Copying A3:B4 and pasting at A6 shifts everything three rows down. The sum in B4 moves
        // to B7 and its range to B5:B6.
        selectRange("A3", "B4");
        eva.findViewById(R.id.btn_edit_range_mode_clipboard_copy).performClick();
        pick(1);
        tap("A6");
        eva.findViewById(R.id.btn_edit_mode_clipboard_paste).performClick();
        pick(1);
        tap("B4");
        eva.findViewById(R.id.btn_edit_mode_clipboard_copy).performClick();
        // The fifth option copies B4's formula. Pasted in C4 it shifts one column to SUM(C2:C3).
        pick(4);
        tap("C4");
        eva.findViewById(R.id.btn_edit_mode_clipboard_paste).performClick();
        pick(4);
        Sheet sheet = saveAndRead();
        assertEquals("Pears", text(sheet, "A6"));
        assertEquals("SUM(B5:B6)", sheet.getRow(6).getCell(1).getCellFormula());
        assertEquals("SUM(C2:C3)", sheet.getRow(3).getCell(2).getCellFormula());
    }

    @Test
    public void undoGoesBackToTheFile() throws Exception {
        edit("0_A_2", R.id.toggle_btn_type_text, "Plums");
        eva.findViewById(R.id.btn_edit_mode_undo).performClick();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);
        // Undo asks for confirmation. Afterwards A2 in the in-memory workbook reads Apples again,
        // and a later edit of A3 is saved alongside it.
        assertEquals("Apples", eva.getApp().getInMemoryWorkbook().getCellValue(eva.getApp().getInMemoryWorkbook().getCellAt(new CellReference("Data!A2"))));
        edit("0_A_3", R.id.toggle_btn_type_text, "Figs");
        Sheet sheet = saveAndRead();
        assertEquals("Apples", text(sheet, "A2"));
        assertEquals("Figs", text(sheet, "A3"));
    }

    @Test
    public void specialInsertsAutoSumAndAScannedCode() throws Exception {
        tap("C2");
        eva.findViewById(R.id.btn_special_insert).performClick();
        // The second special-insert option puts NOW() into C2.
        pick(1);
        selectRange("B2", "B3");
        // Auto-sum over B2:B3 writes SUM(B2:B3) into B4, the cell just below the range.
        eva.findViewById(R.id.btn_special_auto_sum_range).performClick();
        idle(100);
        tap("C3");
        eva.findViewById(R.id.btn_special_scan_barcode).performClick();
        Intent scan = shadowOf(eva).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scan intent is answered with RESULT_OK and a SCAN_RESULT extra. The code is stored
        // in C3 as text, so it reads back without ".0".
        shadowOf(eva).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931"));
        idle(100);
        Sheet sheet = saveAndRead();
        assertEquals("NOW()", sheet.getRow(1).getCell(2).getCellFormula());
        assertEquals("SUM(B2:B3)", sheet.getRow(3).getCell(1).getCellFormula());
        assertEquals("4006381333931", text(sheet, "C3"));
    }

    @Test
    public void clearingTheUnlockedCellsSparesTheLockedOnes() throws Exception {
        Sheet sheet = eva.getApp().getInMemoryWorkbook().getWorkbook().getSheetAt(0);
        org.apache.poi.ss.usermodel.CellStyle open = sheet.getWorkbook().createCellStyle();
        // Only B2 gets an unlocked style before the sheet is protected. Clearing the unlocked
        // cells must empty B2 and leave the locked A2 untouched.
        open.setLocked(false);
        sheet.getRow(1).getCell(1).setCellStyle(open);
        sheet.protectSheet("");
        shadowOf(eva).clickMenuItem(R.id.mnu_clear_unlocked_cells);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);
        Sheet saved = saveAndRead();
        assertEquals("", text(saved, "B2"));
        assertEquals("Apples", text(saved, "A2"));
    }

    @Test
    public void aCellDialsItsNumberOrOpensItsAddress() {
        edit("0_A_2", R.id.toggle_btn_type_text, "0123456789");
        tap("A2");
        eva.findViewById(R.id.btn_special_phone_call).performClick();
        // The text is dialled unchanged under tel:, with its leading zero kept.
        assertEquals("tel:0123456789", shadowOf(eva).getNextStartedActivity().getData().toString());
        edit("0_A_3", R.id.toggle_btn_type_text, "www.example.org");
        tap("A3");
        eva.findViewById(R.id.btn_special_website_go).performClick();
        assertEquals("http://www.example.org", shadowOf(eva).getNextStartedActivity().getData().toString());
    }

    @Test
    public void aCellsStyleIsPastedOnARange() throws Exception {
        tap("A1");
        eva.findViewById(R.id.btn_edit_mode_font_bold).performClick();
        eva.findViewById(R.id.btn_edit_mode_clipboard_copy).performClick();
        // Bold is set on A1 first. The fourth copy option, index 3, and the same paste option
        // apply A1's style index to A2:B3, while A3 keeps its text.
        pick(3);
        selectRange("A2", "B3");
        eva.findViewById(R.id.btn_edit_range_mode_clipboard_paste).performClick();
        pick(3);
        Sheet sheet = saveAndRead();
        short style = sheet.getRow(0).getCell(0).getCellStyle().getIndex();
        assertEquals(style, sheet.getRow(1).getCell(0).getCellStyle().getIndex());
        assertEquals(style, sheet.getRow(2).getCell(1).getCellStyle().getIndex());
        assertEquals("Pears", text(sheet, "A3"));
    }
}
