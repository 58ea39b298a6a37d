/*
 * The path overload opens the source and target files and passes their streams to the stream
 * overload. That overload wraps them in buffers, reads the workbook with warnings suppressed and a
 * temporary-file write directory, then builds a writable copy from it and writes that copy out.
 */
package com.dradenia.converter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.write.WritableWorkbook;

/**
 * Reads an XLS workbook with JExcelApi and writes it back as a new XLS file.
 * 
 */
public class ExcelUpgrader {

    public ExcelUpgrader() {
    }

    public void upgrade(String from, String to) throws Exception {
        File inputFile = new File(from);
        File outputFile = new File(to);

        FileInputStream fis = new FileInputStream(inputFile);
        try {
            // The output is opened only after the input opens, and the nested finally blocks close
            // the output first, then the input, even when the copy fails.
            FileOutputStream fos = new FileOutputStream(outputFile);
            try {
                upgrade(fis, fos);
            } finally {
                fos.close();
            }
        } finally {
            fis.close();
        }
    }

    public void upgrade(InputStream fis, OutputStream fos) throws Exception {
        BufferedInputStream input = new BufferedInputStream(fis);
        BufferedOutputStream output = new BufferedOutputStream(fos);

        WorkbookSettings settings = new WorkbookSettings();
        settings.setSuppressWarnings(true);

        // JExcelApi writes through a temporary file in the system's temporary directory, which is
        // created first if it is missing.
        settings.setUseTemporaryFileDuringWrite(true);
        File dir = new File(System.getProperty("java.io.tmpdir"));
        dir.mkdirs();
        settings.setTemporaryFileDuringWriteDirectory(dir);

        // The source workbook stays open while the writable copy is built from it, and is closed
        // in finally whether or not writing succeeds.
        jxl.Workbook original = jxl.Workbook.getWorkbook(input, settings);
        try {
            WritableWorkbook workbook = Workbook.createWorkbook(output, original, settings);
            workbook.write();
            workbook.close();
        } finally {
            original.close();
        }
    }
}
