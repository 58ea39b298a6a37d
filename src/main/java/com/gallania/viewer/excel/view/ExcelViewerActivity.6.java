package com.gallania.viewer.excel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Selection;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.InMemoryWorkbookBin;
import com.dradenia.utils.MemoryUtils;
import com.gallania.googleapi.DocGoogleApiInfos;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;
import com.gallania.viewer.excel.convertionmodel.SheetConvertionInfos;
import com.gallania.viewer.excel.convertionmodel.WorkbookConvertionInfos;
import com.gallania.viewer.excel.view.applyer.DateFormulaInsertApplyer;
import com.gallania.viewer.excel.view.applyer.DateInsertApplyer;
import com.gallania.viewer.excel.view.applyer.ValueApplyer;
import com.gallania.viewer.excel.view.validator.DateTimeValidator;
import com.gallania.viewer.excel.view.validator.FormulaValidator;
import com.gallania.viewer.excel.view.validator.IDataValidator;
import com.gallania.viewer.excel.view.validator.NumberValidator;
import com.gallania.viewer.excel.view.validator.TextValidator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellReference;

public final class ExcelViewerActivity extends Activity {

        
    /**
     * Starts as NONE, so the first tap on a cell opens single-cell editing.
     */
    protected PanelMode mPanelMode    = PanelMode.NONE;

    private View        mEditPanelOneCell;
    private TextView    mCellId;
    private EditText    mCellValue;
    private TextView    mCellsId;
    private ToggleButton mToggleDataTypeText;
    private ToggleButton mToggleDataTypeDateTime;
    private ToggleButton mToggleDataTypeFormula;
    private ToggleButton mToggleDataTypeNumeric;

    /**
     * Holds the validator's rejection message for the dialog shown after a failed commit.
     */
    private String mLastValidationMsg;
    
    private WorkbookAndroidView mWkbView;
    
    
    public void doChangeColumnWidth(final int colWidth) {
        ExcelViewerApplication app = getApp();
        // The workbook is flagged as changed before the update is tried, so it stays flagged even
        // if setting the width fails.
        app.setChanges(true);
        
        final String id = mCellId.getHint().toString();
        Cell c = app.findCellAt(id);
        
        final int colIdx = c.getColumnIndex();
        final Sheet sheet = c.getSheet();
        try {
            if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {      
                // The width uses POI units of 1/256 of a character width.
                sheet.setColumnWidth(colIdx, colWidth);
            }
            else {
                // The range columns are iterated inclusively, so top-left must not be to the right
                // of bottom-right.
                int start = app.getLastRangeTopLeftCell().getColumnIndex();
                int end = app.getLastRangeBottomRightCell().getColumnIndex();
                for (int col = start; col <= end; col++) {
                    sheet.setColumnWidth(col, colWidth);
                }
            }
            // finally update view
            mWkbView.updateRowColDimensions();
            mWkbView.invalidate();
        }
        catch(Exception e) {
            app.setLastExceptionGui(e);
            showDialog(14);
        }
    }
    
    protected void insertDateIntoCell(Date date, String fmt) {
        // change data in workbook
        applyChangesForCell(new DateInsertApplyer(fmt, date), false);

        // update formula box
        String dateStr = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
        mCellValue.setText(dateStr);

        reEvaluateFormula();
        mWkbView.invalidate();
    }
    
    protected void insertDateFormulaIntoCell(String fmt) {
        
        // change data in workbook
        applyChangesForCell(new DateFormulaInsertApplyer(fmt), false);
        
        // update formula box
        mCellValue.setText("NOW()");
        
        reEvaluateFormula();
        mWkbView.invalidate();
    }
    
