/*
 * Exercises the two saving processors, VirtualViewerUploadProcessor and
 * VirtualViewerLocalSavingProcessor, against a retrieval processor configured from a map of init
 * parameters that point at a temporary folder of sample documents. Each test builds a
 * DocumentModel bound to that retrieval processor and adds annotations or pages. It then calls a
 * save, publish or send method and reads the written files back through PDFBox, ImageIO or the
 * retrieval processor itself. Each saving processor finds its retrieval processor through a static
 * hash that maps its own name to the retrieval name, so the helper methods put that pair before
 * constructing one. The global file path of LocalFileContentHandler is captured when the test
 * object is created and put back after every test.
 */
package com.quanelix.clientcontentserver;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.json.JSONArray;
import org.json.JSONObject;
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
import com.quanelix.snapserv.transport.ContentServerUploadInterface;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerInfo;
import com.quanelix.snapserv.transport.pagedata.AnnotationPageLayer;
import com.quanelix.snapserv.transport.pagedata.ByteArrayPageData;
import com.quanelix.snapserv.transport.pagedata.DocumentModel;
import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;
import com.quanelix.snapserv.transport.pagedata.ServerReferencePageData;

import Snow.ANN_GRAPHIC_STRUCT;

/**
 * The saving processors over a retrieval processor built from init parameters as
 * AjaxServlet.initContentServerProcessors builds it (FileContentHandler), over a folder of its own.
 */
public class SavingProcessorsTest {
    /**
     * Holds the samples and every file the processors write. JUnit deletes it after each test, so
     * a published or saved file from one test never reaches the next, which the existence checks
     * rely on.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final String savedFilePath = LocalFileContentHandler.gFilePath; // shared with the web app other tests start
    /**
     * The anonymous ServletConfig built in processors() answers its init parameters from this map.
     */
    private final Map<String, String> init = new HashMap<String, String>();
    private ServletConfigParameterReader reader;
    private VirtualViewerRetrievalProcessor retrieval;

    /**
     * The samples are copied in before configuration. filePath ends in a slash so that file names
     * can be appended directly. Both parameters are put before readParameters runs, so the
     * configurator sees them.
     */
    @Before
    public void processors() throws Exception {
        TestServer.makeSamples(folder.getRoot());
        init.put("filePath", folder.getRoot() + "/");
        init.put("annotationOutputFormat", "QuanelixBinary");
        reader = new ServletConfigParameterReader(new ServletConfig() {
            public String getServletName() { return "savingTest"; }
            // The test has no servlet context. The anonymous config only answers its name and its
            // init parameters.
            public ServletContext getServletContext() { return null; }
            public String getInitParameter(String name) { return init.get(name); }
            public Enumeration<String> getInitParameterNames() { return Collections.enumeration(init.keySet()); }
        });
        RetrievalProcessorConfig rpConfig = new RetrievalProcessorConfig();
        new ServletRetrievalServletConfigurator().readParameters(reader, rpConfig);
        retrieval = new VirtualViewerRetrievalProcessor("savingTestRetrieval", rpConfig);
    }

    @After
    public void restoreFilePath() {
        LocalFileContentHandler.gFilePath = savedFilePath;
    }

    /**
     * Builds a one-object annotation on an 850 x 1100 page. The rectangle's right edge carries a
     * caller-chosen value, so a read-back can tell one object from another. The object is marked
     * modified.
     */
    private static FlexSnapSISnowAnn note(int right, String text) {
        FlexSnapSISnowAnn ann = new FlexSnapSISnowAnn(850, 1100);
        ann.ann_fcs = new ANN_GRAPHIC_STRUCT();
        ann.ann_fcs.graphic_id = 9; // sticky note
        ann.ann_fcs.rc.right = right;
        ann.ann_fcs.rc.bottom = 1000;
        ann.ann_fcs.text = text;
        ann.setModified(true);
        return ann;
    }

    /**
     * Each call makes a fresh model of the named document for client c1, initialised against this
     * test's retrieval processor. Annotations are flagged as modified, so a save call has
     * something to write.
     */
    private DocumentModel model(String documentId) throws Exception {
        DocumentModel model = new DocumentModel(documentId);
        model.basicInitialize("c1", true, 2, retrieval, null);
        model.setAnnotationsModified(true);
        return model;
    }

