/*
 * Builds the list and yes/no dialogs behind the viewer menus and turns the index the user picks
 * into a call to one of the abstract methods, which each subclass forwards to its own activity.
 * choose and confirm wrap AlertDialog, and item maps a picked index into a string array resource.
 * A displayed array and the values array read with the same index must therefore list their
 * entries in the same order. Nothing runs until the user picks, and cancelling a dialog calls
 * nothing.
 */
package com.gallania.viewer.excel.view;

import java.util.Date;

import com.gallania.viewer.excel.R;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The choice dialogs of the two viewers; each choice calls the viewer back.
 */
abstract class AbstractViewHelper {
    /** The format given to an inserted date or NOW() formula. */
    static final String DATE_TIME_FORMAT = "m/d/yy h:mm";

    /**
     * Used to build the dialogs and to read the array resources; each shown subclass also keeps
     * its own typed reference to this same activity.
     */
    protected final Activity activity;

    AbstractViewHelper(Activity activity) {
        this.activity = activity;
    }

    protected abstract void doApplyFormat(String fmt, boolean isDate);

    protected abstract void insertDateIntoCell(Date date, String fmt);

    protected abstract void insertDateFormulaIntoCell(String fmt);

    protected abstract void doChangeColumnWidth(int width);

    protected abstract void doDeleteCellValues();

    protected abstract void doDeleteSelectedRows();

    protected abstract void doDeleteSelectedColumns();

    /** Values, rows, columns, style or formula, in the order of array_copy_to_clipboard_types. */
    protected abstract void clipboardCopy(int type);

    /** Values, rows, columns, style or formula, in the order of array_paste_from_clipboard_types. */
    protected abstract void clipboardPaste(int type);

    protected abstract void doAddRows(int nb);

    protected abstract void doInsertRows(int nb);

    protected abstract void doAddCols(int nb);

    protected abstract void doInsertCols(int nb);

    protected abstract void revert();

    protected abstract void startPdfConvertion();

    protected abstract void startGooglePdfConvertion();

    /** Called with the index of the item picked. */
    interface Choice {
        void picked(int which);
    }

