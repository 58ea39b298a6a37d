/*
 * Lists the contents of a folder on external storage in a single-choice list, lets the user move
 * into subfolders or up a level, and opens, renames or deletes spreadsheet and CSV files. The
 * current folder path lives in the mFolder TextView and the entry names in mFilenames, which backs
 * mAdapter. Every navigation step rewrites both through refreshFilesList and then notifies the
 * adapter. Subfolders appear as names wrapped in square brackets, and that wrapping is how
 * opening, renaming and deleting tell folders from files. When launched with the create-shortcut
 * action, picking a .xls or .xlt file asks for a name and returns a shortcut intent instead of
 * opening the viewer, and rename, delete and shortcut dialogs carry the chosen path through the
 * application's last-selected filename.
 */
package com.gallania.viewer.excel.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dradenia.utils.ErrorUtils;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.ExcelViewerService;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.view.demo.LoanCalculator;
import com.gallania.viewer.excel.view.demo.TimesheetDemo;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Manage file selection
 */
public class FileSelectorActivity extends ListActivity {

    /**
     * Bundle key under which the displayed folder path is saved in onSaveInstanceState and read
     * back in onRestoreInstanceState.
     */
    private static final String BUNDLE_KEY_FOLDER = "mFolder";
    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog; they only
     * need to differ from each other.
     */
    private static final int DIALOG_ID_EXTERNAL_STORAGE_REQUIRED = 2;
    private static final int DIALOG_ID_INPUT_SHORTCUT_NAME = 1;
    private static final int DIALOG_ID_INPUT_DELETE = 3;
    /**
     * Request code for the spreadsheet viewer; onActivityResult refreshes the list or quits only
     * for this code.
     */
    private static final int ACTIVITY_SHOW_FILE = 2;
    /**
     * Matched against the lower-cased extension in openSelection, so "Data.CSV" gives "csv" and
     * goes to the CSV converter.
     */
    private static final List<String> CSV_FILES_EXTENSIONS = Arrays.asList("csv", "tab", "txt", "prn");
    private static final List<String> OFFICE_2000_FILES_EXTENSIONS = Arrays.asList("xls", "xlt");
    /**
     * Files with these extensions open in the viewer but are refused in shortcut mode with an
     * error toast.
     */
    private static final List<String> OFFICE_2007_FILES_EXTENSIONS = Arrays.asList("xlsx", "xltx");

    /**
     * Shows the current folder; its text is the only record of that folder and is read back
     * whenever a full path is built.
     */
    protected TextView mFolder;
    /**
     * Entry names in case-insensitive order, with folders as "[name]". The adapter wraps this same
     * list object, so refreshFilesList changes it with clear and addAll and the change shows after
     * notifyDataSetChanged.
     */
    protected List<String> mFilenames;
    protected ArrayAdapter<String> mAdapter;

    public FileSelectorActivity() {
        super();
        // Created here so the list already exists when initInstanceRefs checks it for null.
        this.mFilenames = new ArrayList<String>();
    }

