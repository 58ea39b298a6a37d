/*
 * Stand-in for the droidcharts chart library, which is not served: the classes and members the app
 * calls, keeping the data given and drawing it plainly on the Canvas.
 */
package net.norrorel.droidcharts.core.renderer;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/** Draws the values of a category plot, one paint for each series. */
public abstract class CategoryItemRenderer {
    private final List<Paint> seriesPaints = new ArrayList<Paint>();
    private boolean itemLabelsVisible;

    public void setItemLabelsVisible(boolean visible) {
        itemLabelsVisible = visible;
    }

    public boolean isItemLabelsVisible() {
        return itemLabelsVisible;
    }

    public void setSeriesPaint(int series, Paint paint) {
        while (seriesPaints.size() <= series) {
            seriesPaints.add(null);
        }
        seriesPaints.set(series, paint);
    }

    public Paint getSeriesPaint(int series) {
        Paint paint = series < seriesPaints.size() ? seriesPaints.get(series) : null;
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.DKGRAY);
        }
        return paint;
    }

    public void setSeriesStroke(int series, float width) {
        getSeriesPaint(series).setStrokeWidth(width);
    }

    /**
     * @param values the values by series then category, null where none
     * @param toY turns a value into a y coordinate of the area
     */
    public abstract void drawItems(Canvas canvas, RectF area, Double[][] values, ValueToY toY);

    public interface ValueToY {
        float y(double value);
    }
}
