// Stand-in for the imaging library's annotation set of one page (package Snow): holds the objects, reads and writes its own XML and binary forms, burns them into a bitmap or a PDF page.
package Snow;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Coordinates are pixels of an ann_width x ann_height page. The XML form is
 * &lt;snowAnnotations&gt;&lt;page number width height&gt;&lt;annLayerID/&gt;&lt;object type left top right
 * bottom fred ... font_name points&gt;&lt;text&gt;...&lt;/text&gt;&lt;/object&gt;...&lt;/page&gt;...&lt;/snowAnnotations&gt;;
 * the binary form is one record per page, in page order (see SANN_write_ann_pages). Both may hold
 * several pages; SANN_read_ann picks one: the XML page of that number, the binary record at that place.
 */
public class SnowAnn implements Serializable {

    // graphic type ids, as AjaxServlet.fixBurnTypes indexes its visibility flags; TEXT is plain text
    static final int FILLED_RECT = 1, HIGHLIGHT = 2, RECT = 3, LINE = 4, ELLIPSE = 5, FILLED_ELLIPSE = 6,
            FREEHAND = 7, IMAGE = 8, STICKY_NOTE = 9, POLYGON = 10, FILLED_POLYGON = 11, ARROW = 12,
            RUBBER_STAMP = 13, TRANSPARENT_IMAGE = 14, BUBBLE = 15, CLOUD = 16, CUSTOM_STAMP = 17,
            CIRCLE = 18, TEXT = 19;

    private static final int RECORD_MAGIC = 0x534E4131; // "SNA1", starts each binary page record

    public ANN_GRAPHIC_STRUCT ann_fcs;  // first object
    public ANN_GRAPHIC_STRUCT fcs;      // selected object, null when none
    public int ann_width, ann_height;
    public int action, graphic_id;
    public int graphic_num = -1;        // index of the selected object
    public int pageNumber;
    public int ann_idmSubpage_Number;
    public boolean EnableEditText, EnableProperties, ann_use_exact_points, double_byte;
    public boolean isDaeja, isFilenet, isIdm;  // origin of foreign annotations; never set here

    private int crop_xs, crop_ys, crop_xe, crop_ye;
    private boolean[] visibilityFlags;
    private boolean autoDetect = true;

    public SnowAnn(int w, int h) {
        ann_width = w;
        ann_height = h;
    }

    // ---------------------------------------------------------------- objects

    public int SANN_count_objects() {
        int n = 0;
        for (ANN_GRAPHIC_STRUCT g = ann_fcs; g != null; g = g.next)
            n++;
        return n;
    }

    /** The n-th object (0-based) itself, or null. */
    public ANN_GRAPHIC_STRUCT SANN_get_object_info(int n) {
        ANN_GRAPHIC_STRUCT g = ann_fcs;
        for (int i = 0; g != null && i < n; i++)
            g = g.next;
        return n < 0 ? null : g;
    }

    public ANN_GRAPHIC_STRUCT SANN_get_graphic_struct(int n) {
        return SANN_get_object_info(n);
    }

    /** Ends editing of object n and unselects it. */
    public int SANN_deactivate_object(int n) {
        ANN_GRAPHIC_STRUCT g = SANN_get_object_info(n);
        if (g == null)
            return -1;
        g.edit_hwnd = null;
        if (g == fcs) {
            fcs = null;
            graphic_num = -1;
        }
        return 0;
    }

    public int SANN_deactivate_all_objects() {
        for (ANN_GRAPHIC_STRUCT g = ann_fcs; g != null; g = g.next)
            g.edit_hwnd = null;
        fcs = null;
        graphic_num = -1;
        return 0;
    }

    /** Indexed by graphic type id; when [0] is true only the flagged types are drawn. */
    public void setVisibilityFlags(boolean[] flags) {
        visibilityFlags = flags;
    }

    /** Kept for the foreign (FileNet) writer, which this stand-in does not have. */
    public void setAutoDetect(boolean autoDetect) {
        this.autoDetect = autoDetect;
    }

    // ---------------------------------------------------------------- geometry

    /** Takes (w, h) as the page size without moving the objects. */
    public int SANN_set_size(int w, int h) {
        ann_width = w;
        ann_height = h;
        return 0;
    }

