/*
 * Stand-in for the droidcharts chart library, which is not served: the classes and members the app
 * calls, keeping the data given and drawing it plainly on the Canvas.
 */
package net.norrorel.droidcharts.core.renderer.category;

import java.util.HashSet;
import java.util.Set;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import net.norrorel.droidcharts.core.renderer.CategoryItemRenderer;

/** One point for each value, joined by a line for each series. */
public class LineAndShapeRenderer extends CategoryItemRenderer {
    private final Set<Integer> hiddenShapes = new HashSet<Integer>();

    public void setSeriesShapesVisible(int series, boolean visible) {
        if (visible) {
            hiddenShapes.remove(series);
        } else {
            hiddenShapes.add(series);
        }
    }

    public void drawItems(Canvas canvas, RectF area, Double[][] values, ValueToY toY) {
        for (int s = 0; s < values.length; s++) {
            Paint paint = getSeriesPaint(s);
            float slot = area.width() / Math.max(1, values[s].length);
            float lastX = 0, lastY = 0;
            boolean hasLast = false;
            for (int c = 0; c < values[s].length; c++) {
                if (values[s][c] == null) {
                    hasLast = false;
                    continue;
                }
                float x = area.left + (c + 0.5f) * slot;
                float y = toY.y(values[s][c]);
                if (hasLast) {
                    canvas.drawLine(lastX, lastY, x, y, paint);
                }
                if (!hiddenShapes.contains(s)) {
                    canvas.drawCircle(x, y, 4, paint);
                }
                lastX = x;
                lastY = y;
                hasLast = true;
            }
        }
    }
}
