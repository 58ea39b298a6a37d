/*
 * Stand-in for the droidcharts chart library, which is not served: the classes and members the app
 * calls, keeping the data given and drawing it plainly on the Canvas.
 */
package net.norrorel.droidcharts.core;

import net.norrorel.droidcharts.core.data.DefaultCategoryDataset;
import net.norrorel.droidcharts.core.data.DefaultPieDataset;
import net.norrorel.droidcharts.core.plot.CategoryPlot;
import net.norrorel.droidcharts.core.plot.PiePlot;
import net.norrorel.droidcharts.core.plot.PlotOrientation;
import net.norrorel.droidcharts.core.renderer.BarRenderer;
import net.norrorel.droidcharts.core.renderer.category.LineAndShapeRenderer;

public final class ChartFactory {

    private ChartFactory() {
    }

    public static JFreeChart createBarChart(String title, String categoryAxisLabel, String valueAxisLabel, DefaultCategoryDataset dataset,
            PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
        // Axis labels, orientation, tooltips and urls are ignored here, though JFreeChart's
        // factory applies them to the plot.
        return new JFreeChart(title, new CategoryPlot(dataset, new BarRenderer()), legend);
    }

    public static JFreeChart createLineChart(String title, String categoryAxisLabel, String valueAxisLabel, DefaultCategoryDataset dataset,
            PlotOrientation orientation, boolean legend, boolean tooltips, boolean urls) {
        return new JFreeChart(title, new CategoryPlot(dataset, new LineAndShapeRenderer()), legend);
    }

    public static JFreeChart createPieChart(String title, DefaultPieDataset dataset, boolean legend, boolean tooltips, boolean urls) {
        // Tooltips and urls are ignored here as well.
        return new JFreeChart(title, new PiePlot(dataset), legend);
    }
}
