package Snow;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class SnowAnnTest {

    private static ANN_GRAPHIC_STRUCT object(int type, int l, int t, int r, int b, String text) {
        ANN_GRAPHIC_STRUCT g = new ANN_GRAPHIC_STRUCT();
        g.graphic_id = type;
        g.rc.left = l;
        g.rc.top = t;
        g.rc.right = r;
        g.rc.bottom = b;
        g.fred = 200;
        g.bblue = 90;
        g.line_width = 3;
        g.font_height = 14;
        g.font_name = "Serif";
        g.text = text;
        return g;
    }

    /** Page 0: a filled rectangle and a two-line note; page 1: a polygon. */
    private static SnowAnn[] layer() {
        SnowAnn p0 = new SnowAnn(1000, 800);
        p0.ann_fcs = object(SnowAnn.FILLED_RECT, 10, 20, 110, 220, null);
        p0.ann_fcs.next = object(SnowAnn.STICKY_NOTE, 300, 300, 500, 400, "a < b & \"c\"\nline 2");
        SnowAnn p1 = new SnowAnn(800, 1000);
        p1.pageNumber = 1;
        p1.ann_fcs = object(SnowAnn.FILLED_POLYGON, 0, 0, 50, 50, "");
        p1.ann_fcs.points = new int[] { 0, 0, 50, 0, 25, 50 };
        return new SnowAnn[] { p0, p1 };
    }

    private static void assertSame(SnowAnn expected, SnowAnn actual) {
        assertEquals(expected.ann_width, actual.ann_width);
        assertEquals(expected.ann_height, actual.ann_height);
        assertEquals(expected.SANN_count_objects(), actual.SANN_count_objects());
        for (ANN_GRAPHIC_STRUCT e = expected.ann_fcs, a = actual.ann_fcs; e != null; e = e.next, a = a.next) {
            assertEquals(e.graphic_id, a.graphic_id);
            assertArrayEquals(new int[] { e.rc.left, e.rc.top, e.rc.right, e.rc.bottom, e.fred, e.bblue, e.line_width, e.font_height },
                    new int[] { a.rc.left, a.rc.top, a.rc.right, a.rc.bottom, a.fred, a.bblue, a.line_width, a.font_height });
            assertEquals(e.font_name, a.font_name);
            assertEquals(e.text, a.text);
            assertArrayEquals(e.points, a.points);
        }
    }

    private static SnowAnn read(byte[] data, int page) {
        SnowAnn ann = new SnowAnn(0, 0);
        assertEquals(0, ann.SANN_read_ann(new DataInputStream(new ByteArrayInputStream(data)), page));
        return ann;
    }

    @Test
    public void xmlReadsBackPageByPage() throws Exception {
        SnowAnn[] pages = layer();
        SnowXMLWriter w = null;
        for (int i = 0; i < pages.length; i++)
            w = pages[i].SANN_write_ann_xml_page(w);
        w = pages[0].SANN_write_ann_xml_document(w);
        w = pages[0].SANN_write_ann_xml_document(w); // a retry after a too small buffer
        assertTrue(w.toString().contains("<annLayerID"));
        byte[] buf = new byte[20000];
        byte[] data = java.util.Arrays.copyOf(buf, pages[0].SANN_write_ann_xml(buf, w));
        assertSame(pages[0], read(data, 0));
        assertSame(pages[1], read(data, 1));
        assertNull(read(data, 2).ann_fcs);
    }

    @Test
    public void binaryReadsBackPageByPage() {
        SnowAnn[] pages = layer();
        byte[] buf = new byte[20000];
        int end = pages[0].SANN_write_ann_pages(buf, 0, null);
        end = pages[1].SANN_write_ann_pages(buf, end, null);
        byte[] data = java.util.Arrays.copyOf(buf, end);
        assertSame(pages[0], read(data, 0));
        assertSame(pages[1], read(data, 1));
        assertNull(read(data, 2).ann_fcs);
        assertEquals(-24, new SnowAnn(0, 0).SANN_read_ann(new DataInputStream(new ByteArrayInputStream(new byte[] { 'I', 'I', 42, 0 })), 0));
    }

    @Test
    public void mergeBurnsColourIntoBitonalBitmap() {
        Snowbnd bnd = new Snowbnd();
        bnd.bitmap = new BufferedImage(100, 80, BufferedImage.TYPE_BYTE_BINARY);
        SnowAnn ann = new SnowAnn(200, 160);
        ann.ann_fcs = object(SnowAnn.FILLED_RECT, 20, 20, 60, 60, null);
        ann.SANN_merge_annotations(bnd, null);
        assertEquals(0xC80000, bnd.bitmap.getRGB(20, 20) & 0xFFFFFF); // page scaled onto the bitmap
        assertEquals(0, bnd.bitmap.getRGB(40, 40) & 0xFFFFFF);
    }
}