    protected void insertDataIntoCell(String data) {
        // change data in workbook
        applyChangesForCell(new ValueApplyer(data), false);

        // update formula box
        mCellValue.setText(data);
        
        reEvaluateFormula();
        mWkbView.invalidate();
    }
    
    
    public void doDeleteSelectedRows() {
        final ExcelViewerApplication app = getApp();
        
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
        try {
            if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {      
                // single cell selection
                final String id = mCellId.getHint().toString();
                Cell c = app.findCellAt(id);
                app.deleteRows(c.getRowIndex(), 1);
            }
            else {
                // cells range selection
                final Set<Integer> filteredRows = wkb.getFilteredRows();
                
                final Cell topLeft = app.getLastRangeTopLeftCell();
                final Cell bottomRight = app.getLastRangeBottomRightCell();
                // Scans the whole range before anything is deleted. A single filtered row cancels
                // the operation with nothing removed.
                for (int r = topLeft.getRowIndex(); r <= bottomRight.getRowIndex(); r++) {
                    if (filteredRows.contains(r)) {
                        Toast.makeText(this, getString(R.string.at_least_one_row_filtered_operation_cancelled), Toast.LENGTH_LONG).show();
                        // The finally block still runs after this return, so the view is refreshed
                        // even when the operation is cancelled.
                        return; // exit method now, operation cancelled
                    }
                }
                
                // then delete all selected rows
                app.deleteRows(topLeft.getRowIndex(), bottomRight.getRowIndex() - topLeft.getRowIndex() + 1);
            }
            
            // finally force formula reevaluation
            wkb.reEvaluateFormula();
            app.resetSelections();
            mWkbView.resetSelections();
        }
        catch(Exception e) {
            app.setLastExceptionGui(e);
            showDialog(14);
        }
        finally {
            mWkbView.updateRowColDimensions();
            mWkbView.invalidate();
        }
    }   

    public void doDeleteSelectedColumns() {
        final ExcelViewerApplication app = getApp();
        
        try {
            if (mPanelMode == PanelMode.SINGLE_CELL_EDIT) {      
                // single cell selection
                final String id = mCellId.getHint().toString();
                Cell c = app.findCellAt(id);
                app.deleteColumns(c.getColumnIndex(), 1);
            }
            else {
                // cells range selection
                final Cell topLeft = app.getLastRangeTopLeftCell();
                final Cell bottomRight = app.getLastRangeBottomRightCell();
                // Unlike row deletion, filtered state is not checked here. For example, columns
                // 2..4 delete 3 columns starting at column 2.
                app.deleteColumns(topLeft.getColumnIndex(), bottomRight.getColumnIndex() - topLeft.getColumnIndex() + 1);
            }
            
            // finally force formula reevaluation
            final InMemoryWorkbook wkb = app.getInMemoryWorkbook();
            wkb.reEvaluateFormula();
            app.resetSelections();
            mWkbView.resetSelections();
        }
        catch(Exception e) {
            app.setLastExceptionGui(e);
            showDialog(14);
        }
        finally {
            mWkbView.updateRowColDimensions();
            mWkbView.invalidate();
        }
    }
    

    protected void startPdfConvertion() {
        Intent intent = new Intent(this, PDFConvertionActivity.class);
        intent.setData(getIntent().getData());
        // This is true only when a range is being edited. A single-cell or idle mode converts
        // without a range.
        intent.putExtra("rangeSelected", PanelMode.RANGE_CELLS_EDIT == mPanelMode);
        this.startActivityForResult(intent, 6);
    }
    
    protected void startGooglePdfConvertion() {
        Intent intent = new Intent(this, GooglePDFConvertionActivity.class);
        intent.setData(getIntent().getData());
        // This shares request code 6 with startPdfConvertion, so results from both conversions
        // arrive under the same code.
        this.startActivityForResult(intent, 6);
    }

    protected void commitChanges() {
        // Commits only while the single-cell edit panel is visible.
        if (mEditPanelOneCell.getVisibility() == View.VISIBLE) {
            toggleVisibilityListViewFilter(false);
            
            final ExcelViewerApplication app = getApp();
            
            try {
                final String cellId = mCellId.getHint().toString();
                final String value = mCellValue.getText().toString();
                
                InMemoryWorkbook wkb = app.getInMemoryWorkbook();

                // perform the real apply for the onCommit data into the correct 
                // data also replacing data type
                final Cell cell = app.findCellAt(cellId);
                // The previous value is read before validateAndCommit, because committing changes
                // the cell.
                String previousValue = wkb.getCellValueForEditMode(cell);
                // An empty entry blanks the cell directly and bypasses type validation.
                if (value.equals("")) {
                    cell.setCellType(Cell.CELL_TYPE_BLANK);
                }
                else {
                    IDataValidator validator = getValidator();
                    // A null return means the value was accepted and written. Any other value is
                    // the message shown by dialog 8.
                    mLastValidationMsg = validator.validateAndCommit(this, cell, value);
                    if (mLastValidationMsg != null) {
                        // input not valid => display an error message
                        showDialog(8);
                        
                        // make sure data will not be applied
                        return;
                    }
                }

                // flag workbook as dirty and reevaluate all formulas
                String newValue = wkb.getCellValue(cell);
                // The workbook is marked changed and formulas are re-evaluated only when the
                // stored value actually differs. Re-entering the same value leaves the workbook
                // clean.
                if (!previousValue.equals(newValue)) {
                    app.setChanges(true);
                    reEvaluateFormula();
                }
                
                goNextCell(cell);
                mWkbView.invalidate();
            }
            catch (Exception e) {
                app.setLastExceptionGui(e);
                showDialog(1);
            }
        }
    }
    
