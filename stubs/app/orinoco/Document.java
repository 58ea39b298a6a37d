/*
 * Stand-in for the orinoco PDF library, which is not served: the members the app calls, drawing
 * through PDFBox. Lengths are in centimetres, as in orinoco; pages have 1 cm margins.
 */
package orinoco;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Document {
    static final float POINTS_PER_CM = 72f / 2.54f;
    static final float MARGIN = POINTS_PER_CM;

    private final Paper paper;
    private final PDFWriter writer;
    PDDocument pdf;

    public Document(Paper paper, PDFWriter writer) {
        this.paper = paper;
        this.writer = writer;
    }

    public void open() {
        pdf = new PDDocument();
    }

    PDPage newPage() {
        PDPage page = new PDPage(new PDRectangle((float) paper.width * POINTS_PER_CM, (float) paper.height * POINTS_PER_CM));
        pdf.addPage(page);
        return page;
    }

    public Table createTable(Column[] columns) {
        return new Table(this, columns);
    }

    public void close() throws IOException {
        pdf.save(writer.file);
        pdf.close();
    }
}
