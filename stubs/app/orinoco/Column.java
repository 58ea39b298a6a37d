/*
 * Stand-in for the orinoco PDF library, which is not served: the members the app calls, drawing
 * through PDFBox. Lengths are in centimetres, as in orinoco; pages have 1 cm margins.
 */
package orinoco;

public class Column {
    final double width;
    final Alignment alignment;

    public Column(double width, Alignment alignment) {
        this.width = width;
        this.alignment = alignment;
    }
}
