/*
 * Shows a macro in a preview page. onCreate reads an HTML template from the application's assets
 * and replaces the first #macro-code# marker with the text of the file named by the fullFilename
 * extra. It writes the result to macroPreview.html in the temp folder and loads that file in a
 * WebView with JavaScript enabled. Back steps through the WebView history first and leaves the
 * activity only when there is none. The options menu forwards the feedback, rating and about
 * actions to the application.
 */
package com.gallania.viewer.excel.view.macros;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Macro preview.
 */
public class MacroPreviewActivity extends Activity {

    /** WebView */
    private WebView wv;

    /**
     * {@inheritDoc onCreate}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.help);

        // app
        ExcelViewerApplication app = getApp();
        // title
        setTitle(app.getFullTitle());

        // load macro in a file
        try {
            String previewTemplate = app.getAssetContent("help/macros-preview-template.html");

            String fullFilename = getIntent().getStringExtra("fullFilename");
            String macroCode = FileUtils.readFileToString(new File(fullFilename));
            // Only the first marker is replaced, and the macro text is inserted as is.
            String result = StringUtils.replaceOnce(previewTemplate,
                    "#macro-code#", macroCode);
            // save
            File f = new File(app.getTempFolder().getAbsoluteFile() + "/macroPreview.html");
            // The preview file has a fixed name, so each opening replaces the previous preview.
            if (f.exists()) {
                f.delete();
            }
            FileUtils.writeStringToFile(f, result);

            // webview with file url
            wv = (WebView) findViewById(R.id.webview);
            // JavaScript is enabled so scripts in the loaded page can run.
            wv.getSettings().setJavaScriptEnabled(true);
            wv.getSettings().setBuiltInZoomControls(true);
            wv.loadUrl(Uri.fromFile(f).toString());
        } catch (IOException e) {
            // Any I/O failure is rethrown unchecked, so onCreate ends with a RuntimeException.
            // Such a failure can be a missing template, an unreadable macro file or an unwritable
            // temp file.
            throw new RuntimeException(e);
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean consumed = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
            // go back in WebView
            wv.goBack();
            consumed = true;
        } else {
            consumed = super.onKeyDown(keyCode, event);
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
     * {@inheritDoc onCreateOptionsMenu}
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.macro_preview_menu, menu);
        return true;
    }

    /**
     * {@inheritDoc onOptionsItemSelected}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = true;
        ExcelViewerApplication app = getApp();
        switch (item.getItemId()) {
            // send feedbacks
        case R.id.mnu_feedbacks:
            app.functionSendFeedbacks(this);
            break;
            // rate this app
        case R.id.mnu_rate_this_app:
            // The query passed is details?id= followed by this app's package name.
            app.openAndroidMarket(this, "details?id=" + app.getPackageName());
            break;
            // about
        case R.id.mnu_about:
            app.displayAboutBox(this);
            break;
        default:
            break;
        }
        // Every item, including ones matched by no case, is reported as handled.
        return consumed;
    }

}
