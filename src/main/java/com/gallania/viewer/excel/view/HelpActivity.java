/*
 * Shows HTML help pages from the app's assets in a WebView and lets the page scripts copy text to
 * the clipboard. onCreate picks the page from an optional "help_context" extra and the localized
 * lang string, enables JavaScript and exposes JsInterface. JsInterface's two methods forward to
 * selectExcelFunction and copyCodeToClipboard. Back navigates the WebView history before leaving,
 * and the options menu offers feedback, rating, about and quit through the application object.
 */
package com.gallania.viewer.excel.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.Toast;

import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

import java.text.MessageFormat;

import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.record.formula.function.FunctionMetadataReader;

public class HelpActivity extends Activity {

	private WebView wv;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
		
		ExcelViewerApplication app = getApp();
		setTitle(app.getFullTitle());
		// The path starts as "help/index", and a context replaces the name; then "_" plus the
		// language code and ".html" are appended. Context "charts" with lang "fr" gives
		// "help/charts_fr.html", and blank values give "help/index.html".
		String helpIndexFile = "help/index";
		
		String hlpCtx = getIntent().getStringExtra("help_context");
		if (!StringUtils.isBlank(hlpCtx)){
			helpIndexFile = "help/" + hlpCtx;
		}
		
		String langCode = getString(R.string.lang);
		if (!StringUtils.isBlank(langCode)){
			helpIndexFile += "_" + langCode;
		}
		helpIndexFile += ".html";
		
		wv = (WebView) findViewById(R.id.webview);		
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setBuiltInZoomControls(true);
		// Page scripts call the methods of JsInterface through the global name "JsInterface".
		wv.addJavascriptInterface(new JsInterface(), "JsInterface");
		wv.loadUrl("file:///android_asset/" + helpIndexFile);    	
    }
    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page only when the WebView has history; otherwise the
        // activity's default back handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
        	wv.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    /**
     * Append functions parameters then copy in clipboard and display alert to the user
     */
    public void selectExcelFunction(String function) {
    	ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
        clipboard.setText(withParameters(function));
        
		String msgTemplate = getString(R.string.function_to_clipboard);
		// The bare function name, without parameters, fills the message template.
		String message = MessageFormat.format(msgTemplate, function);
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The function with a comma between each of its parameters, e.g. "SUM(,,)".
     */
    static String withParameters(String function) {
    	int nbPar = 0;
    	// Function names missing from the map count as zero parameters.
    	Integer nbParams = FunctionMetadataReader.functionParameters.get(function);
    	if (nbParams != null) {
    		nbPar = nbParams.intValue();
    	}
    	StringBuilder sb = new StringBuilder(function);
		sb.append("(");
		// Writes nbPar - 1 commas: 3 parameters give "SUM(,,)", while 0 or 1 give "SUM()".
		for(int i = 1; i < nbPar; i++) {
			sb.append(",");
		}
		sb.append(")");
		return sb.toString();
    }
    
    public void copyCodeToClipboard(String code) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
        clipboard.setText(code);
        
        Toast.makeText(this, R.string.macro_code_to_clipboard, Toast.LENGTH_SHORT).show();
    }

    class JsInterface {
        public void select(String functionDetail) {
            selectExcelFunction(functionDetail);
        }
        
        public void copyCode(String code) {
        	copyCodeToClipboard(code);
        }

    }
    
	protected ExcelViewerApplication getApp() {
		return (ExcelViewerApplication) getApplication();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.help_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		ExcelViewerApplication app = getApp();
		switch (item.getItemId()) {
			case R.id.mnu_feedbacks:
				app.functionSendFeedbacks(this);
				break;
				
			case R.id.mnu_rate_this_app:
				// Opens the store page of this package, built as "details?id=" plus the package
				// name.
				app.openAndroidMarket(this, "details?id=" + app.getPackageName());
				break;
			
			case R.id.mnu_about:
				app.displayAboutBox(this);
				break;
			
			case R.id.mnu_quit_help:
				finish();
				break;
		}
		
		// Returns true for every item, including ids not handled above.
		return true;
	}
}
