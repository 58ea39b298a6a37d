/*
 * Stand-in for the droidcharts chart library, which is not served: the classes and members the app
 * calls, keeping the data given and drawing it plainly on the Canvas.
 */
package net.norrorel.droidcharts.core.plot;

import java.util.List;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** Draws its data in the area the chart gives it. */
public abstract class Plot {
    private Paint backgroundPaint;

    public void setBackgroundPaint(Paint paint) {
        backgroundPaint = paint;
    }

    public void draw(Canvas canvas, RectF area) {
        if (backgroundPaint != null) {
            canvas.drawRect(area, backgroundPaint);
        }
    }

    /** The legend: each name with its paint. */
    public abstract List<Object[]> getLegendItems();
}
