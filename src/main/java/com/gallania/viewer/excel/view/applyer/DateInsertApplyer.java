/*
 * Writes a fixed date into a cell and sets the configured display format on its style, so the
 * stored value shows as a date.
 */
package com.gallania.viewer.excel.view.applyer;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.ExcelViewerApplication;

import java.util.Date;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFCellUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CreationHelper;

public class DateInsertApplyer extends AbstractApplyer {
    private String mFormat;
    /**
     * Date written on every call; applying this applyer to several cells writes the same date into
     * each.
     */
    private Date mDate;

    // ====================================================================================
    public DateInsertApplyer(String format, Date dt) {
        mFormat = format;
        mDate = dt;
    }

    // ====================================================================================
    @Override
    public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
        // setting date
        c.setCellType(Cell.CELL_TYPE_BLANK);
        // POI stores a Date as a numeric serial value, so without the data format set below the
        // cell would display a plain number.
        c.setCellValue(mDate);

        // this is duplicating code already present in the DataFormatApplyer
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        final CreationHelper helper = wkb.getWorkbook().getCreationHelper();

        // The pattern is added to the workbook's format table only if it is not already present.
        short fmtIdx = helper.createDataFormat().getFormat(mFormat);
        HSSFCellUtil.setCellStyleProperty((HSSFCell) c, (HSSFWorkbook) wkb.getWorkbook(), "dataFormat", fmtIdx);

        return returnCss ? computeCssForCell(wkb, c) : null;
    }
}
