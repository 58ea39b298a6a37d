package com.gallania.viewer.excel;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.dradenia.converter.ConvertionStepEnum;
import com.dradenia.converter.IProgressUpdate;
import com.dradenia.converter.JExcelHtmlWkbConverter;
import com.dradenia.converter.POIEventHtmlWbkConverter;
import com.dradenia.converter.WorkbookFastHtmlConverter;
import com.dradenia.converter.WorkbookHtmlConverter;
import com.dradenia.tags.workbook.model.InMemoryWorkbook;
import com.dradenia.tags.workbook.model.InMemoryWorkbookBin;
import com.dradenia.utils.FileCleanupUtils;
import com.dradenia.utils.MemoryUtils;
import com.gallania.googleapi.DocGoogleApiInfos;
import com.gallania.viewer.excel.convertionmodel.SheetConvertionInfos;
import com.gallania.viewer.excel.convertionmodel.WorkbookConvertionInfos;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URLConnection;

import jxl.Workbook;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.OldFileFormatException;
import org.apache.poi.hssf.record.RecordFormatException;
import org.apache.poi.hssf.record.RecordInputStream;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;

/**
 * This is the main class responsible to generate the HTML page output.
 * Nowadays, you have the choice between the fastest one with limited formating but good enough
 * and the heavy one with all formatting instructions...
 *
 */
public class ExcelViewerService extends Service implements IProgressUpdate {
	
	/** tag for logging */
	private final static String SERVICE_TAG = "*** ExcelViewerService";
	
	/** intent linked to the service to know which file to convert */
	private Intent mIntent;
	
	/** Interface with the Sheet conversion logic */ 
	private POIEventHtmlWbkConverter mEventConverter;
	
	/** Main service thread already processing or not ! */
	private Thread mMainServiceThread = null;
	
	/** a basic Java File reference to the file to be processed */
	private File mFileToProcess;
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it is only started.
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	public void onCreate() {
		super.onCreate();
		Log.i(SERVICE_TAG, "onCreate method called");
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onStart(android.content.Intent, int)
	 */
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
		Log.i(SERVICE_TAG, "onStart method called");
		
		// At most one conversion thread runs at a time: each start waits for the previous
		// conversion to end, then converts its own intent.
		final Intent request = intent;
		final Thread previous = mMainServiceThread;
		mMainServiceThread = new Thread(new Runnable() {
			public void run() {
				try {
					if (previous != null) {
						previous.join();
					}
				} catch (InterruptedException e) {
					return;
				}
				mIntent = request;
				mDoBackgroundProcessing.run();
			}
		}, SERVICE_TAG);
		mMainServiceThread.start();
    }

    /**
     * Background runnable that processes the Excel conversion to HTML/CSS files
     */
	private Runnable mDoBackgroundProcessing = new Runnable() {
        public void run() {
        	backgroundProcessing();
        }
    };

