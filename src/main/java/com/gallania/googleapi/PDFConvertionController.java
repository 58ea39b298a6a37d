/*
 * Converts the spreadsheet held by the application into a PDF file using the Google Docs API
 * wrapper stored on the application. process() logs in to two services, uploads the local file,
 * downloads the remote export as PDF to the path in the conversion infos, and then deletes the
 * remote document. Each step reports progress through the callback, and each network step is
 * retried once when it throws. setApp and setProgress must be called before process(), and the
 * Intent given to the constructor supplies the PDF export options. Failures are recorded on the
 * wrapper's shared state and are not thrown to the caller.
 */
package com.gallania.googleapi;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.dradenia.converter.ConvertionStepEnum;
import com.dradenia.converter.IProgressUpdate;
import com.dradenia.utils.ErrorUtils;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.convertionmodel.WorkbookConvertionInfos;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;

/**
 * @brief Permet de convertir notre fichier Excel en un fichier PDF.
 * L'ensemble du travail est realise avec l'API de GoogleDoc
 * La classe travail de la meme facon que le controlleur MVC, sauf qu'il n'y a pas
 * ici de webapp et de presentation, d'ou la duplication de la valeur app sur l'ensemble
 * des controlers
 */
public class PDFConvertionController implements IController {

    /** Constante de log. */
    private static final String TAG = PDFConvertionController.class.getName();

    /** Callback. */
    private IProgressUpdate mProgress;
    /** L'application en cours. */
    private ExcelViewerApplication app;
    /** Intent correspondant a la conversion. */
    private Intent intent;

    /**
     * Constructeur.
     * @param p_intent
     */
    public PDFConvertionController(final Intent p_intent) {
        // Kept only so buildExportParams can read the fitw, fzr and paperPref extras.
        intent = p_intent;
    }

