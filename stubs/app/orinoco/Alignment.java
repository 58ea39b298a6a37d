/*
 * Stand-in for the orinoco PDF library, which is not served: the members the app calls, drawing
 * through PDFBox. Lengths are in centimetres, as in orinoco; pages have 1 cm margins.
 */
package orinoco;

public enum Alignment {
    LEFT, CENTRE, RIGHT
}
