/*
 * Stand-in for the droidcharts chart library, which is not served: the classes and members the app
 * calls, keeping the data given and drawing it plainly on the Canvas.
 */
package net.norrorel.droidcharts.awt;

/** A rotation about a point. */
public class AffineTransform {
    private final double cos, sin, x, y;

    private AffineTransform(double theta, double x, double y) {
        this.cos = Math.cos(theta);
        this.sin = Math.sin(theta);
        this.x = x;
        this.y = y;
    }

    public static AffineTransform getRotateInstance(double theta, double x, double y) {
        return new AffineTransform(theta, x, y);
    }

    /** The bounds of the shape's corners once turned. */
    public Shape createTransformedShape(Shape shape) {
        // Returns only the bounding box of the four turned corners, where AWT's returns the turned
        // outline itself.
        Rectangle2D r = shape.getBounds2D();
        double minX = java.lang.Double.MAX_VALUE, minY = java.lang.Double.MAX_VALUE;
        double maxX = -java.lang.Double.MAX_VALUE, maxY = -java.lang.Double.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            double px = r.getX() + (i % 2) * r.getWidth() - x;
            double py = r.getY() + (i / 2) * r.getHeight() - y;
            double tx = x + px * cos - py * sin;
            double ty = y + px * sin + py * cos;
            minX = Math.min(minX, tx);
            maxX = Math.max(maxX, tx);
            minY = Math.min(minY, ty);
            maxY = Math.max(maxY, ty);
        }
        return new Rectangle2D.Double(minX, minY, maxX - minX, maxY - minY);
    }
}
