// Stand-in for the imaging library's bitmap object (package Snow): decodes, edits, saves and searches pages with ImageIO (incl. its TIFF plug-in), Java2D and pdfbox.
package Snow;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Scrollbar;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ByteLookupTable;
import java.awt.image.ColorModel;
import java.awt.image.ConvolveOp;
import java.awt.image.IndexColorModel;
import java.awt.image.Kernel;
import java.awt.image.LookupOp;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * One page bitmap plus the settings callers make before decoding or saving. Status ints: negative is
 * an ErrorCodes code. Pages are 0-based, angles in hundredths of a degree (clockwise). A
 * DataInputStream is read from its start (reset to its mark) and left there.
 * <p>
 * Package-private members for the other stand-in classes: {@code bitmap} (the current image, null
 * when nothing is decompressed; SnowAnn draws onto it or replaces it), {@code xdpi}, {@code ydpi},
 * {@code setBitmap(BufferedImage)} (installs an image and sets the crop to all of it),
 * {@code bytes(InputStream)} (the stream's content from its start, stream left at its start),
 * {@code bpp(BufferedImage)}.
 */
public class Snowbnd {
    public boolean PrintStack;
    /** 0 draws scaled bitmaps without smoothing, anything else smooths. */
    public int alias = 4;
    public boolean decomp_vect;
    /** Area of the bitmap drawn by IMG_display_bitmap / IMG_print_bitmap (end values exclusive). */
    public int dis_crop_xs, dis_crop_ys, dis_crop_xe, dis_crop_ye;
    /** Rotation of the last decompressed PDF page (its /Rotate entry) in hundredths of a degree. */
    public int dis_rotate;
    public Scrollbar hsb, vsb;

    BufferedImage bitmap;
    int xdpi, ydpi;
    /** True while the size getters describe the last IMGLOW_get_fileinfo rather than the bitmap. */
    private boolean header;
    private int width, height, bits, orientation;
    private int inDpi = 200, inBits = 24, pdfW, pdfH, decW, decH, quality = 75, bright, contrast, gamma = 100;
    // ASCII: x/y dpi, left/right/top/bottom margins and page width/height (1/1000 inch), tab stop,
    // point size (-1 = fit the line), chars per line, lines per page.
    private int[] ascii = {200, 200, 1000, 1000, 1000, 1000, 8, 8500, 11000, -1, 80, 60};
    private int asciiStyle;
    private String asciiFace = "Courier";

    public Snowbnd() {
    }

    public Snowbnd(Snowbnd s) {
        if (s.bitmap != null)
            setBitmap(copy(s.bitmap, 0, 0, s.bitmap.getWidth(), s.bitmap.getHeight()));
        dis_crop_xs = s.dis_crop_xs; dis_crop_ys = s.dis_crop_ys; dis_crop_xe = s.dis_crop_xe; dis_crop_ye = s.dis_crop_ye;
        xdpi = s.xdpi; ydpi = s.ydpi; alias = s.alias; PrintStack = s.PrintStack; decomp_vect = s.decomp_vect;
        dis_rotate = s.dis_rotate; orientation = s.orientation; inDpi = s.inDpi; inBits = s.inBits;
        bright = s.bright; contrast = s.contrast; gamma = s.gamma; quality = s.quality;
    }

    public int getWidth() { return bitmap != null && !header ? bitmap.getWidth() : width; }
    public int getHeight() { return bitmap != null && !header ? bitmap.getHeight() : height; }
    public int getBitsPerPixel() { return bitmap != null && !header ? bpp(bitmap) : bits; }
    public int getXdpi() { return xdpi; }
    public int getYdpi() { return ydpi; }
    public void setYdpi(int dpi) { ydpi = dpi; }

    // ---- settings ----

    public int IMGLOW_set_document_input(int dpi, int bitDepth, int format) {
        if (format < 0 || (format != 59 && FormatHash.getInstance().isVectorFormat(format)))
            return -24;
        return IMGLOW_set_pdf_input(dpi, bitDepth);
    }

    public int IMGLOW_set_pdf_input(int dpi, int bitDepth) {
        if (dpi > 0) inDpi = dpi;
        if (bitDepth > 0) inBits = bitDepth;
        return 0;
    }

    /** Page size in points of the next PDF page saved; 0 sizes it from the pixels and x dpi. */
    public int IMGLOW_set_pdf_output(int width, int height) { pdfW = width; pdfH = height; return 0; }
    /** Size the next pages are decompressed to; 0, 0 is full size. */
    public int IMGLOW_set_decompsize(int width, int height) { decW = width; decH = height; return 0; }
    public int IMGLOW_set_comp_quality(int q) { quality = q; return 0; }
    /** Brightness, contrast (percent, 0 neutral) and gamma (100 neutral) apply when the bitmap is saved or drawn. */
    public int IMGLOW_set_brightness(int b) { bright = b; return 0; }
    public int IMGLOW_set_contrast(int c) { contrast = c; return 0; }
    public int IMGLOW_set_gamma(int g) { gamma = g; return 0; }
    /** Nothing served renders the formats that use font maps or overlays, so these are kept nowhere. */
    public int IMGLOW_set_fontmap_path(String path) { return 0; }
    public int IMGLOW_set_overlay_path(String path) { return 0; }
    public int IMGLOW_set_overlay_parameters(String params) { return 0; }
    /** Office formats are not supported: no licence is accepted. */
    public int IMGLOW_set_ooxml_license_input_stream(InputStream in) {
        try { in.close(); } catch (Exception e) { }
        return -24;
    }
    public int IMGLOW_set_ooxml_intermediate_format(int format, int intermediate) { return -24; }

    /** Line spacing and character spacing are accepted and not used. */
    public int IMGLOW_set_ascii_attributes(int xDpi, int yDpi, int leftMargin, int rightMargin, int topMargin,
            int bottomMargin, int tabStop, int pageWidth, int pageHeight, int pointSize, int charsPerLine,
            int linesPerPage, boolean bold, boolean italic, String typeFace, int lineSpacing, double charSpacing) {
        ascii = new int[] {xDpi, yDpi, leftMargin, rightMargin, topMargin, bottomMargin, tabStop, pageWidth,
                pageHeight, pointSize, charsPerLine, linesPerPage};
        asciiStyle = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
        if (typeFace != null) asciiFace = typeFace;
        return 0;
    }

    // ---- file information ----

    public int IMGLOW_get_filetype(DataInputStream in) { return filetype(bytes(in)); }
    public int IMGLOW_get_filetype(String path) { return filetype(bytes(path)); }
    public int IMGLOW_get_pages(DataInputStream in) { return pages(bytes(in)); }
    public int IMGLOW_get_pages(String path) { return pages(bytes(path)); }
    public int IMGLOW_get_fileinfo(DataInputStream in, int page) { return fileinfo(bytes(in), page); }
    public int IMGLOW_get_fileinfo(String path, int page) { return fileinfo(bytes(path), page); }

    /** Orientation in degrees the decompressed TIFF page is stored at (its Orientation tag). */
    public int IMGLOW_get_image_orientation() { return orientation; }

    public int IMGLOW_get_tiff_tag(int tag, int maxLen, int[] value, DataInputStream in, byte[] buf, int page) {
        return tiffTag(tag, maxLen, value, bytes(in), buf, page);
    }

    public int IMGLOW_get_tiff_tag(int tag, int maxLen, int[] value, String path, byte[] buf, int page) {
        return tiffTag(tag, maxLen, value, bytes(path), buf, page);
    }

    /** value[0] gets the tag's first value; with a buffer, up to maxLen bytes of its data are copied and their count returned. */
    private static int tiffTag(int tag, int maxLen, int[] value, byte[] d, byte[] buf, int page) {
        if (d == null || d.length == 0) return -38;
        if (!isTiff(d)) return -24;
        int off = ifd(d, page);
        if (off < 0) return -11;
        int e = entry(d, off, tag);
        value[0] = 0;
        if (e < 0) return -7;
        value[0] = (int) value(d, e, 0);
        if (buf == null) return 0;
        int n = Math.min(Math.min(SIZE[Math.min(i16(d, e + 2), 12)] * i32(d, e + 4), maxLen), buf.length);
        int p = valuePos(d, e);
        n = Math.max(0, Math.min(n, d.length - p));
        System.arraycopy(d, p, buf, 0, n);
        return n;
    }

    private int fileinfo(byte[] d, int page) {
        int fmt = filetype(d);
        if (fmt < 0) return fmt;
        try {
            if (fmt == 59) {
                PDDocument doc = PDDocument.load(d);
                try {
                    if (page < 0 || page >= doc.getNumberOfPages()) return -11;
                    PDPage p = doc.getPage(page);
                    PDRectangle box = p.getCropBox();
                    boolean turned = p.getRotation() % 180 != 0;
                    float scale = inDpi / 72f; // as the renderer sizes its bitmap
                    width = Math.max(1, (int) ((turned ? box.getHeight() : box.getWidth()) * scale));
                    height = Math.max(1, (int) ((turned ? box.getWidth() : box.getHeight()) * scale));
                    bits = inBits; xdpi = ydpi = inDpi;
                } finally {
                    doc.close();
                }
            } else if (fmt == 38) {
                if (page < 0 || page >= asciiPages(d).size()) return -11;
                width = ascii[7] * ascii[0] / 1000; height = ascii[8] * ascii[1] / 1000;
                bits = 1; xdpi = ascii[0]; ydpi = ascii[1];
            } else {
                ImageReader r = reader(d);
                if (r == null) return -24;
                try {
                    if (page < 0 || page >= r.getNumImages(true)) return -11;
                    width = r.getWidth(page); height = r.getHeight(page);
                    bits = r.getImageTypes(page).next().getColorModel().getPixelSize();
                    dpi(r.getImageMetadata(page));
                } finally {
                    r.dispose();
                }
            }
            header = true;
            return 0;
        } catch (Exception e) {
            return error(e);
        }
    }

    private int pages(byte[] d) {
        int fmt = filetype(d);
        if (fmt < 0) return fmt;
        if (isTiff(d)) {
            int n = 0;
            for (int off = i32(d, 4); off > 0 && off + 2 <= d.length && n < 100000; off = i32(d, off + 2 + i16(d, off) * 12))
                n++;
            return n;
        }
        if (fmt == 38) return asciiPages(d).size();
        if (fmt != 59) return 1;
        try {
            PDDocument doc = PDDocument.load(d);
            try {
                return doc.getNumberOfPages();
            } finally {
                doc.close();
            }
        } catch (Exception e) {
            return error(e);
        }
    }

    // ---- decompression ----

    public int IMG_decompress_bitmap(DataInputStream in, int page) { return decode(bytes(in), page); }
    public int IMG_decompress_bitmap(String path, int page) { return decode(bytes(path), page); }

    public int IMG_decompress_bitmap_stream(String url, int page) {
        try {
            InputStream in = new URL(url).openStream();
            try {
                return decode(bytes(in), page);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return error(e);
        }
    }

    /** Office conversion is not available. */
    public int IMG_convert_document(DataInputStream in, ByteArrayOutputStream out, int format) { return -24; }

    private int decode(byte[] d, int page) {
        int fmt = filetype(d);
        if (fmt < 0) return fmt;
        try {
            BufferedImage im;
            orientation = 0;
            dis_rotate = 0;
            if (fmt == 59) {
                PDDocument doc = PDDocument.load(d);
                try {
                    if (page < 0 || page >= doc.getNumberOfPages()) return -11;
                    im = new PDFRenderer(doc).renderImageWithDPI(page, inDpi,
                            inBits == 1 ? ImageType.BINARY : inBits <= 8 ? ImageType.GRAY : ImageType.RGB);
                    dis_rotate = doc.getPage(page).getRotation() * 100;
                } finally {
                    doc.close();
                }
                xdpi = ydpi = inDpi;
            } else if (fmt == 38) {
                List<List<String>> pages = asciiPages(d);
                if (page < 0 || page >= pages.size()) return -11;
                im = asciiPage(pages.get(page));
                xdpi = ascii[0]; ydpi = ascii[1];
            } else {
                ImageReader r = reader(d);
                if (r == null) return -24;
                try {
                    if (page < 0 || page >= r.getNumImages(true)) return -11;
                    im = r.read(page);
                    dpi(r.getImageMetadata(page));
                } finally {
                    r.dispose();
                }
                if (isTiff(d)) {
                    int o = (int) tag(d, page, 274, 1);
                    orientation = o == 3 ? 180 : o == 6 ? 270 : o == 8 ? 90 : 0;
                }
            }
            if (decW > 0 && decH > 0) im = scale(im, decW, decH, true);
            setBitmap(im);
            return 0;
        } catch (Exception e) {
            return error(e);
        }
    }

    private void dpi(IIOMetadata m) {
        xdpi = ydpi = 0;
        if (m == null || !m.isStandardMetadataFormatSupported()) return;
        IIOMetadataNode root = (IIOMetadataNode) m.getAsTree("javax_imageio_1.0");
        for (int i = 0; i < 2; i++) {
            org.w3c.dom.NodeList l = root.getElementsByTagName(i == 0 ? "HorizontalPixelSize" : "VerticalPixelSize");
            if (l.getLength() == 0) continue;
            float mm = Float.parseFloat(((IIOMetadataNode) l.item(0)).getAttribute("value"));
            int dpi = mm > 0 ? Math.round(25.4f / mm) : 0;
            if (i == 0) xdpi = dpi; else ydpi = dpi;
        }
    }

    // ---- bitmap operations ----

    public int IMG_rotate_bitmap(int angle) {
        if (bitmap == null) return -12;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        AffineTransform t = angle % 9000 == 0 ? AffineTransform.getQuadrantRotateInstance(angle / 9000)
                : AffineTransform.getRotateInstance(Math.toRadians(angle / 100.0));
        double s = Math.abs(t.getShearY()), c = Math.abs(t.getScaleX());
        int nw = (int) Math.round(w * c + h * s), nh = (int) Math.round(w * s + h * c);
        BufferedImage out = blank(bitmap, nw, nh);
        Graphics2D g = out.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, nw, nh);
        g.translate(nw / 2.0, nh / 2.0);
        g.transform(t);
        g.translate(-w / 2.0, -h / 2.0);
        g.drawImage(bitmap, 0, 0, null);
        g.dispose();
        if (angle % 18000 != 0 && angle % 9000 == 0) {
            int x = xdpi; xdpi = ydpi; ydpi = x;
        }
        setBitmap(out);
        return 0;
    }

    /** Mirrors left to right. */
    public int IMG_flip_bitmapx() { return flip(true); }
    /** Mirrors top to bottom. */
    public int IMG_flip_bitmapy() { return flip(false); }

    private int flip(boolean x) {
        if (bitmap == null) return -12;
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        BufferedImage out = blank(bitmap, w, h);
        Graphics2D g = out.createGraphics();
        g.drawImage(bitmap, 0, 0, w, h, x ? w : 0, x ? 0 : h, x ? 0 : w, x ? h : 0, null);
        g.dispose();
        setBitmap(out);
        return 0;
    }

    public int IMG_invert_bitmap() {
        if (bitmap == null) return -12;
        ColorModel cm = bitmap.getColorModel();
        if (cm instanceof IndexColorModel && ((IndexColorModel) cm).getMapSize() > 2) IMG_promote_24();
        WritableRaster r = bitmap.getRaster();
        int w = r.getWidth(), h = r.getHeight(), bands = bitmap.getColorModel().getNumColorComponents();
        if (bitmap.getColorModel() instanceof IndexColorModel) bands = 1;
        int[] row = new int[w];
        for (int b = 0; b < bands; b++) {
            int max = (1 << r.getSampleModel().getSampleSize(b)) - 1;
            for (int y = 0; y < h; y++) {
                r.getSamples(0, y, w, 1, b, row);
                for (int x = 0; x < w; x++) row[x] = max - row[x];
                r.setSamples(0, y, w, 1, b, row);
            }
        }
        return 0;
    }

    public int IMG_color_gray() {
        if (bitmap == null) return -12;
        if (bitmap.getType() != BufferedImage.TYPE_BYTE_GRAY) setBitmap(convert(bitmap, BufferedImage.TYPE_BYTE_GRAY));
        return 0;
    }

    public int IMG_promote_24() {
        if (bitmap == null) return -12;
        if (bpp(bitmap) != 24) setBitmap(convert(bitmap, BufferedImage.TYPE_3BYTE_BGR));
        return 0;
    }

    /** 1-bit and 16-bit gray bitmaps become 8-bit gray (16-bit keeps its high byte). */
    public int IMG_promote_8() {
        if (bitmap == null) return -12;
        WritableRaster r = bitmap.getRaster();
        if (r.getNumBands() == 1 && r.getSampleModel().getSampleSize(0) == 16) {
            BufferedImage out = new BufferedImage(r.getWidth(), r.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            int[] row = new int[r.getWidth()];
            for (int y = 0; y < r.getHeight(); y++) {
                r.getSamples(0, y, row.length, 1, 0, row);
                for (int x = 0; x < row.length; x++) row[x] >>= 8;
                out.getRaster().setSamples(0, y, row.length, 1, 0, row);
            }
            setBitmap(out);
        } else if (bpp(bitmap) == 1) {
            setBitmap(convert(bitmap, BufferedImage.TYPE_BYTE_GRAY));
        }
        return 0;
    }

    /** Stretches a 16-bit gray bitmap over the window around level, or over its own range when auto is set or window is 0. */
    public int IMG_window_level(int window, int level, int auto) {
        if (bitmap == null) return -12;
        WritableRaster r = bitmap.getRaster();
        if (r.getNumBands() != 1 || r.getSampleModel().getSampleSize(0) != 16) return 0;
        int[] s = r.getSamples(0, 0, r.getWidth(), r.getHeight(), 0, (int[]) null);
        int lo = level - window / 2, hi = lo + window;
        if (auto != 0 || window <= 0) {
            lo = 65535; hi = 0;
            for (int v : s) { lo = Math.min(lo, v); hi = Math.max(hi, v); }
        }
        for (int i = 0; i < s.length; i++)
            s[i] = (int) Math.max(0, Math.min(65535, (s[i] - lo) * 65535L / Math.max(1, hi - lo)));
        r.setSamples(0, 0, r.getWidth(), r.getHeight(), 0, s);
        return 0;
    }

    public int IMG_resize_bitmap(int width, int height) {
        if (bitmap == null) return -12;
        if (width <= 0 || height <= 0) return -1;
        setBitmap(scale(bitmap, width, height, true));
        return 0;
    }

    /** Reduces to width x height with smoothing; 1-bit pages become 8-bit gray. */
    public int IMG_create_thumbnail(int width, int height) {
        if (bitmap == null) return -12;
        if (width <= 0 || height <= 0) return -1;
        setBitmap(scale(bitmap, width, height, false));
        return 0;
    }

    /** Sharpens by |amount| percent with a 3x3 kernel (bitmaps deeper than 1 bit, not palette). */
    public int IMG_sharpen_bitmap(int amount) {
        if (bitmap == null) return -12;
        if (bitmap.getColorModel() instanceof IndexColorModel) IMG_promote_24();
        float k = Math.abs(amount) / 100f;
        Kernel kernel = new Kernel(3, 3, new float[] {0, -k, 0, -k, 1 + 4 * k, -k, 0, -k, 0});
        setBitmap(new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null).filter(bitmap, null));
        return 0;
    }

    /** Clears isolated black pixels of a 1-bit bitmap (with level above 1, also those with one black neighbour). */
    public int IMG_despeckle_bitmap(int level) {
        if (bitmap == null) return -12;
        if (bpp(bitmap) != 1 || level <= 0) return 0;
        WritableRaster r = bitmap.getRaster();
        int w = r.getWidth(), h = r.getHeight();
        int black = (bitmap.getColorModel().getRGB(0) & 0xFFFFFF) < (bitmap.getColorModel().getRGB(1) & 0xFFFFFF) ? 0 : 1;
        int[] s = r.getSamples(0, 0, w, h, 0, (int[]) null);
        int[] out = s.clone();
        int keep = level > 1 ? 1 : 0;
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                if (s[y * w + x] != black) continue;
                int n = 0;
                for (int dy = -1; dy <= 1; dy++)
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx, yy = y + dy;
                        if ((dx != 0 || dy != 0) && xx >= 0 && yy >= 0 && xx < w && yy < h && s[yy * w + xx] == black) n++;
                    }
                if (n <= keep) out[y * w + x] = 1 - black;
            }
        r.setSamples(0, 0, w, h, 0, out);
        return 0;
    }

    /** A new object holding a copy of the given area. */
    public Snowbnd IMG_get_bitmap_block(int x, int y, int width, int height) {
        Snowbnd s = new Snowbnd();
        if (bitmap == null) return s;
        x = Math.max(0, x); y = Math.max(0, y);
        width = Math.min(width, bitmap.getWidth() - x); height = Math.min(height, bitmap.getHeight() - y);
        if (width > 0 && height > 0) s.setBitmap(copy(bitmap, x, y, width, height));
        s.xdpi = xdpi; s.ydpi = ydpi;
        return s;
    }

    public int set_croprect(int xs, int ys, int xe, int ye) {
        dis_crop_xs = xs; dis_crop_ys = ys; dis_crop_xe = xe; dis_crop_ye = ye;
        return 0;
    }

    /** Draws the crop area scaled into the given rectangle. */
    public int IMG_display_bitmap(Graphics g, int x, int y, int width, int height) {
        BufferedImage im = adjusted();
        if (im == null || g == null) return -12;
        if (g instanceof Graphics2D)
            ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION, alias == 0
                    ? RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR : RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(im, x, y, x + width, y + height, dis_crop_xs, dis_crop_ys, dis_crop_xe, dis_crop_ye, null);
        return 0;
    }

    /** Like IMG_display_bitmap with the rectangle in units of 1/res inch on a Graphics counting 72 per inch. */
    public int IMG_print_bitmap(Graphics g, int x, int y, int width, int height, int res) {
        if (res <= 0) res = 72;
        return IMG_display_bitmap(g, x * 72 / res, y * 72 / res, width * 72 / res, height * 72 / res);
    }

    public void finalize() {
        bitmap = null;
        header = false;
    }

    // ---- saving ----

    /** Writes the bitmap to path; a TIFF or PDF page is appended when the file already holds one of that kind. */
    public int IMG_save_bitmap(String path, int format) {
        try {
            File f = new File(path);
            byte[] data = encode(format, f.length() > 0 ? Files.readAllBytes(f.toPath()) : null);
            if (data == null) return -24;
            write(f, data);
            return data.length;
        } catch (Exception e) {
            return error(e);
        }
    }

    /** The bitmap encoded in format; len[0] gets the length or an error. */
    public byte[] IMG_save_bitmap(int size, int increment, int format, int[] len) {
        // size and increment are ignored here; in the imaging library they give the starting size
        // of the output buffer and how much it grows, while this stub returns an array exactly as
        // long as the encoded data.
        return save(null, format, len);
    }

    /** As above, appending the page to the TIFF or PDF held in existing (a zero-filled buffer starts a new file). */
    public byte[] IMG_save_bitmap(byte[] existing, int increment, int format, int[] len) {
        // increment is ignored here as well; in the imaging library it is how much the buffer
        // grows when the encoded data does not fit.
        return save(existing, format, len);
    }

    private byte[] save(byte[] existing, int format, int[] len) {
        try {
            byte[] data = encode(format, existing);
            len[0] = data == null ? -24 : data.length;
            return data == null ? new byte[0] : data;
        } catch (Exception e) {
            len[0] = error(e);
            return new byte[0];
        }
    }

    private byte[] encode(int format, byte[] old) throws IOException {
        BufferedImage im = adjusted();
        if (im == null) throw new IOException("No bitmap");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (format == 59 || format == 88) { // 88: the PDF that publishing asks for (PageUtilities.isPDF)
            PDDocument doc = old != null && filetype(old) == 59 ? PDDocument.load(old) : new PDDocument();
            try {
                float dpi = xdpi > 0 ? xdpi : 72;
                float w = pdfW > 0 ? pdfW : im.getWidth() * 72 / dpi, h = pdfH > 0 ? pdfH : im.getHeight() * 72 / dpi;
                PDPage p = new PDPage(new PDRectangle(w, h));
                doc.addPage(p);
                PDPageContentStream cs = new PDPageContentStream(doc, p);
                cs.drawImage(bpp(im) == 1 ? CCITTFactory.createFromImage(doc, im) : LosslessFactory.createFromImage(doc, im), 0, 0, w, h);
                cs.close();
                doc.save(out);
            } finally {
                doc.close();
            }
        } else if (FormatHash.getInstance().getFormat(format).isTiff()) {
            if (compression(format) == null) return null;
            List<Object[]> pages = new ArrayList<Object[]>();
            pages.add(new Object[] {im, format, xdpi, ydpi});
            writeTiff(old != null && isTiff(old) ? old : null, pages, out);
        } else {
            String name = format == 13 ? "jpeg" : format == 43 ? "png" : format == 1 || format == 2 ? "bmp"
                    : format == 3 || format == 4 ? "gif" : null;
            if (name == null) return null;
            if (format != 43 && (im.getColorModel().hasAlpha() || (format == 13 && im.getColorModel() instanceof IndexColorModel)))
                im = convert(im, isGray(im) ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
            ImageWriter w = ImageIO.getImageWritersByFormatName(name).next();
            ImageWriteParam p = w.getDefaultWriteParam();
            if (format == 13) {
                p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                p.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
            }
            ImageOutputStream ios = ImageIO.createImageOutputStream(out);
            w.setOutput(ios);
            w.write(null, new IIOImage(im, null, metadata(w, p, im, xdpi, ydpi)), p);
            ios.close();
            w.dispose();
        }
        return out.toByteArray();
    }

    /** The TIFF plug-in's compression name for format, "" for none, null when not writable. */
    private static String compression(int format) {
        switch (format) {
        case 0: return "";
        case 7: return "CCITT RLE";
        case 8: case 17: return "CCITT T.4";
        case 10: case 67: case 73: return "CCITT T.6";
        case 9: case 51: return "LZW";
        case 16: return "PackBits";
        case 40: return "JPEG";
        default: return null;
        }
    }

    /** Pages of a TIFF (all, or only page only) as {image, format, xdpi, ydpi}. */
    private List<Object[]> tiffPages(byte[] d, int only) throws IOException {
        List<Object[]> pages = new ArrayList<Object[]>();
        ImageReader r = reader(d);
        if (r == null) throw new IOException("Unreadable TIFF");
        try {
            int keepX = xdpi, keepY = ydpi;
            for (int i = Math.max(0, only); i < (only < 0 ? r.getNumImages(true) : Math.min(only + 1, r.getNumImages(true))); i++) {
                BufferedImage im = r.read(i);
                dpi(r.getImageMetadata(i));
                int f = tiffFormat((int) tag(d, i, 259, 1));
                pages.add(new Object[] {im, compression(f) == null ? 9 : f, xdpi, ydpi});
            }
            xdpi = keepX; ydpi = keepY;
        } finally {
            r.dispose();
        }
        return pages;
    }

    /** Writes old (a TIFF, or null) with pages added after its own, which are kept as they are. */
    private void writeTiff(byte[] old, List<Object[]> pages, OutputStream out) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
        ImageOutputStream ios = new MemoryCacheImageOutputStream(out);
        if (old != null) {
            ios.write(old);
            ios.seek(0);
        }
        w.setOutput(ios);
        if (old == null) w.prepareWriteSequence(null);
        for (Object[] pg : pages) {
            BufferedImage im = (BufferedImage) pg[0];
            String c = compression((Integer) pg[1]);
            ImageWriteParam p = w.getDefaultWriteParam();
            if (c.isEmpty()) {
                p.setCompressionMode(ImageWriteParam.MODE_DISABLED);
            } else {
                p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                p.setCompressionType(c);
                if (c.startsWith("CCITT") && bpp(im) != 1) im = convert(im, BufferedImage.TYPE_BYTE_BINARY);
                if (c.equals("JPEG")) {
                    p.setCompressionQuality(Math.max(1, Math.min(100, quality)) / 100f);
                    if (im.getColorModel().hasAlpha() || im.getColorModel() instanceof IndexColorModel || bpp(im) > 24)
                        im = convert(im, isGray(im) ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
                }
            }
            IIOImage ii = new IIOImage(im, null, metadata(w, p, im, (Integer) pg[2], (Integer) pg[3]));
            if (old == null) w.writeToSequence(ii, p); else w.writeInsert(-1, ii, p);
        }
        if (old == null) w.endWriteSequence();
        ios.close();
        w.dispose();
    }

    private static IIOMetadata metadata(ImageWriter w, ImageWriteParam p, BufferedImage im, int xdpi, int ydpi) {
        IIOMetadata m = w.getDefaultImageMetadata(new javax.imageio.ImageTypeSpecifier(im), p);
        if (xdpi <= 0 || m == null || !m.isStandardMetadataFormatSupported()) return m;
        if ("javax_imageio_png_1.0".equals(m.getNativeMetadataFormatName())) {
            // the JDK's PNG writer multiplies the standard pixel size instead of dividing: set pHYs itself
            IIOMetadataNode phys = new IIOMetadataNode("pHYs"), png = new IIOMetadataNode("javax_imageio_png_1.0");
            phys.setAttribute("pixelsPerUnitXAxis", String.valueOf(Math.round(xdpi / 0.0254)));
            phys.setAttribute("pixelsPerUnitYAxis", String.valueOf(Math.round((ydpi <= 0 ? xdpi : ydpi) / 0.0254)));
            phys.setAttribute("unitSpecifier", "meter");
            png.appendChild(phys);
            try {
                m.mergeTree("javax_imageio_png_1.0", png);
            } catch (Exception e) {
                // the resolution is left out
            }
            return m;
        }
        IIOMetadataNode dim = new IIOMetadataNode("Dimension");
        for (int i = 0; i < 2; i++) {
            IIOMetadataNode n = new IIOMetadataNode(i == 0 ? "HorizontalPixelSize" : "VerticalPixelSize");
            n.setAttribute("value", Float.toString(25.4f / (i == 0 || ydpi <= 0 ? xdpi : ydpi)));
            dim.appendChild(n);
        }
        IIOMetadataNode root = new IIOMetadataNode("javax_imageio_1.0");
        root.appendChild(dim);
        try {
            m.mergeTree("javax_imageio_1.0", root);
        } catch (Exception e) {
            // the resolution is left out
        }
        return m;
    }

    // ---- pages of documents ----

    public byte[] IMGLOW_extract_page(DataInputStream in, int page, int[] stat) { return extract(bytes(in), page, stat); }
    public byte[] IMGLOW_extract_page(String path, int page, int[] stat) { return extract(bytes(path), page, stat); }

    /** One page as a file of its own kind (TIFF keeps the page's compression); null on error. */
    private byte[] extract(byte[] d, int page, int[] stat) {
        int fmt = filetype(d);
        stat[0] = fmt;
        if (fmt < 0) return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (fmt == 59) {
                PDDocument doc = PDDocument.load(d);
                PDDocument one = new PDDocument();
                try {
                    if (page < 0 || page >= doc.getNumberOfPages()) { stat[0] = -11; return null; }
                    one.importPage(doc.getPage(page));
                    one.save(out);
                } finally {
                    one.close();
                    doc.close();
                }
            } else if (isTiff(d)) {
                if (ifd(d, page) < 0) { stat[0] = -11; return null; }
                writeTiff(null, tiffPages(d, page), out);
            } else if (fmt == 38) {
                stat[0] = -24;
                return null;
            } else {
                if (page != 0) { stat[0] = -11; return null; }
                out.write(d);
            }
            stat[0] = out.size();
            return out.toByteArray();
        } catch (Exception e) {
            stat[0] = error(e);
            return null;
        }
    }

    /** Appends the pages of a TIFF or PDF (or a single raster image to a TIFF) to the file at path; an empty or missing file becomes the page. */
    public int IMGLOW_append_page(String path, byte[] page, int format) {
        try {
            File f = new File(path);
            if (page == null || filetype(page) < 0) return page == null ? -38 : filetype(page);
            if (f.length() == 0) {
                write(f, page);
                return 0;
            }
            byte[] old = Files.readAllBytes(f.toPath());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (filetype(old) == 59) {
                if (filetype(page) != 59) return -24;
                PDDocument doc = PDDocument.load(old);
                PDDocument add = PDDocument.load(page);
                try {
                    for (PDPage p : add.getPages()) doc.importPage(p);
                    doc.save(out);
                } finally {
                    add.close();
                    doc.close();
                }
            } else if (isTiff(old)) {
                List<Object[]> pages = new ArrayList<Object[]>();
                if (isTiff(page)) {
                    pages = tiffPages(page, -1);
                } else {
                    Snowbnd s = new Snowbnd();
                    int st = s.decode(page, 0);
                    if (st < 0) return st;
                    pages.add(new Object[] {s.bitmap, compression(format) == null ? 9 : format, s.xdpi, s.ydpi});
                }
                writeTiff(old, pages, out);
            } else {
                return -24;
            }
            write(f, out.toByteArray());
            return 0;
        } catch (Exception e) {
            return error(e);
        }
    }

    /**
     * The page rendered at the document input dpi with the rectangles (points, y from the bottom of
     * the page) filled in color (0xRRGGBB), as a one-page PDF: the covered content is gone.
     */
    public byte[] IMGLOW_redact_page(DataInputStream in, Rectangle2D.Double[] rects, int page, int color, int[] stat) {
        byte[] d = bytes(in);
        stat[0] = filetype(d);
        if (stat[0] != 59) {
            if (stat[0] >= 0) stat[0] = -24;
            return null;
        }
        try {
            PDDocument doc = PDDocument.load(d);
            PDDocument out = new PDDocument();
            try {
                if (page < 0 || page >= doc.getNumberOfPages()) { stat[0] = -11; return null; }
                BufferedImage im = new PDFRenderer(doc).renderImageWithDPI(page, inDpi, ImageType.RGB);
                float sc = inDpi / 72f;
                Graphics2D g = im.createGraphics();
                g.setColor(new Color(color));
                for (int i = 0; rects != null && i < rects.length; i++) {
                    Rectangle2D.Double r = rects[i];
                    g.fill(new Rectangle2D.Double(r.x * sc, im.getHeight() - (r.y + r.height) * sc, r.width * sc, r.height * sc));
                }
                g.dispose();
                PDPage p = new PDPage(new PDRectangle(im.getWidth() / sc, im.getHeight() / sc));
                out.addPage(p);
                PDPageContentStream cs = new PDPageContentStream(out, p);
                cs.drawImage(LosslessFactory.createFromImage(out, im), 0, 0, p.getMediaBox().getWidth(), p.getMediaBox().getHeight());
                cs.close();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                out.save(bytes);
                stat[0] = bytes.size();
                return bytes.toByteArray();
            } finally {
                out.close();
                doc.close();
            }
        } catch (Exception e) {
            stat[0] = error(e);
            return null;
        }
    }

    // ---- text ----

    public byte[] IMGLOW_extract_text(DataInputStream in, int[] len, int[] err, int page) { return text(bytes(in), len, err, page); }
    public byte[] IMGLOW_extract_text(String path, int[] len, int[] err, int page) { return text(bytes(path), len, err, page); }

    /**
     * The words of a PDF page, each as "/Xpos x\n/Ypos baseline\n/Width w\n/Size fontsize\n/Font name\nword\n"
     * in points from the top left of the page (platform charset); null when the page has no text.
     */
    private static byte[] text(byte[] d, int[] len, int[] err, int page) {
        len[0] = 0;
        err[0] = filetype(d);
        if (err[0] != 59) {
            if (err[0] >= 0) err[0] = -24;
            return null;
        }
        try {
            PDDocument doc = PDDocument.load(d);
            try {
                if (page < 0 || page >= doc.getNumberOfPages()) { err[0] = -11; return null; }
                final StringBuilder sb = new StringBuilder();
                PDFTextStripper st = new PDFTextStripper() {
                    protected void writeString(String s, List<TextPosition> tps) {
                        int start = 0;
                        for (int i = 0; i <= tps.size(); i++)
                            if (i == tps.size() || tps.get(i).getUnicode().trim().isEmpty()) {
                                if (i > start) word(sb, tps.subList(start, i));
                                start = i + 1;
                            }
                    }
                };
                st.setSortByPosition(true);
                st.setStartPage(page + 1);
                st.setEndPage(page + 1);
                st.getText(doc);
                err[0] = 0;
                if (sb.length() == 0) { err[0] = -7; return null; }
                byte[] b = sb.toString().getBytes();
                len[0] = b.length;
                return b;
            } finally {
                doc.close();
            }
        } catch (Exception e) {
            err[0] = -1;
            return null;
        }
    }

    private static void word(StringBuilder sb, List<TextPosition> run) {
        TextPosition a = run.get(0), z = run.get(run.size() - 1);
        StringBuilder w = new StringBuilder();
        for (TextPosition t : run) w.append(t.getUnicode());
        float size = a.getFontSizeInPt() > 0 ? a.getFontSizeInPt() : a.getHeightDir() * 1.4f;
        String font = a.getFont() == null || a.getFont().getName() == null ? "-" : a.getFont().getName();
        sb.append(String.format(Locale.ROOT, "/Xpos %.2f\n/Ypos %.2f\n/Width %.2f\n/Size %.2f\n/Font %s\n%s\n",
                a.getXDirAdj(), a.getYDirAdj(), z.getXDirAdj() + z.getWidthDirAdj() - a.getXDirAdj(), size, font, w));
    }

    /**
     * Finds search (whitespace-insensitive; caseSensitive 0 ignores case) in text from IMGLOW_extract_text.
     * Each hit gives the rectangles of the words it touches, in pixels at the document input dpi.
     */
    public SNBD_SEARCH_RESULT[] IMGLOW_search_text(byte[] text, String search, int caseSensitive, int[] err) {
        if (text == null || search == null || search.trim().isEmpty()) {
            err[0] = -38;
            return null;
        }
        String[] sections = new String(text).split("/Xpos ");
        List<IMG_RECT> rects = new ArrayList<IMG_RECT>();
        List<Integer> starts = new ArrayList<Integer>();
        StringBuilder all = new StringBuilder();
        for (int i = 1; i < sections.length; i++) {
            String[] l = sections[i].split("\n");
            float x = Float.parseFloat(l[0].trim()), y = Float.parseFloat(l[1].substring(5).trim());
            float w = Float.parseFloat(l[2].substring(6).trim()), h = Float.parseFloat(l[3].substring(6).trim());
            IMG_RECT r = new IMG_RECT();
            r.left = (int) (x * inDpi / 72);
            r.top = (int) ((y - 0.7f * h) * inDpi / 72);
            r.right = r.left + (int) (w * inDpi / 72);
            r.bottom = r.top + (int) (h * inDpi / 72);
            rects.add(r);
            starts.add(all.length());
            all.append(l[5]).append(' ');
        }
        String hay = all.toString(), needle = search.trim().replaceAll("\\s+", " ");
        if (caseSensitive == 0) {
            hay = hay.toLowerCase(Locale.ROOT);
            needle = needle.toLowerCase(Locale.ROOT);
        }
        List<SNBD_SEARCH_RESULT> hits = new ArrayList<SNBD_SEARCH_RESULT>();
        for (int at = hay.indexOf(needle); at >= 0; at = hay.indexOf(needle, at + needle.length())) {
            List<IMG_RECT> hit = new ArrayList<IMG_RECT>();
            for (int i = 0; i < starts.size(); i++) {
                int end = i + 1 < starts.size() ? starts.get(i + 1) - 1 : hay.length() - 1;
                if (starts.get(i) < at + needle.length() && end > at) hit.add(rects.get(i));
            }
            SNBD_SEARCH_RESULT res = new SNBD_SEARCH_RESULT();
            res.rc = hit.toArray(new IMG_RECT[hit.size()]);
            hits.add(res);
        }
        err[0] = hits.size();
        return hits.toArray(new SNBD_SEARCH_RESULT[hits.size()]);
    }

    // ---- ASCII text ----

    private List<List<String>> asciiPages(byte[] d) {
        int cpl = ascii[10] > 0 ? ascii[10] : 80, lpp = ascii[11] > 0 ? ascii[11] : 60, tab = Math.max(1, ascii[6]);
        List<List<String>> pages = new ArrayList<List<String>>();
        List<String> page = new ArrayList<String>();
        for (String line : new String(d, java.nio.charset.StandardCharsets.ISO_8859_1).split("\r\n|\r|\n", -1)) {
            StringBuilder b = new StringBuilder();
            for (char c : line.toCharArray()) {
                if (c == '\t') do b.append(' '); while (b.length() % tab != 0);
                else if (c >= ' ') b.append(c);
            }
            do {
                if (page.size() == lpp) { pages.add(page); page = new ArrayList<String>(); }
                page.add(b.substring(0, Math.min(cpl, b.length())));
                b.delete(0, Math.min(cpl, b.length()));
            } while (b.length() > 0);
        }
        pages.add(page);
        return pages;
    }

    private BufferedImage asciiPage(List<String> lines) {
        int[] a = ascii;
        BufferedImage im = new BufferedImage(Math.max(1, a[7] * a[0] / 1000), Math.max(1, a[8] * a[1] / 1000), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = im.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, im.getWidth(), im.getHeight());
        g.setColor(Color.BLACK);
        g.scale(a[0] / 72.0, a[1] / 72.0);
        float left = a[2] * 0.072f, top = a[4] * 0.072f, lineH = (a[8] - a[4] - a[5]) * 0.072f / (a[11] > 0 ? a[11] : 60);
        float size = a[9] > 0 ? a[9] : (a[7] - a[2] - a[3]) * 0.072f / ((a[10] > 0 ? a[10] : 80) * 0.6f);
        g.setFont(new Font(asciiFace, asciiStyle, 1).deriveFont(size));
        for (int i = 0; i < lines.size(); i++) g.drawString(lines.get(i), left, top + lineH * i + size);
        g.dispose();
        return im;
    }

    // ---- helpers ----

    void setBitmap(BufferedImage im) {
        bitmap = im;
        header = false;
        set_croprect(0, 0, im.getWidth(), im.getHeight());
    }

    static int bpp(BufferedImage im) { return im.getColorModel().getPixelSize(); }

    private static boolean isGray(BufferedImage im) {
        return bpp(im) == 1 || im.getColorModel().getNumColorComponents() == 1;
    }

    /** The bitmap with brightness, contrast and gamma applied (the bitmap itself when they are neutral). */
    private BufferedImage adjusted() {
        if (bitmap == null || (bright == 0 && contrast == 0 && gamma == 100)) return bitmap;
        byte[] lut = new byte[256];
        for (int i = 0; i < 256; i++) {
            double v = 255 * Math.pow(i / 255.0, 100.0 / Math.max(1, gamma));
            v = (v - 128) * (100 + contrast) / 100.0 + 128 + bright * 2.55;
            lut[i] = (byte) Math.max(0, Math.min(255, Math.round(v)));
        }
        BufferedImage src = convert(bitmap, isGray(bitmap) ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR);
        return new LookupOp(new ByteLookupTable(0, lut), null).filter(src, null);
    }

    private static BufferedImage blank(BufferedImage im, int w, int h) {
        ColorModel cm = im.getColorModel();
        return new BufferedImage(cm, cm.createCompatibleWritableRaster(w, h), cm.isAlphaPremultiplied(), null);
    }

    private static BufferedImage copy(BufferedImage im, int x, int y, int w, int h) {
        BufferedImage out = blank(im, w, h);
        out.setData(im.getData(new java.awt.Rectangle(x, y, w, h)).createTranslatedChild(0, 0));
        return out;
    }

    /** im drawn on white into a new image of type (a no-op copy when already of that type). */
    private static BufferedImage convert(BufferedImage im, int type) {
        if (im.getType() == type) return im;
        BufferedImage out = new BufferedImage(im.getWidth(), im.getHeight(), type);
        Graphics2D g = out.createGraphics();
        g.drawImage(im, 0, 0, Color.WHITE, null);
        g.dispose();
        return out;
    }

    /** im scaled to w x h, halving in steps for smooth reductions; keepType false makes 1-bit pages gray. */
    private static BufferedImage scale(BufferedImage im, int w, int h, boolean keepType) {
        BufferedImage src = im;
        boolean gray = isGray(im);
        while (src.getWidth() / 2 >= w && src.getHeight() / 2 >= h) {
            src = draw(src, src.getWidth() / 2, src.getHeight() / 2,
                    new BufferedImage(src.getWidth() / 2, src.getHeight() / 2, gray ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_3BYTE_BGR));
        }
        BufferedImage out = keepType ? blank(im, w, h) : new BufferedImage(w, h, gray ? BufferedImage.TYPE_BYTE_GRAY
                : im.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_3BYTE_BGR);
        return draw(src, w, h, out);
    }

    private static BufferedImage draw(BufferedImage src, int w, int h, BufferedImage out) {
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private int error(Exception e) {
        if (PrintStack) e.printStackTrace();
        return e instanceof IOException && "No bitmap".equals(e.getMessage()) ? -12 : -1;
    }

    private static void write(File f, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** The content of in from its start (its mark); in is left at its start. */
    static byte[] bytes(InputStream in) {
        if (in == null) return null;
        try {
            try { in.reset(); } catch (IOException e) { /* no mark: read from where it is */ }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            try { in.reset(); } catch (IOException e) { /* cannot go back */ }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] bytes(String path) {
        try {
            return path == null ? null : Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    private static ImageReader reader(byte[] d) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(d));
        Iterator<ImageReader> it = ImageIO.getImageReaders(in);
        if (!it.hasNext()) return null;
        ImageReader r = it.next();
        r.setInput(in);
        return r;
    }

    /** Format code of a file's content: by its signature, a TIFF by its first page's compression. */
    static int filetype(byte[] d) {
        if (d == null || d.length == 0) return -38;
        if (isTiff(d)) return tiffFormat((int) tag(d, 0, 259, 1));
        String head = new String(d, 0, Math.min(d.length, 1024), java.nio.charset.StandardCharsets.ISO_8859_1);
        if (u(d, 0) == 0xFF && u(d, 1) == 0xD8) return 13;
        if (head.startsWith("\u0089PNG")) return 43;
        if (head.contains("%PDF")) return 59;
        if (head.startsWith("BM") && (u(d, 14) == 40 || u(d, 14) == 12 || u(d, 14) == 108 || u(d, 14) == 124))
            return u(d, 30) == 0 ? 1 : 2;
        if (head.startsWith("GIF8")) return 3;
        String t = head.trim();
        if (t.startsWith("<") || t.startsWith("%!")) return -24;
        for (int i = 0; i < Math.min(d.length, 4096); i++)
            if (u(d, i) < 32 && "\t\n\r\f".indexOf(u(d, i)) < 0) return -24;
        return 38;
    }

    private static int tiffFormat(int compression) {
        switch (compression) {
        case 1: return 0;
        case 2: case 3: case 45: return 8;
        case 4: return 10;
        case 32773: return 16;
        case 6: case 7: return 40;
        case 34661: return 66;
        default: return 9;
        }
    }

    // Minimal TIFF directory reading: byte order from the header, values by entry.

    private static final int[] SIZE = {1, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8};

    private static boolean isTiff(byte[] d) {
        return d.length > 8 && ((d[0] == 'I' && d[1] == 'I' && d[2] == 42 && d[3] == 0) || (d[0] == 'M' && d[1] == 'M' && d[2] == 0 && d[3] == 42));
    }

    private static int u(byte[] d, int p) { return p >= 0 && p < d.length ? d[p] & 0xFF : 0; }
    private static int i16(byte[] d, int p) { return d[0] == 'M' ? (u(d, p) << 8) | u(d, p + 1) : u(d, p) | (u(d, p + 1) << 8); }
    private static int i32(byte[] d, int p) { return d[0] == 'M' ? (i16(d, p) << 16) | i16(d, p + 2) : i16(d, p) | (i16(d, p + 2) << 16); }

    /** Offset of the directory of page, or -1. */
    private static int ifd(byte[] d, int page) {
        int off = i32(d, 4);
        for (int i = 0; i < page && off > 0 && off + 2 <= d.length; i++) off = i32(d, off + 2 + i16(d, off) * 12);
        return page >= 0 && off > 0 && off + 2 <= d.length ? off : -1;
    }

    private static int entry(byte[] d, int off, int tag) {
        for (int i = 0, n = i16(d, off); i < n; i++)
            if (i16(d, off + 2 + i * 12) == tag) return off + 2 + i * 12;
        return -1;
    }

    private static int valuePos(byte[] d, int e) {
        return SIZE[Math.min(i16(d, e + 2), 12)] * i32(d, e + 4) <= 4 ? e + 8 : i32(d, e + 8);
    }

    private static double value(byte[] d, int e, int k) {
        int t = Math.min(i16(d, e + 2), 12), p = valuePos(d, e) + k * SIZE[t];
        switch (t) {
        case 3: case 8: return i16(d, p);
        case 4: case 9: return i32(d, p);
        case 5: case 10: return i32(d, p + 4) == 0 ? 0 : (double) i32(d, p) / i32(d, p + 4);
        default: return u(d, p);
        }
    }

    private static double tag(byte[] d, int page, int tag, double dflt) {
        int off = ifd(d, page), e = off < 0 ? -1 : entry(d, off, tag);
        return e < 0 ? dflt : value(d, e, 0);
    }
}