    /**
     * Saves one note on each of two pages of a new layer, then reads them back from disk and not
     * from the in-memory model: through the retrieval processor and through the JSON of a newly
     * built model.
     */
    @Test
    public void aTwoPageLayerSavedAsBinaryReadsBackPageByPage() throws Exception {
        DocumentModel model = model("sample.tif");
        AnnotationLayerInfo layer = model.getLayerManager().addNew("Binary", false, 80, model);
        for (int page = 0; page < 2; page++)
            model.getPageData(page).addAnnotationPageForLayer(layer, new AnnotationPageLayer(note(300 + page, "on page " + page)));
        uploadProcessor().saveAnnotations(model, "c1", null);

        // The layer was named Binary, so the file name is the document id, the layer name and ann,
        // joined by dots.
        byte[] saved = Files.readAllBytes(new File(folder.getRoot(), "sample.tif.Binary.ann").toPath());
        assertEquals("SNA1", new String(saved, 0, 4, StandardCharsets.US_ASCII));
        // This second model is built after the save, so its annExists flags come from what is now
        // on disk.
        JSONArray pages = new JSONObject(model("sample.tif").toJSON()).getJSONArray("pageData");
        for (int page = 0; page < 2; page++) {
            FlexSnapSISnowAnn ann = retrieval.getSinglePageAnnotation("c1", "sample.tif", "Binary", page, null);
            assertEquals(1, ann.SANN_count_objects());
            assertEquals("on page " + page, ann.ann_fcs.text);
            // The right edge was set to 300 + page: 300 on page 0 and 301 on page 1. This proves
            // that each page got its own object back.
            assertEquals(300 + page, ann.ann_fcs.rc.right);
            assertTrue(pages.getJSONObject(page).getJSONObject("annotationHash").getJSONObject("Binary").getBoolean("annExists"));
        }
    }

    /**
     * Puts one redaction box on the second page of the sample PDF and publishes it. Page one must
     * keep its text, and page two must no longer contain the word under the box.
     */
    @Test
    public void theLocalSavingProcessorPublishesRedactionsOnThePageTheyAreOn() throws Exception {
        DocumentModel model = model("sample.pdf");
        AnnotationLayerInfo layer = model.getLayerManager().addNew("**Redactions**", true, 80, model);
        // The box's right edge of 2000 lies beyond the 850-wide page and its bottom is at 1000. It
        // has no text.
        model.getPageData(1).addAnnotationPageForLayer(layer, new AnnotationPageLayer(note(2000, null)));
        localSaving().publishPDFRedactions(model, "c1", null);

        // The published copy is written to the same folder, named published- followed by the
        // document name.
        try (PDDocument pdf = PDDocument.load(new File(folder.getRoot(), "published-sample.pdf"))) {
            assertEquals(2, pdf.getNumberOfPages());
            PDFTextStripper text = new PDFTextStripper();
            // PDFTextStripper counts pages from 1, so its page 2 is the model's page index 1,
            // which carries the redaction.
            text.setStartPage(1);
            text.setEndPage(1);
            assertTrue(text.getText(pdf).contains("quick brown fox"));
            text.setStartPage(2);
            text.setEndPage(2);
            assertFalse(text.getText(pdf).contains("invoice"));
        }
    }

    /**
     * Reads the upload settings from the same reader, creates the shared static table if no
     * earlier processor has, and maps this processor's name to the retrieval processor's name. A
     * Hashtable put replaces an existing pair, so every test can call this more than once.
     */
    private VirtualViewerUploadProcessor uploadProcessor() {
        UploadProcessorConfig upConfig = new UploadProcessorConfig();
        UploadProcessorConfigurator.readParameters(reader, upConfig);
        if (VirtualViewerUploadProcessor.gRetrievalServletNameHash == null)
            VirtualViewerUploadProcessor.gRetrievalServletNameHash = new Hashtable<String, String>();
        VirtualViewerUploadProcessor.gRetrievalServletNameHash.put("savingTestUpload", "savingTestRetrieval");
        return new VirtualViewerUploadProcessor("savingTestUpload", upConfig);
    }

    /**
     * Replaces the retrieval processor's content handler with one that only records the document
     * format it is asked to send. The test then checks that sending a TIFF model passes a TIFF
     * format.
     */
    @Test
    public void aTiffDocumentIsSentAsTiff() throws Exception {
        // A one-element array lets the anonymous handler hand back a value, because locals
        // captured by an inner class must be final.
        final int[] sentFormat = {0};
        retrieval.setContentHandler(new BasicContentHandlerBroker(new LocalFileContentHandler() {
            public ContentHandlerResult sendDocumentContent(BasicContentHandlerInput input) {
                sentFormat[0] = input.getDocumentFormat();
                return null;
            }
        }));
        uploadProcessor().sendDocument(model("sample.tif"), "c1", false, null, false, 300);
        assertTrue(String.valueOf(sentFormat[0]), PageUtilities.isTif(sentFormat[0]));
    }

