/*
 * Converts one document through Google Docs: it logs in to two Google services, uploads the source
 * file, downloads the result as xls into a local file, and may then delete the source. app and
 * mProgress must be set through their setters before process is called; the uri, type and source
 * path come from the application's DocGoogleApiInfos. Each network step is tried a second time if
 * it throws, and progress is updated before the retry. A non-success HTTP code ends the run early
 * with STEP_END at 0. A caught exception is recorded on the GoogleDocsApiWrapper for callers to
 * read afterwards.
 */
package com.gallania.googleapi;

import android.net.Uri;
import android.util.Log;

import com.dradenia.converter.ConvertionStepEnum;
import com.dradenia.converter.IProgressUpdate;
import com.dradenia.utils.ErrorUtils;
import com.gallania.viewer.excel.ExcelViewerApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;

public class ConvertionController implements IController {
	private static final String TAG = ConvertionController.class.getName();

	private ExcelViewerApplication app;
	private IProgressUpdate mProgress;

	public void process() throws Exception {
		Validate.notNull(app);
		Validate.notNull(mProgress);

		Log.i(TAG, "********** process()");

		GoogleDocsApiWrapper googleDocsApi = app.getGoogleDocsApi();
		// Clears the previous run's exception so that a stale one is not reported for this run.
		googleDocsApi.setLastException(null);

		DocGoogleApiInfos docInfos = app.getDocInfos();
		Uri uri = docInfos.getUri();
		Validate.notNull(docInfos, "docInfos is null");
		Validate.notNull(uri, "uri is null");

		Map<String, String> errorDetails;
		try {
			// 1. Login to google as writely to write into GoogleDocs
			int responseCode = 0;
			mProgress.updateProgress(ConvertionStepEnum.STEP_1, 10);
			try {
				// A thrown exception gets one retry, and a second failure goes to the outer catch;
				// a returned non-200 code is not retried.
				responseCode = googleDocsApi.googleLogin(GoogleDocsApiWrapper.SERVICE_DOC_LIST_API);
			} catch (Exception e) {
				mProgress.updateProgress(ConvertionStepEnum.STEP_1, 15);
				responseCode = googleDocsApi.googleLogin(GoogleDocsApiWrapper.SERVICE_DOC_LIST_API);
			}
			if (HttpURLConnection.HTTP_OK != responseCode) {
				mProgress.updateProgress(ConvertionStepEnum.STEP_END, 0);
				return;
			}

			// 2. Login to google as wise to read GoogleSheet collection
			mProgress.updateProgress(ConvertionStepEnum.STEP_2, 20);
			try {
				responseCode = googleDocsApi.googleLogin(GoogleDocsApiWrapper.SERVICE_SPREADSHEET_API);
			} catch (Exception e) {
				mProgress.updateProgress(ConvertionStepEnum.STEP_2, 25);
				responseCode = googleDocsApi.googleLogin(GoogleDocsApiWrapper.SERVICE_SPREADSHEET_API);
			}
			if (HttpURLConnection.HTTP_OK != responseCode) {
				mProgress.updateProgress(ConvertionStepEnum.STEP_END, 0);
				return;
			}

			// 3. build the file to write output into
			mProgress.updateProgress(ConvertionStepEnum.STEP_3, 30);
			// The target file is worked out before the upload so that step 5 writes to a known
			// path.
			File convertedFile = docInfos.buildConvertedFile(app.getAppFolder());

			// 4. Process input stream
			InputStream is = buildInputStreamToConvert(app, uri);
			mProgress.updateProgress(ConvertionStepEnum.STEP_4, 40);
			try {
				responseCode = googleDocsApi.upload(is, docInfos.getOriginalType(), uri);
			} catch (Exception e) {
				mProgress.updateProgress(ConvertionStepEnum.STEP_4, 50);
				// The first stream may be partly read, so it is closed and a fresh one is opened
				// from the start of the file before the retry.
				IOUtils.closeQuietly(is);
				is = buildInputStreamToConvert(app, uri);
				try {
					responseCode = googleDocsApi.upload(is, docInfos.getOriginalType(), uri);
				} finally {
					IOUtils.closeQuietly(is);
				}
			}
			// An upload counts as successful only on HTTP 201 Created, unlike the 200 expected
			// from the logins and the download.
			if (HttpURLConnection.HTTP_CREATED != responseCode) {
				mProgress.updateProgress(ConvertionStepEnum.STEP_END, 0);
				return;
			}

			// 5. write out the file (xlt or xls)
			mProgress.updateProgress(ConvertionStepEnum.STEP_5, 70);
			// The upload is expected to have stored the export URL under the same uri;
			// exportFormat is joined with "&", so the stored URL must already have a query part.
			String googleExportDocUrl = googleDocsApi.getUploads().get(uri);
			try {
				responseCode = googleDocsApi.downloadSpreadsheet(googleExportDocUrl + "&exportFormat=xls", convertedFile.getAbsolutePath());
			} catch (Exception e) {
				mProgress.updateProgress(ConvertionStepEnum.STEP_5, 80);
				responseCode = googleDocsApi.downloadSpreadsheet(googleExportDocUrl + "&exportFormat=xls", convertedFile.getAbsolutePath());
			}
			if (HttpURLConnection.HTTP_OK != responseCode) {
				mProgress.updateProgress(ConvertionStepEnum.STEP_END, 0);
				return;
			}

			// 6. delete the original file we uploaded into Google Docs
			mProgress.updateProgress(ConvertionStepEnum.STEP_6, 95);
			// Reached only after a successful download, so a failed conversion keeps the source
			// file; a source that the download has overwritten is the converted file and stays.
			String fileToDelete = docInfos.getSrcFileToConvert();
			if (docInfos.isDeleteSrcFileAfterConvertion() && !convertedFile.equals(new File(fileToDelete))) {
				FileUtils.deleteQuietly(new File(fileToDelete));
			}

		} catch (Exception e) {
			// -1 marks a failure that produced no HTTP code, and the error-details map is cleared
			// first so it holds only this exception.
			googleDocsApi.setResponseCode(-1);
			googleDocsApi.setLastException(e);

			ErrorUtils.writeToSD(e);

			// append error details...
			errorDetails = googleDocsApi.getErrorDetails();
			errorDetails.clear();
			errorDetails.put("Exception", e.getMessage());
			errorDetails.put("Exception Detail", ErrorUtils.asString(e));
		}

		// This is reached after success and after a caught exception, but not after the early
		// returns, which already sent STEP_END with 0.
		mProgress.updateProgress(ConvertionStepEnum.STEP_END, 100);
	}

	public IProgressUpdate getProgress() {
		return mProgress;
	}

	public void setProgress(IProgressUpdate progress) {
		this.mProgress = progress;
	}

	/**
	 * Resolves the uri to a local path through the application and opens it buffered; a missing
	 * file comes back as an IOException that wraps the FileNotFoundException.
	 */
	protected InputStream buildInputStreamToConvert(ExcelViewerApplication app, Uri uri) throws IOException {
		String fullFilename = app.extractFilenameFromUri(uri);
		try {
			return new BufferedInputStream(new FileInputStream(fullFilename));
		} catch (FileNotFoundException e) {
			String errMsg = e.getMessage();
			errMsg += ". Uri [" + uri + "] translated to filename [" + fullFilename + "]";

			throw new IOException(e);
		}
	}

	public ExcelViewerApplication getApp() {
		return app;
	}

	public void setApp(ExcelViewerApplication app) {
		this.app = app;
	}
}
