package com.gallania.viewer.excel.view.applyer;

import com.dradenia.tags.workbook.model.InMemoryWorkbookBin;
import com.gallania.viewer.excel.ExcelViewerApplication;

import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFCellUtil;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.util.CellUtil;

/**
 * Sets the cell's fill foreground colour from the background colour preference and keeps its other
 * format properties.
 */
public class CellBackgroundColorApplyer extends AbstractApplyer {
    // ====================================================================================
    @Override
    public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
        // retrieving/computing background color from application preferences
        final InMemoryWorkbookBin wkb = (InMemoryWorkbookBin) app.getInMemoryWorkbook();

        // Starting from the current style's properties means only the fill changes.
        final Map<String, Object> fmtProps = CellUtil.getFormatProperties(c.getCellStyle());

        // update formatting for specified cell
        final short fillForegroundColor = wkb.getExcelColorIdx(app.getColorPref("pref_background_color"));
        fmtProps.put("fillForegroundColor", fillForegroundColor);
        // a colour shows as a fill only with a fill pattern
        fmtProps.put(CellUtil.FILL_PATTERN, CellStyle.SOLID_FOREGROUND);
        // POI reuses a matching style or creates one rather than editing the shared style; the
        // casts require HSSF cells and workbooks.
        HSSFCellUtil.setCellStyleProperties((HSSFCell) c, (HSSFWorkbook) wkb.getWorkbook(), fmtProps);

        return returnCss ? computeCssForCell(wkb, c) : null;
    }
}