    protected void goNextCell(Cell cell) {
        final ExcelViewerApplication app = getApp();
        final InMemoryWorkbook wkb;
        final Sheet sheet;
        
        // retrieve the user "action" when the ENTER key is pressed in the 
        // cell edit mode
        String nextAction = app.getPref().getString("pref_enter_key_will_do", "Go_Down");

        Cell nextCell;
        int displayDeltaX;
        int displayDeltaY;
        if ("Do_Nothing".equals(nextAction)) {
            return;
        }
        else if ("Close_Soft_Keyboard".equals(nextAction)) {
            final InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(mCellValue.getWindowToken(), 0);
            return;
        }
        else {
            wkb = app.getInMemoryWorkbook();
            sheet = wkb.getWorkbook().getSheetAt(app.getDisplayedSheet());

            nextCell = null;
            displayDeltaX = 0;
            displayDeltaY = 0;
            if ("Go_Down".equals(nextAction)) {
                // go down
                displayDeltaX = 0;
                
                Row nextRow = sheet.getRow(cell.getRowIndex() + 1);
                // Skips filtered rows. A missing (null) row stops the search, so a gap in the
                // sheet ends downward movement.
                while (nextRow != null && wkb.getFilteredRows().contains(nextRow.getRowNum())) {
                    // skip filtered rows in "Go_Down" mode
                    nextRow = sheet.getRow(nextRow.getRowNum() + 1);
                }

                if (nextRow != null) {
                    nextCell = nextRow.getCell(cell.getColumnIndex());
                    if (nextCell == null) {
                        // A missing cell in the next row is created so it can be edited. Going
                        // right does not do this, so an absent right-hand cell stops movement.
                        nextCell = nextRow.createCell(cell.getColumnIndex());
                    }
                }
                
                // The scroll step is the scaled height of the row being left, so the display moves
                // by exactly one row.
                displayDeltaY = wkb.getRowHeightInPixelsAsInt(cell.getRow(), mWkbView.getScaleFactor());
            }
            else if ("Go_Right".equals(nextAction)) {
                // go right
                displayDeltaY = 0;
                Row row = cell.getRow();
                nextCell = row.getCell(cell.getColumnIndex() + 1);
                displayDeltaX = wkb.getColumWidthInPx(sheet, cell.getColumnIndex(), mWkbView.getScaleFactor());
            }

            if (nextCell != null) {
                if (app.isProVersion()) {
                    // In the pro version, movement stops at a locked cell instead of opening it.
                    if (wkb.isCellLocked(nextCell)) {
                        // next cell is locked => abort go next cell
                        return;
                    }
                }

                // increase or decrease relative display coordinates
                if (app.isEditModeAutoScrollDisplayOnNext()) {
                    // The deltas are negated so the content scrolls opposite to the cursor,
                    // keeping the next cell in view.
                    mWkbView.moveX(-displayDeltaX);
                    mWkbView.moveY(-displayDeltaY);
                }
                
                // and finally click next cell automatically
                String id = wkb.getCellId(nextCell); 
                // This re-enters cellClicked, so the next cell goes through the same lock checks
                // and panel-mode handling as a user tap.
                this.cellClicked(id);
            }
        }
    }
    
