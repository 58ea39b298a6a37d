/*
 * Stand-in for the orinoco PDF library, which is not served: the members the app calls, drawing
 * through PDFBox. Lengths are in centimetres, as in orinoco; pages have 1 cm margins.
 */
package orinoco;

public class TextWriter {
    final StringBuilder text = new StringBuilder();
    Font font;

    public void write(String s, Font f) {
        text.append(s);
        font = f;
    }
}
