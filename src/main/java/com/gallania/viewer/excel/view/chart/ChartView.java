/*
 * Displays a JFreeChart inside an Android view. setChart stores the chart, and onDraw draws it
 * into a rectangle sized from the canvas clip bounds, so setChart must be called before the view
 * is first drawn. repaint asks for a redraw through a Handler, and exportToFile compresses the
 * view's drawing cache into an image file.
 */
package com.gallania.viewer.excel.view.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.norrorel.droidcharts.awt.Rectangle2D;
import net.norrorel.droidcharts.core.JFreeChart;

/**
 * {@link View} for chart.
 * 
 */
public class ChartView extends View {

    /** Rect */
    private Rect mRect = new Rect();
    /** Handler */
    private Handler mHandler = new Handler();
    /** Chart */
    private JFreeChart chart;

    /**
     * Constructor.
     * 
     * @param context
     *            Android context
     */
    public ChartView(final Context context) {
        super(context);
    }

    /**
     * {@inheritDoc onDraw}
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // The clip bounds are read into the reused mRect, so no Rect is allocated per frame. Only
        // their width and height are used, so the chart always starts at (0,0): a 480x320 clip
        // gives a 480x320 chart area.
        canvas.getClipBounds(mRect);
        chart.draw(canvas, new Rectangle2D.Double(0, 0, mRect.width(), mRect
                .height()));
    }

    /**
     * Export this view to image file.
     * 
     * @param fullFilename
     *            File to save
     * @param fmt
     *            CompressFormat
     * @param quality
     *            Quality
     * @throws IOException
     *             Exception for file I/O
     */
    public void exportToFile(final String fullFilename,
            final Bitmap.CompressFormat fmt, final int quality) throws IOException {
        // Enabling the drawing cache lets getDrawingCache return a bitmap of the view as last
        // rendered. That bitmap is compressed with the given format and quality.
        setDrawingCacheEnabled(true);
        Bitmap b = getDrawingCache();
        OutputStream out = new BufferedOutputStream(new FileOutputStream(
                fullFilename));
        // The finally block closes the stream even when compress or flush throws. The IOException
        // still reaches the caller.
        try {
            b.compress(fmt, quality, out);

            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Repaint.
     */
    public void repaint() {
        // The Handler was created with the view, so it is bound to the looper of the constructing
        // thread. Posting invalidate there lets callers on other threads request a redraw.
        mHandler.post(new Runnable() {
            public void run() {
                invalidate();
            }
        });
    }

    /**
     * @return the chart
     */
    public JFreeChart getChart() {
        return chart;
    }

    /**
     * @param chart
     *            the chart to set
     */
    public void setChart(final JFreeChart chart) {
        this.chart = chart;
    }

}
