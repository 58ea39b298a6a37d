package com.gallania.viewer.excel.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.convertionmodel.WorkbookConvertionInfos;
import com.gallania.viewer.excel.sheetnames.SheetsListActivity;
import com.gallania.viewer.excel.sort.ExcelSortListActivity;
import java.text.MessageFormat;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

public final class ExcelViewerActivity extends Activity {
    
    protected PanelMode mPanelMode = PanelMode.NONE;
    
    /**
     * Dialog ids must be unique among themselves. They are a separate namespace from the request
     * codes below, so equal values such as 11 do not clash.
     */
    private static final int ID_DIALOG_ERROR_PARSING = 1;    
    private static final int ID_DIALOG_WKB_NOT_OPEN = 2;
    private static final int ID_DIALOG_SAVE_AS_CONFIRMATION = 3;
    private static final int ID_DIALOG_INTENT_FLAG_SET_DLG_DETATCH_FIRST = 4;
    private static final int ID_DIALOG_SAVE_COPY_FAILED = 5; 
    private static final int ID_DIALOG_FILE_ALREADY_EXISTS = 6;
    private static final int ID_LICENSING_NOT_LICENSED = 7;
    private static final int ID_DIALOG_INVALID_INPUT_DATA = 8;
    private static final int ID_DIALOG_EXTERNAL_STORAGE_NOT_AVAILABLE = 10;
    private static final int ID_DIALOG_CHECK_FOR_PDF_READER = 11;
    private static final int ID_DIALOG_SAVE_BEFORE_QUIT = 12;    
    private static final int ID_DIALOG_SAVE_BEFORE_QUIT_FROM_MENU = 13;    
    private static final int ID_DIALOG_GENERIC_ERROR_MSG = 14;
    private static final int ID_DIALOG_ALL_UNLOCKED_CELLS_TO_BLANK = 15;
    
    /**
     * Request codes passed to startActivityForResult. Each must be distinct so the result can be
     * matched to the screen that returned it.
     */
    private static final int PREFERENCES_REQUEST_ID = 9;
    private static final int WORKSHEET_REQUEST_ID = 11;
    private static final int SORTING_REQUEST_ID = 10;
    
    private static final String RESPONSE_DATA_QUIT = "quit";
    
    private WorkbookAndroidView mWkbView;
    
    private TextView mCellId;
    private String mLastValidationMsg;
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        
    	final ViewHelper viewHelper = new ViewHelper(this);    	
    	final ExcelViewerApplication app = getApp();
    	final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
            	
