/*
 * Copies rows from an opencsv reader into a single sheet named "CSV" of a new HSSF (.xls)
 * workbook, then writes that workbook to the target file. Every cell is stored as text with one
 * shared thin-bordered style. Progress goes to the optional IProgressUpdate before each row, then
 * once more at 100 after the file is written. The reader is closed during the call, so it cannot
 * be reused afterwards.
 */
package com.dradenia.csv.converter;

import au.com.bytecode.opencsv.CSVReader;

import com.dradenia.converter.ConvertionStepEnum;
import com.dradenia.converter.IProgressUpdate;
import com.dradenia.utils.MemoryUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class CSVtoXLSConverter {

    /**
     * Only the setter writes this; convert never sets it.
     */
    private Exception lastException;
    private IProgressUpdate progress;
    
    /**
     * Stops after nbTotalRows rows or when the reader runs out; because the loop is do-while, one
     * line is still read and written when nbTotalRows is 0 or less.
     */
    public void convert(CSVReader reader, File f, int nbTotalRows) throws IOException, InterruptedException {
        Validate.notNull(reader, "reader");
        Validate.notNull(f, "f");
        
        Workbook wkb = new HSSFWorkbook();
        Sheet sheet = wkb.createSheet("CSV");

        // A single style is created and shared by all cells, so the workbook's style table does
        // not grow with the number of cells.
        CellStyle cellStyle = createCellStyle(wkb);
        
        int currentRow = 0;
        do {
            String[] nextLine = reader.readNext();
            if (nextLine == null) {
                break;
            }
            
            if (progress != null) {
                // Progress is reported before the row is written; for example, row 50 of 200
                // reports 50 / 200 * 100 = 25.0, so the last row reports just under 100.
                float percent = currentRow / (float) nbTotalRows * 100;
                progress.updateProgress(ConvertionStepEnum.PROCESSING_ROWS, percent);
            }
            
            Row row = sheet.createRow(currentRow);
            for (int i = 0; i < nextLine.length; i++) {
                Cell c = row.createCell(i);
                c.setCellStyle(cellStyle);
                
                // force text type to avoid any conversion
                c.setCellType(Cell.CELL_TYPE_STRING);

                // max value for a cell
                String value = StringUtils.left(nextLine[i], 0x7ffe);
                // StringUtils.left keeps at most the first 0x7ffe (32766) characters and returns
                // null unchanged for a null field.
                c.setCellValue(value);
            }
            
            currentRow++;
        } while (currentRow < nbTotalRows);

        // The reader is closed once all rows are copied and before the output file is opened.
        reader.close();
        
        // FileOutputStream replaces any existing content of f.
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
        try {
            wkb.write(bos);
            bos.flush();
        } finally {
            bos.close();
        }

        MemoryUtils.doGC();
        
        // The end step at 100 is sent only after the workbook bytes are flushed and closed.
        if (progress != null) {
            progress.updateProgress(ConvertionStepEnum.STEP_END, 100);
            Thread.sleep(50);
        }
    }

    /**
     * Left alignment plus thin borders on all four sides.
     */
    private CellStyle createCellStyle(Workbook wkb) {
        CellStyle cellStyle = wkb.createCellStyle();
        cellStyle.setAlignment(CellStyle.ALIGN_LEFT);
        cellStyle.setBorderTop(CellStyle.BORDER_THIN);
        cellStyle.setBorderBottom(CellStyle.BORDER_THIN);
        cellStyle.setBorderLeft(CellStyle.BORDER_THIN);
        cellStyle.setBorderRight(CellStyle.BORDER_THIN);
        return cellStyle;
    }

    public IProgressUpdate getProgress() {
        return progress;
    }

    public void setProgress(IProgressUpdate progress) {
        this.progress = progress;
    }

    public Exception getLastException() {
        return lastException;
    }

    public void setLastException(Exception lastException) {
        this.lastException = lastException;
    }

}
