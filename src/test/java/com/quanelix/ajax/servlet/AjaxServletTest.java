/*
 * Sends GET queries to /AjaxServlet through TestServer and checks the replies against the two
 * samples that TestServer writes. Images are decoded with ImageIO and probed at chosen pixels.
 * Rotation and flip are checked through the bounding box of the dark pixels, and burned
 * annotations by colour at a point inside the drawn box. Error replies are JSON with status ERROR.
 * The documents folder is shared, so tests that add files delete them again.
 */
package com.quanelix.ajax.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.quanelix.TestServer;
import com.quanelix.snapserv.servlet.PageNotFound;

/** The AJAX servlet's actions, over HTTP, against the web application as web.xml joins it. */
public class AjaxServletTest {

    /**
     * Page 0 at 425x550, half of the 850x1100 TIFF page in each direction.
     */
    private static final String PAGE = "&pageNumber=0&clientWidth=425&clientHeight=550";
    /**
     * The mask drops the low five bits of each channel, so near-red pixels from scaling still
     * match: 0xf01010 & 0xe0e0e0 = 0xe00000.
     */
    private static final int RED = 0xe00000; // of an RGB masked with 0xe0e0e0

    @Test
    public void documentListNamesTheFolder() throws Exception {
        JSONArray list = new JSONObject(TestServer.getString("/AjaxServlet?action=getDocumentList")).getJSONArray("documentList");
        // Sorted because the listing order is not fixed. The exact list holds only while no other
        // test has left files in the folder.
        assertEquals("[\"sample.pdf\",\"sample.tif\"]", sorted(list));
    }

    @Test
    public void documentModelHasOnePageEntryPerPage() throws Exception {
        JSONObject model = json("getDocumentModel&documentId=sample.pdf");
        assertEquals("sample.pdf", model.getString("documentId"));
        JSONArray pages = model.getJSONArray("pageData");
        assertEquals(2, pages.length());
        // pageIndex is zero-based: the second entry has index 1.
        assertEquals(1, pages.getJSONObject(1).getInt("pageIndex"));
    }

    @Test
    public void imageIsTheRequestedPageAtTheClientSize() throws Exception {
        BufferedImage p0 = image("getImage&documentId=sample.tif" + PAGE);
        BufferedImage p1 = image("getImage&documentId=sample.tif" + PAGE.replace("=0", "=1"));
        assertArrayEquals(new int[] {425, 550}, new int[] {p0.getWidth(), p0.getHeight()});
        // The two pages carry different text, so their pixels differ.
        assertFalse(Arrays.equals(pixels(p0, 0, 0, 425, 550), pixels(p1, 0, 0, 425, 550)));
    }

    @Test
    public void imageOperationsChangeThePixels() throws Exception {
        BufferedImage plain = image("getImage&documentId=sample.tif" + PAGE);
        int[] b = darkBounds(plain);
        // For the 90-degree turn the client size is swapped to 550x425 so the whole page still
        // fits.
        BufferedImage rotated = image("getImage&documentId=sample.tif&pageNumber=0&clientWidth=550&clientHeight=425&rotateAngle=90");
        assertEquals(550, rotated.getWidth());
        assertEquals(425, rotated.getHeight());
        // For a clockwise quarter turn, pixel (x, y) of the 425x550 image lands at (549 - y, x).
        // So the new left edge is 549 - bottom, the new top is the old left, and so on. Flipping
        // maps x to 424 - x.
        assertNear(new int[] {549 - b[3], b[0], 549 - b[1], b[2]}, darkBounds(rotated));
        assertNear(new int[] {424 - b[2], b[1], 424 - b[0], b[3]}, darkBounds(image("getImage&documentId=sample.tif" + PAGE + "&flipHorizontal=true")));
        // A corner pixel of the TIFF page is white, and inverting turns it black.
        assertEquals(255, gray(plain, 5, 5));
        assertEquals(0, gray(image("getImage&documentId=sample.tif" + PAGE + "&invertImage=true"), 5, 5));
        // Brightness 50 must lift the darkest pixel of the PDF page by more than 40 gray levels.
        assertTrue(darkest(image("getImage&documentId=sample.pdf" + PAGE + "&brightness=50")) > darkest(image("getImage&documentId=sample.pdf" + PAGE)) + 40);
    }

