/*
 * Edits a macro as plain text. onCreate loads the file named by the fullFilename extra into an
 * EditText, and save writes the text back. For a macro with a folder but no filename, save first
 * asks for a path in a dialog, whose OK button sets mFullFilename and calls save again. Pressing
 * Back compares the text with the file on disk, or with blank for an unnamed macro. If they
 * differ, it shows a save-or-discard dialog instead of leaving. The options menu toggles word
 * wrap, changes the text size one DIP at a time, and saves.
 */
package com.gallania.viewer.excel.view.macros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Macro editor.
 * 
 */
public class MacroEditorActivity extends Activity {

    /** DIALOG_ID_INPUT_SAVE */
    private static final int DIALOG_ID_INPUT_SAVE = 0;
    /** DIALOG_ID_SAVE_BEFORE_EXIT */
    private static final int DIALOG_ID_SAVE_BEFORE_EXIT = 1;

    /** EditText */
    private EditText mEditText;
    /** Folder for macros */
    private String mFolder;
    /** Full filename */
    private String mFullFilename;
    /** Flag for word wrap */
    private boolean mWrap = true;
    /** Size in DIP */
    private int mDip = 10;

    /**
     * {@inheritDoc onCreate}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.macro_editor);

        // Either extra may be absent. With only folder set, the macro is new and unnamed. With
        // fullFilename set, the macro is read from disk and its file name is added to the title.
        mFolder = getIntent().getStringExtra("folder");
        mFullFilename = getIntent().getStringExtra("fullFilename");

        String macroCode = StringUtils.EMPTY;
        if (StringUtils.isNotBlank(mFullFilename)) {
            try {
                // If the read fails, the error is shown in a toast and the editor starts empty.
                // mFullFilename stays set, so save still targets that path.
                macroCode = FileUtils.readFileToString(new File(mFullFilename));
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
            }
            setTitle(getTitle() + " - " + FilenameUtils.getName(mFullFilename));
        }

        mEditText = (EditText) findViewById(R.id.box);
        // The starting size is mDip (10) passed through dip. The size menu items change mDip and
        // reapply the same conversion.
        mEditText.setTextSize(dip(mDip));
        mEditText.setText(macroCode);
    }

    /**
     * Return true if the macro has not yet been saved, i.e. it has not yet
     * been named, so the file was not opened from a file chooser
     * 
     * @return true if not saved
     */
    private boolean isNotYetSaved() {
        // A non-blank folder is required because the save-as dialog builds its default path from
        // mFolder.
        return StringUtils.isBlank(mFullFilename) && StringUtils.isNotBlank(mFolder);
    }

    /**
     * Return the number of pixels equivalent to a give DIP
     * 
     * @param value
     *            DIP
     * @return number of pixels
     */
    public int dip(final int value) {
        final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
        // The cast truncates: at density 1.5, 10 DIP gives 15 pixels, and 11 DIP gives 16 (16.5
        // truncated).
        return (int) (value * scale);
    }