    /*
     * (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    public void onDestroy() {
    	super.onDestroy();
		Log.i(SERVICE_TAG, "onDestroy called");
		
		if(mMainServiceThread != null && mMainServiceThread.isAlive()) {
			// Clearing the working flag makes the next updateProgress call throw
			// InterruptedException, which is how a running conversion is stopped.
			getApp().setWorking(false);
			cleanupTempFiles();
		}
    }
    
    /**
     * Removes all HTML/CSS previous temporary files
     */
    protected void cleanupTempFiles() {
    	try {
			// This temp file is created only to locate the temp directory. It carries the
			// "WkbConverter" prefix and ".html" suffix given to the first removeQuietly call.
			File tmpFile = File.createTempFile("WkbConverter", ".html");
			File dir = tmpFile.getParentFile();
			
			FileCleanupUtils.removeQuietly(dir, "WkbConverter", ".html");
			FileCleanupUtils.removeQuietly(dir, "WkbConverter", ".css");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

	/** Accessor to the current application */
	protected ExcelViewerApplication getApp() {
		return (ExcelViewerApplication) getApplication();
	}
	
	/**
	 * This method init the Java File to be converted into HTML/CSS
	 * @throws IOException
	 */
	protected void initFileToProcess() throws IOException {
    	ExcelViewerApplication app = getApp();
    	String mimeType = null; 
    	InputStream inputStream = null; 

		// init Java File to be processed
		mFileToProcess = getFileToConvert();
		
		try {
			// guessContentTypeFromStream needs a stream that supports mark/reset, which is why the
			// stream is buffered. Any failure leaves mimeType null.
			inputStream = new BufferedInputStream(new FileInputStream(mFileToProcess));
	    	mimeType = URLConnection.guessContentTypeFromStream(inputStream);
			
		} catch (Exception e) {
			// nothing
			
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
    	
    	DocGoogleApiInfos docInfos = new DocGoogleApiInfos();
    	docInfos.setUri(Uri.fromFile(mFileToProcess));
    	docInfos.setSrcFileToConvert(mFileToProcess.getAbsolutePath());
    	// The source is kept after conversion, because it may be the user's own file on disk.
    	docInfos.setDeleteSrcFileAfterConvertion(false);
    	
    	// A null type, or any type containing "excel", is treated as XLS; every other detected
    	// type is treated as XLSX. For example, "application/vnd.ms-excel" gives XLS and
    	// "application/zip" gives XLSX.
    	if(mimeType == null) {
    		docInfos.setOriginalType("application/vnd.ms-excel");
    	} else if (mimeType.indexOf("excel") != -1) {
    		docInfos.setOriginalType("application/vnd.ms-excel");
    	} else {
    		docInfos.setOriginalType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"); // XLSX mime type
    	}
    	
    	app.setDocInfos(docInfos);
	}
	
	/** true if file comes from the SD card */
	protected boolean isFromDisk() {
		// Only the "file" scheme is read in place; any other scheme is copied to a temp file
		// first.
		return mIntent.getData().getScheme().equals("file");
	}
	
	/**
	 * Determines the incoming file to be processed (local file system file, or content copied to a temporary file)
	 * @return a ready to use Java File object
	 * @throws IOException
	 */
	protected File getFileToConvert() throws IOException {
		ExcelViewerApplication app = getApp();
        File fileToProcess;
    	
        if(isFromDisk()) {
        	// this is a real file on the SD card
    		String excelFullFilename = app.extractFilenameFromIntentData(mIntent);
			fileToProcess = new File(excelFullFilename);
        	
        } else {
			// this content is not yet on disk, we're going to copy it...
			fileToProcess = File.createTempFile("E-cell", ".xls", app.getTempFolder());
			
			// OutputStream to write to
			OutputStream out = new BufferedOutputStream(new FileOutputStream(fileToProcess));
			// Content from another scheme is copied into the app temp folder under an ".xls"
			// suffix, whatever its real format.
			InputStream inputStream = null;
			try {
				inputStream = new BufferedInputStream(getContentResolver().openInputStream(mIntent.getData()));
				IOUtils.copy(inputStream, out);
				out.flush();
			} finally {
				out.close();
				IOUtils.closeQuietly(inputStream);
			}
			
			// wait until the file exists
			while( ! fileToProcess.exists()) {
				// Polls until the copied file is visible. The loop has no iteration limit.
				app.sleep(20);
			}
        }
        
		return fileToProcess;
	}
    

    /**
     * Full file processing, this is the core of the process !
     */
	protected void backgroundProcessing() {
		ExcelViewerApplication app = getApp();
		// Clears the state of any previous conversion before the working flag is raised again.
		app.reset();
			
		// starting background processing (service thread)
		app.setWorking(true);
		
    	try {
    		// if all goes well (file present on SD Card ? Java file generation OK ?) ...
    		initFileToProcess();

    		// we have a workbook to process ?
    		WorkbookConvertionInfos wkbConvInfos = new WorkbookConvertionInfos();
			wkbConvInfos.setFolderName(app.getTempFolder().getAbsolutePath());
			wkbConvInfos.setUri(mIntent.getData());
			// This must be set on the application before conversion starts, because the construct
			// methods read it back through getApp().
			app.setWkbConvertionInfos(wkbConvInfos);
			
			if(mEventConverter != null) {
				mEventConverter.setStopProcessing(true);
			}
			
			// starting conversion !!
			try {
				// converting using plain(ish) POI approach
				if(StringUtils.isNotBlank(mIntent.getStringExtra("FastConverter"))) {
					// using the WorkbookFastHtmlConverter ! faster but limited formating capabilities
					processWithFastPOI(wkbConvInfos);
					
				} else {
					// This is the default path when the "FastConverter" extra is absent or blank.
					processWithPOI(wkbConvInfos);
				}
				
			} catch (OfficeXmlFileException e) {
				// catching XLSX 2007 file format !!
				throw new OfficeXmlFileException("This is an XLSX file format, not an Excel binary XLS file. This file have to be converted using Google Docs...");
				
			} catch (RecordFormatException e) {
				// POI read or format errors fall back to JExcel on the same file. An XLSX file is
				// not retried; it is rethrown with a message. A failure inside the fallback
				// reaches the outer catch.
				e.printStackTrace();
				processWithJExcel(wkbConvInfos);
				
			} catch (RecordInputStream.LeftoverDataException e) {
				// catching Workbook model is probably broken !
				e.printStackTrace();
				processWithJExcel(wkbConvInfos);
				
			} catch (IOException e) {
				e.printStackTrace();
				processWithJExcel(wkbConvInfos);
				
			} catch (OldFileFormatException e){
				// catching old Excel workbook formats not handled by POI
				e.printStackTrace();
				processWithJExcel(wkbConvInfos);
				
			} catch (RuntimeException e) {
				// This catch must stay after the narrower ones, because Java rejects a catch for a
				// subtype placed after its supertype.
				e.printStackTrace();
				processWithJExcel(wkbConvInfos);
			}

			// stopping background processing (service thread)
			getApp().setWorking(false);

    	} catch (OutOfMemoryError e) {
    		// The error is wrapped so that the UI receives an Exception through the same path as
    		// every other failure.
    		MemoryUtils.doGC();
    		logAndEndProcess(new Exception(e));

    	} catch (Exception e) {
    		MemoryUtils.doGC();
    		logAndEndProcess(e);
    	}
    	
    	// we're done !!
		this.stopSelf();
	}
	
	
	/**
	 * Option 3: Processing the workbook using the JXL converter (some styles may differ acccording to workbook version...) 
	 * @param wkbConvInfos
	 * @throws Exception
	 */
	protected void processWithJExcel(WorkbookConvertionInfos wkbConvInfos) throws Exception {
		// The JExcel path rebuilds the sheet list from its own workbook, so getNbSheets reflects
		// JExcel's sheet count.
		MemoryUtils.doGC();
		Writer w = null;
		ExcelViewerApplication app = getApp();
		Workbook wkb = constructJExcelWorkbook();

		// looping on sheets to produce a processed html page
		try {
			// In the free version only sheet 0 is converted, because the loop breaks after the
			// first pass.
			for (int i = 0; i < wkbConvInfos.getNbSheets().intValue(); i++) {
				SheetConvertionInfos sheetConvInfos = wkbConvInfos.getSheets().get(i);
				sheetConvInfos.setConverting(true);
				
				// generating HTML
				String htmlFullFileName = app.constructHtmlFullFilename(i);
				// Each sheet is written to its own HTML file named from its index. This path uses
				// a different page header asset from the POI path.
				w = new FileWriter(htmlFullFileName);
				
				// start page content
				w.write(app.getAssetContent("html_start_95.txt"));
				
				// sheet content
				JExcelHtmlWkbConverter converter = getJExcelHtmlWkbConverter(i);
				converter.convert(w, app.getBrowserInfo(), wkb);
				
		        // end of page content
		        w.write(app.getAssetContent("html_end.txt"));
				w.close();
				
				sheetConvInfos.setFileName(htmlFullFileName);
				sheetConvInfos.setConverting(false);
				
				if(app.isFreeVersion()) {
					// converting only first page of the workbook
					break;
				} else {
					MemoryUtils.doGC();
				}
			}

		} finally {
			IOUtils.closeQuietly(w);
			wkb.close();
		}
	}

	/**
	 * Option 2: Processing POI model !!
	 * @param wkbConvInfos
	 * @throws Exception
	 */
	protected void processWithPOI(WorkbookConvertionInfos wkbConvInfos) throws Exception {
		Writer w = null;
		ExcelViewerApplication app = getApp();
		// Any exception thrown while reading the file here sends backgroundProcessing to its
		// fallback handling.
		InMemoryWorkbook inMemWkb = constructInMemoryWorkbook();
		app.setInMemoryWorkbook(inMemWkb);

		// looping on sheets to produce a processed html page
		try {
			for (int i = 0; i < wkbConvInfos.getNbSheets().intValue(); i++) {
				SheetConvertionInfos sheetConvInfos = wkbConvInfos.getSheets().get(i);
				sheetConvInfos.setConverting(true);
				
				// generating HTML
				String htmlFullFileName = app.constructHtmlFullFilename(i);
				w = new FileWriter(htmlFullFileName);
				
				// start page content
				w.write(app.getAssetContent("html_start.txt"));
				
				// sheet content
				WorkbookHtmlConverter converter = app.getPoiHtmlConverter(i, true);
				// Routing progress through this service lets onDestroy or a cleared working flag
				// interrupt the converter.
				converter.setProgress(this);
				converter.convert(w, app.getBrowserInfo(), inMemWkb);
				
		        // end of page content
		        w.write(app.getAssetContent("html_end.txt"));
				w.close();
				
				sheetConvInfos.setFileName(htmlFullFileName);
				sheetConvInfos.setConverting(false);
				
				if(app.isFreeVersion()) {
					// converting only first page of the workbook
					break;
				} else {
					MemoryUtils.doGC();
				}
			}

		} finally {
			IOUtils.closeQuietly(w);
		}
	}

	/**
	 * Option 1: Processing the workbook with the fast POI HTML converter
	 * @param wkbConvInfos
	 * @throws Exception
	 */
	protected void processWithFastPOI(WorkbookConvertionInfos wkbConvInfos) throws Exception {
		ExcelViewerApplication app = getApp();
		InMemoryWorkbook inMemWkb = constructInMemoryWorkbook();
		app.setInMemoryWorkbook(inMemWkb);

		// looping on sheets to produce a processed html page
		for (int i = 0; i < wkbConvInfos.getNbSheets().intValue(); i++) {
			SheetConvertionInfos sheetConvInfos = wkbConvInfos.getSheets().get(i);
			sheetConvInfos.setConverting(true);
			
			// generating HTML
			String htmlFullFileName = app.constructHtmlFullFilename(i);
	        
	        String pageStart = app.getAssetContent("html_start_fast_open.txt");
	        String pageEnd = app.getAssetContent("html_end.txt");
	        
	        // Unlike the other paths, the fast converter writes the file itself, taking the page
	        // start and page end as strings.
	        WorkbookFastHtmlConverter converter = app.getPoiFastHtmlConverter(i, true);
	        converter.setProgress(this);
	        converter.setPageStart(pageStart);
	        converter.setPageEnd(pageEnd);
	        converter.convert(htmlFullFileName, inMemWkb);
	        
			sheetConvInfos.setFileName(htmlFullFileName);
			sheetConvInfos.setConverting(false);
			
			if(app.isFreeVersion()) {
				// converting only first page of the workbook
				break;
			} else {
				MemoryUtils.doGC();
			}
		}
	}

	/**
	 * Something bad happened, we log the exception and pass it to the UI thread for display !
	 * @param e
	 */
	protected void logAndEndProcess(Exception e) {
		// stopping background processing (service thread)
		ExcelViewerApplication app = getApp();
		// The working flag is cleared before the exception is stored, so a converter still running
		// stops at its next progress update.
		app.setWorking(false);
		
		// we keep the exception for user interface
		app.setLastException(e);
		app.resetConvertionInfos();
	}
	
	/**
	 * Constructs JExcel workbook from Java Excel file
	 * @throws OutOfMemoryError
	 * @throws Exception
	 */
	protected Workbook constructJExcelWorkbook() throws OutOfMemoryError, Exception {
		final ExcelViewerApplication app = getApp();

		InputStream inputStream = new BufferedInputStream(new FileInputStream(mFileToProcess));
		Workbook wkb;
		try {
			wkb = Workbook.getWorkbook(inputStream);
		} finally {
			inputStream.close();
		}
		app.getWkbConvertionInfos().setFullWkbFilenameForSave(mFileToProcess.getAbsolutePath());
		
		// initialize conversion from INtent data
		WorkbookConvertionInfos wkbConvInfos = getApp().getWkbConvertionInfos();
		// Sheet entries are keyed 0 to n-1 in workbook order, which is the order the conversion
		// loops read them.
		wkbConvInfos.getSheets().clear();
		
		int nbSheets = wkb.getNumberOfSheets();
		
		for (int i = 0; i < nbSheets; i++) {
			final SheetConvertionInfos sheetConvInfo = new SheetConvertionInfos();
			sheetConvInfo.setSheetName(wkb.getSheet(i).getName());
			wkbConvInfos.getSheets().put(i, sheetConvInfo);
		}
		
		return wkb;
	}
	
	/**
	 * Constructs the InMemoryWorkbook interface to the POI workbook
	 * @throws IOException
	 */
	protected InMemoryWorkbook constructInMemoryWorkbook() throws IOException {
		ExcelViewerApplication app = getApp();

		InputStream inputStream = new BufferedInputStream(new FileInputStream(mFileToProcess));
		InMemoryWorkbook wkb = new InMemoryWorkbookBin(inputStream, mFileToProcess.getAbsolutePath());
		app.getWkbConvertionInfos().setFullWkbFilenameForSave(mFileToProcess.getAbsolutePath());
		
		// initialize conversion from INtent data
		WorkbookConvertionInfos wkbConvInfos = getApp().getWkbConvertionInfos();
		wkbConvInfos.getSheets().clear();

		// Empty trailing rows and columns (with 20 passed for columns) and empty sheets are
		// removed before counting, so indexes follow the trimmed workbook. For example, sheets A,
		// empty B and C become 0=A and 1=C.
		wkb.deleteEmptyLastRows();
		wkb.deleteEmptyLastColumns(20);
		wkb.removeEmptyWorksheets();
		
		// just to be sur: re-construct conversion infos after workbook functions (delete a row) !!
		org.apache.poi.ss.usermodel.Workbook w = wkb.getWorkbook();
		int nbSheets = w.getNumberOfSheets();
		
		for (int i = 0; i < nbSheets; i++) {
			final SheetConvertionInfos sheetConvInfo = new SheetConvertionInfos();
			sheetConvInfo.setSheetName(w.getSheetName(i));
			wkbConvInfos.getSheets().put(i, sheetConvInfo);
		}
		
		return wkb;
	}

	/** Configures and return JExcel converter object */
	protected JExcelHtmlWkbConverter getJExcelHtmlWkbConverter(int worksheetNumber) {
		JExcelHtmlWkbConverter conv = new JExcelHtmlWkbConverter();
		// CRLF and TAB are static fields, so blanking them affects every JExcelHtmlWkbConverter in
		// the process. The output therefore has no line breaks or indentation.
		JExcelHtmlWkbConverter.CRLF = "";
		JExcelHtmlWkbConverter.TAB = "";
		
		conv.setBorderCollapse(true);
		conv.setEditMode(false);
		conv.setShowFormula(false);
		conv.setForceRowHeight(true);
		conv.setWorksheetToDisplay(worksheetNumber);
		conv.setProgress(this);
		conv.setAddCellClickEvent(false);
		conv.setAddMouseOverEvent(false);
		
		// Only leading columns and leading and trailing rows are hidden; empty trailing columns
		// are kept.
		if(getApp().isRemoveEmptyRowsAndCols()) {
			conv.setHideEmptyFirstCols(true);
			conv.setHideEmptyFirstRows(true);
			conv.setHideEmptyLastRows(true);
		}
		
		return conv;
	}

	/**
	 * Updates conversion progress percentage !
	 */
	public void updateProgress(ConvertionStepEnum step, float progress) throws InterruptedException {
		SheetConvertionInfos sheetConvInfos = getApp().getCurrentSheetConvInfos();
		
		// Throwing here is the stop signal: converters abort once the working flag is cleared or
		// when no current sheet is set.
		if(getApp().isWorking() == false || sheetConvInfos == null) {
			throw new InterruptedException(getString(R.string.step_interrupted));
		}

		// Any other step leaves the current step text unchanged.
		if(ConvertionStepEnum.PROCESSING_STYLES == step) {
			sheetConvInfos.setCurrentStep(getString(R.string.step_parsing_styles));
			
		} else if (ConvertionStepEnum.PROCESSING_ROWS == step) {
			sheetConvInfos.setCurrentStep(getString(R.string.step_parsing_rows));
		}

		// Progress is rounded to the nearest integer; for example, 49.5f becomes 50.
		sheetConvInfos.setCurrentProgress(Math.round(progress));
	}
}
