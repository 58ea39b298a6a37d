/*
 * Turns progress calls from any thread into messages handled on the thread whose looper this
 * handler was created on. Message 0 hides the progress views, and message 1 shows them and sets
 * the bar and the step text from the message's bundle.
 */
package com.gallania.viewer.excel.view;

import com.gallania.viewer.excel.R;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the progress of a conversion in the activity's progress bar and step text; worker threads
 * call it, and the views change on the activity's thread.
 */
public class ConvertionHandler extends Handler {
	private final Activity activity;

	public ConvertionHandler(Activity activity) {
		this.activity = activity;
	}

	public void hideProgressBar() {
		sendMessage(obtainMessage(0));
	}

	public void updateProgress(int progress, String step) {
		Message msg = obtainMessage(1);
		Bundle bundle = new Bundle();
		bundle.putInt("progress", progress);
		bundle.putString("step", step);
		msg.setData(bundle);
		sendMessage(msg);
	}

	@Override
	public void handleMessage(Message msg) {
		// The views are looked up on every message and each may be missing; a layout that lacks
		// one of them still updates the others.
		View bars = activity.findViewById(R.id.progressbars);
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressbar);
		TextView text = (TextView) activity.findViewById(R.id.progress_txt);
		if (msg.what == 0) {
			if (bars != null) {
				bars.setVisibility(View.GONE);
			}
		} else {
			if (bars != null) {
				bars.setVisibility(View.VISIBLE);
			}
			if (bar != null) {
				bar.setProgress(msg.getData().getInt("progress"));
			}
			if (text != null) {
				text.setText(msg.getData().getString("step"));
			}
		}
	}
}
