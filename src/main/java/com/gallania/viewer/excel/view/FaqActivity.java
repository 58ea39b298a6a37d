/*
 * Loads the FAQ page from the app's assets into a WebView with default settings, so scripts on
 * that page stay disabled.
 */
package com.gallania.viewer.excel.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.gallania.viewer.excel.R;

/**
 * Shows the frequently asked questions, from the asset help/faq.html.
 */
public class FaqActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_webview);
        ((WebView) findViewById(R.id.webview)).loadUrl("file:///android_asset/help/faq.html");
    }
}
