/*
 * Applies a number or date display format to a cell, and when the cell holds text, tries to turn
 * that text into a numeric or date value. applyChangesToModel registers the format in the workbook
 * and sets it on the cell's style. For string cells, POI is first asked to convert the type. If
 * that throws, the text is parsed with a DecimalFormat built from the same pattern, or for dates
 * through tryToSetDate and parseDate, which try DATE_FORMATS in order.
 */
package com.gallania.viewer.excel.view.applyer;

import android.util.Log;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.utils.ExceptionAdapter;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.view.validator.ModelUtils;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFCellUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;

public class DataFormatApplyer extends AbstractApplyer {
    /**
     * Order decides ambiguous input: "03-04-2020" round-trips under MM-dd-yyyy first and becomes
     * March 4. "13-04-2020" is rolled to another date by that pattern, fails the round-trip check
     * and is taken as 13 April by dd-MM-yyyy.
     */
    private static final String[] DATE_FORMATS = { "MM-dd-yyyy", "dd-MM-yyyy", "yyyy-MM-dd", "yyyy-MM-dd HH:mm:ss",
            "dd-MM-yyyy HH:mm:ss", "MM-dd-yyyy HH:mm:ss", "yyyy-MM-dd HH:mm", "dd-MM-yyyy HH:mm", "MM-dd-yyyy HH:mm",
            "MM-dd-yy", "dd-MM-yy", "yy-MM-dd", "M-d-yyyy", "d-M-yyyy", "yyyy-M-d", "yyyy-M-d H:m:s",
            "d-M-yyyy H:m:s", "M-d-yyyy H:m:s", "yyyy-M-d H:m", "d-M-yyyy H:m", "M-d-yyyy H:m", "M-d-yy", "d-M-yy",
            "yy-M-d", "M-d-yy", "d-M-yy", "yy-M-d", "yy-M-d H:m:s", "d-M-yy H:m:s", "M-d-yy H:m:s", "yy-M-d H:m",
            "d-M-yy H:m", "M-d-yy H:m", "M-d-yy", "d-M-yy", "yy-M-d" };

    /**
     * Pattern used both as the cell's data format and, for numbers, as the DecimalFormat that
     * parses the text.
     */
    private String mFormat;
    /**
     * Chooses date parsing instead of decimal parsing when POI cannot convert the text itself.
     */
    private boolean mTypeDate;

    // ====================================================================================
    public DataFormatApplyer(String format, boolean isDate) {
        mFormat = format;
        mTypeDate = isDate;
    }

    // ====================================================================================
    @Override
    public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();

        final CreationHelper helper = wkb.getWorkbook().getCreationHelper();

        // getFormat returns the index of a matching format, adding the pattern to the workbook's
        // format table if it is not there yet.
        short fmtIdx = helper.createDataFormat().getFormat(mFormat);
        // no need to get cloned style, POI handles it for us
        HSSFCellUtil.setCellStyleProperty((HSSFCell) c, (HSSFWorkbook) wkb.getWorkbook(), "dataFormat", fmtIdx);

        // if cell type string, change it
        if (c.getCellType() == Cell.CELL_TYPE_STRING) {
            changeCellTypeStringToNumber(c);
        }

        return returnCss ? computeCssForCell(wkb, c) : null;
    }

    // ====================================================================================
    private void changeCellTypeStringToNumber(Cell c) {
        try {
            // If this conversion throws, control passes to the fallback parsing in the catch
            // block.
            c.setCellType(Cell.CELL_TYPE_NUMERIC);
        } catch (Exception e) {
            // try to convert String to desired format (Date if it's the case)
            if (mTypeDate) {
                tryToSetDate(c);
            } else {
                final DecimalFormat df = new DecimalFormat(mFormat);
                try {
                    // DecimalFormat.parse stops at the first character it cannot use, so "12abc"
                    // yields 12; with "#,##0.00" in a locale using comma grouping, "1,234.50"
                    // yields 1234.5.
                    c.setCellValue(df.parse(c.getStringCellValue()).doubleValue());
                } catch (ParseException e1) {
                    // Text with no parsable leading number ends here, with the ParseException
                    // wrapped unchecked.
                    throw new ExceptionAdapter(e1);
                }
            }
        }
    }

    // ====================================================================================
    private void tryToSetDate(Cell c) {
        String sDt = c.getStringCellValue();

        // normalize separators and collapse repeated ones before parsing
        sDt = StringUtils.replace(sDt.trim(), "/", "-");
        // Slashes and dots become dashes because every pattern in DATE_FORMATS separates date
        // parts with dashes, so " 12/31/2020 " becomes "12-31-2020".
        sDt = StringUtils.replace(sDt, ".", "-");
        sDt = ModelUtils.cleanupDuplicateChars(sDt, ':');
        sDt = ModelUtils.cleanupDuplicateChars(sDt, '-');
        sDt = ModelUtils.cleanupDuplicateChars(sDt, ' ');
        Date dt = parseDate(sDt);
        // When no pattern fits, this method leaves the cell value unchanged.
        if (dt != null) {
            c.setCellValue(dt);
        }
    }

    // ====================================================================================
    private Date parseDate(String sDt) {
        for (int i = 0; i < DATE_FORMATS.length; i++) {
            String fmt = DATE_FORMATS[i];
            Log.d(this.getClass().getSimpleName(), "Trying format " + i + " - " + fmt);
            // A fresh formatter per pattern uses the default locale and time zone and is lenient,
            // so out-of-range fields roll over instead of failing to parse.
            DateFormat dtFmt = new SimpleDateFormat(fmt);
            try {
                Date d1 = dtFmt.parse(sDt);
                // at this stage we found a valid format - from this format, reformat the
                // date again and compare
                // if we match, then we good to go. Ideally we should loop through all
                // formats and check the most inclusive format. A date that can be parsed
                // through multiple formats is a bad choice.
                String reformatted = dtFmt.format(d1);
                // The round-trip check rejects rollovers and padding mismatches: "3-4-2020" parses
                // under MM-dd-yyyy but reformats as "03-04-2020", so only M-d-yyyy accepts it.
                if (reformatted.equals(sDt)) {
                    Log.d(this.getClass().getSimpleName(), "Found format " + i + " - " + fmt + " result = " + d1);
                    return d1;
                }
            } catch (ParseException pe) {

            }
        }
        // Null means no pattern both parsed the text and reproduced it exactly.
        return null;
    }
}
