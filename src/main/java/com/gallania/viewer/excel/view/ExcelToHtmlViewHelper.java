/*
 * Implements each abstract action by calling the method with the same purpose on
 * ExcelToHtmlViewActivity, so the shared dialogs in AbstractViewHelper drive the HTML viewer. Only
 * the clipboard methods do more than forward: they map the picked index to one of five activity
 * methods.
 */
package com.gallania.viewer.excel.view;

import java.util.Date;

/**
 * The choice dialogs of the HTML viewer.
 */
public class ExcelToHtmlViewHelper extends AbstractViewHelper {
    /**
     * Typed as ExcelToHtmlViewActivity so that its own methods can be called; it is the same
     * object the base class holds.
     */
    private final ExcelToHtmlViewActivity activity;

    public ExcelToHtmlViewHelper(ExcelToHtmlViewActivity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    protected void doApplyFormat(String fmt, boolean isDate) {
        activity.doApplyFormat(fmt, isDate);
    }

    @Override
    protected void insertDateIntoCell(Date date, String fmt) {
        activity.insertDateIntoCell(date, fmt);
    }

    @Override
    protected void insertDateFormulaIntoCell(String fmt) {
        activity.insertDateFormulaIntoCell(fmt);
    }

    @Override
    protected void doChangeColumnWidth(int width) {
        activity.doChangeColumnWidth(width);
    }

    @Override
    protected void doDeleteCellValues() {
        activity.doDeleteCellValues();
    }

    @Override
    protected void doDeleteSelectedRows() {
        activity.doDeleteSelectedRows();
    }

    @Override
    protected void doDeleteSelectedColumns() {
        activity.doDeleteSelectedColumns();
    }

    @Override
    protected void clipboardCopy(int type) {
        // 0 copies values, 1 the row, 2 the column and 3 the style; 4 and any higher index copy
        // the formula.
        switch (type) {
        case 0:
            activity.clipboardCopy();
            break;
        case 1:
            activity.clipboardCopyRow();
            break;
        case 2:
            activity.clipboardCopyColumn();
            break;
        case 3:
            activity.clipboardCopyStyle();
            break;
        default:
            activity.clipboardSmartFormulaCopy();
        }
    }

    @Override
    protected void clipboardPaste(int type) {
        // Same mapping as for copy: 4 and any higher index paste the formula.
        switch (type) {
        case 0:
            activity.clipboardPaste();
            break;
        case 1:
            activity.clipboardPasteRow();
            break;
        case 2:
            activity.clipboardPasteColumn();
            break;
        case 3:
            activity.clipboardPasteStyle();
            break;
        default:
            activity.clipboardPasteFormula();
        }
    }

    @Override
    protected void doAddRows(int nb) {
        activity.doAddRows(nb);
    }

    @Override
    protected void doInsertRows(int nb) {
        activity.doInsertRows(nb);
    }

    @Override
    protected void doAddCols(int nb) {
        activity.doAddCols(nb);
    }

    @Override
    protected void doInsertCols(int nb) {
        activity.doInsertCols(nb);
    }

    @Override
    protected void revert() {
        activity.revert();
    }

    @Override
    protected void startPdfConvertion() {
        activity.startPdfConvertion();
    }

    @Override
    protected void startGooglePdfConvertion() {
        activity.startGooglePdfConvertion();
    }
}