    public void cellClicked(String id) {
        final ExcelViewerApplication app = getApp();

        if (isSelectingRow(id)) {
            // do nothing
        }
        else if (isSelectingColumn(id)) {
            // do nothing
        }
        else {
            // Vibrate the mobile phone
            if (app.isHapticFeedback()) {
                // Vibrates for 20 ms.
                app.getVibrator().vibrate(20);
            }
            
            // The panel mode decides what a tap means. Modes not listed, including NONE, open the
            // tapped cell for editing.
            if (mPanelMode == PanelMode.FORMULA_EDIT) {
                // add selected cell's name in the formula bar for formula building helper 
                selectCellForFormulaEditMode(id);
            }
            else if (mPanelMode == PanelMode.RANGE_SELECTION) {
                doCompleteRangeSelection(id);
            }
            else if (mPanelMode == PanelMode.RANGE_CELLS_EDIT) {
                // A tap while editing a range drops that range and switches to single-cell
                // editing.
                unselectPreviousRange();
                doEditCell(id);
            }
            else {
                doEditCell(id);
            }
        }
    }

    /**
     * Inserts the tapped cell's reference into the formula text. The selection stays on the cell
     * being edited (the hint id), not on the tapped cell.
     */
    private void selectCellForFormulaEditMode(final String cellIdToIncludeInFormula) {
        final ExcelViewerApplication app = getApp();
        final InMemoryWorkbook wkb = app.getInMemoryWorkbook();

        final EditText editTxt = (EditText)findViewById(R.id.formula_cell_value);
        insertNewTextIntoEditTextBox(buildDisplayedCellId(cellIdToIncludeInFormula), editTxt);

        String selectedCellId = mCellId.getHint().toString();
        CellReference cellRef = wkb.getCellReferenceFromFieldName(selectedCellId);
        final Cell c = wkb.getCellAt(cellRef);
        selectCell(c);
    }
    
    private void selectCell(Cell c) {
        // This compares references, not contents. The view is redrawn only when a different Cell
        // object becomes the selection start.
        if (mWkbView.getSelStart() != c) {
            mWkbView.setSelStart(c);
            mWkbView.invalidate();
        }
    }
    
    private void doEditCell(String id) {
        final ExcelViewerApplication app = getApp();
        final InMemoryWorkbook wkb = getApp().getInMemoryWorkbook();
        CellReference cellRef = wkb.getCellReferenceFromFieldName(id);
        final Cell c = wkb.getCellAt(cellRef);
        
        // A locked cell returns here before the panel mode or the hint changes, so the previously
        // edited cell stays the commit target.
        if (app.isProVersion()) {
            if (wkb.isCellLocked(c)) {
                Toast.makeText(this, getCellLockedMsg(c), Toast.LENGTH_SHORT).show();
                
                if (app.isSelectLockedCells()) {
                    // only register cell selection, not cell edit mode
                    selectCell(c);
                }
                return;
            }
        }

        selectCell(c);
        
        preparePanelMode(PanelMode.SINGLE_CELL_EDIT);
        // The visible text shows the short form, such as "C7". The hint keeps the raw id, and
        // commitChanges and the delete and width methods read the hint to find the cell again.
        mCellId.setText(buildDisplayedCellId(id));
        mCellId.setHint(id);
        
        prepareDataTypeButtons(c);
        prepareInputClass();

        String val = wkb.getCellValueForEditMode(c);
        // CRLF is replaced before the lone LF, so "a\r\nb" becomes "a b" with one space. Reversing
        // the two calls would leave "a\r b".
        val = StringUtils.replace(val, "\r\n", " "); // avoid display of \r\n
        val = StringUtils.replace(val, "\n", " "); // avoid display of \n
        mCellValue.setText(val);
        if (app.isEditModeAutoSelectAllText()) {
            Selection.setSelection(mCellValue.getEditableText(), 
                                   0, 
                                   mCellValue.getEditableText().length());
        }
        else {
            // just set the cursor at the end of the text
            Selection.setSelection(mCellValue.getEditableText(), mCellValue.getEditableText().length());
        }
        
        // display soft keyboard if specified in preferences
        final InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (app.isEditModeOpenSoftKeyboard()) {
            mgr.showSoftInput(mCellValue, InputMethodManager.SHOW_FORCED);
        }
        else {
            mgr.hideSoftInputFromWindow(mCellValue.getWindowToken(), 0);
        }
        mCellValue.requestFocus();
    }

