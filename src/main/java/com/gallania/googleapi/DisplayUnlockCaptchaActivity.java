/*
 * Activity showing a single web page: it inflates a layout holding a WebView, turns JavaScript on
 * and loads the address that GoogleDocsApiWrapper.at builds.
 */
package com.gallania.googleapi;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.gallania.viewer.excel.R;

/**
 * Shows Google's page that unlocks the account after a captcha challenge.
 */
public class DisplayUnlockCaptchaActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_webview);
		WebView wv = (WebView) findViewById(R.id.webview);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.loadUrl(GoogleDocsApiWrapper.at(GoogleDocsApiWrapper.URL_DISPLAY_UNLOCK_CAPTCHA));
	}
}