    /**
     * Binds the folder view and creates the list and adapter only where still null, so onCreate
     * and onRestoreInstanceState can both call it. It must run after setContentView, because
     * findViewById needs the inflated layout.
     */
    protected void initInstanceRefs() {
        if (this.mFolder == null) {
            this.mFolder = (TextView) findViewById(R.id.folder);
        }

        if (this.mFilenames == null) {
            this.mFilenames = new ArrayList<String>();
        }

        if (this.mAdapter == null) {
            // Single-choice rows, backed by mFilenames.
            this.mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, mFilenames);
            setListAdapter(this.mAdapter);
        }
    }

    /**
     * Refresh list of files (current folder or default, depends on models state)
     */
    protected void populateAdapter() {
        // A non-blank path already in the TextView (after restore or navigation) is reread;
        // otherwise the preferred default folder is listed.
        if (isCurrFolderSetted()) {
            String folder = this.mFolder.getText().toString();
            refreshFilesList(folder);
        } else {
            refreshFileListWithDefaultFolder();
        }

        // The refresh methods only change the list, so the adapter is told here to redraw.
        this.mAdapter.notifyDataSetChanged();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.file_selector);

        ExcelViewerApplication app = getApp();

        // Check that the SDCard is mounted
        if (!app.hasExternalStorageDir()) {
            // With no external storage only the error dialog is shown; its OK button finishes the
            // activity and no list or buttons are set up.
            showDialog(DIALOG_ID_EXTERNAL_STORAGE_REQUIRED);
        } else {

            // Any exception during setup is handed to ErrorUtils with the application title and
            // this activity.
            try {
                // Init instance refs
                initInstanceRefs();

                populateAdapter();

                // This button goes to parent folder
                ImageButton folderup = (ImageButton) findViewById(R.id.folder_up);
                folderup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoParentFolder();
                    }
                });

                // Quit button
                ImageButton quit = (ImageButton) findViewById(R.id.quit);
                quit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

                // Try to communicate is selected shortcut mode is on
                if (isCreateShortcutMode()) {
                    // In shortcut mode no context menu is registered, so rename, delete and the
                    // alternative opens are not offered.
                    Toast.makeText(this, R.string.set_shortcut_file, Toast.LENGTH_LONG).show();
                } else {
                    registerForContextMenu(getListView());
                    // The hint toast shows only on a fresh start, not when a saved folder is being
                    // restored, and only if the application reports tooltips as enabled.
                    if (savedInstanceState == null || !savedInstanceState.containsKey(BUNDLE_KEY_FOLDER)) {
                        if (app.isShowTooltips()) {
                            Toast.makeText(this, R.string.select_a_file, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } catch (Exception e) {
                ErrorUtils.askToSendExceptionToDevelopers(getApp().getFullTitle(), e, this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        // Into the board, we save the current folder
        this.mFolder = (TextView) findViewById(R.id.folder);
        // The folder view is bound again just before this, so saving works even when onCreate
        // skipped initInstanceRefs because storage was missing.
        outState.putString(BUNDLE_KEY_FOLDER, this.mFolder.getText().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        // Into the board, we restore the current folder
        if ((savedInstanceState != null) && savedInstanceState.containsKey(BUNDLE_KEY_FOLDER)) {
            // This runs after onCreate, so the saved path is written into the view and the listing
            // is redone, replacing whatever onCreate listed.
            String mFolderTxt = savedInstanceState.getString(BUNDLE_KEY_FOLDER);
            initInstanceRefs();
            this.mFolder.setText(mFolderTxt);
            populateAdapter();
        }
    }

    /**
     * Picks the start folder from the "pref_default_workbooks_folder" preference. If the stored
     * path is blank, missing or unreadable, a toast names it and the external storage root is
     * listed instead.
     */
    protected void refreshFileListWithDefaultFolder() {
        ExcelViewerApplication app = getApp();
        File def = Environment.getExternalStorageDirectory();
        // The storage root is the default value, so a preference that was never set lists the root
        // with no error toast.
        String defaultFolder = app.getPref().getString("pref_default_workbooks_folder", def.getAbsolutePath());

        File defFolder = null;
        if (StringUtils.isNotBlank(defaultFolder)) {
            defFolder = new File(defaultFolder);
            if (!defFolder.exists() || !defFolder.canRead()) {
                displayErrMsgDefaultFolder(defaultFolder);
                defFolder = Environment.getExternalStorageDirectory();
            }
        } else {
            displayErrMsgDefaultFolder(defaultFolder);
            defFolder = Environment.getExternalStorageDirectory();
        }

        refreshFilesList(defFolder.getAbsolutePath());
    }

    protected void displayErrMsgDefaultFolder(String defaultFolder) {
        String msgTemplate = getString(R.string.errors_invalid_default_folder);
        // MessageFormat puts the rejected path into the template's {0} placeholder.
        String message = MessageFormat.format(msgTemplate, defaultFolder);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected boolean isCreateShortcutMode() {
        // True only when the launch intent's action is ACTION_CREATE_SHORTCUT; a null intent gives
        // false.
        return getIntent() == null ? false : Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction());
    }

    /**
     * Going up is allowed only when the trimmed path has at least two characters. "/" gives false,
     * so Back falls through to the default handling, while "/sdcard" gives true.
     */
    protected boolean canGoBack() {
        boolean result;
        if (this.mFolder != null && this.mFolder.getText() != null) {
            if (StringUtils.isBlank(this.mFolder.getText().toString())) {
                result = false;
            } else {
                String folder = this.mFolder.getText().toString().trim();
                result = folder.length() >= 2;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Cuts the path at its last "/", so "/sdcard/docs" becomes "/sdcard" and "/sdcard" becomes "",
     * which is replaced by "/". When canGoBack is false it lists "/".
     */
    protected void gotoParentFolder() {
        String folder;
        if (this.canGoBack()) {
            // Find current folder
            folder = this.mFolder.getText().toString().trim();

            // Cut last element
            folder = folder.substring(0, folder.lastIndexOf("/"));
            // Root directory
            if (folder.length() == 0) {
                folder = "/";
            }
        } else {
            folder = "/";
        }

        // Refresh files list
        this.refreshFilesList(folder);
        this.mAdapter.notifyDataSetChanged();
    }

    /** Refresh filenames and folder */
    protected void refreshFilesList(String newSourceFolder) {
        // Callers must call notifyDataSetChanged afterwards; this method only rewrites the path
        // and the list.
        this.mFolder.setText(newSourceFolder);

        this.mFilenames.clear();

        // the directory file descriptor is opened for reading and the file
        // enumerated
        File folder = new File(newSourceFolder);
        // File.list returns null when the path cannot be listed as a directory, and the list then
        // stays empty after the clear above.
        String filenames[] = folder.list();

        // Mark folders as [name] in mFilenames
        if (filenames != null) {
            for (int i = 0; i < filenames.length; i++) {
                // Each entry is checked by joining the folder and name with "/". At the root this
                // gives "//name", which java.io.File normalises to "/name".
                String filename = newSourceFolder + "/" + filenames[i];
                File f = new File(filename);
                if (f.isDirectory()) {
                    // The bracket form is what openSelection, renameSelectedItem and
                    // deleteSelectedItem test to treat an entry as a folder.
                    filenames[i] = "[" + filenames[i] + "]";
                }
            }

            // add elements to array list
            this.mFilenames.addAll(Arrays.asList(filenames));
            // CASE_INSENSITIVE_ORDER compares lower-cased characters, and '[' (0x5B) falls between
            // digits and 'a' (0x61). Folders therefore sort after names starting with a digit and
            // before names starting with a letter.
            Collections.sort(this.mFilenames, String.CASE_INSENSITIVE_ORDER);
        }
    }

    /**
     * True only when the view exists and holds non-blank text.
     */
    protected boolean isCurrFolderSetted() {
        return (this.mFolder != null) && (this.mFolder.getText() != null)
                && StringUtils.isNotBlank(this.mFolder.getText().toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        // Back climbs one level while canGoBack holds; at "/" or a blank path it gets the default
        // behaviour and leaves the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK && canGoBack()) {
            gotoParentFolder();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Bracketed entries navigate into the folder; other entries are sent on by extension. fast
     * adds the converter extra, and oldViewer picks ExcelToHtmlViewActivity over
     * ExcelViewerActivity.
     */
    protected void openSelection(String folder, String fileOrFolderName, boolean fast, boolean oldViewer) {
        // If f is a folder, then go to folder
        if (fileOrFolderName.startsWith("[") && fileOrFolderName.endsWith("]")) {
            String subfolder = fileOrFolderName.substring(1, fileOrFolderName.length() - 1);
            // Avoids a double slash at the root: "/" and "sdcard" give "/sdcard", while "/sdcard"
            // and "docs" give "/sdcard/docs".
            String newSourceFolder = folder.equals("/") ? folder + subfolder : folder + "/" + subfolder;
            this.refreshFilesList(newSourceFolder);
            this.mAdapter.notifyDataSetChanged();
        }
        // Otherwise, try to read this file
        else {
            String fullFilename = folder + "/" + fileOrFolderName;
            // getExtension returns the text after the last dot, or "" when there is none. ""
            // matches no list and ends in the bad-file toast.
            String extension = FilenameUtils.getExtension(fullFilename).toLowerCase();
            if (OFFICE_2000_FILES_EXTENSIONS.contains(extension)) {
                if (this.isCreateShortcutMode()) {
                    // The path is stored in the application first because onCreateDialog reads it
                    // from there to prefill and build the shortcut.
                    this.getApp().setLastSelectedFullFilename(fullFilename);
                    this.showDialog(DIALOG_ID_INPUT_SHORTCUT_NAME);
                } else {
                    previewFile(fullFilename, fast, oldViewer);
                }
            } else if (OFFICE_2007_FILES_EXTENSIONS.contains(extension)) {
                if (this.isCreateShortcutMode()) {
                    Toast.makeText(this, R.string.error_xlsx_file, Toast.LENGTH_LONG).show();
                } else {
                    previewFile(fullFilename, fast, oldViewer);
                }
            } else if (CSV_FILES_EXTENSIONS.contains(extension)) {
                // CSV files go to the converter even in shortcut mode. It is started without a
                // result, so the list is not refreshed on return.
                previewFileCSV(fullFilename);
            } else {
                Toast.makeText(this, R.string.error_bad_file, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // What is the current folder?
        String folder = this.mFolder.getText().toString();
        // position indexes mFilenames directly, which matches the rows because the adapter wraps
        // this same list.
        String fileOrFolderName = mFilenames.get(position);

        this.openSelection(folder, fileOrFolderName, false, false);
    }

    protected void previewFile(String fullFilename, boolean fast, boolean oldViewer) {
        ExcelViewerApplication app = this.getApp();

        // Called before every viewer launch from this activity, but not before the CSV converter.
        app.reset();

        Intent intent;
        if (oldViewer) {
            intent = new Intent(this, ExcelToHtmlViewActivity.class);
        } else {
            intent = new Intent(this, ExcelViewerActivity.class);
        }
        intent.setData(Uri.fromFile(new File(fullFilename)));
        if (fast) {
            // The extra is present, with the string "TRUE", only for a fast open; otherwise it is
            // absent.
            intent.putExtra("FastConverter", "TRUE");
        }
        // Started for a result so onActivityResult can relist the folder or finish on request.
        startActivityForResult(intent, ACTIVITY_SHOW_FILE);
    }

    protected void previewFileCSV(String fullFilename) {
        Intent intent = new Intent(this, CSVConvertActivity.class);
        intent.setData(Uri.fromFile(new File(fullFilename)));
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_file_selector, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every item, including an unknown id, is reported as handled by returning true.
        switch (item.getItemId()) {
        case R.id.mnu_help:
            this.openContextualHelp();
            break;
        case R.id.mnu_about:
            getApp().displayAboutBox(this);
            break;
        case R.id.mnu_set_def_folder:
            rememberDefaultFolder();
            break;
        case R.id.mnu_refresh:
            populateAdapter();
            break;
        case R.id.mnu_new_wkb:
            functionNewWorkbook();
            break;
        case R.id.mnu_quit:
            // Unlike the Quit button, which only finishes, this menu entry also stops
            // ExcelViewerService.
            stopService();
            finish();
            break;
        case R.id.mnu_preferences:
            functionShowPreferences();
            break;
        }

        return true;
    }

    protected void rememberDefaultFolder() {
        if (this.mFolder != null) {
            ExcelViewerApplication app = this.getApp();
            // Saves whatever path is displayed; refreshFileListWithDefaultFolder reads it back on
            // later starts.
            app.savePreference("pref_default_workbooks_folder", this.mFolder.getText().toString());

            String msgTemplate = this.getString(R.string.set_current_as_default_folder);
            String message = MessageFormat.format(msgTemplate, this.mFolder.getText().toString());
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    protected void functionNewWorkbook() {
        ExcelViewerApplication app = this.getApp();
        // When isProVersion is true NewWorkbookActivity opens; otherwise a choice of two demo
        // workbooks is offered.
        if (app.isProVersion()) {
            Intent intent = new Intent(this, NewWorkbookActivity.class);
            startActivity(intent);
        } else {
            confirmTypeOfDemo();
        }
    }

    protected void stopService() {
        Intent service = new Intent(this, ExcelViewerService.class);
        // The stop intent names ExcelViewerService and carries this activity's launch data.
        service.setData(getIntent().getData());
        stopService(service);
    }

    protected void functionShowPreferences() {
        Intent intent = new Intent(this, ExcelViewerPreferences.class);
        startActivity(intent);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onCreateDialog builds a dialog once per id, but this runs on every showDialog. The
        // delete message is rebuilt here so a second delete names the new file and not the first
        // one.
        switch (id) {
        case DIALOG_ID_INPUT_DELETE:
            String template = this.getString(R.string.delete_file_confirm);
            String msg = MessageFormat.format(template, FilenameUtils.getName(getApp().getLastSelectedFullFilename()));
            ((AlertDialog) dialog).setMessage(msg);
            break;
        default:
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The returned dialog is kept by the activity and reused for later showDialog calls with
        // the same id.
        Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        switch (id) {
        case DIALOG_ID_INPUT_SHORTCUT_NAME:
            builder.setTitle(R.string.app_name_shortcut);
            builder.setMessage(R.string.set_shortcut_name);

            final EditText input = new EditText(this);
            // Prefilled with the file name, extension included.
            input.setText(FilenameUtils.getName(getApp().getLastSelectedFullFilename()));
            builder.setView(input);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String shortCutTitle = input.getText().toString();
                    // A blank name finishes the activity without setting a result, the same as
                    // Cancel.
                    if (StringUtils.isBlank(shortCutTitle)) {
                        FileSelectorActivity.this.finish();
                    } else {
                        // setupShortcut sets the result and finishes, which ends shortcut mode.
                        FileSelectorActivity.this.setupShortcut(getApp().getLastSelectedFullFilename(), shortCutTitle);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    FileSelectorActivity.this.finish();
                }
            });
            dialog = builder.create();
            break;
        case DIALOG_ID_INPUT_DELETE:
            String template = this.getString(R.string.delete_file_confirm);
            String msg = MessageFormat.format(template, FilenameUtils.getName(getApp().getLastSelectedFullFilename()));

            builder.setTitle(R.string.warning);
            builder.setMessage(msg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // Deletes the path that deleteSelectedItem stored in the application before
                    // showing this dialog.
                    FileSelectorActivity.this.doDelete();
                }
            });
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            dialog = builder.create();
            break;
        case DIALOG_ID_EXTERNAL_STORAGE_REQUIRED:
            builder.setTitle(R.string.error);
            builder.setMessage(R.string.external_storage_not_found);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // The activity has no usable list without storage, so acknowledging the error
                    // closes it.
                    FileSelectorActivity.this.finish();
                }
            });
            dialog = builder.create();
            break;
        default:
            // Ids not handled above produce no dialog.
            dialog = null;
        }

        return dialog;
    }

    protected ExcelViewerApplication getApp() {
        return (ExcelViewerApplication) getApplication();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
        case ACTIVITY_SHOW_FILE:
            // do we user want to quit all application?
            if (intent != null) {
                // A returning viewer can set a non-blank "quit" extra to close this activity too.
                // Otherwise the folder is relisted so files created, renamed or removed meanwhile
                // show up.
                String value = intent.getExtras().getString("quit");
                if (StringUtils.isNotBlank(value)) {
                    finish();
                } else {
                    // Refresh folder
                    String folder = mFolder.getText().toString().trim();
                    this.refreshFilesList(folder);
                    this.mAdapter.notifyDataSetChanged();
                }
            } else {
                String folder = mFolder.getText().toString().trim();

                // Refresh folder
                this.refreshFilesList(folder);
                this.mAdapter.notifyDataSetChanged();
            }
            break;
        default:
            // Other request codes are only logged to standard output.
            System.out.println("Unhandled requestCode " + requestCode);
        }
    }

    /**
     * Builds the intent the launcher stores for the shortcut: ExcelViewerActivity with CLEAR_TOP
     * and the file URI. It is wrapped in an outer intent with the title and icon and returned with
     * RESULT_OK before finishing.
     */
    protected void setupShortcut(String fullFilename, String shortCutTitle) {
        Intent shortcutIntent = new Intent(this, ExcelViewerActivity.class);
        shortcutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        shortcutIntent.setData(Uri.fromFile(new File(fullFilename)));

        // We pass here extras dates
        String extraInfoCreationDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // Holds the current time formatted with the pattern "yyyy-MM-dd HH:mm:ss".
        shortcutIntent.putExtra("Creation Date", extraInfoCreationDate);

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCutTitle);

        Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon_shortcut);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // Activity returns an intent (filled with the create shortcut intent)
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The positive button makes the loan calculator demo, the neutral button the timesheet demo,
     * and the negative button only closes. The dialog is built and shown directly rather than
     * through showDialog.
     */
    protected void confirmTypeOfDemo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.warning);
        builder.setMessage(R.string.demo_files_explain);
        builder.setPositiveButton(R.string.demo_file_1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                doNewDemoWorkbookLoanCalc();
            }
        });

        builder.setNeutralButton(R.string.demo_file_2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                doNewDemoWorkbookTimesheet();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void doNewDemoWorkbookTimesheet() {
        // The demo is written to the file the application creates for this fixed name and then
        // opened in the viewer. It is started without a result, so the list is not refreshed on
        // return.
        File f = getApp().createFile("timesheet.xls");

        try {
            TimesheetDemo.create(f.getAbsolutePath());
        } catch (Exception e) {
            new RuntimeException(e);
        }

        Intent intent = new Intent(this, ExcelViewerActivity.class);
        intent.setData(Uri.fromFile(f));
        startActivity(intent);
    }

    protected void doNewDemoWorkbookLoanCalc() {
        File f = getApp().createFile("loan-calc.xls");

        try {
            LoanCalculator.create(f.getAbsolutePath());
        } catch (Exception e) {
            new RuntimeException(e);
        }

        Intent intent = new Intent(this, ExcelViewerActivity.class);
        intent.setData(Uri.fromFile(f));
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        // The context menu entries come from a menu resource, under the file-management header
        // title.
        inflater.inflate(R.menu.file_selector_context_menu, menu);
        menu.setHeaderTitle(R.string.mnu_file_mgn);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        try {
            item.setChecked(true);
            int id = item.getItemId();
            // info.position indexes mFilenames the same way as a list click.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final int position = info.position;
            String folder = mFolder.getText().toString();
            String filename = mFilenames.get(position);

            switch (id) {
            case R.id.ctx_mnu_open:
                this.openSelection(folder, filename, false, false);
                result = true;
                break;
            case R.id.ctx_mnu_fast_open:
                this.openSelection(folder, filename, true, false);
                result = true;
                break;
            case R.id.ctx_mnu_old_open:
                // The HTML viewer is used only when isProVersion is true; otherwise this behaves
                // like a plain open.
                this.openSelection(folder, filename, false, this.getApp().isProVersion());
                result = true;
                break;
            case R.id.ctx_mnu_rename:
                this.renameSelectedItem(folder, filename);
                result = true;
                break;
            case R.id.ctx_mnu_delete:
                this.deleteSelectedItem(folder, filename);
                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
            }
        } catch (Exception e) {
            // Any exception while handling an item is reported through ErrorUtils and counted as
            // handled.
            ErrorUtils.askToSendExceptionToDevelopers(this.getApp().getFullTitle(), e, this);
            result = true;
        }

        return result;
    }

    protected void renameSelectedItem(String folder, String fileOrFolderName) {
        // If f is a folder, then display error message
        if (fileOrFolderName.startsWith("[") && fileOrFolderName.endsWith("]")) {
            Toast.makeText(this, R.string.select_file_to_rename, Toast.LENGTH_LONG).show();
        } else {
            // Stored in the application so doRename can read it when OK is pressed.
            this.getApp().setLastSelectedFullFilename(folder + "/" + fileOrFolderName);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.rename);
            builder.setMessage(R.string.rename_instructions);

            final EditText renameInput = new EditText(this);
            renameInput.setText(FilenameUtils.getName(getApp().getLastSelectedFullFilename()));
            builder.setView(renameInput);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String newFilename = renameInput.getText().toString();
                    // A blank name closes the dialog without renaming.
                    if (!StringUtils.isBlank(newFilename)) {
                        FileSelectorActivity.this.doRename(newFilename);
                    }
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            });
            Dialog dialog = builder.create();
            dialog.show();
        }
    }

    protected void deleteSelectedItem(String folder, String fileOrFolderName) {
        // If f is a folder, then display error message
        if (fileOrFolderName.startsWith("[") && fileOrFolderName.endsWith("]")) {
            Toast.makeText(this, R.string.select_file_to_delete, Toast.LENGTH_LONG).show();
        } else {
            this.getApp().setLastSelectedFullFilename(folder + "/" + fileOrFolderName);
            // onPrepareDialog rewrites the message with this file's name before the dialog shows.
            this.showDialog(DIALOG_ID_INPUT_DELETE);
        }
    }

    protected void doRename(String newFilename) {
        // getFullPath keeps the trailing separator, so "/sdcard/a.xls" gives "/sdcard/" and the
        // new name "b.xls" gives "/sdcard/b.xls" in the same folder.
        String dir = FilenameUtils.getFullPath(getApp().getLastSelectedFullFilename());

        try {
            // moveFile throws when the target already exists or the move fails; the message goes
            // to a toast and the list is not refreshed.
            FileUtils.moveFile(new File(getApp().getLastSelectedFullFilename()), new File(dir + newFilename));
            populateAdapter();
        } catch (Exception e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    protected void doDelete() {
        ExcelViewerApplication app = getApp();

        // Delete
        try {
            File f = new File(getApp().getLastSelectedFullFilename());
            // File.delete signals failure by returning false, not by throwing; in that case the
            // list is simply refreshed.
            boolean success = f.delete();

            // Wait until the file is actually gone
            if (success) {
                // After a successful delete, exists() is polled, with the application's sleep
                // between checks, before relisting, so the removed name is not listed again.
                while (f.exists()) {
                    app.sleep();
                }
            }

            populateAdapter();
        } catch (Exception e) {
            Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Displays context sensitive help
     */
    protected void openContextualHelp() {
        Intent helpIntent = new Intent(this, HelpActivity.class);
        // "file-selector" tells HelpActivity which help page to show.
        helpIntent.putExtra("help_context", "file-selector");
        this.startActivity(helpIntent);
    }

}