    /** A layer in the stand-in's XML form, a red box at 100,400-500,600 of page 0, burned in on request. */
    @Test
    public void burnLayerIsDrawnIntoImagesAndExports() throws Exception {
        File layer = new File(TestServer.documents(), "sample.tif.Burn Test.ann");
        Files.write(layer.toPath(), ("<snowAnnotations><page number=\"0\" width=\"850\" height=\"1100\"><annLayerID></annLayerID>"
                + "<object type=\"1\" left=\"100\" top=\"400\" right=\"500\" bottom=\"600\" fred=\"255\" bred=\"255\" line_width=\"1\"/>"
                + "</page></snowAnnotations>").getBytes(StandardCharsets.UTF_8));
        try {
            String burn = "&burnLayer=Burn%20Test";
            // (150, 250) in the half-size image is (300, 500) on the page, inside the box's
            // 100..500 by 400..600. Without burning it is pure white.
            assertEquals(0xffffff, image("getImage&documentId=sample.tif" + PAGE).getRGB(150, 250) & 0xffffff);
            assertEquals(RED, image("getImage&documentId=sample.tif" + PAGE + burn).getRGB(150, 250) & 0xe0e0e0);
            int g = image("getImage&documentId=sample.tif" + PAGE + burn + "&grayScale=true").getRGB(150, 250) & 0xffffff;
            // Grayscale output must have three equal channels there and not be white, for example
            // 0x4c4c4c == 0x4c * 0x010101.
            assertTrue(g != 0xffffff && g == (g & 0xff) * 0x010101);

            // gray() reads only the blue byte, so either black or pure red at full page size gives
            // 0 here.
            assertEquals(0, gray(ImageIO.read(new ByteArrayInputStream(export("sample.tif", "TIFF" + burn))), 300, 500));
            assertEquals(255, gray(ImageIO.read(new ByteArrayInputStream(export("sample.tif", "TIFF"))), 300, 500));
            try (PDDocument pdf = PDDocument.load(export("sample.tif", "PDF" + burn))) {
                // Rendered at 72 dpi, one pixel per point, then probed at (300, 500).
                assertEquals(RED, new PDFRenderer(pdf).renderImageWithDPI(0, 72).getRGB(300, 500) & 0xe0e0e0);
            }
        } finally {
            // Removed even on failure, so other tests never see this layer beside sample.tif.
            layer.delete();
        }
    }

    @Test
    public void thumbnailFitsTheRequestedSize() throws Exception {
        BufferedImage tif = image("getThumbnail&documentId=sample.tif&pageNumber=1");
        // Without thumbnailSize the longer side is 125 pixels. The PDF page is portrait, so size
        // 200 sets its height.
        assertEquals(125, Math.max(tif.getWidth(), tif.getHeight()));
        assertEquals(200, image("getThumbnail&documentId=sample.pdf&pageNumber=1&thumbnailSize=200").getHeight());
    }

    @Test
    public void tilesCutTheImageThatGetTiledImageMade() throws Exception {
        String xml = TestServer.getString("/AjaxServlet?action=getTiledImage&documentId=sample.tif" + PAGE
                + "&tilePixelSize=256&zoomPercent=100&rotateAngle=0");
        // 256-pixel tiles over 425x550 make 2 columns and 3 rows.
        assertTrue(xml, xml.contains("<imageWidth>425</imageWidth><imageHeight>550</imageHeight>"));
        BufferedImage last = image("getTile&documentId=sample.tif&xpos=1&ypos=2&zoom=100&rotate=0");
        // The last tile is the remainder: 425 - 256 = 169 wide and 550 - 512 = 38 high.
        assertArrayEquals(new int[] {169, 38}, new int[] {last.getWidth(), last.getHeight()});
        BufferedImage first = image("getTile&documentId=sample.tif&xpos=0&ypos=0&zoom=100&rotate=0");
        // Tile 0,0 must match the top-left 256x256 pixels of getImage at the same size.
        assertArrayEquals(pixels(image("getImage&documentId=sample.tif" + PAGE), 0, 0, 256, 256), pixels(first, 0, 0, 256, 256));
    }

