/*
 * Stand-in for the droidcharts chart library, which is not served: the classes and members the app
 * calls, keeping the data given and drawing it plainly on the Canvas.
 */
package net.norrorel.droidcharts.core.axis;

/** The value axis: its range is worked out from the data when the plot draws. */
public class NumberAxis extends Axis {
    private boolean integerTicks;
    private boolean autoRangeIncludesZero = true;
    private double upperMargin = 0.05;

    /** Marks ticks as whole numbers. */
    public static Boolean createIntegerTickUnits() {
        return Boolean.TRUE;
    }

    public void setStandardTickUnits(Boolean integerUnits) {
        integerTicks = integerUnits.booleanValue();
    }

    public boolean isIntegerTicks() {
        return integerTicks;
    }

    public void setAutoRangeIncludesZero(boolean flag) {
        autoRangeIncludesZero = flag;
    }

    public boolean isAutoRangeIncludesZero() {
        return autoRangeIncludesZero;
    }

    public void setUpperMargin(double margin) {
        upperMargin = margin;
    }

    public double getUpperMargin() {
        return upperMargin;
    }
}
