/*
 * Lets the user browse folders on the device for JavaScript macro files and act on them. The
 * current folder path lives in the mFolder TextView and is the shared state: refreshFilesList
 * writes it and rebuilds mFilenames, which backs the list adapter, and callers then call
 * notifyDataSetChanged to redraw. Folders are shown wrapped in square brackets; tapping one
 * descends into it, while tapping a .js file returns its path as this activity's result. The
 * context menu runs, previews, edits, renames or deletes an entry. Rename and delete store the
 * selected full path in the application object before showing a dialog, and doRename or doDelete
 * read it back and re-list the folder.
 */
package com.gallania.viewer.excel.view.macros;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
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
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.view.HelpActivity;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public class MacrosFileSelectorActivity extends ListActivity {

	/**
	 * Chooses what openSelection does with a .js file; it is ignored when the selection is a
	 * folder.
	 */
	private enum MacroAction {RUN, PREVIEW, EDIT};
	
	/**
	 * Request code for the new-macro editor; onActivityResult re-lists the folder when that editor
	 * returns.
	 */
	private static final int ACTIVITY_RESULT_NEW_MACRO = 0;
	/**
	 * Bundle key under which the current folder path survives activity recreation.
	 */
	private static final String BUNDLE_KEY_FOLDER = "mFolder";

	/**
	 * Managed dialog id: onCreateDialog builds the dialog once, and onPrepareDialog updates its
	 * message on each later showing.
	 */
	private static final int DIALOG_ID_INPUT_DELETE = 0;

	protected TextView mFolder;
	/**
	 * Holds display names, not paths, with folders in brackets. The adapter wraps this same list
	 * instance, so it is changed in place with clear and addAll and never replaced.
	 */
	protected List<String> mFilenames = new ArrayList<String>();
	protected ArrayAdapter<String> mAdapter;

	/**
	 * Binds each reference only while it is still null, so calling it again from
	 * onRestoreInstanceState keeps the existing adapter and list.
	 */
	protected void initInstanceRefs() {
		if(this.mFolder == null) {
			this.mFolder = (TextView) findViewById(R.id.folder);
		}
		if(this.mFilenames == null) {
			this.mFilenames = new ArrayList<String>();
		}
		if(this.mAdapter == null) {
			this.mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, this.mFilenames);
			this.setListAdapter(this.mAdapter);
		}
	}

	/**
	 * Lists the folder shown in the label when it is not blank, otherwise the default macros
	 * folder.
	 */
	protected void populateAdapter() {
		if(this.isCurrFolderSetted()) {
			this.refreshFilesList(this.mFolder.getText().toString());
		}
		else {
			this.refreshFileListWithDefaultFolder();
		}

		// notifies the adapter that its content has been changed, to trigger the list display update
		this.mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.macros_file_selector);

		try {
			this.initInstanceRefs();
			populateAdapter();

			final ImageButton btnFolderUp = (ImageButton) findViewById(R.id.folder_up);
			btnFolderUp.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					MacrosFileSelectorActivity.this.gotoParentFolder();
				}
			});

			final ImageButton btnQuit = (ImageButton) findViewById(R.id.quit);
			btnQuit.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					MacrosFileSelectorActivity.this.finish();
				}
			});

			this.registerForContextMenu(this.getListView());
		} catch(Exception e) {
			ErrorUtils.askToSendExceptionToDevelopers(this.getApp().getFullTitle(), e, this);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Looks the label view up again before reading its text into the bundle.
		this.mFolder = (TextView) this.findViewById(R.id.folder);
		outState.putString(BUNDLE_KEY_FOLDER, this.mFolder.getText().toString());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Runs after onCreate has already listed the default folder, so this replaces that listing
		// with the saved folder.
		if((savedInstanceState != null) && savedInstanceState.containsKey(BUNDLE_KEY_FOLDER)) {
			String mFolderTxt = savedInstanceState.getString(BUNDLE_KEY_FOLDER);
			this.initInstanceRefs();
			this.mFolder.setText(mFolderTxt);
			this.populateAdapter();
		}
	}

	/**
	 * Reads the folder from the "pref_default_macros_folder" preference, falling back to the
	 * external storage root when the preference is absent. A blank, missing or unreadable folder
	 * shows a toast and the external storage root is listed instead.
	 */
	protected void refreshFileListWithDefaultFolder() {
		ExcelViewerApplication app = this.getApp();

		final File externalStorageDir = Environment.getExternalStorageDirectory();
		String defaultFolder = app.getPref().getString("pref_default_macros_folder", externalStorageDir.getAbsolutePath());

		File defFolder;
		if(StringUtils.isNotBlank(defaultFolder)) {
			defFolder = new File(defaultFolder);
			if(!defFolder.exists() || !defFolder.canRead()) {
				this.displayErrMsgDefaultFolder(defaultFolder);
				defFolder = Environment.getExternalStorageDirectory();
			}
		}
		else {
			this.displayErrMsgDefaultFolder(defaultFolder);
			defFolder = Environment.getExternalStorageDirectory();
		}

		this.refreshFilesList(defFolder.getAbsolutePath());
	}

	protected void displayErrMsgDefaultFolder(String folder) {
		final String msgTemplate = this.getString(R.string.errors_invalid_macro_default_folder);
		final String message = MessageFormat.format(msgTemplate, folder);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * True when the trimmed label has at least two characters: "/sdcard" gives true, while "/" or
	 * a blank label gives false, so at the root the back key falls through to the system
	 * behaviour.
	 */
	protected boolean canGoBack() {
		boolean result = false;

		if((this.mFolder != null) && (this.mFolder.getText() != null)) {
			if(StringUtils.isBlank(this.mFolder.getText().toString())) {
				result = false;
			}
			else {
				final String folder = this.mFolder.getText().toString().trim();
				result = (folder.length() >= 2);
			}
		}
		
		return result;
	}

	/**
	 * Cuts the path at its last slash, for example "/mnt/sdcard" becomes "/mnt", and "/mnt"
	 * becomes an empty string that is replaced by "/". When canGoBack is false the root "/" is
	 * listed.
	 */
	protected void gotoParentFolder() {
		String folder;

		if(this.canGoBack()) {
			folder = this.mFolder.getText().toString().trim();
			folder = folder.substring(0, folder.lastIndexOf("/"));
			if(folder.length() == 0) {
				folder = "/";
			}
		} else {
			folder = "/";
		}

		this.refreshFilesList(folder);

		this.mAdapter.notifyDataSetChanged();
	}

	/**
	 * Sets the label first, so an unreadable folder still becomes current, with an empty list. It
	 * does not notify the adapter; each caller does that after it returns.
	 */
	protected void refreshFilesList(String newSourceFolder) {
		this.mFolder.setText(newSourceFolder);
		this.mFilenames.clear();
		final File folder = new File(newSourceFolder);
		// File.list returns null when the path is not a directory or cannot be read.
		final String[] filenames = folder.list();

		// not a readable directory
		if(filenames == null) {
			return;
		}
		
		for (int i = 0; i < filenames.length; i++) {
			final String filename = newSourceFolder + "/" + filenames[i];
			final File f = new File(filename);
			if(f.isDirectory()) {
				// The brackets are the only folder marker that openSelection, renameSelectedItem
				// and deleteSelectedItem check for.
				filenames[i] = "[" + filenames[i] + "]";
			}
		}

		this.mFilenames.addAll(Arrays.asList(filenames));

		// case insensitive sorting
		Collections.sort(this.mFilenames, String.CASE_INSENSITIVE_ORDER);
	}

	/**
	 * True only when the label exists and holds non-blank text.
	 */
	protected boolean isCurrFolderSetted() {
		return (this.mFolder != null)
			&& (this.mFolder.getText() != null)
			&& StringUtils.isNotBlank(this.mFolder.getText().toString())
			;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While canGoBack holds, the back key climbs one folder level, and returning true consumes
		// the key event.
		if((keyCode == KeyEvent.KEYCODE_BACK) && canGoBack()) {
			gotoParentFolder();
			return true;
		}

		// normal back button system behavior
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A bracketed name is a folder: brackets are stripped, and the root check avoids a doubled
	 * slash, so "/" plus "sdcard" gives "/sdcard". Any other name is acted on only if its
	 * extension is "js" in any letter case; other files show an error toast.
	 */
	protected void openSelection(String folder, String fileOrFolderName, MacroAction action) throws IOException {
		if(fileOrFolderName.startsWith("[") && fileOrFolderName.endsWith("]")) {
			// remove brackets
			final String subfolder = fileOrFolderName.substring(1, fileOrFolderName.length()-1);
			this.refreshFilesList(folder.equals("/") ? folder + subfolder : folder + "/" + subfolder);
			this.mAdapter.notifyDataSetChanged();
		} else {
			// open this file
			final String fullFilename = folder + "/" + fileOrFolderName;
			if(FilenameUtils.getExtension(fullFilename).toLowerCase().equalsIgnoreCase("js")) {
				if(action == MacroAction.RUN) {
					this.launchMacroFile(fullFilename);
				} else if(action == MacroAction.PREVIEW) {
					this.previewMacroFile(fullFilename);
				} else if(action == MacroAction.EDIT) {
					this.editMacroFile(fullFilename);
				}
			} else {
				Toast.makeText(this, R.string.error_bad_macro_file, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		final String folder = this.mFolder.getText().toString();
		// The click position indexes mFilenames directly because the adapter shows that same
		// sorted list.
		final String fileOrFolderName = this.mFilenames.get(position);

		try {
			this.openSelection(folder, fileOrFolderName, MacroAction.RUN);
		} catch (IOException e) {
			// onListItemClick cannot declare the checked IOException, so it is rethrown unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Hands the chosen path back to the caller under the "fullFilename" extra with RESULT_OK and
	 * closes the selector.
	 */
	protected void launchMacroFile(String fullFilename) throws IOException {
		final Intent intent = new Intent();
		intent.putExtra("fullFilename", fullFilename);
		this.setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.macro_menu_file_selector, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.mnu_help:
				this.openContextualHelp();
				break;
			case R.id.mnu_set_def_folder:
				// Saves the current folder as the preference that refreshFileListWithDefaultFolder
				// reads.
				this.rememberDefaultFolder();
				break;
			case R.id.mnu_refresh:
				// Re-lists the current folder, or the default folder when the label is blank.
				this.populateAdapter();
				break;
			case R.id.mnu_create_new_macro:
				this.createNewMacro(this.mFolder.getText().toString());
				break;
		}

		// Returns true for every item, including ids that no case matched.
		return true;
	}

	protected void rememberDefaultFolder() {
		if(this.mFolder != null) {
			final ExcelViewerApplication app = this.getApp();
			app.savePreference("pref_default_macros_folder", this.mFolder.getText().toString());

			// display a message to the user
			final String msgTemplate = this.getString(R.string.set_current_as_default_macro_folder);
			final String message = MessageFormat.format(msgTemplate, this.mFolder.getText().toString());
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	protected ExcelViewerApplication getApp() {
		return (ExcelViewerApplication) getApplication();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		final MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.macro_file_selector_context_menu, menu);
		menu.setHeaderTitle(R.string.mnu_macro_file_mgn);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			item.setChecked(true);

			final int id = item.getItemId();
			// The menu info carries the long-pressed row position because the ListView was
			// registered for context menus in onCreate.
			final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			final int position = info.position;

			final String folder = this.mFolder.getText().toString();
			final String filename = this.mFilenames.get(position);

			switch (id) {
				case R.id.ctx_mnu_rename:
					this.renameSelectedItem(folder, filename);
					return true;
				case R.id.ctx_mnu_delete:
					this.deleteSelectedItem(folder, filename);
					return true;
				case R.id.ctx_mnu_run:
					this.openSelection(folder, filename, MacroAction.RUN);
					return true;
				case R.id.ctx_mnu_preview:
					this.openSelection(folder, filename, MacroAction.PREVIEW);
					return true;
				case R.id.ctx_mnu_edit:
					this.openSelection(folder, filename, MacroAction.EDIT);
					return true;
			}

			return super.onContextItemSelected(item);
		}
		catch(Exception e) {
			// Any failure, including one from openSelection, is reported through ErrorUtils and
			// the menu event is still consumed.
			ErrorUtils.askToSendExceptionToDevelopers(this.getApp().getFullTitle(), e, this);
		}

		return true;
	}

	protected void renameSelectedItem(String folder, String fileOrFolderName) {
		if(fileOrFolderName.startsWith("[") && fileOrFolderName.endsWith("]")) {
			Toast.makeText(this, R.string.select_file_to_rename, Toast.LENGTH_LONG).show();
		} else {
			// Kept in the application object because the dialog buttons run later; doRename reads
			// this path back.
			this.getApp().setLastSelectedFullFilename(folder + "/" + fileOrFolderName);

			// renaming...
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.rename);
			builder.setMessage(R.string.rename_instructions);

			// Set an EditText view to get user input
			final EditText renameInput = new EditText(this);
			// Prefills only the name part, without the folder.
			renameInput.setText(FilenameUtils.getName(this.getApp().getLastSelectedFullFilename()));
			builder.setView(renameInput);

			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					String newFilename = renameInput.getText().toString();
					// Blank input is ignored and the dialog simply closes.
					if(!StringUtils.isBlank(newFilename)){
					    // trigger the rename process
						MacrosFileSelectorActivity.this.doRename(newFilename);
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
		if(fileOrFolderName.startsWith("[") && fileOrFolderName.endsWith("]")) {
			Toast.makeText(this, R.string.select_file_to_delete, Toast.LENGTH_LONG).show();
		} else {
			this.getApp().setLastSelectedFullFilename(folder + "/" + fileOrFolderName);
			// The confirmation dialog's OK button calls doDelete, which reads the path stored just
			// above.
			this.showDialog(DIALOG_ID_INPUT_DELETE);
		}
	}

	protected void doRename(String newFilename) {
		// getFullPath keeps the trailing separator, so "/sd/macros/a.js" renamed to "b.js" moves
		// to "/sd/macros/b.js". Failures such as an existing destination show their message in a
		// toast instead of re-listing.
		String dir = FilenameUtils.getFullPath(this.getApp().getLastSelectedFullFilename());
		try {
			FileUtils.moveFile(new File(this.getApp().getLastSelectedFullFilename()), new File(dir + newFilename));
			this.populateAdapter();
		} catch(Exception e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	protected void doDelete() {
		final ExcelViewerApplication app = this.getApp();
		try {
			// deleting...
			final File f = new File(this.getApp().getLastSelectedFullFilename());
			// After a successful delete it calls app.sleep repeatedly until the file no longer
			// exists, then re-lists; a failed delete also re-lists, with no message.
			final boolean success = f.delete();
			if(success) {
				while(f.exists()) {
					app.sleep();
				}
			}
			this.populateAdapter();
		} catch(Exception e) {
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	protected void openContextualHelp() {
		final Intent helpIntent = new Intent(this, HelpActivity.class);
		// Tells HelpActivity to show the "macros" help context.
		helpIntent.putExtra("help_context", "macros");
		this.startActivity(helpIntent);
	}

	protected void previewMacroFile(String fullFilename) throws IOException {
		// Opens the preview screen for the file; no result is expected back.
		final Intent intent = new Intent(this, MacroPreviewActivity.class);
		intent.putExtra("fullFilename", fullFilename);
		this.startActivity(intent);
	}

	private void createNewMacro(String folder) {
		// Opens the editor with only the current folder, under the "folder" extra, and waits for
		// its result.
		final Intent intent = new Intent(this, MacroEditorActivity.class);
		intent.putExtra("folder", folder);
		this.startActivityForResult(intent, ACTIVITY_RESULT_NEW_MACRO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-lists on return from the new-macro editor whatever the result code, so a cancelled
		// editor also refreshes the list.
		switch (requestCode) {
			case ACTIVITY_RESULT_NEW_MACRO :
				this.populateAdapter();
				break;
		}
	}

	private void editMacroFile(final String fullFilename) {
		// Opens the editor on an existing file by its full path; no result is expected back.
		final Intent intent = new Intent(this, MacroEditorActivity.class);
		intent.putExtra("fullFilename", fullFilename);
		this.startActivity(intent);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
			case DIALOG_ID_INPUT_DELETE:
				final String template = this.getString(R.string.delete_file_confirm);
				final String msg = MessageFormat.format(template, FilenameUtils.getName(this.getApp().getLastSelectedFullFilename()));
				((AlertDialog)dialog).setMessage(msg);
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		String template, msg;

		switch(id) {
			case DIALOG_ID_INPUT_DELETE:
				template = this.getString(R.string.delete_file_confirm);
				msg = MessageFormat.format(template, FilenameUtils.getName(this.getApp().getLastSelectedFullFilename()));
				builder.setTitle(R.string.warning);
				builder.setMessage(msg);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						 dialog.dismiss();
						 // Dismisses the confirmation before deleting and re-listing.
						 MacrosFileSelectorActivity.this.doDelete();
					}
				});

				builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});

				dialog = builder.create();
				break;

			default:
				// Unknown ids get no dialog.
				dialog = null;
		}

		return dialog;
	}

}
