// Stand-in for the imaging library's PDF exporter (package Snow): lays PDF pages over a PDF page with pdfbox.
package Snow;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.multipdf.LayerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.util.Matrix;

/** Added content is drawn after the page's own (which is wrapped in q/Q), its origin at the page's lower left corner. */
public class Exporter implements ExportInterface {
    private PDDocument doc;
    private ByteArrayOutputStream out;
    private final List<PDDocument> overlays = new ArrayList<PDDocument>();

    public Exporter() {
    }

    public int open(DataInputStream in, int pages, ByteArrayOutputStream out) {
        byte[] d = Snowbnd.bytes(in);
        if (d == null || d.length == 0) return -38;
        if (Snowbnd.filetype(d) != 59) return -24;
        try {
            doc = PDDocument.load(d);
            this.out = out;
            return doc.getNumberOfPages() > 0 ? 0 : -11;
        } catch (Exception e) {
            return -1;
        }
    }

    public int addContent(byte[] content) {
        if (doc == null || content == null || content.length == 0) return -38;
        if (Snowbnd.filetype(content) != 59) return -24;
        try {
            PDDocument src = PDDocument.load(content);
            overlays.add(src);
            PDPage page = doc.getPage(0);
            PDRectangle box = page.getCropBox();
            PDPageContentStream cs = new PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true);
            cs.transform(Matrix.getTranslateInstance(box.getLowerLeftX(), box.getLowerLeftY()));
            cs.drawForm(new LayerUtility(doc).importPageAsForm(src, 0));
            cs.close();
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int close() {
        if (doc == null) return -38;
        try {
            doc.save(out);
            return 0;
        } catch (Exception e) {
            return -1;
        } finally {
            try {
                doc.close();
                for (PDDocument o : overlays) o.close();
            } catch (Exception e) {
                // nothing more to release
            }
            doc = null;
            overlays.clear();
        }
    }
}