    /**
     * Shows a list dialog titled titleId with the entries of string array itemsId. A tap closes
     * the dialog and passes the zero-based index of the tapped entry to choice.
     */
    protected void choose(int titleId, int itemsId, final Choice choice) {
        new AlertDialog.Builder(activity).setTitle(titleId).setItems(itemsId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                choice.picked(which);
            }
        }).show();
    }

    /**
     * Shows a yes/no alert. Only "yes" runs action; "no" has no listener, so it just closes the
     * dialog.
     */
    protected void confirm(int titleId, int messageId, final Runnable action) {
        new AlertDialog.Builder(activity).setTitle(titleId).setMessage(messageId).setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        action.run();
                    }
                }).setNegativeButton(R.string.no, null).show();
    }

    protected String item(int arrayId, int which) {
        // Reads the whole array on every call and indexes it; an index past its end throws
        // ArrayIndexOutOfBoundsException.
        return activity.getResources().getStringArray(arrayId)[which];
    }

    public void showDateFormatOptions() {
        // The user sees the _displayed array, but the format applied comes from the values array
        // at the same index, so the two arrays must keep the same length and order. true marks the
        // format as a date format.
        choose(R.string.select_date_format, R.array.array_pref_default_date_format_values_displayed, new Choice() {
            public void picked(int which) {
                doApplyFormat(item(R.array.array_pref_default_date_format_values, which), true);
            }
        });
    }

    public void showNumericFormatOptions() {
        choose(R.string.select_number_format, R.array.array_pref_default_number_format_values_displayed, new Choice() {
            public void picked(int which) {
                // Same pairing as the date formats, with false for a number format.
                doApplyFormat(item(R.array.array_pref_default_number_format_values, which), false);
            }
        });
    }

    public void confirmTypeOfSpecialInsert() {
        choose(R.string.type_of_special_insert, R.array.array_special_insert, new Choice() {
            public void picked(int which) {
                // Index 0 stores the current date and time as a value and every other index stores
                // a formula; both get DATE_TIME_FORMAT.
                if (which == 0) {
                    insertDateIntoCell(new Date(), DATE_TIME_FORMAT);
                } else {
                    insertDateFormulaIntoCell(DATE_TIME_FORMAT);
                }
            }
        });
    }

    /** @param current the width of the first selected column, in 1/256 of a character. */
    public void confirmColumnWidth(int current) {
        choose(R.string.select_column_width, R.array.array_column_width, new Choice() {
            public void picked(int which) {
                // The same array is both shown and parsed, so each entry must be a plain integer
                // or parseInt throws NumberFormatException for the picked one.
                doChangeColumnWidth(Integer.parseInt(item(R.array.array_column_width, which)));
            }
        });
    }

    public void confirmTypeOfDelete() {
        choose(R.string.type_of_delete, R.array.array_action_delete_types, new Choice() {
            public void picked(int which) {
                // 0 clears values, 1 deletes rows, and any later index deletes columns.
                if (which == 0) {
                    doDeleteCellValues();
                } else if (which == 1) {
                    doDeleteSelectedRows();
                } else {
                    doDeleteSelectedColumns();
                }
            }
        });
    }

    public void confirmDeleteSelection() {
        // Asks first, then clears only the values of the selection.
        confirm(R.string.type_of_delete, R.string.delete_selection_confirm_msg, new Runnable() {
            public void run() {
                doDeleteCellValues();
            }
        });
    }

    public void confirmTypeOfCopy() {
        choose(R.string.type_of_copy, R.array.array_copy_to_clipboard_types, new Choice() {
            public void picked(int which) {
                // The index passes through unchanged; the subclass maps it to a kind of copy.
                clipboardCopy(which);
            }
        });
    }

    public void confirmTypeOfPaste() {
        choose(R.string.type_of_paste, R.array.array_paste_from_clipboard_types, new Choice() {
            public void picked(int which) {
                clipboardPaste(which);
            }
        });
    }

    private int nbToAdd(int which) {
        // Each entry of array_nb_elements_to_add must be a whole number; all four row and column
        // dialogs below share this array.
        return Integer.parseInt(item(R.array.array_nb_elements_to_add, which));
    }

    public void confirmNbRowsToAddAtEnd() {
        choose(R.string.select_nb_rows, R.array.array_nb_elements_to_add, new Choice() {
            public void picked(int which) {
                doAddRows(nbToAdd(which));
            }
        });
    }

    public void confirmNbRowsToInsert() {
        choose(R.string.select_nb_rows, R.array.array_nb_elements_to_add, new Choice() {
            public void picked(int which) {
                doInsertRows(nbToAdd(which));
            }
        });
    }

    public void confirmNbColsToAddAtEnd() {
        choose(R.string.select_nb_cols, R.array.array_nb_elements_to_add, new Choice() {
            public void picked(int which) {
                doAddCols(nbToAdd(which));
            }
        });
    }

    public void confirmNbColsToInsert() {
        choose(R.string.select_nb_cols, R.array.array_nb_elements_to_add, new Choice() {
            public void picked(int which) {
                doInsertCols(nbToAdd(which));
            }
        });
    }

    public void confirmUndo() {
        // revert runs only after the user answers "yes".
        confirm(R.string.undo_title, R.string.undo_confirm, new Runnable() {
            public void run() {
                revert();
            }
        });
    }

    public void showConvertToPdfOptions() {
        choose(R.string.mnu_convert_to_pdf, R.array.array_convert_to_pdf_types, new Choice() {
            public void picked(int which) {
                // 0 converts locally, and any other index starts startGooglePdfConvertion.
                if (which == 0) {
                    startPdfConvertion();
                } else {
                    startGooglePdfConvertion();
                }
            }
        });
    }
}
