/*
 * Implements the shared dialog actions by forwarding each one to ExcelViewerActivity. It adds two
 * dialogs that only the editor has, one for row height and one for freezing. The clipboard methods
 * map the picked index to the activity's row and column variants, clipboardCopyRows and
 * clipboardPasteColumns among them.
 */
package com.gallania.viewer.excel.view;

import java.util.Date;

import com.gallania.viewer.excel.R;

/**
 * The choice dialogs of the editor.
 */
public class ViewHelper extends AbstractViewHelper {
    /**
     * Typed as ExcelViewerActivity so that its editor-only methods can be called; it is the same
     * object the base class holds.
     */
    private final ExcelViewerActivity activity;

    public ViewHelper(ExcelViewerActivity activity) {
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
        // 0 copies values, 1 rows, 2 columns and 3 the style; 4 and any higher index copy the
        // formula.
        switch (type) {
        case 0:
            activity.clipboardCopy();
            break;
        case 1:
            activity.clipboardCopyRows();
            break;
        case 2:
            activity.clipboardCopyColumns();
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
            activity.clipboardPasteRows();
            break;
        case 2:
            activity.clipboardPasteColumns();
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

    /** @param current the height of the first selected row, in points. */
    public void confirmRowHeight(float current) {
        choose(R.string.select_row_height, R.array.array_row_height, new Choice() {
            public void picked(int which) {
                // The entries of array_row_height are both shown and parsed, so each must be a
                // plain integer or parseInt throws NumberFormatException.
                activity.doChangeRowHeight(Integer.parseInt(item(R.array.array_row_height, which)));
            }
        });
    }

    public void showFreezeOptions() {
        choose(R.string.select_freeze_options, R.array.array_pref_freeze_options, new Choice() {
            public void picked(int which) {
                // 0 removes all freezes, 1 and 2 freeze the first row or column, and 3 the
                // selected row; 4 and any higher index freeze the selected column.
                switch (which) {
                case 0:
                    activity.unfreezeAll();
                    break;
                case 1:
                    activity.freeze1stRow();
                    break;
                case 2:
                    activity.freeze1stCol();
                    break;
                case 3:
                    activity.freezeSelectedRow();
                    break;
                default:
                    activity.freezeSelectedCol();
                }
            }
        });
    }
}
