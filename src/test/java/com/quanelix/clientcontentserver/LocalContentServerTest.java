package com.quanelix.clientcontentserver;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanelix.TestServer;
import com.quanelix.snapserv.transport.ImageData;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerModelData;

/** The content server inside a client, joined as LocalContentServerExample joins it, over a folder of its own. */
public class LocalContentServerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String previousFilePath;
    private File docs;
    private VirtualViewerRetrievalProcessor retrieval;
    private VirtualViewerLocalSavingProcessor saving;

    @Before
    public void start() throws Exception {
        previousFilePath = LocalFileContentHandler.gFilePath; // shared with the web app other tests start
        docs = folder.getRoot();
        TestServer.makeSamples(docs);
        Properties settings = new Properties();
        settings.setProperty("filePath", docs.getPath() + File.separator);
        ContentServerParameterReader reader = new LocalContentServerExample.PropertiesParameterReader(settings);
        retrieval = LocalContentServerExample.createRetrievalProcessor(reader);
        saving = LocalContentServerExample.createSavingProcessor(reader);
    }

    @After
    public void restore() {
        LocalFileContentHandler.gFilePath = previousFilePath;
    }

    @Test
    public void listsTheDocumentsOfTheFolder() throws Exception {
        String[] ids = retrieval.getAvailableDocumentIds("c", null);
        Arrays.sort(ids);
        assertEquals("[sample.pdf, sample.tif]", Arrays.toString(ids));
    }

    @Test
    public void countsPagesOfTiffAndPdf() throws Exception {
        assertEquals(2, retrieval.countPages("sample.tif", "c", null));
        assertEquals(2, retrieval.countPages("sample.pdf", "c", null));
    }

    @Test
    public void rendersAPdfPage() throws Exception {
        ImageData page = retrieval.getImageData("sample.pdf", "c", 0, 0, 1, null, null, false, null);
        assertEquals(2, page.getTotalPages());
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(page.getData()));
        assertEquals(2550, image.getWidth()); // a letter page at 300 dpi
        boolean ink = false;
        for (int y = 0; y < 700 && !ink; y++)
            for (int x = 0; x < image.getWidth() && !ink; x++)
                ink = (image.getRGB(x, y) & 0xFF) < 128;
        assertTrue("the text of the page is drawn", ink);
    }

    @Test
    public void savesALayerAndReadsItBack() throws Exception {
        LocalContentServerExample.saveNoteLayer(retrieval, saving, "sample.tif", "Review", "Checked");
        assertTrue(new File(docs, "sample.tif.Review.ann").isFile());
        String fileId = "file://" + new File(docs, "sample.tif").getPath();
        LocalAnnotationRetriever retriever = new LocalAnnotationRetriever();
        assertEquals("[Review]", Arrays.toString(retriever.getAnnotationIds(fileId)));
        byte[] bytes = retriever.getAnnotationContent(fileId, "Review");
        assertEquals("Checked", LocalAnnotationRetriever.readPageLayerAnn(bytes, 0).ann_fcs.text);
        assertNull(LocalAnnotationRetriever.readPageLayerAnn(bytes, 1));
        AnnotationLayerModelData[] models = com.quanelix.io.LocalAnnotationRetriever.getLocalAnnoationData(fileId, "c", 2);
        assertEquals("Review", models[0].getAnnotationId());
    }
}
