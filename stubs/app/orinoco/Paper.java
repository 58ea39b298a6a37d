/*
 * Stand-in for the orinoco PDF library, which is not served: the members the app calls, drawing
 * through PDFBox. Lengths are in centimetres, as in orinoco; pages have 1 cm margins.
 */
package orinoco;

public class Paper {
    public static final Paper LETTER = new Paper(21.59, 27.94);
    public static final Paper LETTER_LANDSCAPE = new Paper(27.94, 21.59);
    public static final Paper LEGAL = new Paper(21.59, 35.56);
    public static final Paper LEGAL_LANDSCAPE = new Paper(35.56, 21.59);
    public static final Paper A4 = new Paper(21.0, 29.7);
    public static final Paper A4_LANDSCAPE = new Paper(29.7, 21.0);

    final double width;
    final double height;

    private Paper(double width, double height) {
        this.width = width;
        this.height = height;
    }
}