        switch (item.getItemId()) {
            case R.id.mnu_help:
            	startActivity(new Intent(this, HelpActivity.class) );
                break;
    			
            case R.id.mnu_rate_this_app:
            	app.openAndroidMarket(this, "details?id=" + app.getPackageName());
            	break;

            case R.id.mnu_about:
            	app.displayAboutBox(this);
            	break;
            	
            case R.id.mnu_save:
            	if (wkb != null) {
                	doSaveCurrentWorkbook();		
                }
            	else {
            		showDialog(ID_DIALOG_WKB_NOT_OPEN);
            	}
            	break;	

            case R.id.mnu_send_to:
            	if (wkb != null) {
            		Intent sendIntent = app.forwardTo();
            		Intent chooser = Intent.createChooser(sendIntent, getString(R.string.mnu_send_wkb_to) );
                    startActivity(chooser);
            	}
            	else {
            		showDialog(ID_DIALOG_WKB_NOT_OPEN);
            	}
            	break;	
            	
    	    case R.id.mnu_quit:
    	    	// With unsaved changes, quitting asks first. Otherwise the quit result is returned
    	    	// to the caller right away.
    	    	if (app.isChanges()) {
    	    		showDialog(ID_DIALOG_SAVE_BEFORE_QUIT_FROM_MENU);
    	    	} else {
    	    		returnResult(RESPONSE_DATA_QUIT, RESPONSE_DATA_QUIT);	    			
    	    	}
    	        break;
            	
    	    case R.id.mnu_preferences:
    	    	functionShowPreferences();
    	        break;
    	        
    	    case R.id.mnu_worksheet:
    	    	// Sheet selection, PDF conversion and sending a sheet are only available in the
    	    	// pro version. The free version gets an upgrade suggestion.
    	    	if (app.isProVersion()) {
    	    		selectWorksheet();
    	    	} else {
    	    		app.suggestUpgradeToProVersion(R.string.worksheet_selection_free, this);
    	    	}
    	        break;

    	    case R.id.mnu_revert_to_old_viewer:
    	    	reopenWithOldViewer();
    	        break;

    	    case R.id.mnu_freeze:
        		viewHelper.showFreezeOptions();
        	    break;

    	    case R.id.mnu_save_a_copy:
    	    	if (wkb != null) {
        	    	showDialog(ID_DIALOG_SAVE_AS_CONFIRMATION);		
    	    	}
    	    	else {
    	    		showDialog(ID_DIALOG_WKB_NOT_OPEN);
    	    	}
            	break;	

            case R.id.mnu_convert_to_pdf:
            	// The open-workbook check comes before the pro check, so the free version without
            	// a workbook sees the not-open warning.
            	if (wkb == null) {
            		showDialog(ID_DIALOG_WKB_NOT_OPEN);
            	}
            	else if (app.isProVersion()) {
            		viewHelper.showConvertToPdfOptions();
            	} else {
            		app.suggestUpgradeToProVersion(R.string.free_limited, this);
            	}
            	break;	

            case R.id.mnu_send_sheet:
            	if (wkb == null) {
            		showDialog(ID_DIALOG_WKB_NOT_OPEN);
            	}
	            else if (app.isProVersion()) {
	        		startHtmlSheetConvertion();
	        	} else {
	        		app.suggestUpgradeToProVersion(R.string.free_limited, this);
	        	}
            	break;	

            case R.id.mnu_filters:
    	    	editFilters();
    	        break;

    	    case R.id.mnu_sort:
    	    	editSortOptions();
    	        break;
    	        
    	    case R.id.mnu_macro:
    	    	openMacrosManager();
    	        break;

    	    case R.id.mnu_clear_unlocked_cells:
    	    	showDialog(ID_DIALOG_ALL_UNLOCKED_CELLS_TO_BLANK);
    	        break;

    	    case R.id.mnu_formula_errors:
    	    	if (app.hasFormulaEvaluationErrors()) {
    	    		startActivity(new Intent(this, ErrorsReportActivity.class) );
    	    	} else {
    	    		Toast.makeText(this, getString(R.string.no_error_to_report), Toast.LENGTH_LONG).show();
    	    	}
    	        break;

    	    case R.id.mnu_redraw_worksheet:
        	    if(wkb == null) {
            		showDialog(ID_DIALOG_WKB_NOT_OPEN);
        	    }
        	    else {
        	        // Formulas are evaluated again before the view is set up, so the redraw shows
        	        // the new results.
        	        reEvaluateFormula();
        	        
                    mWkbView.init(this);
                    mWkbView.invalidate();        	    	
        	    }
        	    break;

        }
        
