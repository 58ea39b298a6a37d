/*
 * Builds the line chart from the category dataset that AbstractNSeriesChartActivity hands in. The
 * chart is vertical with a legend, on a white background with light gray grid and axis lines. Each
 * series gets one of eight resource colors, and both axes are tuned. The series count comes from
 * the launching intent's NB_SERIES extra, which must hold an integer string or parseInt throws.
 */
package com.gallania.viewer.excel.view.chart;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;

import com.gallania.viewer.excel.R;

import net.norrorel.droidcharts.core.ChartFactory;
import net.norrorel.droidcharts.core.JFreeChart;
import net.norrorel.droidcharts.core.axis.CategoryAxis;
import net.norrorel.droidcharts.core.axis.CategoryLabelPositions;
import net.norrorel.droidcharts.core.axis.NumberAxis;
import net.norrorel.droidcharts.core.data.DefaultCategoryDataset;
import net.norrorel.droidcharts.core.plot.CategoryPlot;
import net.norrorel.droidcharts.core.plot.PlotOrientation;
import net.norrorel.droidcharts.core.renderer.category.LineAndShapeRenderer;

/**
 * Activity for lines charts.
 * 
 */
public class LineChartActivity extends AbstractNSeriesChartActivity {

    /**
     * {@inheritDoc createChart}
     */
    @Override
    protected JFreeChart createChart(final DefaultCategoryDataset dataset) {
        // Empty axis labels; legend and tooltips are on, URL generation is off.
        JFreeChart chart = ChartFactory.createLineChart("Line Chart", "", "",
                dataset, PlotOrientation.VERTICAL, true, true, false);

        Paint white = new Paint(Paint.ANTI_ALIAS_FLAG);
        white.setColor(Color.WHITE);

        Paint lightGray = new Paint(Paint.ANTI_ALIAS_FLAG);
        lightGray.setColor(Color.LTGRAY);
        lightGray.setStrokeWidth(1);

        CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(white);
        plot.setDomainGridlinePaint(lightGray);
        plot.setRangeGridlinePaint(lightGray);
        plot.setDomainGridlinesVisible(true);

        chart.setBackgroundPaint(white);

        // initialize an array of default colors
        int nbSeries = Integer.parseInt(getIntent().getStringExtra("NB_SERIES"));
        Resources res = getResources();
        int colors[] = { res.getColor(R.color.color0), res.getColor(R.color.color1),
                res.getColor(R.color.color2), res.getColor(R.color.color3), res.getColor(R.color.color4),
                res.getColor(R.color.color5), res.getColor(R.color.color6), res.getColor(R.color.color7) };

        // set the colors to the series
        LineAndShapeRenderer renderer = (LineAndShapeRenderer) plot.getRenderer();
        renderer.setItemLabelsVisible(true);

        // Colors cycle by modulo: with 10 series, series 8 and 9 reuse color0 and color1. With
        // zero series, the renderer keeps its default paints.
        for (int i = 0; i < nbSeries; i++) {
            int colorIdx = i % colors.length;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(colors[colorIdx]);
            paint.setStrokeWidth(1);
            renderer.setSeriesPaint(i, paint);
            renderer.setSeriesShapesVisible(i, true);
            renderer.setSeriesStroke(i, 1.0f);
        }

        NumberAxis yAxis = (NumberAxis) plot.getRangeAxis();
        // Integer tick units stop the y axis from showing fractional ticks. Because the range need
        // not include zero, values from 50 to 80 get a tight range. The 12% upper margin leaves
        // room above the highest point for the item labels switched on above.
        yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        yAxis.setAutoRangeIncludesZero(false);
        yAxis.setUpperMargin(0.12);
        yAxis.setLabelAngle(90.0);
        yAxis.setAxisLinePaint(lightGray);
        yAxis.setAxisLineStroke(1);

        CategoryAxis xAxis = plot.getDomainAxis();
        xAxis.setCategoryLabelPositions(CategoryLabelPositions.STANDARD);
        xAxis.setAxisLinePaint(lightGray);
        xAxis.setAxisLineStroke(1);
        xAxis.setLabelAngle(90.0);

        return chart;
    }
}