    /** Scales the objects from the current page size to (w, h). */
    public int SANN_recalc_size(int w, int h) {
        if (ann_width > 0 && ann_height > 0 && (w != ann_width || h != ann_height)) {
            double sx = (double) w / ann_width, sy = (double) h / ann_height;
            for (ANN_GRAPHIC_STRUCT g = ann_fcs; g != null; g = g.next) {
                transform(g, sx, 0, 0, 0, sy, 0);
                g.font_height = (int) Math.round(g.font_height * sy);
                if (g.line_width > 0)
                    g.line_width = Math.max(1, (int) Math.round(g.line_width * sx));
            }
        }
        return SANN_set_size(w, h);
    }

    /** As SANN_recalc_size(w, h): coordinates here are always pixels of the page size. */
    public int SANN_recalc_size(int w, int h, int dpi) {
        return SANN_recalc_size(w, h);
    }

    /** The part of the page (page coordinates) that SANN_merge_annotations maps onto the whole bitmap. */
    public int SANN_set_croprect(int xs, int ys, int xe, int ye) {
        crop_xs = xs;
        crop_ys = ys;
        crop_xe = xe;
        crop_ye = ye;
        return 0;
    }

    /** Turns the page clockwise by angle (hundredths of a degree, multiples of 9000). */
    public int SANN_rotate(int angle) {
        int quarters = ((angle / 9000) % 4 + 4) % 4;
        for (int q = 0; q < quarters; q++) {
            for (ANN_GRAPHIC_STRUCT g = ann_fcs; g != null; g = g.next)
                transform(g, 0, -1, ann_height, 1, 0, 0);   // (x, y) -> (h - y, x)
            int w = ann_width;
            ann_width = ann_height;
            ann_height = w;
        }
        return 0;
    }

    public int SANN_flipx() {
        for (ANN_GRAPHIC_STRUCT g = ann_fcs; g != null; g = g.next)
            transform(g, -1, 0, ann_width, 0, 1, 0);
        return 0;
    }

    public int SANN_flipy() {
        for (ANN_GRAPHIC_STRUCT g = ann_fcs; g != null; g = g.next)
            transform(g, 1, 0, 0, 0, -1, ann_height);
        return 0;
    }

    /** x' = a x + b y + c, y' = d x + e y + f on the rectangle corners and the points. */
    private static void transform(ANN_GRAPHIC_STRUCT g, double a, double b, double c, double d, double e, double f) {
        SANN_RECT r = g.rc;
        int l = r.left, t = r.top, rt = r.right, bt = r.bottom;
        r.left = (int) Math.round(a * l + b * t + c);
        r.top = (int) Math.round(d * l + e * t + f);
        r.right = (int) Math.round(a * rt + b * bt + c);
        r.bottom = (int) Math.round(d * rt + e * bt + f);
        if (g.points != null)
            for (int i = 0; i + 1 < g.points.length; i += 2) {
                int x = g.points[i], y = g.points[i + 1];
                g.points[i] = (int) Math.round(a * x + b * y + c);
                g.points[i + 1] = (int) Math.round(d * x + e * y + f);
            }
    }

    // ---------------------------------------------------------------- reading

