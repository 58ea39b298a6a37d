/*
 * Stand-in for the droidcharts chart library, which is not served: the classes and members the app
 * calls, keeping the data given and drawing it plainly on the Canvas.
 */
package net.norrorel.droidcharts.core.plot;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import net.norrorel.droidcharts.core.axis.CategoryAxis;
import net.norrorel.droidcharts.core.axis.NumberAxis;
import net.norrorel.droidcharts.core.data.DefaultCategoryDataset;
import net.norrorel.droidcharts.core.renderer.CategoryItemRenderer;

/** Categories along the bottom, values up the left side. */
public class CategoryPlot extends Plot {
    private final DefaultCategoryDataset dataset;
    private final CategoryItemRenderer renderer;
    private final CategoryAxis domainAxis = new CategoryAxis();
    private final NumberAxis rangeAxis = new NumberAxis();
    private Paint domainGridlinePaint = new Paint();
    private Paint rangeGridlinePaint = new Paint();
    private boolean domainGridlinesVisible;

    public CategoryPlot(DefaultCategoryDataset dataset, CategoryItemRenderer renderer) {
        this.dataset = dataset;
        this.renderer = renderer;
        domainGridlinePaint.setColor(Color.LTGRAY);
        rangeGridlinePaint.setColor(Color.LTGRAY);
    }

    public void setDomainGridlinePaint(Paint paint) {
        domainGridlinePaint = paint;
    }

    public void setRangeGridlinePaint(Paint paint) {
        rangeGridlinePaint = paint;
    }

    public void setDomainGridlinesVisible(boolean visible) {
        domainGridlinesVisible = visible;
    }

    public CategoryItemRenderer getRenderer() {
        return renderer;
    }

    public NumberAxis getRangeAxis() {
        return rangeAxis;
    }

    public CategoryAxis getDomainAxis() {
        return domainAxis;
    }

    public List<Object[]> getLegendItems() {
        List<Object[]> items = new ArrayList<Object[]>();
        for (int s = 0; s < dataset.getRowKeys().size(); s++) {
            items.add(new Object[] { String.valueOf(dataset.getRowKeys().get(s)), renderer.getSeriesPaint(s) });
        }
        return items;
    }

    @Override
    public void draw(Canvas canvas, RectF area) {
        super.draw(canvas, area);
        List<Comparable<?>> rows = dataset.getRowKeys();
        List<Comparable<?>> cols = dataset.getColumnKeys();
        Double[][] values = new Double[rows.size()][cols.size()];
        double min = rangeAxis.isAutoRangeIncludesZero() ? 0 : Double.MAX_VALUE;
        double max = rangeAxis.isAutoRangeIncludesZero() ? 0 : -Double.MAX_VALUE;
        for (int s = 0; s < rows.size(); s++) {
            for (int c = 0; c < cols.size(); c++) {
                values[s][c] = dataset.getValue(rows.get(s), cols.get(c));
                if (values[s][c] != null) {
                    min = Math.min(min, values[s][c]);
                    max = Math.max(max, values[s][c]);
                }
            }
        }
        if (min > max) {
            min = 0;
            max = 1;
        }
        // In this stub, zero always stays inside the value range, even after
        // setAutoRangeIncludesZero(false), so that flag only changes anything for negative data;
        // in the library, turning the flag off lets the axis range start above zero.
        min = Math.min(min, 0);
        final double lower = min;
        final double upper = max + (max - min) * rangeAxis.getUpperMargin() + (max == min ? 1 : 0);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        text.setTextSize(12);
        final RectF plotArea = new RectF(area.left + 40, area.top + 5, area.right - 5, area.bottom - 20);

        // In this stub, exactly five evenly spaced range gridlines and labels are drawn, whatever
        // the data; the library's NumberAxis chooses its tick spacing from the range and the space
        // available.
        for (int i = 0; i <= 4; i++) {
            double v = lower + (upper - lower) * i / 4;
            float y = (float) (plotArea.bottom - (v - lower) / (upper - lower) * plotArea.height());
            canvas.drawLine(plotArea.left, y, plotArea.right, y, rangeGridlinePaint);
            canvas.drawText(rangeAxis.isIntegerTicks() ? String.valueOf(Math.round(v)) : String.format("%.1f", v), area.left, y, text);
        }
        float slot = plotArea.width() / Math.max(1, cols.size());
        for (int c = 0; c < cols.size(); c++) {
            if (domainGridlinesVisible) {
                canvas.drawLine(plotArea.left + (c + 0.5f) * slot, plotArea.top, plotArea.left + (c + 0.5f) * slot, plotArea.bottom, domainGridlinePaint);
            }
            canvas.drawText(String.valueOf(cols.get(c)), plotArea.left + c * slot + 2, area.bottom - 5, text);
        }
        canvas.drawLine(plotArea.left, plotArea.bottom, plotArea.right, plotArea.bottom, domainAxis.getAxisLinePaint());
        canvas.drawLine(plotArea.left, plotArea.top, plotArea.left, plotArea.bottom, rangeAxis.getAxisLinePaint());

        renderer.drawItems(canvas, plotArea, values, new CategoryItemRenderer.ValueToY() {
            public float y(double value) {
                return (float) (plotArea.bottom - (value - lower) / (upper - lower) * plotArea.height());
            }
        });
    }
}