    /**
     * Lancement de la generation du PDF.
     */
    public void process() throws Exception {
        // Both setters must have been called first; Validate throws IllegalArgumentException here,
        // before the try, so this case does reach the caller.
        Validate.notNull(app);
        Validate.notNull(mProgress);
        Log.i(TAG, "********** process()");

        WorkbookConvertionInfos convInfos = app.getWkbConvertionInfos();
        GoogleDocsApiWrapper googleDocsApi = app.getGoogleDocsApi();
        // RAZ des informations d'erreurs
        googleDocsApi.setLastException(null);

        DocGoogleApiInfos docInfos = app.getDocInfos();
        final Uri uri = docInfos.getUri();
        Validate.notNull(docInfos, "docInfos is null");
        Validate.notNull(uri, "uri is null");

        int codeRespLoginWritely;
        int codeUpload;
        int codeDownloadSpreadsheet;

        try {

            // Login failures that throw get one retry, shown as progress 15 instead of 10; a
            // second exception goes to the outer catch.
            mProgress.updateProgress(ConvertionStepEnum.STEP_1, 10f);
            try {
                    codeRespLoginWritely = googleDocsApi.googleLogin(GoogleDocsApiWrapper.SERVICE_DOC_LIST_API);
            } catch (Exception e) {
                    mProgress.updateProgress(ConvertionStepEnum.STEP_1, 15f);
                    codeRespLoginWritely = googleDocsApi.googleLogin(GoogleDocsApiWrapper.SERVICE_DOC_LIST_API);
            }

            // Any code other than 200 ends early with STEP_END at 0 and returns, so the final
            // STEP_END 100 update below is skipped.
            if (HttpURLConnection.HTTP_OK != codeRespLoginWritely) {
                mProgress.updateProgress(ConvertionStepEnum.STEP_END, 0f);
                return;
            }

            // step 2 : google login "wise"
            mProgress.updateProgress(ConvertionStepEnum.STEP_2, 20f);

            int codeRespLoginWise;
            try {
                    codeRespLoginWise = googleDocsApi.googleLogin(GoogleDocsApiWrapper.SERVICE_SPREADSHEET_API);
            } catch (Exception e) {
                    mProgress.updateProgress(ConvertionStepEnum.STEP_2, 25f);
                    codeRespLoginWise = googleDocsApi.googleLogin(GoogleDocsApiWrapper.SERVICE_SPREADSHEET_API);
            }

            if (HttpURLConnection.HTTP_OK != codeRespLoginWise) {
                mProgress.updateProgress(ConvertionStepEnum.STEP_END, 0f);
                return;
            }

            // step 3 : build inputStream to be converted
            mProgress.updateProgress(ConvertionStepEnum.STEP_3, 30f);

            // Opens a fresh buffered stream on the local file behind the uri; the wrapper reads it
            // during upload.
            InputStream is = buildInputStreamToConvert(app, uri);

            // step 4 : upload
            mProgress.updateProgress(ConvertionStepEnum.STEP_4, 40f);

            // If upload throws, the partly read stream is closed and a new one is opened, because
            // the retry must send the file from its first byte.
            try {
                    codeUpload = googleDocsApi.upload(is, docInfos.getOriginalType(), uri);
            } catch (Exception e) {
                    mProgress.updateProgress(ConvertionStepEnum.STEP_4, 50f);
                    IOUtils.closeQuietly(is);
                    is = buildInputStreamToConvert(app, uri);
                    try {
                            codeUpload = googleDocsApi.upload(is, docInfos.getOriginalType(), uri);
                    } finally {
                            IOUtils.closeQuietly(is);
                    }
            }

            // Upload succeeds only on 201 Created, not on 200 like the other steps.
            if (HttpURLConnection.HTTP_CREATED != codeUpload) {
                mProgress.updateProgress(ConvertionStepEnum.STEP_END, 0f);
                return;
            }

            // step 5 : download spreadsheet
            mProgress.updateProgress(ConvertionStepEnum.STEP_5, 70f);

            // The export URL is read from the wrapper's uploads map under the same uri passed to
            // upload.
            final String googleExportDocUrl = googleDocsApi.getUploads().get(uri);
            final String exportParams = this.buildExportParams();

            try {
                    // The export parameters all begin with '&', so they are concatenated directly
                    // onto the URL; the PDF is written to the conversion infos' pdf file.
                    codeDownloadSpreadsheet = googleDocsApi.downloadSpreadsheet(googleExportDocUrl
                                    + exportParams, convInfos.getPdf().getAbsolutePath());

            } catch (Exception e) {
                    mProgress.updateProgress(ConvertionStepEnum.STEP_5, 80f);
                    codeDownloadSpreadsheet = googleDocsApi.downloadSpreadsheet(googleExportDocUrl
                                    + exportParams, convInfos.getPdf().getAbsolutePath());
            }

            if (HttpURLConnection.HTTP_OK != codeDownloadSpreadsheet) {
                    mProgress.updateProgress(ConvertionStepEnum.STEP_END, 0f);
                    return;
            }

            // step 6 : deleteSpreadsheet
            mProgress.updateProgress(ConvertionStepEnum.STEP_6, 95f);
            // The delete result is not checked; only an exception from it changes the outcome,
            // through the catch below.
            googleDocsApi.deleteSpreadsheet(googleExportDocUrl);

            // On success the callback gets STEP_END twice: first 0 here, then 100 after the try.
            mProgress.updateProgress(ConvertionStepEnum.STEP_END, 0f);

        } catch (Exception e) {
            // A response code of -1 and the stored exception mark the failure on the shared
            // wrapper for later readers.
            googleDocsApi.setResponseCode(-1);
            googleDocsApi.setLastException(e);

            ErrorUtils.writeToSD(e);

            Map<String, String> errorDetails = googleDocsApi.getErrorDetails();
            // Cleared first so the map describes only this failure, with the message and the full
            // trace as text.
            errorDetails.clear();
            errorDetails.put("Exception", e.getMessage());
            errorDetails.put("Exception Detail", ErrorUtils.asString(e));
        }
        // Reached only after success or a caught exception; the early returns above never get
        // here.
        mProgress.updateProgress(ConvertionStepEnum.STEP_END, 100f);
    }

