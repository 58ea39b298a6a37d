/*
 * Stand-in for the droidcharts chart library, which is not served: the classes and members the app
 * calls, keeping the data given and drawing it plainly on the Canvas.
 */
package net.norrorel.droidcharts.core.axis;

import android.graphics.Color;
import android.graphics.Paint;

/** An axis line and its label angle. */
public abstract class Axis {
    private Paint axisLinePaint = new Paint();
    private double labelAngle;

    Axis() {
        axisLinePaint.setColor(Color.GRAY);
    }

    public void setAxisLinePaint(Paint paint) {
        // Accepts null and notifies no listener, whereas JFreeChart's rejects null and fires an
        // axis change event.
        axisLinePaint = paint;
    }

    public Paint getAxisLinePaint() {
        return axisLinePaint;
    }

    public void setAxisLineStroke(float width) {
        axisLinePaint.setStrokeWidth(width);
    }

    public void setLabelAngle(double angle) {
        labelAngle = angle;
    }

    public double getLabelAngle() {
        return labelAngle;
    }
}
