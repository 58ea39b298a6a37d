/*
 * Writes a one-sheet .xls workbook to the given path. Column A holds five labels and column B
 * their values: three numeric inputs, then two formulas that depend on them. The formulas are
 * evaluated before writing, so the saved file carries their results.
 */
package com.gallania.viewer.excel.view.demo;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * Writes a demo loan calculator: amount, yearly rate and years give the monthly payment and the
 * total paid.
 */
public class LoanCalculator {
    /**
     * LABELS and VALUES are parallel arrays: row r gets LABELS[r] in column A and VALUES[r] in
     * column B.
     */
    private static final String[] LABELS = { "Loan amount", "Yearly interest rate", "Years", "Monthly payment", "Total paid" };
    private static final String[] VALUES = { "10000", "0.05", "3", "PMT(B2/12,B3*12,-B1)", "B4*B3*12" };

    public static void create(String fullFilename) throws Exception {
        HSSFWorkbook wkb = new HSSFWorkbook();
        Sheet sheet = wkb.createSheet("Loan calculator");
        for (int r = 0; r < LABELS.length; r++) {
            Row row = sheet.createRow(r);
            row.createCell(0).setCellValue(LABELS[r]);
            // Rows 0 to 2 are inputs and are stored as numbers. Rows 3 and 4 are formulas over
            // them. B4 is PMT(0.05/12, 36, -10000), and B5 = B4 * 3 * 12 is the payment times 36
            // months.
            if (r < 3) {
                row.createCell(1).setCellValue(Double.parseDouble(VALUES[r]));
            } else {
                row.createCell(1).setCellFormula(VALUES[r]);
            }
        }
        // POI widths are in 1/256 of a character, so column A is 20 characters wide.
        sheet.setColumnWidth(0, 20 * 256);
        // written with the formulas' results, as a spreadsheet program saves them
        HSSFFormulaEvaluator.evaluateAllFormulaCells(wkb);
        OutputStream out = new FileOutputStream(fullFilename);
        wkb.write(out);
        out.close();
    }
}
