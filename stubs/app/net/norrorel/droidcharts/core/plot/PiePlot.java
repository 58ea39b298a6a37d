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

import net.norrorel.droidcharts.core.data.DefaultPieDataset;

/** One slice for each value, its angle in proportion to the value. */
public class PiePlot extends Plot {
    private final DefaultPieDataset dataset;
    private final List<Paint> sectionPaints = new ArrayList<Paint>();

    public PiePlot(DefaultPieDataset dataset) {
        this.dataset = dataset;
    }

    public void setSectionPaint(int section, Paint paint) {
        while (sectionPaints.size() <= section) {
            sectionPaints.add(null);
        }
        sectionPaints.set(section, paint);
    }

    private Paint getSectionPaint(int section) {
        Paint paint = section < sectionPaints.size() ? sectionPaints.get(section) : null;
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.DKGRAY);
        }
        return paint;
    }

    public List<Object[]> getLegendItems() {
        List<Object[]> items = new ArrayList<Object[]>();
        List<Comparable<?>> keys = dataset.getKeys();
        for (int i = 0; i < keys.size(); i++) {
            items.add(new Object[] { String.valueOf(keys.get(i)), getSectionPaint(i) });
        }
        return items;
    }

    @Override
    public void draw(Canvas canvas, RectF area) {
        super.draw(canvas, area);
        List<Comparable<?>> keys = dataset.getKeys();
        double total = 0;
        for (Comparable<?> key : keys) {
            // In this stub, a negative value counts by its size and gets a slice of its own; the
            // library's pie plot leaves negative values out of the total and draws no slice for
            // them.
            total += Math.abs(dataset.getValue(key));
        }
        float size = Math.min(area.width(), area.height()) - 10;
        RectF oval = new RectF(area.centerX() - size / 2, area.centerY() - size / 2, area.centerX() + size / 2, area.centerY() + size / 2);
        float start = -90;
        for (int i = 0; i < keys.size() && total > 0; i++) {
            float sweep = (float) (Math.abs(dataset.getValue(keys.get(i))) / total * 360);
            Paint paint = new Paint(getSectionPaint(i));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }
}
