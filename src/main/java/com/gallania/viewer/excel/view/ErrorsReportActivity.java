/*
 * Builds one text block from the application's last formula evaluation errors, sorted by cell, and
 * closes on the ok button.
 */
package com.gallania.viewer.excel.view;

import java.util.Map;
import java.util.TreeMap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gallania.viewer.excel.ExcelViewerApplication;
import com.gallania.viewer.excel.R;

/**
 * Lists the cells whose formula failed at the last evaluation, with their formula.
 */
public class ErrorsReportActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.errors_report_dialog);
        setTitle(R.string.errors_report_title);

        Map<String, String> errors = ((ExcelViewerApplication) getApplication()).getLastFormulaEvaluationErrors();
        StringBuilder sb = new StringBuilder(getString(R.string.errors_report));
        // The TreeMap sorts keys as text, so "A10" comes before "A2". Each line reads like "B3:
        // =SUM(A1:A2)". The map from the application must not be null, because the TreeMap copy
        // needs a map.
        for (Map.Entry<String, String> e : new TreeMap<String, String>(errors).entrySet()) {
            sb.append("\n").append(e.getKey()).append(": =").append(e.getValue());
        }
        ((TextView) findViewById(R.id.text)).setText(sb);
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }
}
