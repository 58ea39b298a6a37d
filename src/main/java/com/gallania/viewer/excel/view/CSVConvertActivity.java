/*
 * Runs the CSV import on a worker thread when the import button is tapped. It counts the lines of
 * the file named by the starting intent, then writes an .xls of the same base name through
 * CSVtoXLSConverter, using the encoding, separator and quote character from the application. It
 * then opens that file in ExcelViewerActivity and finishes. Any exception is stored in the
 * application and shown by ShowExceptionActivity, and toasts go through mHandler because the
 * worker thread may not touch views.
 */
package com.gallania.viewer.excel.view;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Toast;
import au.com.bytecode.opencsv.CSVReader;

import com.dradenia.csv.converter.CSVtoXLSConverter;
import com.dradenia.csv.converter.CsvConverterUtils;
import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

/**
 * Shows the CSV settings (encoding, separator, quote character); "import" converts the file to an
 * .xls workbook in the app folder and opens it in the viewer.
 */
public class CSVConvertActivity extends PreferenceActivity implements View.OnClickListener {

    /**
     * Created with the activity on its main thread, so the work posted to it runs there.
     */
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pref_csv);
        addPreferencesFromResource(R.xml.preferences_csv);
        findViewById(R.id.importCSV).setOnClickListener(this);
    }

    public void onClick(View v) {
        final ExcelViewerApplication app = (ExcelViewerApplication) getApplication();
        final Uri uri = getIntent().getData();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // This stream is read to its end, so the conversion below opens the URI a
                    // second time.
                    int nbLines = CsvConverterUtils.countLines(new InputStreamReader(open(uri), app.getEncoding()));
                    // An empty file only shows an error toast; this screen stays open.
                    if (nbLines == 0) {
                        showMessage(R.string.error_bad_file);
                        return;
                    }
                    // For example, a file named data.csv becomes data.xls.
                    File xls = app.createFile(FilenameUtils.getBaseName(app.extractFilenameFromUri(uri)) + ".xls");
                    CSVReader reader = new CSVReader(new InputStreamReader(open(uri), app.getEncoding()), app.getDefaultSeparator(), app.getDefaultQuoteChar());
                    // The line count from the first pass is handed to the converter along with the
                    // reader.
                    new CSVtoXLSConverter().convert(reader, xls, nbLines);
                    Intent intent = new Intent(CSVConvertActivity.this, ExcelViewerActivity.class);
                    intent.setData(Uri.fromFile(xls));
                    startActivity(intent);
                    finish();
                } catch (Exception e) {
                    app.setLastException(e);
                    startActivity(new Intent(CSVConvertActivity.this, ShowExceptionActivity.class));
                    finish();
                }
            }
        }).start();
    }

    private InputStream open(Uri uri) throws java.io.IOException {
        return getContentResolver().openInputStream(uri);
    }

    private void showMessage(final int msgId) {
        mHandler.post(new Runnable() {
            public void run() {
                Toast.makeText(CSVConvertActivity.this, msgId, Toast.LENGTH_LONG).show();
            }
        });
    }
}