    /**
     * Save the macro.
     */
    public void save() {
        // An unnamed macro opens the save-as dialog instead of writing. Once its OK handler has
        // set mFullFilename, the repeated call reaches the write branch.
        if (isNotYetSaved()) {
            showDialog(DIALOG_ID_INPUT_SAVE);
        } else {
            // Any exception, not only IOException, is caught and shown in a long toast, and the
            // activity stays open. On success, the path is passed as the first MessageFormat
            // argument of the confirmation text.
            try {
                // get data
                String data = mEditText.getText().toString();
                // save file
                FileUtils.writeStringToFile(new File(mFullFilename), data);
                // message
                String msg = MessageFormat.format(getString(R.string.file_save_ok), mFullFilename);
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * {@inheritDoc onCreateOptionsMenu}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.macro_editor_menu, menu);
        return true;
    }

    /**
     * {@inheritDoc onOptionsItemSelected}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {
        case R.id.mnu_word_wrap:
            // word wrap
            mEditText.setHorizontallyScrolling(mWrap);
            mWrap = !mWrap;
            break;
        case R.id.mnu_size_up:
            // increase text size
            mDip += 1;
            mEditText.setTextSize(dip(mDip));
            break;
        case R.id.mnu_size_down:
            // decrease text size
            mDip -= 1;
            mEditText.setTextSize(dip(mDip));
            break;
        case R.id.mnu_save:
            // save the macro
            save();
            break;
        default:
            // Items not handled here return false so the framework can process them.
            consumed = false;
            break;
        }
        return consumed;
    }

    /**
     * Returns the current application.
     * 
     * @return the current application
     */
    protected ExcelViewerApplication getApp() {
        return (ExcelViewerApplication) getApplication();
    }

    /**
     * Create a Dialog with different buttons.
     * 
     * @param id
     *            id of the dialog
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        // app
        final ExcelViewerApplication app = getApp();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ID_INPUT_SAVE:
            // With showDialog, the activity creates each dialog once per id and shows the cached
            // one afterwards. So this EditText and its default path, mFolder + "/macro.js", are
            // set up only on first display.
            AlertDialog.Builder inputSave = new AlertDialog.Builder(this);
            inputSave.setTitle(R.string.save_as_title);
            inputSave.setMessage(R.string.save_as_instructions);
            final EditText input = new EditText(this);
            input.setText(mFolder + "/macro.js");
            inputSave.setView(input);
            inputSave.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog,
                        final int whichButton) {
                    String newFilename = input.getText().toString();
                    // If the application rejects the path, the dialog is dismissed and shown
                    // again. Because the same dialog instance comes back, the input still holds
                    // what was typed.
                    if (app.isValidFullFilename(newFilename)) {
                        mFullFilename = newFilename;
                        save();
                    } else {
                        Toast.makeText(MacroEditorActivity.this, R.string.errors_no_write_permission,
                                Toast.LENGTH_LONG).show();
                        dialog.dismiss();
                        showDialog(DIALOG_ID_INPUT_SAVE);
                    }
                }
            });

            inputSave.setNegativeButton(R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                final int whichButton) {
                            dialog.dismiss();
                        }
                    });
            dialog = inputSave.create();
            break;
        case DIALOG_ID_SAVE_BEFORE_EXIT:
            AlertDialog.Builder saveBeforeExit = new AlertDialog.Builder(this);
            saveBeforeExit.setIcon(android.R.drawable.ic_dialog_alert);
            saveBeforeExit.setTitle(R.string.warning);
            saveBeforeExit.setMessage(R.string.save_before_quit);
            saveBeforeExit.setCancelable(true);

            // Saving keeps the editor open rather than finishing. A second Back press then finds
            // no difference in changes(). For an unnamed macro, save opens the save-as dialog
            // instead.
            saveBeforeExit.setPositiveButton(R.string.save_before_quit_save,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                final int whichButton) {
                            dialog.dismiss();
                            save();
                        }
                    });

            saveBeforeExit.setNegativeButton(
                    R.string.save_before_quit_discard,
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog,
                                final int whichButton) {
                            // Discarding leaves the activity without writing anything.
                            dialog.dismiss();
                            finish();
                        }
                    });
            dialog = saveBeforeExit.create();
            break;

        default:
            break;
        }
        return dialog;
    }

    /**
     * {@inheritDoc onKeyDown}.
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean consumed = false;

        // Only Back is intercepted, and only when changes() reports unsaved edits. Every other
        // key, and Back with no changes, goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && changes()) {
            // changes without saving, warning ! before quitting
            showDialog(DIALOG_ID_SAVE_BEFORE_EXIT);
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /**
     * There is changes and not saved ?
     * 
     * @return true if yes
     */
    private boolean changes() {
        boolean todoSaving = false;
        if (isNotYetSaved()) {
            // if new, no need for saving if the macro editor is empty
            String data = mEditText.getText().toString();
            // For a new macro, empty or whitespace-only text counts as nothing to save.
            todoSaving = StringUtils.isNotBlank(data);
        } else {
            // if not new, check if the macro has been changed
            String data = mEditText.getText().toString();
            String macroCode = null;
            try {
                // The file is re-read on every Back press. If reading fails, macroCode stays null,
                // and StringUtils.equals treats any non-null text as different from null, so the
                // editor counts as changed.
                macroCode = FileUtils.readFileToString(new File(mFullFilename));
            } catch (IOException e) {
                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
            }
            todoSaving = !StringUtils.equals(data, macroCode);
        }

        return todoSaving;
    }

}
