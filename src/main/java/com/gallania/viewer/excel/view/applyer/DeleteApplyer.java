/*
 * Clears a cell's value by making it blank, optionally returning the CSS of its unchanged style.
 */
package com.gallania.viewer.excel.view.applyer;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.ExcelViewerApplication;

import org.apache.poi.ss.usermodel.Cell;

public class DeleteApplyer extends AbstractApplyer {
    // ====================================================================================
    @Override
    public String applyChangesToModel(ExcelViewerApplication app, Cell c, boolean returnCss) {
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        // Only the value is dropped; the style stays, so borders, fill and font remain visible.
        c.setCellType(Cell.CELL_TYPE_BLANK);

        return returnCss ? computeCssForCell(wkb, c) : null;
    }
}