    /**
     * Inserts an all-black page at index 1 of the two-page TIFF and saves it. The file on disk
     * must then have three pages, with the inserted page black at its centre. The temp folder must
     * hold no new file whose name starts with documentModel.
     */
    @Test
    public void theLocalSavingProcessorSavesAnUploadedPageAndLeavesNoTempFile() throws Exception {
        DocumentModel model = model("sample.tif");
        model.insertElementAt(blackUploadedPage(), 1);
        model.setModified(true);
        String tmp = UploadProcessorConfig.getTmpDir(); // where the saving processor puts its temp files
        // Falls back to java.io.tmpdir when no tmp dir is configured or the configured one does
        // not exist.
        File tmpDir = tmp != null && new File(tmp).exists() ? new File(tmp) : new File(System.getProperty("java.io.tmpdir"));
        // Names present before the save are excluded, so that leftovers from earlier runs cannot
        // fail the check.
        List<String> before = Arrays.asList(tmpDir.list());
        localSaving().saveDocumentModel(model, "c1", null);

        for (String name : tmpDir.list())
            assertFalse(name, name.startsWith("documentModel") && !before.contains(name));
        // getNumImages(true) lets the reader scan the whole stream, so it returns the real page
        // count and not -1.
        ImageReader tiff = ImageIO.getImageReadersByFormatName("tiff").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(folder.getRoot(), "sample.tif"))) {
            tiff.setInput(in);
            assertEquals(3, tiff.getNumImages(true));
            // Masking with 0xFFFFFF drops the alpha byte, so 0 means pure black. The point is the
            // centre of an 850 x 1100 page: (850 / 2, 1100 / 2) = (425, 550).
            assertEquals(0, tiff.read(1).getRGB(425, 550) & 0xFFFFFF);
        }
    }

    /**
     * Puts each processor through two failing calls, a redaction publish on a TIFF and a send with
     * an uploaded page added, and expects FlexSnapSIAPIException from both. It then checks that a
     * publish referring to a page of a missing document reports Publish Error in its result
     * instead of throwing. No published PDF may be left behind.
     */
    @Test
    public void bothSavingProcessorsReportADocumentTheyCouldNotAssemble() throws Exception {
        // Both types are used through ContentServerUploadInterface, so one loop body covers each.
        for (ContentServerUploadInterface processor : new ContentServerUploadInterface[] { uploadProcessor(), localSaving() }) {
            DocumentModel tiff = model("sample.tif"); // PDF redactions cannot be applied to a TIFF page
            AnnotationLayerInfo layer = tiff.getLayerManager().addNew("**Redactions**", true, 80, tiff);
            tiff.getPageData(0).addAnnotationPageForLayer(layer, new AnnotationPageLayer(note(2000, null)));
            try {
                processor.publishPDFRedactions(tiff, "c1", null);
                fail("an empty redacted document was published");
            } catch (FlexSnapSIAPIException expected) {
            }
            // Checked inside the loop, so each processor on its own is shown to leave no output
            // file.
            assertFalse(new File(folder.getRoot(), "published-sample.pdf").exists());

            DocumentModel pdf = model("sample.pdf");
            pdf.addElement(blackUploadedPage()); // export assembly takes only the document's own pages
            try {
                processor.sendDocument(pdf, "c1", false, null, true, 300);
                fail("sent");
            } catch (FlexSnapSIAPIException expected) {
            }
        }

        DocumentModel pdf = model("sample.pdf");
        pdf.addElement(new ServerReferencePageData(0, "removed.pdf", null)); // a page of a document since removed
        // This failure comes back in the result map, not as an exception.
        ContentHandlerResult published = localSaving().publishDocumentModel(pdf, "c1", "Approved", null);
        assertEquals("Publish Error", published.get("KEY_PUBLISH_STATUS"));
        assertFalse(new File(folder.getRoot(), "published-sample.pdf").exists());
    }

    /**
     * Does the same registration as uploadProcessor, but in VirtualViewerLocalSavingProcessor's
     * own static table and under its own name.
     */
    private VirtualViewerLocalSavingProcessor localSaving() throws Exception {
        UploadProcessorConfig upConfig = new UploadProcessorConfig();
        UploadProcessorConfigurator.readParameters(reader, upConfig);
        if (VirtualViewerLocalSavingProcessor.gRetrievalServletNameHash == null)
            VirtualViewerLocalSavingProcessor.gRetrievalServletNameHash = new Hashtable();
        VirtualViewerLocalSavingProcessor.gRetrievalServletNameHash.put("savingTestLocal", "savingTestRetrieval");
        return new VirtualViewerLocalSavingProcessor("savingTestLocal", upConfig);
    }

    /**
     * A TYPE_BYTE_BINARY image starts with every pixel at index 0, which is black in its
     * two-colour palette. The PNG is therefore a black 850 x 1100 page, the same size that note()
     * uses.
     */
    private static ByteArrayPageData blackUploadedPage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(850, 1100, BufferedImage.TYPE_BYTE_BINARY), "png", png); // all black
        return new ByteArrayPageData(png.toByteArray());
    }
}
