/*
 * Stand-in for Google's sign-in (ClientLogin) and document list services, which were shut down:
 * a small HTTP server on a loopback port that answers what the app's GoogleDocsApiWrapper sends.
 * It is not part of the app; the tests and the start command run it, and the app reaches it
 * through the "googleapi.host" setting. An uploaded workbook (.xlsx read with POI's OOXML reader,
 * or .xls) is exported again as .xls, or as a PDF of its sheets' computed values drawn with PDFBox.
 */
package standin.googledocs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class GoogleDocsStandIn {
    private final HttpServer server;
    private final Map<String, byte[]> documents = new ConcurrentHashMap<String, byte[]>();
    private final AtomicInteger lastId = new AtomicInteger();

    /** Starts on a free loopback port. */
    public GoogleDocsStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/accounts/ClientLogin", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                login(ex);
            }
        });
        server.createContext("/feeds/default/private/full", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                documents(ex);
            }
        });
        server.createContext("/feeds/download/spreadsheets/Export", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                export(ex);
            }
        });
        server.start();
    }

    /** The base address the app's "googleapi.host" setting takes, e.g. http://127.0.0.1:40123. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static boolean signedIn(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any header that starts with this prefix counts as signed in, whatever follows it, unlike
        // the real service, which accepted only tokens it had issued itself.
        return auth != null && auth.startsWith("GoogleLogin auth=token-");
    }

    /** A token for any e-mail and password given; an error answer when either is empty. */
    private void login(HttpExchange ex) throws IOException {
        Map<String, String> fields = form(IOUtils.toString(ex.getRequestBody(), "UTF-8"));
        String email = fields.get("Email");
        String pwd = fields.get("Passwd");
        // Only an empty or missing e-mail or password is refused here; the real ClientLogin also
        // answered Error=BadAuthentication with 403 for a wrong password.
        if (email == null || email.trim().isEmpty() || pwd == null || pwd.trim().isEmpty()) {
            answer(ex, 403, "Error=BadAuthentication\n".getBytes("UTF-8"));
        } else {
            String service = fields.get("service");
            // The token is built from the service and e-mail rather than issued at random, so
            // signing in again gives the same token; the real service's tokens were opaque.
            answer(ex, 200, ("SID=sid\nLSID=lsid\nAuth=token-" + service + "-" + email + "\n").getBytes("UTF-8"));
        }
    }

    /** Upload (POST) and delete (DELETE .../id?delete=true) of documents. */
    private void documents(HttpExchange ex) throws IOException {
        if (!signedIn(ex)) {
            answer(ex, 401, "Error=NotSignedIn\n".getBytes("UTF-8"));
        } else if ("POST".equals(ex.getRequestMethod())) {
            String id = "doc" + lastId.incrementAndGet();
            documents.put(id, IOUtils.toByteArray(ex.getRequestBody()));
            // The entry holds only a title and a content link, while the real document list
            // answered with a full Atom entry (id, links, author and more), so a client reading
            // any other element finds nothing here.
            String entry = "<entry><title>" + ex.getRequestHeaders().getFirst("Slug") + "</title><content type='text/html' src='" + address()
                    + "/feeds/download/spreadsheets/Export?key=" + id + "'/></entry>";
            answer(ex, 201, entry.getBytes("UTF-8"));
        } else if ("DELETE".equals(ex.getRequestMethod())) {
            String path = ex.getRequestURI().getPath();
            String id = path.substring(path.lastIndexOf('/') + 1);
            answer(ex, documents.remove(id) != null ? 200 : 404, new byte[0]);
        } else {
            answer(ex, 405, new byte[0]);
        }
    }

    /** The document again, as .xls or as a PDF of every sheet on the paper asked for. */
    private void export(HttpExchange ex) throws IOException {
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        byte[] document = documents.get(query.get("key"));
        if (!signedIn(ex) || document == null) {
            answer(ex, document == null ? 404 : 401, "Error=NoSuchDocument\n".getBytes("UTF-8"));
            return;
        }
        Workbook workbook = read(document);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if ("pdf".equals(query.get("exportFormat"))) {
            writePdf(workbook, query.get("size"), "false".equals(query.get("portrait")), out);
        } else {
            toXls(workbook).write(out);
        }
        answer(ex, 200, out.toByteArray());
    }

    private static Workbook read(byte[] document) throws IOException {
        InputStream in = new ByteArrayInputStream(document);
        return document.length > 1 && document[0] == 'P' && document[1] == 'K' ? new XSSFWorkbook(in) : new HSSFWorkbook(in);
    }

    /** The sheets' cells (values, formulas by their text) in an .xls workbook. */
    private static HSSFWorkbook toXls(Workbook source) {
        if (source instanceof HSSFWorkbook) {
            return (HSSFWorkbook) source;
        }
        // Only values and formula text are copied, not styles, number formats, merged regions or
        // column widths, so a date comes out as its plain serial number, unlike the service's own
        // .xls export.
        HSSFWorkbook xls = new HSSFWorkbook();
        for (int s = 0; s < source.getNumberOfSheets(); s++) {
            Sheet from = source.getSheetAt(s);
            Sheet to = xls.createSheet(from.getSheetName());
            for (Row row : from) {
                Row copy = to.createRow(row.getRowNum());
                for (Cell cell : row) {
                    Cell c = copy.createCell(cell.getColumnIndex());
                    switch (cell.getCellType()) {
                    case Cell.CELL_TYPE_NUMERIC:
                        c.setCellValue(cell.getNumericCellValue());
                        break;
                    case Cell.CELL_TYPE_BOOLEAN:
                        c.setCellValue(cell.getBooleanCellValue());
                        break;
                    case Cell.CELL_TYPE_FORMULA:
                        c.setCellFormula(cell.getCellFormula());
                        break;
                    default:
                        c.setCellValue(cell.toString());
                    }
                }
            }
        }
        return xls;
    }

    /** Each sheet from a new page, its cells as the sheet computes them; a full page goes on to the next. */
    private static void writePdf(Workbook workbook, String paper, boolean landscape, OutputStream out) throws IOException {
        PDRectangle size = "letter".equalsIgnoreCase(paper) ? PDRectangle.LETTER : "legal".equalsIgnoreCase(paper) ? PDRectangle.LEGAL : PDRectangle.A4;
        if (landscape) {
            size = new PDRectangle(size.getHeight(), size.getWidth());
        }
        PDDocument pdf = new PDDocument();
        DataFormatter formatter = new DataFormatter();
        FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
        for (int s = 0; s < workbook.getNumberOfSheets(); s++) {
            PDPageContentStream content = null;
            float y = 0;
            for (Row row : workbook.getSheetAt(s)) {
                if (content == null || y < 40) {
                    if (content != null) {
                        content.close();
                    }
                    PDPage page = new PDPage(size);
                    pdf.addPage(page);
                    content = new PDPageContentStream(pdf, page);
                    y = size.getHeight() - 40;
                }
                for (Cell cell : row) {
                    content.beginText();
                    content.setFont(PDType1Font.HELVETICA, 10);
                    // Columns sit a fixed 80 points apart and text is neither clipped nor wrapped,
                    // so a long value runs into the next column, whereas the service's PDF export
                    // followed the sheet's own column widths and formatting.
                    content.newLineAtOffset(40 + 80 * cell.getColumnIndex(), y);
                    content.showText(formatter.formatCellValue(cell, evaluator));
                    content.endText();
                }
                y -= 14;
            }
            if (content != null) {
                content.close();
            }
        }
        pdf.save(out);
        pdf.close();
    }
}
