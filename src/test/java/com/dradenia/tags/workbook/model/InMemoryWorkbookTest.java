/*
 * Unit tests for InMemoryWorkbook against the two-sheet fixture from Workbooks. Before each test a
 * fresh file is written to a temporary folder and loaded, so edits in one test never reach
 * another. The tests cover cell ids and edit-mode text, column shifting with widths and
 * cross-sheet references and saving, row duplication and formula copying, re-evaluation errors,
 * style reuse through HSSFCellUtil, and CheckBoxFormat parsing.
 */
package com.dradenia.tags.workbook.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFCellUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.ss.util.CellUtil;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.gallania.viewer.excel.Workbooks;

public class InMemoryWorkbookTest {
    /**
     * TemporaryFolder gives each test its own directory and deletes it after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private InMemoryWorkbook wkb;
    private Sheet sheet;

    @Before
    public void load() throws Exception {
        wkb = Workbooks.open(Workbooks.twoSheets(tmp.newFile("book.xls")));
        // Sheet 0 is "Data", the same sheet that at() resolves references on.
        sheet = wkb.getWorkbook().getSheetAt(0);
    }

    /**
     * Every reference is qualified with "Data!", so "B3" means Data!B3.
     */
    private Cell at(String ref) {
        return wkb.getCellAt(new CellReference("Data!" + ref));
    }

    @Test
    public void cellIdsNameTheSheetColumnAndRowBothWays() {
        Cell cell = at("B3");
        // The id is built from the sheet index, column letter and 1-based row.
        // getCellReferenceFromFieldName turns it back into B3, which holds 30.
        assertEquals("0_B_3", wkb.getCellId(cell));
        assertEquals("30", wkb.getCellValue(wkb.getCellAt(wkb.getCellReferenceFromFieldName("0_B_3"))));
        // Edit mode shows a formula with a leading "=", while getCellFormula, as asserted further
        // on, returns it without one.
        assertEquals("=SUM(B2:B3)", wkb.getCellValueForEditMode(at("B4")));
    }

    @Test
    public void insertingColumnsMovesCellsWidthsAndReferences() throws Exception {
        // Column B gets a width so that the test can check the width moves with the cells.
        sheet.setColumnWidth(1, 5000);
        // Sheet "Other" gets a formula pointing into Data, so the shift must also rewrite
        // references from another sheet.
        wkb.getWorkbook().getSheetAt(1).getRow(0).createCell(1).setCellFormula("Data!B2*2");
        // The asserts show column B ending up in D: columns from index 1 move two places right,
        // and the references, widths and the SUM range all follow.
        wkb.shiftColumns(0, 2, 1);
        assertEquals("Data!D2*2", wkb.getWorkbook().getSheetAt(1).getRow(0).getCell(1).getCellFormula());
        assertEquals("Qty", wkb.getCellValue(at("D1")));
        // The vacated B1 reads as an empty string.
        assertEquals("", wkb.getCellValue(at("B1")));
        assertEquals(5000, sheet.getColumnWidth(3));
        assertEquals("SUM(D2:D3)", at("D4").getCellFormula());
        File saved = tmp.newFile("saved.xls");
        // Saving and reopening checks that the shifted layout is what gets written.
        wkb.writeTo(saved);
        assertEquals("Qty", Workbooks.open(saved).getWorkbook().getSheetAt(0).getRow(0).getCell(3).getStringCellValue());

        // Shifting from index 3 by -2 undoes the move: "Qty" and the SUM range come back to column
        // B.
        wkb.shiftColumns(0, -2, 3);
        assertEquals("Qty", wkb.getCellValue(at("B1")));
        assertEquals("SUM(B2:B3)", at("B4").getCellFormula());
    }

    @Test
    public void pastedRowsAndFormulasFollowTheirRelativeReferences() {
        // The formula mixes relative and absolute references, so the test can tell which of them
        // move.
        sheet.getRow(3).getCell(1).setCellFormula("SUM(B2:B3)+$B$3");
        // The asserts show rows 1 to 3 copied to start at row 5, an offset of 4. B2:B3 becomes
        // B6:B7, while $B$3 stays.
        wkb.duplicateRows(0, 1, 3, 5);
        assertEquals("Apples", wkb.getCellValue(at("A6")));
        assertEquals("SUM(B6:B7)+$B$3", at("B8").getCellFormula());

        // Copying from B4 to C5 is one column and one row on, so B2:B3 becomes C3:C4 and $B$3 is
        // kept.
        wkb.applyFormula(at("B4"), at("C5"));
        assertEquals("SUM(C3:C4)+$B$3", at("C5").getCellFormula());
    }

    @Test
    public void reEvaluationReturnsTheFormulasInError() {
        // The fixture's only formula is a SUM that evaluates, so nothing is in error and null
        // comes back.
        assertNull(wkb.reEvaluateFormula());
        at("C1").setCellFormula("1/0");
        Map<String, String> errors = wkb.reEvaluateFormula();
        // Errors are keyed by "sheet!cell" and map to the formula text.
        assertEquals("1/0", errors.get("Data!C1"));
        assertEquals(1, errors.size());
    }

    @Test
    public void aStyleMapReusesAMatchingStyleOrMakesOne() {
        HSSFCell cell = (HSSFCell) at("A1");
        Map<String, Object> props = CellUtil.getFormatProperties(cell.getCellStyle());
        props.put(CellUtil.BORDER_LEFT, CellStyle.BORDER_THIN);
        int styles = wkb.getWorkbook().getNumCellStyles();
        HSSFCellUtil.setCellStyleProperties(cell, (HSSFWorkbook) wkb.getWorkbook(), props);
        assertEquals(CellStyle.BORDER_THIN, cell.getCellStyle().getBorderLeft());
        // The first cell with the new border needs one new style in the workbook.
        assertEquals(styles + 1, wkb.getWorkbook().getNumCellStyles());

        HSSFCell other = (HSSFCell) at("A2");
        HSSFCellUtil.setCellStyleProperties(other, (HSSFWorkbook) wkb.getWorkbook(), props);
        // A second cell given the same properties gets the existing matching style rather than
        // another new one.
        assertTrue(other.getCellStyle().getIndex() == cell.getCellStyle().getIndex());
    }

    @Test
    public void aCheckBoxReadsBackAsOneForItsSymbolAndZeroElse() throws Exception {
        // The checkbox symbol parses to 1, and any other text to 0.
        assertEquals(1, new CheckBoxFormat().parseObject("Ö"));
        assertEquals(0, new CheckBoxFormat().parseObject("x"));
    }
}