        // Always returns true, so every item, known or not, is treated as handled here.
        return true;
    }
    
    private void clearUnlockedCells() {
    	final ExcelViewerApplication app = getApp();
    	final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
    	// Clears cells on the sheet that is displayed, not on the first sheet. Expects a workbook
    	// to be open.
    	final Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());

    	// clearing cell contents
		for (Row row : sheet) {
			for (Cell c : row) {
				if(wkb.isCellLocked(c)){
	        		continue;
	        	}
				switch (c.getCellType()) {
            		case Cell.CELL_TYPE_STRING :
            			c.setCellValue("");
            			break;      
            			
            		case Cell.CELL_TYPE_NUMERIC :
            			// Numeric cells get a zero value before the type changes to blank, so no
            			// old number is left in the cell. String cells keep their string type and
            			// become the empty string. Formula, boolean and error cells become blank,
            			// which drops their content.
            			c.setCellValue(0.0);
            			c.setCellType(Cell.CELL_TYPE_BLANK);
            			break;      

            		default :
            			c.setCellType(Cell.CELL_TYPE_BLANK);
            			break;
				}
			}
		}
		
		mWkbView.invalidate();
    }

    private void editSortOptions() {
    	Intent intent = new Intent(this, ExcelSortListActivity.class);
    	// The sort screen is told a range is selected only when the panel is in range-edit mode.
    	intent.putExtra("rangeSelected", PanelMode.RANGE_CELLS_EDIT == mPanelMode);
	    startActivityForResult(intent, SORTING_REQUEST_ID);
	}
    
    private void startHtmlSheetConvertion() {
   		Intent intent = new Intent(this, HTMLConvertionActivity.class);
		intent.setData(getIntent().getData());
		// Same range flag as for sorting, so the HTML conversion can be limited to the selected
		// range.
		intent.putExtra("rangeSelected", PanelMode.RANGE_CELLS_EDIT == mPanelMode);
	    startActivity(intent);
    }
    
    protected void unfreezeAll() {
    	// -1 means no frozen row or column.
    	mWkbView.setRowToFreeze(-1);
    	mWkbView.setColToFreeze(-1);
        mWkbView.invalidate();
    }

    protected void freeze1stRow() {
    	// Leaves any panel mode and clears selections before freezing, so a selected range does
    	// not remain over the frozen header.
    	preparePanelMode(PanelMode.NONE);
    	mWkbView.resetSelections();
    	mWkbView.setRowToFreeze(0);
        mWkbView.invalidate();
    }
    
    protected void freeze1stCol() {
    	preparePanelMode(PanelMode.NONE);
    	mWkbView.resetSelections();
    	mWkbView.setColToFreeze(0);
        mWkbView.invalidate();
    }

    protected void freezeSelectedRow() {
    	final ExcelViewerApplication app = getApp();
        
    	// The selected cell reference is kept in the hint of mCellId. Without it there is nothing
    	// to freeze, so only a toast is shown.
    	if( mCellId == null || mCellId.getHint() == null) {
        	Toast.makeText(this, R.string.error_no_selected_cell, Toast.LENGTH_SHORT).show();    	    		
        }
        else {
        	preparePanelMode(PanelMode.NONE);

        	final String id = mCellId.getHint().toString();
            final Cell c = app.findCellAt(id);
        	// Freezes rows up to the selected cell's row, using the zero-based POI row index.
        	mWkbView.setRowToFreeze(c.getRowIndex());
            mWkbView.resetSelections();
        	mWkbView.invalidate();
        }
    }

    
    protected void freezeSelectedCol() {
    	final ExcelViewerApplication app = getApp();

        if(mCellId == null || mCellId.getHint() == null) {
        	Toast.makeText(this, R.string.error_no_selected_cell, Toast.LENGTH_SHORT).show();    	    		
        }
        else {
        	preparePanelMode(PanelMode.NONE);

        	final String id = mCellId.getHint().toString();
            final Cell c = app.findCellAt(id);
        	// Same as freezeSelectedRow, but uses the zero-based column index of the selected
        	// cell.
        	mWkbView.setColToFreeze(c.getColumnIndex());
            mWkbView.resetSelections();
        	mWkbView.invalidate();
        }
    }
    
    protected void reopenWithOldViewer() {
        final ExcelViewerApplication app = getApp();
        // Shared application state is reset before the same data Uri goes to the other viewer.
        // finish() then takes this screen off the back stack.
        app.reset();
        
        Intent intent = new Intent(ExcelViewerActivity.this, ExcelToHtmlViewActivity.class);
		intent.setData(getIntent().getData());
	    startActivity(intent);
	    finish();
    }
	
	protected void functionShowPreferences() {
		Intent intent = new Intent(this, ExcelViewerPreferences.class);
        startActivityForResult(intent, PREFERENCES_REQUEST_ID);
	}
    
    protected void selectWorksheet() {
		Intent intent = new Intent(this, SheetsListActivity.class);
	    startActivityForResult(intent, WORKSHEET_REQUEST_ID);
	}
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateDialog(int)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final ExcelViewerApplication app = getApp();
		
		final Dialog dialog;
		// This shared builder is used by only one case per call. Cases that need their own icon or
		// settings make a separate builder2.
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final String errMsgParsing = getString(R.string.error_msg_parsing);
		
		switch (id) {
			// -----------------------------------------------------------
			case ID_DIALOG_GENERIC_ERROR_MSG: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_alert);
				builder2.setTitle(R.string.error);
				builder2.setMessage(app.getLastExceptionGui().getMessage());
				builder2.setCancelable(true);
				builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				dialog = builder2.create();
				break;
			}
			// -----------------------------------------------------------
			case ID_DIALOG_ERROR_PARSING: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_alert);
				builder2.setTitle(R.string.error);
				
				// add the exception message if available
				String msg = errMsgParsing;
				if(app.getLastExceptionGui() != null && !StringUtils.isBlank(app.getLastExceptionGui().getMessage())) {
					msg = msg + " (" + app.getLastExceptionGui().getMessage() + ")";
				}
				msg = msg + ": \"" + msg + "\"";
				
				builder2.setMessage(msg);
				builder2.setCancelable(true);
				builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				dialog = builder2.create();
				break;
			}
			// -----------------------------------------------------------
			case ID_DIALOG_WKB_NOT_OPEN: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_alert);
				builder2.setTitle(R.string.warning);
				builder2.setMessage(R.string.feature_mode_not_available);
				builder2.setCancelable(true);
				builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				dialog = builder2.create();
				break;
			}
			// -----------------------------------------------------------
			case ID_DIALOG_EXTERNAL_STORAGE_NOT_AVAILABLE: {
				builder.setTitle(R.string.error);
				builder.setMessage(R.string.external_storage_not_found);
				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						// Without external storage the viewer cannot go on, so confirming closes
						// the activity.
						ExcelViewerActivity.this.finish();
					}
				});
				
				dialog = builder.create();
				break;
			}
			// -----------------------------------------------------------
			case ID_DIALOG_FILE_ALREADY_EXISTS: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_info);
				builder2.setTitle(R.string.warning);
				builder2.setMessage(R.string.file_already_exists);
				builder2.setCancelable(false);
				builder2.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						
						// if file exists already, we want to delete it recursively 
						FileUtils.deleteQuietly(getApp().getWkbConvertionInfos().getFullWkbFileForSave());
						
						saveCopy();
					}
				});
				builder2.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Answering no reopens the name dialog so another name can be chosen.
						showDialog(ID_DIALOG_SAVE_AS_CONFIRMATION);
					}
				});
				dialog = builder2.create();
				break;
			}
            // -----------------------------------------------------------
			case ID_DIALOG_INVALID_INPUT_DATA: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_alert);
				builder2.setTitle(R.string.error);
				
				// mLastValidationMsg has to be set before this dialog is shown for the first time.
				// Later shows reuse that text.
				String msg = errMsgParsing + "\n\n" + mLastValidationMsg;
				builder2.setMessage(msg);
				
				builder2.setCancelable(true);
				builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
				dialog = builder2.create();
				break;
			}
			// -----------------------------------------------------------
			case ID_DIALOG_SAVE_COPY_FAILED: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_info);
				builder2.setTitle(R.string.error);
				
				// add the exception message if available
				String errMsg = getString(R.string.file_save_error);
				if(app.getLastExceptionGui() != null && !StringUtils.isBlank(app.getLastExceptionGui().getMessage())) {
					errMsg = errMsg + " (" + app.getLastExceptionGui().getMessage() + ")";
				}
				
				builder2.setMessage(errMsg);
				// Not cancelable, so the save error has to be acknowledged with OK.
				builder2.setCancelable(false);
				builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				dialog = builder2.create();
				break;
			}
            // -----------------------------------------------------------
			
			case ID_DIALOG_SAVE_AS_CONFIRMATION: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setTitle(R.string.save_as_title);
				builder2.setMessage(R.string.save_as_instructions);

				final EditText input = new EditText(this);				
				// Prefilled with the workbook's original filename, which a successful save-as
				// replaces.
				input.setText(app.getInMemoryWorkbook().getOriginalFilename());
				builder2.setView(input);

				builder2.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	final String newFilename = input.getText().toString();
				    	
				    	if(app.isValidFullFilename(newFilename)) {
					    	final WorkbookConvertionInfos infos = getWkbConvertionInfos();

					    	// file is valid, lets store the infos and save a copy
					    	infos.setFullWkbFilenameForSave(newFilename);
					    	// Records that the user chose this name, then copies it into the
					    	// original filename. This way the next save-as dialog is prefilled
					    	// with it.
					    	infos.setFullWkbFilenameConfirmedByUser(true);
					    	
					    	// we also want to save a copy with the new name next time
					    	app.getInMemoryWorkbook().setOriginalFilename(newFilename);
					    	
				    		saveCopy();
				    	} else {
					    	// display a friendly message to the user
				    		Toast.makeText(ExcelViewerActivity.this, R.string.errors_no_write_permission, Toast.LENGTH_LONG).show();
				    		
				    		// reset the filename to what it was before and reopen the dialog (user may want to try again)
				    		input.setText( app.getWkbConvertionInfos().getFullWkbFilenameForSave() );
							// Android builds each managed dialog once and shows the same instance
							// again, so the EditText outlives this click. The text is reset to the
							// last accepted save name before the dialog is shown again.
							dialog.dismiss();
				    		showDialog(ID_DIALOG_SAVE_AS_CONFIRMATION);
				    	}
				    }
				});
				builder2.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	dialog.dismiss();
				    }
				});

				dialog = builder2.create();
				
				break;
			}
			// -----------------------------------------------------------
			
			case ID_DIALOG_SAVE_BEFORE_QUIT: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_alert);
				builder2.setTitle(R.string.warning);
				builder2.setMessage(R.string.save_before_quit);
				builder2.setCancelable(true);
				builder2.setPositiveButton(R.string.save_before_quit_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						doSaveCurrentWorkbook();
					}
				});
				// Discarding here clears application state and closes the activity directly.
				builder2.setNegativeButton(R.string.save_before_quit_discard, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						app.reset();
						ExcelViewerActivity.this.finish();
					}
				});
				dialog = builder2.create();
				break;
			}

			// -----------------------------------------------------------

			case ID_DIALOG_SAVE_BEFORE_QUIT_FROM_MENU: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_alert);
				builder2.setTitle(R.string.warning);
				builder2.setMessage(R.string.save_before_quit);
				builder2.setCancelable(true);
				builder2.setPositiveButton(R.string.save_before_quit_save, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						doSaveCurrentWorkbook();
					}
				});
				// From the menu, discarding returns the quit result to the caller instead of only
				// finishing, as the menu's quit item does.
				builder2.setNegativeButton(R.string.save_before_quit_discard, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						returnResult(RESPONSE_DATA_QUIT, RESPONSE_DATA_QUIT);
					}
				});
				dialog = builder2.create();
				break;
			}

			// -----------------------------------------------------------

			case ID_LICENSING_NOT_LICENSED: {
		        // Not cancelable: the only ways out are buying or exiting, and both finish the
		        // activity.
		        dialog = new AlertDialog.Builder(this)
		            .setTitle("Application Not Licensed")
		            .setCancelable(false)
		            .setMessage("This application is not licensed. Please purchase it from Android Market")
		            .setPositiveButton("Buy App", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=" + getPackageName()));
		                    startActivity(marketIntent);
		                    finish();
		                }
		            })
		            .setNegativeButton("Exit", new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    ExcelViewerActivity.this.finish();
		                }
		            }).create();
				break;
			}
			// -----------------------------------------------------------
			case ID_DIALOG_INTENT_FLAG_SET_DLG_DETATCH_FIRST:
		        builder.setTitle(R.string.error);
		        builder.setMessage(R.string.error_must_detatch_first);
		        builder.setPositiveButton(R.string.install_utility, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int id) {
		    			app.openAndroidMarket(ExcelViewerActivity.this, "search?q=\"attachment+to+sd\"");
		    			// Both buttons close the activity, because the file cannot be opened until
		    			// it is detached.
		    			dialog.dismiss();
		                ExcelViewerActivity.this.finish();
		            }
		        });
		        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			dialog.dismiss();
		                ExcelViewerActivity.this.finish();
		            }
		        });
				dialog = builder.create();
				break;

			// -----------------------------------------------------------

			case ID_DIALOG_CHECK_FOR_PDF_READER: {
		        // Without an open workbook the activity closes and no dialog is returned.
		        if(!app.isWkbCurrentlyOpen()) {
		            ExcelViewerActivity.this.finish();
		            dialog = null;
		        	break;
		        }
		        
		        final WorkbookConvertionInfos convInfos = app.getWkbConvertionInfos();

		        final String template = getString(R.string.pdf_reader_not_found);
		        // MessageFormat fills {0} in the resource template with the PDF path. A single
		        // quote in that template starts a quoted section, so a literal apostrophe has to
		        // be written twice in the resource.
		        final String msg = MessageFormat.format(template, convInfos.getPdf().getAbsolutePath());
		        builder.setMessage(msg);
		        builder.setCancelable(true);
		        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		               public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		               }
		           });
		        
		        dialog = builder.create();
				break;
			}

			// -----------------------------------------------------------

			case ID_DIALOG_ALL_UNLOCKED_CELLS_TO_BLANK: {
				final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setIcon(android.R.drawable.ic_dialog_info);
				builder2.setTitle(R.string.warning);
				builder2.setMessage(R.string.confirm_clear_unlocked_cells);
				// Not cancelable, since clearing cannot be undone from here. Only yes runs
				// clearUnlockedCells.
				builder2.setCancelable(false);
				builder2.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						clearUnlockedCells();
					}
				});
				builder2.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				dialog = builder2.create();
				break;
			}
	        
			default:
				dialog = null;
				break;
		}
		
		return dialog;
	}
}