    private String getCellLockedMsg(final Cell c) {
        // Converts zero-based indices to A1 notation. For example, column index 2 and row index 4
        // give "C5".
        final String colName = CellReference.convertNumToColString(c.getColumnIndex());
        
        // nb: row indices are indexed by 0, not 1...
        final String ref = colName + (c.getRowIndex() + 1);
        
        final String msgTemplate = getString(R.string.cell_is_locked);
        final String message = MessageFormat.format(msgTemplate, ref);
        return message;
    }

    protected String buildDisplayedCellId(String cellId) {
        // Requires an id with at least three "_"-separated parts. Example: "p_C_7" gives "C7". The
        // first part is dropped. Fewer parts throw ArrayIndexOutOfBoundsException.
        String[] parts = StringUtils.split(cellId, "_");
        return parts[1] + parts[2];
    }
    
    private void doCompleteRangeSelection(String id) {
        final ExcelViewerApplication app = getApp();
        preparePanelMode(PanelMode.RANGE_CELLS_EDIT);

        final InMemoryWorkbook wkb = getApp().getInMemoryWorkbook();

        final Sheet sheet = wkb.getWorkbook().getSheetAt(getApp().getDisplayedSheet());
        
        // Range corners come from the view's selection start and end. Width and delete methods
        // later iterate from top-left to bottom-right.
        final Cell lastRangeTopLeftCell = sheet.getRow(mWkbView.getSelStart().r).getCell(mWkbView.getSelStart().c);
        final Cell lastRangeBottomRightCell = sheet.getRow(mWkbView.getSelEnd().r).getCell(mWkbView.getSelEnd().c);
        
        app.setLastRangeTopLeftCell(lastRangeTopLeftCell);
        app.setLastRangeBottomRightCell(lastRangeBottomRightCell);
        
        final String topLeftCellId = wkb.getCellId(app.getLastRangeTopLeftCell());
        final String bottomRightCellId = wkb.getCellId(app.getLastRangeBottomRightCell());
        
        final String msgTemplate = getString(R.string.selected_range);
        final String from = buildDisplayedCellId(topLeftCellId);
        final String to   = buildDisplayedCellId(bottomRightCellId);
        final String message = MessageFormat.format(msgTemplate, from + ":" + to);
        mCellsId.setText(message);
    }

    /**
     * Returns true for blank ids and for ids that split into exactly one part. cellClicked ignores
     * any id for which this returns true.
     */
    public boolean isSelectingRow(String id) {
        // blank ids and ids without "_" separator are not cell ids
        boolean isCellId = true;
        if (!StringUtils.isBlank(id)) {
            String[] parts = StringUtils.split(id, "_");
            isCellId = parts.length == 1;
        }
        return isCellId;
    }
    
    /**
     * Applies the same test as isSelectingRow, so both accept exactly the same ids.
     */
    public boolean isSelectingColumn(String id) {
        // blank ids and ids without "_" separator are not cell ids
        boolean isCellId = true;
        if (!StringUtils.isBlank(id)) {
            String[] parts = StringUtils.split(id, "_");
            isCellId = parts.length == 1;
        }
        return isCellId;
    }
    
    private IDataValidator getValidator() {
        IDataValidator validator = null;
        ExcelViewerApplication app = getApp();

        String currentValue = "";
        if (mCellValue != null) {
            currentValue = mCellValue.getText().toString();
        }
        // The Text toggle takes priority. When auto-detect is on, a value that parses as a number
        // is stored as numeric even in text mode.
        if (mToggleDataTypeText.isChecked()) {
            if (app.isAutoDetectNumbers() && NumberValidator.isNumber(currentValue)) {
                validator = new NumberValidator();
            }
            else {
                validator = new TextValidator();
            }
        }
        else if (mToggleDataTypeDateTime.isChecked()) {
            validator = new DateTimeValidator();
        }
        else if (mToggleDataTypeFormula.isChecked()) {
            validator = new FormulaValidator();
        }
        else if (mToggleDataTypeNumeric.isChecked()) {
            validator = new NumberValidator();
        }
        
        return validator;
    }

    
    protected File initFileToProcess() throws IOException {
        final ExcelViewerApplication app = getApp();
        
        String mimeType = null;
        InputStream inputStream = null;
        final File fileToProcess = getFileToConvert();
        try {
            inputStream = new BufferedInputStream(new FileInputStream(fileToProcess));
            // guessContentTypeFromStream needs a stream that supports mark/reset, which is why the
            // file stream is wrapped in a BufferedInputStream. Any failure here is swallowed and
            // leaves mimeType null.
            mimeType = URLConnection.guessContentTypeFromStream(inputStream);
        }
        catch (Exception e) {
            // not managed exception for mime type detection...
        }
        finally {
            // be sure to always close the inputStream
            IOUtils.closeQuietly(inputStream);
        }

        final DocGoogleApiInfos docInfos = new DocGoogleApiInfos();
        docInfos.setUri(Uri.fromFile(fileToProcess));
        docInfos.setSrcFileToConvert(fileToProcess.getAbsolutePath());
        // The source file is kept after conversion, because it may be the user's own file on disk.
        docInfos.setDeleteSrcFileAfterConvertion(false);
        // A null or "excel" MIME type is treated as the binary .xls format. Any other detected
        // type is treated as .xlsx.
        if (mimeType == null) {
            docInfos.setOriginalType("application/vnd.ms-excel");
        }
        else if (mimeType.indexOf("excel")!=-1) {
            docInfos.setOriginalType("application/vnd.ms-excel");
        }
        else {
            docInfos.setOriginalType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        }
        app.setDocInfos(docInfos);
        
        return fileToProcess;
    }
    
