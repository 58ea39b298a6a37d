/*
 * Builds an HTML page with one link per function name in alphabetical order and shows it in a
 * WebView whose script calls back into JsInterface.
 */
package com.gallania.viewer.excel.view;

import java.util.TreeSet;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.poi.hssf.record.formula.function.FunctionMetadataReader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.gallania.viewer.excel.R;

/**
 * Lists the functions POI knows; the one tapped goes back to the formula panel as the extra
 * "function", with its parameter commas, e.g. "IF(,)".
 */
public class ExcelFunctionsView extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.excel_functions);

        StringBuilder html = new StringBuilder("<html><body>");
        for (String name : new TreeSet<String>(FunctionMetadataReader.functionParameters.keySet())) {
            // Escaped once and used in both the script argument and the link text.
            String escaped = StringEscapeUtils.escapeHtml(name);
            html.append("<p><a href=\"#\" onclick=\"JsInterface.select('").append(escaped).append("')\">").append(escaped).append("</a></p>");
        }
        html.append("</body></html>");

        WebView wv = (WebView) findViewById(R.id.webview);
        // The onclick handlers need JavaScript, and the name "JsInterface" must match the one the
        // links call.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.addJavascriptInterface(new JsInterface(), "JsInterface");
        wv.loadData(html.toString(), "text/html", "UTF-8");
    }

    /**
     * Called by the page when a function is tapped.
     */
    class JsInterface {
        public void select(String function) {
            // Returns to the caller the name expanded by HelpActivity.withParameters, then closes
            // this screen.
            setResult(RESULT_OK, new Intent().putExtra("function", HelpActivity.withParameters(function)));
            finish();
        }
    }
}
