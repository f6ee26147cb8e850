// Stand-in for the imaging library's PDF page counter (package Snow): counts pages through Snowbnd (pdfbox for PDF).
package Snow;

import java.io.DataInputStream;

public class itext implements PageCounter {
    public itext() {
    }

    public int count_pages(DataInputStream in) {
        return new Snowbnd().IMGLOW_get_pages(in);
    }
}
