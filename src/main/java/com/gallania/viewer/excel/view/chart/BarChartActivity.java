/*
 * Builds a vertical bar chart from a category dataset it is given, with a legend and tooltips. It
 * styles the chart with a white background and light grey gridlines and axis lines. Each series
 * gets a colour from an eight-entry resource palette that repeats when there are more series. The
 * series count comes from the intent's NB_SERIES extra.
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
import net.norrorel.droidcharts.core.renderer.BarRenderer;

public class BarChartActivity extends AbstractNSeriesChartActivity {
	
	protected JFreeChart createChart(DefaultCategoryDataset dataset) {

        // create the chart...
        final JFreeChart chart = ChartFactory.createBarChart(
                "Bar Chart",                          // chart title
                "",                                   // domain axis label
                "",                                   // range axis label
                dataset,                                   // data
                PlotOrientation.VERTICAL,                  // orientation
                true,                                     // include legend
                true,                                     // tooltips?
                false                                     // URLs?
            );

		// paint supplies the white backgrounds and paint2 the grey lines; paint is reassigned
		// later, but the plot and chart keep the white Paint objects already passed to them.
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        Paint paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(Color.LTGRAY);
        paint2.setStrokeWidth(1);
        
        CategoryPlot plot = chart.getCategoryPlot();
        plot.setBackgroundPaint(paint);
        plot.setDomainGridlinePaint(paint2);
        plot.setRangeGridlinePaint(paint2);
        plot.setDomainGridlinesVisible(true);
        
        // set the background color for this chart...
        chart.setBackgroundPaint(paint);

        // processGraph adds NB_SERIES only when the series field was non-blank; without the extra,
        // parseInt gets null and throws NumberFormatException.
        int nbSeries = Integer.parseInt( getIntent().getStringExtra("NB_SERIES") );
        
		Resources res = getResources();
		int[] colors = { 
				res.getColor(R.color.color0),
				res.getColor(R.color.color1),
				res.getColor(R.color.color2),
				res.getColor(R.color.color3),
				res.getColor(R.color.color4),
				res.getColor(R.color.color5),
				res.getColor(R.color.color6),
				res.getColor(R.color.color7) 
				};
		
		BarRenderer renderer = (BarRenderer)plot.getRenderer();
		renderer.setItemLabelsVisible(true);
		for(int i=0; i<nbSeries; i++) {
			// Colours wrap around the palette: with 10 series, series 8 and 9 reuse color0 and
			// color1.
			int colorIdx = i%colors.length;
			paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(colors[colorIdx]);
			paint.setStrokeWidth(1);
			renderer.setSeriesPaint(i, paint);
			renderer.setSeriesStroke(i, 1);
		}

        NumberAxis yAxis =  (NumberAxis)plot.getRangeAxis();
        // Ticks fall on whole numbers, the axis need not start at zero, and 12% of the range is
        // left as headroom above the tallest bar.
        yAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());
        yAxis.setAutoRangeIncludesZero(false);
        yAxis.setUpperMargin(0.12);
        yAxis.setLabelAngle(90);
        yAxis.setAxisLinePaint(paint2);
        yAxis.setAxisLineStroke(1);
        
        CategoryAxis xAxis = plot.getDomainAxis();
        xAxis.setCategoryLabelPositions(CategoryLabelPositions.STANDARD);
        xAxis.setAxisLinePaint(paint2);
        xAxis.setAxisLineStroke(1);
        xAxis.setLabelAngle(90);

        return chart;
	}
	

}