    @Test
    public void imageInfoDescribesThePage() throws Exception {
        JSONObject pdf = json("getImageInfo&documentId=sample.pdf&pageNumber=1");
        // The PDF page is 612 points wide, and at 300 dpi that is 612 * 300 / 72 = 2550 pixels. It
        // is searchable because it carries text; the TIFF is not.
        assertEquals("[2550,300,true,\"sample.pdf\"]", new JSONArray(Arrays.asList(pdf.get("imageWidth"), pdf.get("imageDPI"),
                pdf.get("isSearchable"), pdf.get("displayName"))).toString());
        JSONObject tif = json("getImageInfo&documentId=sample.tif&pageNumber=1");
        assertEquals("[850,1100,false]", new JSONArray(Arrays.asList(tif.get("imageWidth"), tif.get("imageHeight"), tif.get("isSearchable"))).toString());
    }

    /** "invoice" is on the second line of page 1, x about 215pt: in pixels of the 300 dpi page image, also from the text cache. */
    @Test
    public void searchFindsTheWordOnItsPageOnly() throws Exception {
        String q = "/AjaxServlet?action=searchDocument&documentId=sample.pdf&searchText=invoice&firstPage=0&lastPage=1";
        JSONArray pages = new JSONArray(TestServer.getString(q));
        assertEquals(0, pages.getJSONObject(0).getJSONArray("matches").length());
        JSONArray hits = pages.getJSONObject(1).getJSONArray("matches");
        assertEquals(1, hits.length());
        JSONObject rect = hits.getJSONObject(0).getJSONArray("rectangles").getJSONObject(0);
        // The pixel position is turned back into points, and 10 points either way is allowed.
        assertEquals(215, rect.getInt("left") * 72 / 300, 10);
        assertEquals(pages.toString(), new JSONArray(TestServer.getString(q)).toString());
        // Without a hit, each page in the range is still listed with an empty matches array.
        assertEquals("[{\"pageNumber\":0,\"matches\":[]},{\"pageNumber\":1,\"matches\":[]}]",
                TestServer.getString(q.replace("invoice", "zebra")));
    }

