// Stand-in for the imaging library's page counter interface (package Snow): implemented by Snow.itext, which callers load by name.
package Snow;

import java.io.DataInputStream;

public interface PageCounter {
    /** Page count of the document in the stream (read from its start, left at its start), or a negative status. */
    int count_pages(DataInputStream in);
}