    protected boolean isFromDisk() {
        // Only the "file" scheme is read in place. Any other URI is copied into a temp file first.
        return getIntent().getData().getScheme().equals("file");
    }
    protected File getFileToConvert() throws IOException {
        final ExcelViewerApplication app = getApp();

        InputStream inputStream;
        File fileToProcess;
        
        // how to construct file to convert => always convert a single File
        if (isFromDisk()) {
            // file located on disk
            String excelFullFilenamne = app.extractFilenameFromIntentData(getIntent());
            fileToProcess = new File(excelFullFilenamne);
        }
        else {
            // import from content stream into a temp file
            fileToProcess = File.createTempFile("E-cell", ".xls", app.getTempFolder());
            OutputStream out = new BufferedOutputStream(new FileOutputStream(fileToProcess));
            inputStream = new BufferedInputStream(getContentResolver().openInputStream(getIntent().getData()));

            // transfer streams
            IOUtils.copy(inputStream, out);
            out.flush();
            out.close();
            
            // wait for the file creation...
            while (!fileToProcess.exists()) {
                app.sleep(20);
            }
        }
        
        return fileToProcess;
    }   

    
    
    protected InMemoryWorkbook constructInMemoryWorkbook(File fileToProcess) throws IOException {
        // Collects garbage before loading, because the whole workbook is held in memory.
        MemoryUtils.doGC();
        ExcelViewerApplication app = getApp();
        
        InputStream inputStream = new BufferedInputStream(new FileInputStream(fileToProcess));
        InMemoryWorkbook wkb = new InMemoryWorkbookBin(inputStream, fileToProcess.getAbsolutePath());
        
        // instantiate the WorkbookConvertionInfos and register it into the application context
        WorkbookConvertionInfos wkbConvInfos = new WorkbookConvertionInfos();

        // configure temp folder
        wkbConvInfos.setFolderName(app.getTempFolder().getAbsolutePath());
        wkbConvInfos.setUri(getIntent().getData());
        wkbConvInfos.setFullWkbFilenameForSave(fileToProcess.getAbsolutePath());
        // The conversion infos are registered before sheet entries are added, so the application
        // sees the same object that gets filled below.
        app.setWkbConvertionInfos(wkbConvInfos);
        
        // reset sheets data
        wkbConvInfos.getSheets().clear();
        
        // clean last empty rows (or columns)
        wkb.deleteEmptyLastRows();
        wkb.deleteEmptyLastColumns(20);
        
        // then finally initialize sheet properties of the converted work book
        Workbook w = wkb.getWorkbook();
        int nbSheets = w.getNumberOfSheets();
        for (int i = 0; i < nbSheets; i++) {
            SheetConvertionInfos sheetConvInfo = new SheetConvertionInfos();
            sheetConvInfo.setSheetName(w.getSheetName(i));
            // Sheet infos are keyed by sheet index, 0 to nbSheets - 1, matching getSheetAt.
            wkbConvInfos.getSheets().put(i, sheetConvInfo);
        }
        
        return wkb;
    }
    
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_viewer, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

}
