/*
 * Puts a NOW() formula into a cell and gives it the configured display format, registering that
 * format in the workbook if it is new.
 */
package com.gallania.viewer.excel.view.applyer;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.ExcelViewerApplication;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFCellUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;

public class DateFormulaInsertApplyer extends AbstractApplyer {

    /**
     * Display pattern set on the formula cell; it decides how the current date and time are shown.
     */
    private String mFormat;

    // ====================================================================================
    public DateFormulaInsertApplyer(String format) {
        mFormat = format;
    }

    // ====================================================================================
    @Override
    public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
        // setting excel formula to the cell
        c.setCellType(Cell.CELL_TYPE_BLANK);
        // NOW() is stored as a formula, so the cell shows the date and time at which it is
        // evaluated, not the moment it was inserted.
        c.setCellFormula("NOW()");

        // this is duplicating code already present in the DataFormatApplyer
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        final CreationHelper helper = wkb.getWorkbook().getCreationHelper();

        // The format index is looked up or created the same way as in DataFormatApplyer, then set
        // on the cell's style.
        final short fmtIdx = helper.createDataFormat().getFormat(mFormat);
        HSSFCellUtil.setCellStyleProperty((HSSFCell) c, (HSSFWorkbook) wkb.getWorkbook(), "dataFormat", fmtIdx);

        return returnCss ? computeCssForCell(wkb, c) : null;
    }
}
