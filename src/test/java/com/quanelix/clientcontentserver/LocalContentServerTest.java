/*
 * Tests the content server that runs inside a client, built by LocalContentServerExample from a
 * Properties-backed parameter reader. Before each test, a fresh TemporaryFolder gets the generated
 * samples, and a retrieval processor and a saving processor are created over it. Most tests then
 * call those processors, or a LocalFileContentHandler or LocalAnnotationRetriever directly, and
 * check the files written beside the documents. Annotation layers are stored as files named after
 * the document and the layer, with -redactionEdit or -redactionBurn suffixes for redactions and a
 * .redactions.xml file for the **Redactions** layer. The static gFilePath is recorded before setup
 * and restored after each test.
 */
package com.quanelix.clientcontentserver;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.quanelix.TestServer;
import com.quanelix.common.transport.PermissionLevels;
import com.quanelix.snapserv.servlet.AnnotationLayer;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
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
        // Read before the processors are created, so restore puts back the value from before this
        // test.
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
        // Sorted so the check does not depend on listing order. The fresh folder holds only the
        // two generated samples.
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
        // Scans the top 700 rows and stops at the first dark pixel. & 0xFF keeps the lowest byte
        // of the ARGB value, the blue channel, and under 128 counts as ink.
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
        // The note was saved on page 0 only, so page 1 of the layer reads as null.
        assertNull(LocalAnnotationRetriever.readPageLayerAnn(bytes, 1));
        // The last argument is the page count, 2 for sample.tif. The first model is the one saved
        // layer.
        AnnotationLayerModelData[] models = com.quanelix.io.LocalAnnotationRetriever.getLocalAnnoationData(fileId, "c", 2);
        assertEquals("Review", models[0].getAnnotationId());
    }

    @Test
    public void readsALayerSavedAsARedactionFromItsEditOrBurnFile() throws Exception {
        LocalContentServerExample.saveNoteLayer(retrieval, saving, "sample.tif", "Review", "Checked");
        byte[] review = Files.readAllBytes(new File(docs, "sample.tif.Review.ann").toPath());
        Hashtable flagged = new Hashtable();
        flagged.put(AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG, Boolean.TRUE);
        // With only the redaction flag, the layer goes to a -redactionEdit file. The same table
        // then gets PERM_REDACTION too, and the second save goes to a -redactionBurn file, as
        // checked below.
        new LocalFileContentHandler().saveAnnotationContent(null, "c", "sample.tif", "Hidden", review, flagged);
        flagged.put(AnnotationLayer.PROPERTIES_KEY_PERMISSION_LEVEL, PermissionLevels.PERM_REDACTION);
        new LocalFileContentHandler().saveAnnotationContent(null, "c", "sample.tif", "Burned", review, flagged);
        assertTrue(new File(docs, "sample.tif.Hidden-redactionEdit.ann").isFile() && new File(docs, "sample.tif.Burned-redactionBurn.ann").isFile());
        String fileId = "file://" + new File(docs, "sample.tif").getPath();
        for (String layer : new String[] {"Hidden", "Burned"})
            assertEquals(layer, "Checked", LocalAnnotationRetriever.readPageLayerAnn(new LocalAnnotationRetriever().getAnnotationContent(fileId, layer), 0).ann_fcs.text);
        for (AnnotationLayerModelData model : com.quanelix.io.LocalAnnotationRetriever.getLocalAnnoationData(fileId, "c", 2))
            assertTrue(model.getAnnotationId(), model.annPresenceArray[0].pageHasAnnotation());
    }

    @Test
    public void keepsDocumentsAndPreferencesInTheirFolders() throws Exception {
        // Points the document folder at docs/sub, so "../sample.tif" names the real sample one
        // level up. The handler must still refuse it. @After restores gFilePath.
        LocalFileContentHandler.gFilePath = folder.newFolder("sub") + File.separator;
        String previousPreferencesPath = LocalFileContentHandler.gPreferencesPath;
        // The preferences path is a separate static that @After does not restore, so it is saved
        // here and put back in finally.
        LocalFileContentHandler.setPreferencesPath(LocalFileContentHandler.gFilePath);
        try {
            BasicContentHandlerInput input = new BasicContentHandlerInput();
            input.setDocumentId("../sample.tif");
            input.setClientInstanceId("../c1");
            input.setClientPreferencesXML("<preferences/>");
            LocalFileContentHandler handler = new LocalFileContentHandler();
            try {
                handler.getDocumentContent(input);
                fail("a document outside the folder was read");
            } catch (FlexSnapSIAPIException expected) {
            }
            handler.saveClientPreferencesXML(input);
            // The client id "../c1" would place the preferences in docs. The test only requires
            // that no such file appears there, not that the save fails.
            assertFalse(new File(docs, "c1.preferences.xml").exists());
        } finally {
            LocalFileContentHandler.setPreferencesPath(previousPreferencesPath);
        }
    }

    @Test
    public void listsTheLayersOfADocumentInASubfolder() throws Exception {
        File sub = folder.newFolder("sub");
        // Only the layer file is written in sub; the document itself is not there.
        Files.write(new File(sub, "sample.tif.Review.ann").toPath(), new byte[] {1});
        BasicContentHandlerInput input = new BasicContentHandlerInput();
        input.setDocumentId("sub/sample.tif");
        String[] names = new LocalFileContentHandler().getAnnotationNames(input).getAnnotationNames();
        assertEquals("[Review]", Arrays.toString(names));
    }

    @Test
    public void reportsAFailedLayerSave() throws Exception {
        try {
            // The folder "missing" does not exist, so the write cannot succeed. The handler must
            // throw instead of returning as if it had saved.
            new LocalFileContentHandler().saveAnnotationContent(null, "c", "missing/sample.tif", "Review", new byte[] {1}, null);
            fail("a layer that could not be written was reported saved");
        } catch (FlexSnapSIAPIException expected) {
        }
    }

    @Test
    public void deletingARedactionLayerDeletesItsFile() throws Exception {
        File edit = new File(docs, "sample.tif.Edit-redactionEdit.ann");
        File burn = new File(docs, "sample.tif.Burn-redactionBurn.ann");
        Files.write(edit.toPath(), new byte[] {1});
        Files.write(burn.toPath(), new byte[] {1});
        File redactions = new File(docs, "sample.tif.redactions.xml"); // the **Redactions** layer saved unflagged
        Files.write(redactions.toPath(), new byte[] {1});
        BasicContentHandlerInput input = new BasicContentHandlerInput();
        input.setDocumentId("sample.tif");
        input.setAnnotationId("Edit");
        // Deleting by the plain layer name Edit removes the file with the -redactionEdit suffix.
        new LocalFileContentHandler().deleteAnnotation(input);
        assertFalse(edit.exists());
        input.setAnnotationLayers(new AnnotationLayer[0]); // a save without the layers Burn and **Redactions** deletes them
        new LocalFileContentHandler().saveDocumentComponents(input);
        assertFalse(burn.exists());
        assertFalse(redactions.exists());
    }

    @Test
    public void readsTheIdmAnnotationFormatAndTheDocxDpi() throws Exception {
        Properties settings = new Properties();
        settings.setProperty("filePath", docs.getPath() + File.separator);
        settings.setProperty("annotationOutputFormat", "IDM");
        settings.setProperty("docxDPI", "150");
        settings.setProperty("wordDPI", "200");
        RetrievalProcessorConfig config = new RetrievalProcessorConfig();
        // The plain RetrievalProcessorConfigurator, the one used outside servlets, reads the same
        // Properties keys.
        new RetrievalProcessorConfigurator().readParameters(new LocalContentServerExample.PropertiesParameterReader(settings), config);
        assertEquals(RetrievalProcessorConfigurator.ANNOTATION_FORMAT_IDM, config.getAnnotationOutputFormat());
        // docxDPI and wordDPI are kept apart: 93 yields 150 and 86 yields 200, so neither setting
        // overwrites the other.
        assertEquals(150, config.getConfiguredDPI(93));
        assertEquals(200, config.getConfiguredDPI(86));
    }

    @Test
    public void reportsAndReadsTheRedactionsFileBesideTheDocument() throws Exception {
        Files.write(new File(docs, "sample.tif.redactions.xml").toPath(), "<redactions/>".getBytes());
        String fileId = "file://" + new File(docs, "sample.tif").getPath();
        LocalAnnotationRetriever retriever = new LocalAnnotationRetriever();
        // A .redactions.xml file beside the document is listed under the layer name
        // **Redactions**, and its bytes are returned unchanged.
        assertEquals("[**Redactions**]", Arrays.toString(retriever.getAnnotationIds(fileId)));
        assertArrayEquals("<redactions/>".getBytes(), retriever.getAnnotationContent(fileId, "**Redactions**"));
    }
}
