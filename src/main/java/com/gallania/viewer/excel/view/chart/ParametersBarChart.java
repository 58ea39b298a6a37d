/*
 * Binds the bar-chart parameter layout to the shared AbstractParamsChart screen and returns
 * BarChartActivity as its chart activity. initReferences is called only after setContentView has
 * inflated the layout.
 */
package com.gallania.viewer.excel.view.chart;

import android.app.Activity;
import android.os.Bundle;

import com.gallania.viewer.excel.R;

/**
 * Screen to specify the parameters to draw bar charts.
 * 
 */
public class ParametersBarChart extends AbstractParamsChart {

    /**
     * {@inheritDoc onCreate}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chart_bars_params);
        initReferences();
    }

    /**
     * {@inheritDoc getChartActivity}
     */
    @Override
    protected Class<? extends Activity> getChartActivity() {
        return BarChartActivity.class;
    }

}
