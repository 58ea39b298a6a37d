/*
 * Stand-in for the droidcharts chart library, which is not served: the classes and members the app
 * calls, keeping the data given and drawing it plainly on the Canvas.
 */
package net.norrorel.droidcharts.core.axis;

public class CategoryAxis extends Axis {
    private CategoryLabelPositions positions = CategoryLabelPositions.STANDARD;

    public void setCategoryLabelPositions(CategoryLabelPositions positions) {
        this.positions = positions;
    }
}
