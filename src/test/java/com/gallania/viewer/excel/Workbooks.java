/*
 * Test fixtures for workbook files. twoSheets builds the standard HSSF workbook with row, and
 * write evaluates its formulas and saves it. open loads a file into InMemoryWorkbookBin the way
 * the viewers do, so tests chain them as open(twoSheets(file)).
 */
package com.gallania.viewer.excel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.InMemoryWorkbookBin;

/**
 * Writes the small workbooks the tests open.
 */
public final class Workbooks {

    /**
     * Only static helpers, so there are no instances.
     */
    private Workbooks() {
    }

    /** Sheet "Data": A1 "Name", B1 "Qty"; A2 "Apples", B2 12; A3 "Pears", B3 30; B4 =SUM(B2:B3). Sheet "Other": A1 "second". */
    public static File twoSheets(File file) throws Exception {
        HSSFWorkbook wkb = new HSSFWorkbook();
        Sheet sheet = wkb.createSheet("Data");
        row(sheet, 0, "Name", "Qty");
        row(sheet, 1, "Apples", 12d);
        row(sheet, 2, "Pears", 30d);
        sheet.createRow(3).createCell(1).setCellFormula("SUM(B2:B3)");
        row(wkb.createSheet("Other"), 0, "second");
        return write(wkb, file);
    }

    /**
     * Values are placed from column 0 on. A Double becomes a numeric cell, and anything else is
     * cast to String, so an Integer argument throws ClassCastException.
     */
    public static void row(Sheet sheet, int r, Object... values) {
        Row row = sheet.createRow(r);
        for (int c = 0; c < values.length; c++) {
            if (values[c] instanceof Double) {
                row.createCell(c).setCellValue((Double) values[c]);
            } else {
                row.createCell(c).setCellValue((String) values[c]);
            }
        }
    }

    /** Writes the workbook with its formulas' results, as Excel saves them. */
    public static File write(HSSFWorkbook wkb, File file) throws Exception {
        // Evaluation stores each formula's result in the file. In twoSheets, B4 is saved with 42
        // (12 + 30), which a reader that does not evaluate sees as is.
        HSSFFormulaEvaluator.evaluateAllFormulaCells(wkb);
        FileOutputStream out = new FileOutputStream(file);
        wkb.write(out);
        out.close();
        return file;
    }

    /** Loads the file into the app's workbook model, as the viewers do. */
    public static InMemoryWorkbook open(File file) throws Exception {
        // The stream is closed in finally, whether or not loading succeeds. The path goes to the
        // model along with the stream.
        FileInputStream in = new FileInputStream(file);
        try {
            return new InMemoryWorkbookBin(in, file.getPath());
        } finally {
            in.close();
        }
    }
}
