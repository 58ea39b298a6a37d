/*
 * Stand-in for the orinoco PDF library, which is not served: the members the app calls, drawing
 * through PDFBox. Lengths are in centimetres, as in orinoco; pages have 1 cm margins.
 */
package orinoco;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;

public class Table {
    private final Document doc;
    private final Column[] columns;
    private float columnSpacing;
    private float rowSpacing;
    private PDPageContentStream content;
    private PDPage page;
    private float y;
    private final List<Cell> row = new ArrayList<Cell>();

    private static class Cell {
        int col;
        int colspan;
        boolean top, bottom, left, right;
        TextWriter writer = new TextWriter();
        List<String> lines;
    }

    Table(Document doc, Column[] columns) {
        this.doc = doc;
        this.columns = columns;
    }

    public void setColumnSpacing(double cm) {
        columnSpacing = (float) cm * Document.POINTS_PER_CM;
    }

    public void setRowSpacing(double cm) {
        rowSpacing = (float) cm * Document.POINTS_PER_CM;
    }

    public void addCells() throws IOException {
        startPage();
    }

    private void startPage() throws IOException {
        if (content != null) {
            content.close();
        }
        page = doc.newPage();
        content = new PDPageContentStream(doc.pdf, page);
        y = page.getMediaBox().getHeight() - Document.MARGIN;
    }

    /** A cell of the current row that spans colspan columns from col. */
    public TextWriter getCellWriter(int col, int colspan, boolean top, boolean bottom, boolean left, boolean right) {
        if (col >= columns.length) {
            return null;
        }
        Cell cell = new Cell();
        cell.col = col;
        cell.colspan = Math.min(colspan, columns.length - col);
        cell.top = top;
        cell.bottom = bottom;
        cell.left = left;
        cell.right = right;
        row.add(cell);
        return cell.writer;
    }

    private float x(int col) {
        float x = Document.MARGIN;
        for (int i = 0; i < col; i++) {
            x += width(i, 1) + columnSpacing;
        }
        return x;
    }

    private float width(int col, int colspan) {
        float w = 0;
        for (int i = col; i < col + colspan; i++) {
            w += (float) columns[i].width * Document.POINTS_PER_CM + (i > col ? columnSpacing : 0);
        }
        return w;
    }

    /** Lays out the current row, on a new page when it does not fit. */
    public void writeRow() throws IOException {
        float height = 0;
        for (Cell cell : row) {
            cell.lines = wrap(cell, width(cell.col, cell.colspan));
            height = Math.max(height, cell.lines.size() * lineHeight(cell));
        }
        height = Math.max(height, 10) + rowSpacing;
        if (y - height < Document.MARGIN) {
            startPage();
        }
        for (Cell cell : row) {
            draw(cell, height);
        }
        y -= height;
        row.clear();
    }

    private static float lineHeight(Cell cell) {
        return cell.writer.font == null ? 0 : cell.writer.font.size * 1.2f;
    }

    private static String printable(String s, PDType1Font face) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            try {
                face.encode(String.valueOf(c));
                sb.append(c);
            } catch (IOException | IllegalArgumentException e) {
                sb.append('?');
            }
        }
        return sb.toString();
    }

    private static List<String> wrap(Cell cell, float width) throws IOException {
        List<String> lines = new ArrayList<String>();
        Font font = cell.writer.font;
        if (font == null || cell.writer.text.length() == 0) {
            return lines;
        }
        String line = "";
        for (String word : printable(cell.writer.text.toString(), font.face).split(" ")) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (!line.isEmpty() && font.face.getStringWidth(candidate) / 1000 * font.size > width) {
                lines.add(line);
                line = word;
            } else {
                line = candidate;
            }
        }
        lines.add(line);
        return lines;
    }

    private void draw(Cell cell, float height) throws IOException {
        float left = x(cell.col);
        float width = width(cell.col, cell.colspan);
        Font font = cell.writer.font;
        float baseline = y;
        for (String line : cell.lines) {
            baseline -= lineHeight(cell);
            float w = font.face.getStringWidth(line) / 1000 * font.size;
            Alignment a = columns[cell.col].alignment;
            float x = a == Alignment.RIGHT ? left + width - w : a == Alignment.CENTRE ? left + (width - w) / 2 : left;
            content.beginText();
            content.setFont(font.face, font.size);
            content.newLineAtOffset(x, baseline + font.size * 0.2f);
            content.showText(line);
            content.endText();
        }
        float bottom = y - height + rowSpacing / 2;
        float top = y + rowSpacing / 2;
        content.setLineWidth(0.5f);
        line(cell.top, left, top, left + width, top);
        line(cell.bottom, left, bottom, left + width, bottom);
        line(cell.left, left, bottom, left, top);
        line(cell.right, left + width, bottom, left + width, top);
    }

    private void line(boolean wanted, float x1, float y1, float x2, float y2) throws IOException {
        if (wanted) {
            content.moveTo(x1, y1);
            content.lineTo(x2, y2);
            content.stroke();
        }
    }

    public void close() throws IOException {
        content.close();
    }
}
