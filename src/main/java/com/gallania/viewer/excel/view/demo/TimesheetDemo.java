/*
 * Writes a one-sheet .xls timesheet to the given path. Row 0 is the header. Each person gets a row
 * below it with five daily hour values and a SUM formula in the Total column. Formulas are
 * evaluated before writing, so the file holds the totals.
 */
package com.gallania.viewer.excel.view.demo;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Writes a demo weekly timesheet: hours per day for each person, with their totals.
 */
public class TimesheetDemo {
    /**
     * The header has seven columns, and "Total" lands in column index 6 (G), where each row's
     * formula goes.
     */
    private static final String[] DAYS = { "Person", "Mon", "Tue", "Wed", "Thu", "Fri", "Total" };
    /**
     * Each entry is a name and then five hour values. Integers and doubles are mixed, so the cells
     * are filled through a Number cast.
     */
    private static final Object[][] HOURS = { { "Alice", 8, 8, 7.5, 8, 6 }, { "Bob", 7, 8, 8, 8, 8 } };

    public static void create(String fullFilename) throws Exception {
        HSSFWorkbook wkb = new HSSFWorkbook();
        Sheet sheet = wkb.createSheet("Timesheet");
        Row header = sheet.createRow(0);
        for (int c = 0; c < DAYS.length; c++) {
            header.createCell(c).setCellValue(DAYS[c]);
        }
        for (int r = 0; r < HOURS.length; r++) {
            // Data rows start at sheet row 1, below the header.
            Row row = sheet.createRow(r + 1);
            row.createCell(0).setCellValue((String) HOURS[r][0]);
            for (int c = 1; c < HOURS[r].length; c++) {
                row.createCell(c).setCellValue(((Number) HOURS[r][c]).doubleValue());
            }
            // The spreadsheet row number is r + 2 because sheet rows count from 1 and the header
            // takes the first. For Alice (r = 0) this writes G2 = SUM(B2:F2), which is 8 + 8 + 7.5
            // + 8 + 6 = 37.5.
            row.createCell(6).setCellFormula("SUM(B" + (r + 2) + ":F" + (r + 2) + ")");
        }
        // written with the formulas' results, as a spreadsheet program saves them
        HSSFFormulaEvaluator.evaluateAllFormulaCells(wkb);
        OutputStream out = new FileOutputStream(fullFilename);
        wkb.write(out);
        out.close();
    }
}
