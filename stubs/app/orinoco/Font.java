/*
 * Stand-in for the orinoco PDF library, which is not served: the members the app calls, drawing
 * through PDFBox. Lengths are in centimetres, as in orinoco; pages have 1 cm margins.
 */
package orinoco;

import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class Font {
    public static final PDType1Font HELVETICA = PDType1Font.HELVETICA;
    public static final PDType1Font HELVETICA_BOLD = PDType1Font.HELVETICA_BOLD;
    public static final PDType1Font HELVETICA_ITALIC = PDType1Font.HELVETICA_OBLIQUE;
    public static final PDType1Font HELVETICA_BOLD_ITALIC = PDType1Font.HELVETICA_BOLD_OBLIQUE;

    final PDType1Font face;
    final int size;

    public Font(PDType1Font face, int size) {
        this.face = face;
        this.size = size;
    }
}