    /**
     * Reads page `page` of the XML or binary form into this annotation (no objects when the data
     * has none for that page). -38 for no data, -24 for a form this stand-in does not read.
     */
    public int SANN_read_ann(DataInputStream dis, int page) {
        ann_fcs = null;
        fcs = null;
        graphic_num = -1;
        pageNumber = page;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = dis.read(buf)) > 0; )
                bos.write(buf, 0, n);
            byte[] data = bos.toByteArray();
            if (data.length == 0)
                return -38;
            if (data.length >= 4 && new DataInputStream(new ByteArrayInputStream(data)).readInt() == RECORD_MAGIC)
                return readBinary(data, page);
            if (new String(data, StandardCharsets.UTF_8).trim().replace("\uFEFF", "").startsWith("<"))
                return readXML(data, page);
        } catch (Exception e) {
            // unreadable: refused below
        }
        ann_fcs = null;
        return -24;
    }

    private int readBinary(byte[] data, int page) throws IOException {
        records(data, 0, page);
        return 0;
    }

    /**
     * Walks the binary page records in data from offset up to the first that does not start with
     * the magic (a zero int, or the end of data, ends them) and returns where they end. The
     * page-th of them (0-based, the order they were written in) is read into this annotation;
     * a page of -1 reads none.
     */
    private int records(byte[] data, int offset, int page) throws IOException {
        ByteArrayInputStream bin = new ByteArrayInputStream(data, offset, data.length - offset);
        DataInputStream in = new DataInputStream(bin);
        ANN_GRAPHIC_STRUCT last = null;
        int end = offset;
        for (int index = 0; bin.available() >= 4 && in.readInt() == RECORD_MAGIC; index++) {
            in.readInt(); // the page number written: records are picked by place, as callers write every page
            int w = in.readInt(), h = in.readInt(), count = in.readInt();
            if (index == page) {
                ann_width = w;
                ann_height = h;
            }
            for (int i = 0; i < count; i++) {
                ANN_GRAPHIC_STRUCT g = new ANN_GRAPHIC_STRUCT();
                g.graphic_id = in.readInt();
                g.rc.left = in.readInt();
                g.rc.top = in.readInt();
                g.rc.right = in.readInt();
                g.rc.bottom = in.readInt();
                g.fred = in.readInt();
                g.fgreen = in.readInt();
                g.fblue = in.readInt();
                g.bred = in.readInt();
                g.bgreen = in.readInt();
                g.bblue = in.readInt();
                g.line_width = in.readInt();
                g.font_height = in.readInt();
                g.font_name = readString(in);
                g.text = readString(in);
                int np = in.readInt();
                if (np >= 0) {
                    g.points = new int[np];
                    for (int k = 0; k < np; k++)
                        g.points[k] = in.readInt();
                }
                if (index == page)
                    last = append(last, g);
            }
            end = data.length - bin.available();
        }
        return end;
    }

    private int readXML(byte[] data, int page) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        NodeList pages = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getElementsByTagName("page");
        ANN_GRAPHIC_STRUCT last = null;
        for (int i = 0; i < pages.getLength(); i++) {
            Element p = (Element) pages.item(i);
            if (intAttr(p, "number") != page)
                continue;
            ann_width = intAttr(p, "width");
            ann_height = intAttr(p, "height");
            NodeList objects = p.getElementsByTagName("object");
            for (int k = 0; k < objects.getLength(); k++) {
                Element o = (Element) objects.item(k);
                ANN_GRAPHIC_STRUCT g = new ANN_GRAPHIC_STRUCT();
                g.graphic_id = intAttr(o, "type");
                g.rc.left = intAttr(o, "left");
                g.rc.top = intAttr(o, "top");
                g.rc.right = intAttr(o, "right");
                g.rc.bottom = intAttr(o, "bottom");
                g.fred = intAttr(o, "fred");
                g.fgreen = intAttr(o, "fgreen");
                g.fblue = intAttr(o, "fblue");
                g.bred = intAttr(o, "bred");
                g.bgreen = intAttr(o, "bgreen");
                g.bblue = intAttr(o, "bblue");
                g.line_width = intAttr(o, "line_width");
                g.font_height = intAttr(o, "font_height");
                if (o.hasAttribute("font_name"))
                    g.font_name = o.getAttribute("font_name");
                if (o.hasAttribute("points")) {
                    String s = o.getAttribute("points").trim();
                    String[] parts = s.length() == 0 ? new String[0] : s.split("\\s+");
                    g.points = new int[parts.length];
                    for (int n = 0; n < parts.length; n++)
                        g.points[n] = Integer.parseInt(parts[n]);
                }
                NodeList text = o.getElementsByTagName("text");
                if (text.getLength() > 0)
                    g.text = text.item(0).getTextContent();
                last = append(last, g);
            }
        }
        return 0;
    }

    private ANN_GRAPHIC_STRUCT append(ANN_GRAPHIC_STRUCT last, ANN_GRAPHIC_STRUCT g) {
        if (last == null)
            ann_fcs = g;
        else
            last.next = g;
        return g;
    }

    private static int intAttr(Element e, String name) {
        String s = e.getAttribute(name).trim();
        return s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    private static String readString(DataInputStream in) throws IOException {
        int n = in.readInt();
        if (n < 0)
            return null;
        byte[] b = new byte[n];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- writing

    /**
     * Writes this annotation as page `pageNumber` of the XML document; a null writer starts a new
     * document (over a StringWriter). Further pages may follow before SANN_write_ann_xml_document.
     */
    public SnowXMLWriter SANN_write_ann_xml_page(SnowXMLWriter w) throws IOException {
        if (w == null) {
            w = new SnowXMLWriter(new StringWriter());
            w.writeEntity("snowAnnotations");
        }
        w.writeEntity("page").writeAttribute("number", String.valueOf(pageNumber))
                .writeAttribute("width", String.valueOf(ann_width))
                .writeAttribute("height", String.valueOf(ann_height));
        w.writeEntity("annLayerID").writeText("").endEntity();
        for (ANN_GRAPHIC_STRUCT g = ann_fcs; g != null; g = g.next) {
            w.writeEntity("object").writeAttribute("type", String.valueOf(g.graphic_id))
                    .writeAttribute("left", String.valueOf(g.rc.left))
                    .writeAttribute("top", String.valueOf(g.rc.top))
                    .writeAttribute("right", String.valueOf(g.rc.right))
                    .writeAttribute("bottom", String.valueOf(g.rc.bottom))
                    .writeAttribute("fred", String.valueOf(g.fred))
                    .writeAttribute("fgreen", String.valueOf(g.fgreen))
                    .writeAttribute("fblue", String.valueOf(g.fblue))
                    .writeAttribute("bred", String.valueOf(g.bred))
                    .writeAttribute("bgreen", String.valueOf(g.bgreen))
                    .writeAttribute("bblue", String.valueOf(g.bblue))
                    .writeAttribute("line_width", String.valueOf(g.line_width))
                    .writeAttribute("font_height", String.valueOf(g.font_height));
            if (g.font_name != null)
                w.writeAttribute("font_name", g.font_name);
            if (g.points != null) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < g.points.length; i++)
                    sb.append(i == 0 ? "" : " ").append(g.points[i]);
                w.writeAttribute("points", sb.toString());
            }
            if (g.text != null)
                w.writeEntity("text").writeText(g.text).endEntity();
            w.endEntity();
        }
        w.endEntity();
        return w;
    }

    /** Ends the XML document (calling it again does nothing). */
    public SnowXMLWriter SANN_write_ann_xml_document(SnowXMLWriter w) throws IOException {
        w.close();
        return w;
    }

    /** Copies the XML document as UTF-8 into buf; ArrayIndexOutOfBoundsException when it does not fit. */
    public int SANN_write_ann_xml(byte[] buf, SnowXMLWriter w) throws IOException {
        byte[] xml = w.toString().getBytes(StandardCharsets.UTF_8);
        if (xml.length > buf.length)
            throw new ArrayIndexOutOfBoundsException(xml.length);
        System.arraycopy(xml, 0, buf, 0, xml.length);
        return xml.length;
    }

    /**
     * Appends this annotation as one binary page record (page pageNumber) after the records buf
     * already holds from offset (a zero-filled buf holds none) and returns the end of it, as
     * Snowbnd.IMG_save_bitmap(byte[] existing, ...) adds a page. ArrayIndexOutOfBoundsException,
     * with buf as it was, when it does not fit. Record: int magic "SNA1", page, width, height,
     * object count; per object ints type, left, top, right, bottom, fred, fgreen, fblue, bred,
     * bgreen, bblue, line_width, font_height, strings font_name and text (int UTF-8 length or -1
     * for null, bytes), int point count (-1 for none) and the points.
     */
    public int SANN_write_ann_pages(byte[] buf, int offset, Object unused) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bos);
        try {
            out.writeInt(RECORD_MAGIC);
            out.writeInt(pageNumber);
            out.writeInt(ann_width);
            out.writeInt(ann_height);
            out.writeInt(SANN_count_objects());
            for (ANN_GRAPHIC_STRUCT g = ann_fcs; g != null; g = g.next) {
                int[] v = { g.graphic_id, g.rc.left, g.rc.top, g.rc.right, g.rc.bottom, g.fred, g.fgreen, g.fblue,
                        g.bred, g.bgreen, g.bblue, g.line_width, g.font_height };
                for (int i = 0; i < v.length; i++)
                    out.writeInt(v[i]);
                writeString(out, g.font_name);
                writeString(out, g.text);
                out.writeInt(g.points == null ? -1 : g.points.length);
                if (g.points != null)
                    for (int i = 0; i < g.points.length; i++)
                        out.writeInt(g.points[i]);
            }
            offset = records(buf, offset, -1);
        } catch (IOException e) {
            throw new IllegalStateException(e); // a ByteArrayOutputStream does not fail, nor whole records in buf
        }
        byte[] b = bos.toByteArray();
        if (offset + b.length > buf.length)
            throw new ArrayIndexOutOfBoundsException(offset + b.length);
        System.arraycopy(b, 0, buf, offset, b.length);
        return offset + b.length;
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    /** FileNet form: not written by this stand-in; stat[0] = -24, null. */
    public byte[] SANN_write_ann_fnx(String annotationId, int[] stat) {
        stat[0] = -24;
        return null;
    }

    /** IDM form: not written by this stand-in; stat[0] = -24, null. */
    public byte[] SANN_write_ann_idm(String userName, String groupName, int status, int page, int[] stat) {
        stat[0] = -24;
        return null;
    }

    // ---------------------------------------------------------------- burning in

    /** What draws an object: Java2D for bitmaps, a PDF content stream for SANN_output_pdf. */
    private interface Painter {
        void shape(Shape s, Color c, boolean fill, float alpha, float lineWidth) throws IOException;

        void text(String text, double x, double y, Color c, String fontName, int size) throws IOException;
    }

    private boolean isVisible(ANN_GRAPHIC_STRUCT g) {
        boolean[] f = visibilityFlags;
        return f == null || f.length == 0 || !f[0] || (g.graphic_id < f.length && g.graphic_id >= 0 && f[g.graphic_id]);
    }

    private static void paint(ANN_GRAPHIC_STRUCT g, Painter p) throws IOException {
        SANN_RECT rc = g.rc;
        double x = Math.min(rc.left, rc.right), y = Math.min(rc.top, rc.bottom);
        double w = Math.abs(rc.right - rc.left), h = Math.abs(rc.bottom - rc.top);
        Rectangle2D r = new Rectangle2D.Double(x, y, w, h);
        Color fg = new Color(g.fred & 255, g.fgreen & 255, g.fblue & 255);
        Color bg = new Color(g.bred & 255, g.bgreen & 255, g.bblue & 255);
        float lw = Math.max(1, g.line_width);
        boolean withText = false;
        switch (g.graphic_id) {
            case FILLED_RECT: p.shape(r, fg, true, 1f, lw); break;
            case HIGHLIGHT: p.shape(r, fg, true, 0.4f, lw); break;
            case RECT: p.shape(r, fg, false, 1f, lw); break;
            case ELLIPSE: p.shape(new Ellipse2D.Double(x, y, w, h), fg, false, 1f, lw); break;
            case FILLED_ELLIPSE: p.shape(new Ellipse2D.Double(x, y, w, h), fg, true, 1f, lw); break;
            case CIRCLE:
                double d = Math.min(w, h);
                p.shape(new Ellipse2D.Double(x + (w - d) / 2, y + (h - d) / 2, d, d), fg, false, 1f, lw);
                break;
            case LINE:
            case ARROW:
                p.shape(new Line2D.Double(rc.left, rc.top, rc.right, rc.bottom), fg, false, 1f, lw);
                double len = Math.hypot(rc.right - rc.left, rc.bottom - rc.top);
                if (g.graphic_id == ARROW && len > 0) {
                    double ux = (rc.right - rc.left) / len, uy = (rc.bottom - rc.top) / len, s = 4 * lw + 6;
                    Path2D.Double head = new Path2D.Double();
                    head.moveTo(rc.right, rc.bottom);
                    head.lineTo(rc.right - s * ux + s / 2 * uy, rc.bottom - s * uy - s / 2 * ux);
                    head.lineTo(rc.right - s * ux - s / 2 * uy, rc.bottom - s * uy + s / 2 * ux);
                    head.closePath();
                    p.shape(head, fg, true, 1f, lw);
                }
                break;
            case FREEHAND:
            case POLYGON:
            case FILLED_POLYGON:
                if (g.points != null && g.points.length >= 4) {
                    Path2D.Double path = new Path2D.Double();
                    path.moveTo(g.points[0], g.points[1]);
                    for (int i = 2; i + 1 < g.points.length; i += 2)
                        path.lineTo(g.points[i], g.points[i + 1]);
                    if (g.graphic_id != FREEHAND)
                        path.closePath();
                    p.shape(path, fg, g.graphic_id == FILLED_POLYGON, 1f, lw);
                }
                break;
            case STICKY_NOTE:
                p.shape(r, bg, true, 1f, lw);
                withText = true;
                break;
            case RUBBER_STAMP:
            case BUBBLE:
            case CLOUD:
            case CUSTOM_STAMP:
                p.shape(new RoundRectangle2D.Double(x, y, w, h, Math.min(w, h) / 4, Math.min(w, h) / 4), fg, false, 1f, lw);
                withText = true;
                break;
            case TEXT:
                withText = true;
                break;
            default: // IMAGE, TRANSPARENT_IMAGE: no image data is held
                break;
        }
        if (withText && g.text != null) {
            int size = g.font_height > 0 ? g.font_height : 12;
            String[] lines = g.text.split("\r\n|\r|\n");
            for (int i = 0; i < lines.length; i++)
                p.text(lines[i], x + lw + 1, y + lw + (i + 1) * size * 1.15 - size * 0.2, fg, g.font_name, size);
        }
    }

    /**
     * Draws the visible objects onto bnd.bitmap, mapping the crop rectangle (or the whole page)
     * onto the bitmap. A bitmap without RGB colours is replaced by a TYPE_INT_RGB copy when an
     * object needs colour.
     */
    public int SANN_merge_annotations(Snowbnd bnd, Object unused) {
        BufferedImage img = bnd.bitmap;
        if (img == null)
            return -38;
        boolean rgb = img.getColorModel().getNumColorComponents() == 3 && !(img.getColorModel() instanceof IndexColorModel);
        boolean needsColour = false;
        for (ANN_GRAPHIC_STRUCT g = ann_fcs; g != null; g = g.next)
            if (isVisible(g) && (g.graphic_id == HIGHLIGHT || g.fred != g.fgreen || g.fgreen != g.fblue
                    || g.bred != g.bgreen || g.bgreen != g.bblue))
                needsColour = true;
        if (!rgb && needsColour) {
            BufferedImage copy = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D cg = copy.createGraphics();
            cg.drawImage(img, 0, 0, null);
            cg.dispose();
            bnd.bitmap = img = copy;
        }
        double xs = crop_xs, ys = crop_ys, cw = crop_xe - crop_xs, ch = crop_ye - crop_ys;
        if (cw <= 0 || ch <= 0) {
            xs = 0;
            ys = 0;
            cw = ann_width > 0 ? ann_width : img.getWidth();
            ch = ann_height > 0 ? ann_height : img.getHeight();
        }
        final Graphics2D g2 = img.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.scale(img.getWidth() / cw, img.getHeight() / ch);
        g2.translate(-xs, -ys);
        Painter p = new Painter() {
            public void shape(Shape s, Color c, boolean fill, float alpha, float lineWidth) {
                g2.setColor(c);
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
                g2.setStroke(new BasicStroke(lineWidth));
                if (fill)
                    g2.fill(s);
                else
                    g2.draw(s);
            }

            public void text(String text, double x, double y, Color c, String fontName, int size) {
                g2.setColor(c);
                g2.setComposite(AlphaComposite.SrcOver);
                g2.setFont(new Font(fontName != null ? fontName : "SansSerif", Font.PLAIN, size));
                g2.drawString(text, (float) x, (float) y);
            }
        };
        try {
            for (ANN_GRAPHIC_STRUCT g = ann_fcs; g != null; g = g.next)
                if (isVisible(g))
                    paint(g, p);
        } catch (IOException e) {
            return -1; // Java2D painting does not throw
        } finally {
            g2.dispose();
        }
        return 0;
    }

    /**
     * A one-page PDF holding the visible objects, to be laid over a page shown as w x h points
     * (the page is turned by rotate, hundredths of a degree clockwise, as its /Rotate does): the
     * PDF's page has the unturned size and its content is drawn in unturned page space, so it
     * covers the target page 1:1. (xoff, yoff) shift the objects right and down, in points.
     */
    public byte[] SANN_output_pdf(int w, int h, double xoff, double yoff, int rotate, int[] stat) {
        int quarters = ((rotate / 9000) % 4 + 4) % 4;
        boolean turned = quarters % 2 == 1;
        float pw = turned ? h : w, ph = turned ? w : h;
        // shown (dx, dy), y down  ->  page space (ux, uy), y up
        Matrix toPage;
        if (quarters == 0)
            toPage = new Matrix(1, 0, 0, -1, 0, ph);
        else if (quarters == 1)
            toPage = new Matrix(0, 1, 1, 0, 0, 0);
        else if (quarters == 2)
            toPage = new Matrix(-1, 0, 0, 1, pw, 0);
        else
            toPage = new Matrix(0, -1, -1, 0, pw, ph);
        double sx = ann_width > 0 ? (double) w / ann_width : 1, sy = ann_height > 0 ? (double) h / ann_height : 1;
        Matrix annToShown = new Matrix((float) sx, 0, 0, (float) sy, (float) xoff, (float) yoff);
        PDDocument doc = new PDDocument();
        try {
            PDPage page = new PDPage(new PDRectangle(pw, ph));
            doc.addPage(page);
            final PDPageContentStream cs = new PDPageContentStream(doc, page);
            cs.transform(annToShown.multiply(toPage));
            Painter p = new Painter() {
                public void shape(Shape s, Color c, boolean fill, float alpha, float lineWidth) throws IOException {
                    cs.saveGraphicsState();
                    if (alpha < 1f) {
                        PDExtendedGraphicsState gs = new PDExtendedGraphicsState();
                        gs.setNonStrokingAlphaConstant(alpha);
                        cs.setGraphicsStateParameters(gs);
                    }
                    double[] c6 = new double[6];
                    for (PathIterator it = s.getPathIterator(null); !it.isDone(); it.next()) {
                        int seg = it.currentSegment(c6);
                        if (seg == PathIterator.SEG_MOVETO)
                            cs.moveTo((float) c6[0], (float) c6[1]);
                        else if (seg == PathIterator.SEG_LINETO)
                            cs.lineTo((float) c6[0], (float) c6[1]);
                        else if (seg == PathIterator.SEG_CUBICTO)
                            cs.curveTo((float) c6[0], (float) c6[1], (float) c6[2], (float) c6[3], (float) c6[4], (float) c6[5]);
                        else if (seg == PathIterator.SEG_CLOSE)
                            cs.closePath();
                    }
                    if (fill) {
                        cs.setNonStrokingColor(c);
                        cs.fill();
                    } else {
                        cs.setStrokingColor(c);
                        cs.setLineWidth(lineWidth);
                        cs.stroke();
                    }
                    cs.restoreGraphicsState();
                }

                public void text(String text, double x, double y, Color c, String fontName, int size) throws IOException {
                    cs.beginText();
                    cs.setNonStrokingColor(c);
                    cs.setFont(PDType1Font.HELVETICA, size);
                    cs.setTextMatrix(new Matrix(1, 0, 0, -1, (float) x, (float) y)); // upright in y-down space
                    try {
                        cs.showText(text);
                    } catch (IllegalArgumentException e) { // not in the font's encoding
                        cs.showText(text.replaceAll("[^\\x20-\\x7E]", "?"));
                    }
                    cs.endText();
                }
            };
            for (ANN_GRAPHIC_STRUCT g = ann_fcs; g != null; g = g.next)
                if (isVisible(g))
                    paint(g, p);
            cs.close();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            doc.save(bos);
            stat[0] = 0;
            return bos.toByteArray();
        } catch (IOException e) {
            stat[0] = -1;
            return null;
        } finally {
            try {
                doc.close();
            } catch (IOException e) {
                // nothing held
            }
        }
    }

    // ---------------------------------------------------------------- interactive editing (not driven here)

    /** Selects the topmost object under (x, y), page coordinates. */
    public int ui_wm_lbuttondown(Container cnt, int x, int y, byte[] keyState) {
        fcs = null;
        graphic_num = -1;
        int i = 0;
        for (ANN_GRAPHIC_STRUCT g = ann_fcs; g != null; g = g.next, i++) {
            SANN_RECT r = g.rc;
            if (x >= Math.min(r.left, r.right) && x <= Math.max(r.left, r.right)
                    && y >= Math.min(r.top, r.bottom) && y <= Math.max(r.top, r.bottom)) {
                fcs = g;
                graphic_num = i;
            }
        }
        return graphic_num;
    }

    /** Removes the selected object. */
    public int ui_delete(Container cnt) {
        if (fcs == null)
            return -1;
        if (ann_fcs == fcs)
            ann_fcs = fcs.next;
        else
            for (ANN_GRAPHIC_STRUCT g = ann_fcs; g != null; g = g.next)
                if (g.next == fcs)
                    g.next = fcs.next;
        fcs = null;
        graphic_num = -1;
        return 0;
    }

    public int ui_rotate_object(Container cnt, int degrees) {
        return 0;
    }

    public int ui_startmove(Container cnt) {
        return 0;
    }

    public int ui_startresize(Container cnt) {
        return 0;
    }

    protected int ui_wm_endmove(Container cnt) {
        return 0;
    }

    protected int ui_wm_endresize(Container cnt) {
        return 0;
    }
}
