/*
 * Stand-in for the droidcharts chart library, which is not served: the classes and members the app
 * calls, keeping the data given and drawing it plainly on the Canvas.
 */
package net.norrorel.droidcharts.core;

import java.util.List;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import net.norrorel.droidcharts.awt.Rectangle2D;
import net.norrorel.droidcharts.core.plot.CategoryPlot;
import net.norrorel.droidcharts.core.plot.Plot;

/** A title, a plot and a legend. */
public class JFreeChart {
    private final String title;
    private final Plot plot;
    private final boolean legend;
    private Paint backgroundPaint;

    public JFreeChart(String title, Plot plot, boolean legend) {
        this.title = title;
        this.plot = plot;
        this.legend = legend;
    }

    public CategoryPlot getCategoryPlot() {
        return (CategoryPlot) plot;
    }

    public Plot getPlot() {
        return plot;
    }

    public void setBackgroundPaint(Paint paint) {
        backgroundPaint = paint;
    }

    public void draw(Canvas canvas, Rectangle2D area) {
        // Fixed layout: a 20-pixel title, one unwrapped legend row at the bottom and a 5-pixel
        // plot inset, where JFreeChart sizes and arranges its title and legend blocks to fit.
        RectF r = new RectF((float) area.getX(), (float) area.getY(), (float) (area.getX() + area.getWidth()), (float) (area.getY() + area.getHeight()));
        Paint background = backgroundPaint;
        if (background == null) {
            background = new Paint();
            background.setColor(Color.WHITE);
        }
        canvas.drawRect(r, background);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.BLACK);
        text.setTextSize(20);
        text.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(title, r.centerX(), r.top + 24, text);
        float bottom = r.bottom;
        if (legend) {
            List<Object[]> items = plot.getLegendItems();
            text.setTextSize(14);
            text.setTextAlign(Paint.Align.LEFT);
            float x = r.left + 10;
            bottom -= 24;
            for (Object[] item : items) {
                canvas.drawRect(x, bottom + 6, x + 12, bottom + 18, (Paint) item[1]);
                canvas.drawText((String) item[0], x + 16, bottom + 17, text);
                x += 24 + text.measureText((String) item[0]);
            }
        }
        plot.draw(canvas, new RectF(r.left + 5, r.top + 34, r.right - 5, bottom - 5));
    }
}
