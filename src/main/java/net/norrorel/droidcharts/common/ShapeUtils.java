package net.norrorel.droidcharts.common;

import net.norrorel.droidcharts.awt.AffineTransform;
import net.norrorel.droidcharts.awt.Shape;

/**
 * A utility class for {@link Shape} objects.
 * 
 */
public abstract class ShapeUtils {

    /**
     * Rotates a shape around a point.
     * 
     * @param base
     *            the untransformed shape.
     * @param angle
     *            the rotation angle.
     * @param x
     *            the x-coordinate of the rotation point.
     * @param y
     *            the y-coordinate of the rotation point.
     * 
     * @return A rotated shape, or null if base is null.
     */
    public static Shape rotateShape(Shape base, double angle, float x, float y) {
        if (base == null) {
            return null;
        }

        // The pivot is (x, y), not the origin, so the shape turns about that point. A null base
        // returns before any transform is built.
        AffineTransform rotate = AffineTransform.getRotateInstance(angle, x, y);
        return (rotate.createTransformedShape(base));
    }

}
