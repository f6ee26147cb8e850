// Stand-in for the imaging library's PDF export interface (package Snow): implemented by Snow.Exporter, which callers load by name.
package Snow;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public interface ExportInterface {
    /** Starts from the PDF in the stream; pages is the page count the caller expects. Negative on error. */
    int open(DataInputStream in, int pages, ByteArrayOutputStream out);

    /** Lays the first page of a PDF (as SnowAnn.SANN_output_pdf makes) over the first page. */
    int addContent(byte[] content);

    /** Writes the resulting PDF to the output given to open. */
    int close();
}
