/*
 * Replaces WebView alert dialogs with info-level log lines under the tag "*** WebViewClient".
 */
package com.gallania.viewer.excel.view;

import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class LoggingWebChromeClient extends WebChromeClient{
    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        Log.i("*** WebViewClient", message);
        // Alerts are only logged and never shown. confirm() lets the page's script continue.
        result.confirm();
        // true tells the WebView that the alert is handled, so it opens no dialog.
        return true;
    }
}
