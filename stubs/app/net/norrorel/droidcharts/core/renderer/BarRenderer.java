/*
 * Stand-in for the droidcharts chart library, which is not served: the classes and members the app
 * calls, keeping the data given and drawing it plainly on the Canvas.
 */
package net.norrorel.droidcharts.core.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/** One bar for each value, the series of a category side by side. */
public class BarRenderer extends CategoryItemRenderer {

    public void drawItems(Canvas canvas, RectF area, Double[][] values, ValueToY toY) {
        int nbSeries = values.length;
        int nbCategories = nbSeries == 0 ? 0 : values[0].length;
        float slot = area.width() / Math.max(1, nbCategories);
        float barWidth = slot * 0.8f / Math.max(1, nbSeries);
        for (int s = 0; s < nbSeries; s++) {
            Paint paint = new Paint(getSeriesPaint(s));
            paint.setStyle(Paint.Style.FILL);
            for (int c = 0; c < nbCategories; c++) {
                if (values[s][c] != null) {
                    float left = area.left + c * slot + slot * 0.1f + s * barWidth;
                    float top = toY.y(values[s][c]);
                    float base = toY.y(0);
                    canvas.drawRect(left, Math.min(top, base), left + barWidth, Math.max(top, base), paint);
                }
            }
        }
    }
}