    /**
     * Generation des parametres de convertion (exportation en PDF)
     * @return les parametres d'exportation.
     */
    private String buildExportParams() {
         // Example: paperPref "us_letter_size" (matched ignoring case) gives
         // "&exportFormat=pdf&fitw=F&fzr=Z&grid=false&portrait=true&size=letter", where F and Z
         // are the extras.
         final StringBuilder specParams = new StringBuilder();
         specParams.append("&exportFormat=pdf");
         // A missing extra makes getStringExtra return null, and StringBuilder appends the text
         // "null".
         specParams.append("&fitw=").append(intent.getStringExtra("fitw"));
         specParams.append("&fzr=").append(intent.getStringExtra("fzr"));
         specParams.append("&grid=false");

         // When paperPref is null or matches none of the six names, no portrait or size parameter
         // is added; equalsIgnoreCase returns false for null.
         final String paperId = intent.getStringExtra("paperPref");

         if ("US_Letter_size_in_landscape".equalsIgnoreCase(paperId)) {
                 // Landscape, US Letter
                 specParams.append("&portrait=false");
                 specParams.append("&size=letter");

         } else if ("US_Letter_size".equalsIgnoreCase(paperId)) {
                 // Portrait, US Letter
                 specParams.append("&portrait=true");
                 specParams.append("&size=letter");

         } else if ("US_Legal_size_in_landscape".equalsIgnoreCase(paperId)) {
                 // Landscape, US Legal
                 specParams.append("&portrait=false");
                 specParams.append("&size=legal");

         } else if ("US_Legal_size".equalsIgnoreCase(paperId)) {
                 // Portrait, US Legal
                 specParams.append("&portrait=true");
                 specParams.append("&size=legal");

         } else if ("Standard_UK_A4_paper_landscape".equalsIgnoreCase(paperId)) {
                 // Landscape, Standard UK A4 paper
                 specParams.append("&portrait=false");
                 specParams.append("&size=A4");

         } else if ("Standard_UK_A4_paper".equalsIgnoreCase(paperId)) {
                 // Portrait, Standard UK A4 paper
                 specParams.append("&portrait=true");
                 specParams.append("&size=A4");
         }

         return specParams.toString();
    }

    /* (non-Javadoc)
     * @see com.gallania.googleapi.IController#getProgress()
     */
    public IProgressUpdate getProgress() {
        return mProgress;
    }

    /* (non-Javadoc)
     * @see com.gallania.googleapi.IController#setProgress(com.dradenia.converter.IProgressUpdate)
     */
    public void setProgress(IProgressUpdate p_progress) {
        // This is the callback that process() requires.
        mProgress = p_progress;
    }

    /**
     * Permet de construire un 'InputStream' pour une 'uri' donnee.
     * @param p_app
     * @param p_uri
     * @return
     * @throws IOException
     */
    protected InputStream buildInputStreamToConvert(final ExcelViewerApplication p_app, final Uri p_uri)
                    throws IOException {
        InputStream result;

        // The application turns the uri into a local file path.
        String fullFilename = p_app.extractFilenameFromUri(p_uri);
        try {
            final FileInputStream fis = new FileInputStream(fullFilename);
            // The caller owns the returned stream and must close it.
            result = new BufferedInputStream(fis);

        } catch (final FileNotFoundException e) {
            String errMsg = e.getMessage();
            errMsg += ". Uri [" + p_uri + "] translated to filename [" + fullFilename + "]";

            // The missing-file case reaches the caller as an IOException that wraps the original
            // exception.
            throw new IOException(e);
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public ExcelViewerApplication getApp() {
      // The application is the shared source of the wrapper, the document infos and the conversion
      // infos used by process().
      return app;
    }

    /**
     * {@inheritDoc}
     */
    public void setApp(final ExcelViewerApplication p_app) {
      // This must be set before process(), or its validation fails.
      this.app = p_app;
    }

}