    @Test
    public void exportGivesEachFormat() throws Exception {
        ImageReader tiff = ImageIO.getImageReadersByFormatName("tiff").next();
        tiff.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(export("sample.pdf", "TIFF"))));
        // getNumImages(true) scans the whole stream and counts every page.
        assertEquals(2, tiff.getNumImages(true));
        try (PDDocument pdf = PDDocument.load(export("sample.tif", "PDF"))) {
            assertEquals(2, pdf.getNumberOfPages());
        }
        // Original must be the file's bytes unchanged.
        assertArrayEquals(Files.readAllBytes(new File(TestServer.documents(), "sample.pdf").toPath()), export("sample.pdf", "Original"));
    }

    @Test
    public void missingDocumentGivesTheErrorBody() throws Exception {
        for (String q : new String[] {"getDocumentModel", "getImage" + PAGE, "getThumbnail&pageNumber=0",
                "getTiledImage&tilePixelSize=256" + PAGE, "getImageInfo&pageNumber=0", "searchDocument&searchText=a&firstPage=0&lastPage=0",
                "exportDocument&saveFormat=TIFF", "exportDocument&saveFormat=PDF", "exportDocument&saveFormat=Original"})
            assertEquals(q, "ERROR", json(q.replaceFirst("&|$", "&documentId=missing.pdf&")).getString("status"));
    }

    @Test
    public void pagePastTheEndIsAnErrorExceptForSearch() throws Exception {
        // Page index 2 is one past the end of both two-page samples.
        for (String q : new String[] {"getImage&documentId=sample.pdf" + PAGE.replace("=0", "=2"),
                "getThumbnail&documentId=sample.tif&pageNumber=2", "getImageInfo&documentId=sample.pdf&pageNumber=2"})
            assertEquals(q, "ERROR", json(q).getString("status"));
        JSONArray pages = new JSONArray(TestServer.getString("/AjaxServlet?action=searchDocument&documentId=sample.pdf&searchText=the&firstPage=1&lastPage=3"));
        // Search gives one entry per page in 1..3, including pages that do not exist.
        assertEquals(3, pages.length());
        // "the" occurs twice on page 1: "of the" and "with the".
        assertEquals(2, pages.getJSONObject(0).getJSONArray("matches").length());
        assertEquals(0, pages.getJSONObject(2).getJSONArray("matches").length());
    }

    /** A browser reads as many bytes as Content-Length declares. */
    @Test
    public void aDocumentNamedBeyondASCIIComesBackWhole() throws Exception {
        File doc = new File(TestServer.documents(), "caf\u00e9.tif");
        Files.copy(new File(TestServer.documents(), "sample.tif").toPath(), doc.toPath());
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(TestServer.url() + "/AjaxServlet?action=getDocumentList").openConnection();
            // readFully throws EOFException if fewer bytes arrive than Content-Length declares.
            // The length must therefore count UTF-8 bytes, where é takes two.
            byte[] body = new byte[c.getContentLength()];
            new DataInputStream(c.getInputStream()).readFully(body);
            String list = new String(body, StandardCharsets.UTF_8);
            assertTrue(list, new JSONObject(list).getJSONArray("documentList").toList().contains("caf\u00e9.tif"));
        } finally {
            doc.delete();
        }
    }

    @Test
    public void pageNotFoundImageIsReadFromTheWebApplication() throws Exception {
        // Starts the server first, because the embedded Jetty runs in this JVM and PageNotFound
        // reads its image from the started web application.
        TestServer.url();
        assertEquals(1, PageNotFound.getPageNotFoundContent().getPageCount());
    }

    /**
     * Compares by string form, so the result does not depend on the listing order.
     */
    static String sorted(JSONArray a) {
        java.util.List<Object> l = a.toList();
        java.util.Collections.sort(l, (x, y) -> x.toString().compareTo(y.toString()));
        return new JSONArray(l).toString();
    }

    private static JSONObject json(String query) throws Exception {
        return new JSONObject(TestServer.getString("/AjaxServlet?action=" + query));
    }

    private static BufferedImage image(String query) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(TestServer.get("/AjaxServlet?action=" + query)));
    }

    private static byte[] export(String documentId, String saveFormat) throws Exception {
        return TestServer.get("/AjaxServlet?action=exportDocument&documentId=" + documentId + "&saveFormat=" + saveFormat);
    }

    private static int[] pixels(BufferedImage img, int x, int y, int w, int h) {
        return img.getRGB(x, y, w, h, null, 0, w);
    }

    private static int gray(BufferedImage img, int x, int y) {
        // Only the blue byte. That is exact for gray pixels, but it reads 0 for pure red.
        return img.getRGB(x, y) & 0xff;
    }

    private static int darkest(BufferedImage img) {
        int min = 255;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                min = Math.min(min, gray(img, x, y));
        return min;
    }

    /** left, top, right, bottom of the pixels darker than mid-gray. */
    private static int[] darkBounds(BufferedImage img) {
        // With no dark pixel, the array comes back as MAX_VALUE, MAX_VALUE, -1, -1.
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1};
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if (gray(img, x, y) < 128) {
                    b[0] = Math.min(b[0], x);
                    b[1] = Math.min(b[1], y);
                    b[2] = Math.max(b[2], x);
                    b[3] = Math.max(b[3], y);
                }
        return b;
    }

    private static void assertNear(int[] expected, int[] actual) {
        // Each edge may be off by up to 3 pixels, to allow for scaling.
        for (int i = 0; i < 4; i++)
            assertEquals(Arrays.toString(expected) + " vs " + Arrays.toString(actual), expected[i], actual[i], 3);
    }
}
