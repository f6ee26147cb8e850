/*
 * Tests a VirtualViewerRetrievalProcessor built from servlet init parameters, with redactions
 * supported and MultiContentElementContentHandler, so a comma-separated id joins several files
 * into one document. The redaction helper writes a burned layer file of filled rectangles beside a
 * document. The tests then check that search skips hits under it, that rendered pages and
 * thumbnails show it on the right page, and how failures to read layers are handled. Two tests
 * swap in a broker whose annotation calls throw. Each test gets a fresh TemporaryFolder of
 * samples, and the static gFilePath is restored afterwards.
 */
package com.quanelix.clientcontentserver;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanelix.TestServer;
import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.servlet.ServletConfigParameterReader;
import com.quanelix.snapserv.servlet.ServletRetrievalServletConfigurator;
import com.quanelix.snapserv.transport.MultipageSearchResult;
import com.quanelix.snapserv.transport.ThumbnailKey;
import com.quanelix.snapserv.transport.ThumbnailRequest;

/**
 * The retrieval processor built from init parameters as AjaxServlet.initContentServerProcessors
 * builds it, with redactions supported and MultiContentElementContentHandler (an id is a
 * comma-separated list of files), over a folder of its own.
 */
public class RetrievalProcessorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Shared through a static, so it is recorded when the instance is built and restored after
     * each test.
     */
    private final String savedFilePath = LocalFileContentHandler.gFilePath; // shared with the web app other tests start
    private VirtualViewerRetrievalProcessor retrieval;

    @Before
    public void processor() throws Exception {
        TestServer.makeSamples(folder.getRoot());
        final Map<String, String> init = new HashMap<String, String>();
        init.put("filePath", folder.getRoot() + "/");
        init.put("supportRedactions", "true");
        init.put("contentHandlerClass", "com.quanelix.snapserv.servlet.MultiContentElementContentHandler");
        RetrievalProcessorConfig rpConfig = new RetrievalProcessorConfig();
        new ServletRetrievalServletConfigurator().readParameters(new ServletConfigParameterReader(new ServletConfig() {
            public String getServletName() { return "retrievalTest"; }
            public ServletContext getServletContext() { return null; }
            public String getInitParameter(String name) { return init.get(name); }
            public Enumeration<String> getInitParameterNames() { return Collections.enumeration(init.keySet()); }
        }), rpConfig);
        retrieval = new VirtualViewerRetrievalProcessor("retrievalTest", rpConfig);
    }

    @After
    public void restoreFilePath() {
        LocalFileContentHandler.gFilePath = savedFilePath;
    }

    /** Writes a burned-in redaction layer (permission PERM_REDACTION) of filled rectangles on one page. */
    private void redaction(String documentId, int page, int width, int height, String rects) throws Exception {
        StringBuilder xml = new StringBuilder("<snowAnnotations><page number=\"" + page + "\" width=\"" + width
                + "\" height=\"" + height + "\"><annLayerID/>");
        for (String r : rects.split(";")) {
            String[] v = r.split(",");
            xml.append("<object type=\"1\" left=\"" + v[0] + "\" top=\"" + v[1] + "\" right=\"" + v[2] + "\" bottom=\"" + v[3]
                    + "\" line_width=\"1\"/>");
        }
        Files.write(new File(folder.getRoot(), documentId + ".Hidden-redactionBurn.ann").toPath(),
                xml.append("</page></snowAnnotations>").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** "invoice" (about 900-1230 x 460-560 of the 300 dpi page) is redacted on page 1; "with" on its line is not. */
    @Test
    public void searchOmitsHitsUnderARedactionOnALaterPage() throws Exception {
        // The rectangle 880-1260 by 440-590 encloses the word's box (900-1230 by 460-560) with a
        // margin on every side.
        redaction("sample.pdf", 1, 2550, 3300, "880,440,1260,590");
        assertEquals(0, retrieval.getMultipageSearchResult("invoice", "sample.pdf", "c1", 0, 1, false, null).getPages().length);
        MultipageSearchResult with = retrieval.getMultipageSearchResult("with", "sample.pdf", "c1", 0, 1, false, null);
        // "with" shares the line but lies outside the rectangle, so its hit is still reported on
        // page index 1.
        assertEquals(1, with.getFirstHitOnPage(1).getPageIndex());
    }

    /** Two copies of sample.tif as one four-page document; the redaction is on page 2, page 0 of the second file. */
    @Test
    public void aRedactionInTheSecondContentElementIsBurnedOnItsOwnPage() throws Exception {
        String twoFiles = "sample.tif,sample.tif";
        redaction(twoFiles, 2, 850, 1100, "100,400,500,600");
        // Point (300,500) lies inside the rectangle 100-500 by 400-600. It is black on page 2, the
        // first page of the second file, and white at the same point on page 0, so the redaction
        // is drawn only on its own page.
        assertEquals(0, gray(retrieval.getImageData(twoFiles, "c1", 0, 0, 2, null, null, false, null).getData(), 300, 500));
        assertEquals(255, gray(retrieval.getImageData(twoFiles, "c1", 0, 0, 0, null, null, false, null).getData(), 300, 500));
        assertTrue(gray(retrieval.getSingleThumbnailBytes(twoFiles, 2, "c1", 220, false, null), 60, 100) < 128);
    }

    /** The handler fails to list the layers, so a thumbnail could not show the page's redactions: none is sent. */
    @Test
    public void aThumbnailIsNotSentWhenTheLayersCannotBeRead() throws Exception {
        redaction("sample.tif", 0, 850, 1100, "100,400,500,600");
        // The broker delegates to a LocalFileContentHandler but fails every layer listing.
        retrieval.setContentHandler(new BasicContentHandlerBroker(new LocalFileContentHandler()) {
            public ContentHandlerResult getAnnotationNames(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
                throw new FlexSnapSIAPIException("annotation store unavailable");
            }
        });
        ThumbnailRequest request = new ThumbnailRequest();
        request.addThumbnailKey(new ThumbnailKey("sample.tif", 0));
        // No content for the key means the thumbnail was withheld, not sent without its redaction.
        assertNull(retrieval.processThumbnailRequest(request, 220, "c1", false, null)
                .getThumbnailContents(ThumbnailKey.getKeyString("sample.tif", 0)));
    }

    /** A virtual document has no layers; a failed fetch of all layers is reported as itself. */
    @Test
    public void pageLoadsWithRedactionsSupportedReadTheLayersOrReportWhyNot() throws Exception {
        Files.copy(new File(folder.getRoot(), "sample.tif").toPath(), new File(folder.getRoot(), "VirtualDocument:sample.tif").toPath());
        // With redactions supported, the virtual document still loads both pages.
        assertEquals(2, retrieval.getImageData("VirtualDocument:sample.tif", "c1", 0, 0, 1, null, null, false, null).getTotalPages());
        retrieval.setContentHandler(new BasicContentHandlerBroker(new LocalFileContentHandler()) {
            // Reporting the all-annotations interface makes page loads fetch layers through
            // getAllAnnotationsForDocument, which this broker makes fail.
            public boolean isAllAnnotationsInterface() { return true; }
            public ContentHandlerResult getAllAnnotationsForDocument(BasicContentHandlerInput input) throws FlexSnapSIAPIException {
                throw new FlexSnapSIAPIException("annotation store unavailable");
            }
        });
        try {
            retrieval.getImageData("sample.tif", "c1", 0, 0, 1, null, null, false, null);
            fail();
        } catch (FlexSnapSIAPIException e) {
            // The handler's own message comes through unchanged.
            assertEquals("annotation store unavailable", e.getMessage());
        }
    }

    /**
     * Returns the lowest byte of the pixel, its blue channel, which equals the gray level on a
     * gray image.
     */
    private static int gray(byte[] image, int x, int y) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(image)).getRGB(x, y) & 0xff;
    }
}
