/*
 * Exercises the client protocol layer end to end against the running test server, one server
 * action per test. A single FlexSnapSIProtocolLayer and a FlexSnapSIURLs builder are both pointed
 * at the server's base URL in connect, and most tests share them. Tests copy a sample into the
 * server's documents folder under a "plt-" name and then act on that copy by name. Models come
 * from model, are edited, then saved, sent or published. Results are checked through the layer,
 * through raw GETs to ResponseServer, or on disk. removeCopies runs after the class and deletes
 * every file whose name holds "plt-".
 */
package com.quanelix.io;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.quanelix.TestServer;
import com.quanelix.ajax.servlet.AjaxConfig;
import com.quanelix.common.transport.DocumentInfo;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.ActualAnnotationData;
import com.quanelix.snapserv.transport.EmailProperties;
import com.quanelix.snapserv.transport.ErrorResponse;
import com.quanelix.snapserv.transport.ImageData;
import com.quanelix.snapserv.transport.MultipageSearchResult;
import com.quanelix.snapserv.transport.ThumbnailKey;
import com.quanelix.snapserv.transport.ThumbnailRequest;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerInfo;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerModelData;
import com.quanelix.snapserv.transport.pagedata.AnnotationPageLayer;
import com.quanelix.snapserv.transport.pagedata.ClientFilePageData;
import com.quanelix.snapserv.transport.pagedata.DocumentModel;
import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;

import Snow.ANN_GRAPHIC_STRUCT;

/**
 * Each action of ResponseServer and RequestServer, called as the client layer calls it: a
 * FlexSnapSIProtocolLayer made as AjaxServlet makes one, pointed at the test server. Every test
 * works on its own copies of the samples.
 */
public class ProtocolLayerTest {
    /**
     * Client instance id sent with nearly every request; the preferences check uses its own id,
     * "plt-prefs", so it reads back only what it saved.
     */
    private static final String CID = "plt";
    /**
     * Absolute server URL; get strips exactly this prefix to turn a URL built by the layer into
     * the path TestServer.get expects.
     */
    private static String base;
    /**
     * Shared by most tests, so any setter called on it carries into later tests;
     * saveAsAndSaveWithAnUploadedClientFile changes its client file directory this way.
     */
    private static FlexSnapSIProtocolLayer io;
    private static FlexSnapSIURLs urls;
    /**
     * Folder the server serves documents from; a file written here is addressed by its bare name
     * as a document id.
     */
    private static File docs;

    @BeforeClass
    public static void connect() throws Exception {
        base = TestServer.url();
        docs = TestServer.documents();
        io = new FlexSnapSIProtocolLayer(null, new AjaxConfig(), ProtocolLayerTest.class);
        // setURL must run before any call, since every request URL the layer builds starts from
        // it.
        io.setURL(base);
        // Builds URLs for actions the tests call through getRemoteXML or raw GETs rather than
        // through a layer method.
        urls = new FlexSnapSIURLs(new AjaxConfig());
        urls.setURL(base);
    }

    /** The folder is shared: other tests expect only the samples in it. */
    @AfterClass
    public static void removeCopies() {
        // The match uses contains, not startsWith, so it also removes outputs named from a copy:
        // "sendDocument-plt-send.tif", "published-plt-send.pdf", and sidecars such as
        // "plt-notes.tif.notes.xml". Client files under target are outside this folder and stay.
        for (File f : docs.listFiles())
            if (f.getName().contains("plt-"))
                f.delete();
    }

    private static String copy(String sample, String name) throws Exception {
        // REPLACE_EXISTING lets a rerun overwrite a copy left by an earlier run; the returned name
        // is then used as the document id.
        Files.copy(new File(docs, sample).toPath(), new File(docs, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return name;
    }

    private static DocumentModel model(String documentId) throws Exception {
        // The model is initialised for CID against the shared io, so anything it fetches comes
        // from the same server.
        DocumentModel dm = new DocumentModel(documentId);
        dm.initialize(CID, 0, io, true, true, true, true, null);
        return dm;
    }

    /** A GET of an absolute URL the client layer built. */
    private static byte[] get(String url) throws Exception {
        // The URL must begin with base; for example base + "/ResponseServer?action=keepAlive"
        // becomes "/ResponseServer?action=keepAlive".
        return TestServer.get(url.substring(base.length()));
    }

    private static Object readObject(byte[] reply) throws Exception {
        // Used where the server replies with a Java-serialized object, such as the "OK" string of
        // the session actions or an ActualAnnotationData array.
        return new ObjectInputStream(new ByteArrayInputStream(reply)).readObject();
    }

    /** A layer with one filled rectangle on page 0. */
    private static void addLayer(DocumentModel dm, String layerName) {
        // Registers the layer first, then looks it up by name, so the page entry below is tied to
        // the registered layer object.
        dm.getLayerManager().addNew(layerName, false, 80, dm);
        AnnotationLayerInfo layer = dm.getLayerManager().getLayer(layerName);
        FlexSnapSISnowAnn ann = new FlexSnapSISnowAnn();
        ann.ann_width = 850;
        ann.ann_height = 1100;
        ann.ann_fcs = new ANN_GRAPHIC_STRUCT();
        ann.ann_fcs.graphic_id = 1;
        // A rectangle from (100, 250) to (300, 350) on an 850 by 1100 page; the annotation test
        // reads back the right edge, 300.
        ann.ann_fcs.rc.left = 100;
        ann.ann_fcs.rc.top = 250;
        ann.ann_fcs.rc.right = 300;
        ann.ann_fcs.rc.bottom = 350;
        // Both the annotation and, below, the model are flagged as modified before the model is
        // handed to a save or send.
        ann.setModified(true);
        // The annotation goes on page 0 only; page 1 has none for this layer.
        dm.getPageData(0).addAnnotationPageForLayer(layer, new AnnotationPageLayer(ann));
        dm.setAnnotationsModified(true);
    }

    private static String layerNames(String doc) throws Exception {
        StringBuilder names = new StringBuilder();
        // Joins the layer ids with spaces and trims the result; no layers gives "" and one layer
        // gives just its id, e.g. "Mine".
        for (AnnotationLayerModelData m : io.getAnnotationLayerModels(doc, CID, 2, null))
            names.append(m.getAnnotationId()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void documentListPagesImageAndFullDocument() throws Exception {
        String doc = copy("sample.tif", "plt-pages.tif");
        // The copy must already appear in the server's document list under its file name.
        assertTrue(java.util.Arrays.asList(io.getAvailableDocumentIds(CID, null)).contains(doc));
        assertEquals(2, io.countPages(doc, CID, null));
        // Page 0 is requested; the reply also reports the total page count, which must match
        // countPages.
        ImageData page = io.getImageData(doc, CID, 0, 0, 1, null, null, true, null);
        assertEquals(2, page.getTotalPages());
        assertEquals(10, page.getImageType());
        assertTrue(page.getData().length > 0);
        byte[] pdf = io.getFullDocumentWithFormat(doc, CID, "pdf", null, null);
        // "%PDF" is the PDF file signature; ISO-8859-1 maps each byte to one char, so the first
        // four bytes compare as text.
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
    }

    /** A raw request, as nothing in the client layer asks for it. */
    @Test
    public void documentInfoAndItsMissingDocumentError() throws Exception {
        String doc = copy("sample.tif", "plt-info.tif");
        // Both the id and the display name of the copy are expected to be its file name.
        DocumentInfo[] info = DocumentInfo.createArrayFromXML(TestServer.getString("/ResponseServer?action=getDocumentInfo&clientInstanceId=" + CID + "&documentId=" + doc));
        assertEquals(1, info.length);
        assertEquals(doc, info[0].getDocumentId());
        assertEquals(doc, info[0].getDisplayName());
        String missing = TestServer.getString("/ResponseServer?action=getDocumentInfo&clientInstanceId=" + CID + "&documentId=plt-missing.tif");
        // A missing document comes back as an ErrorResponse whose message carries the id asked
        // for.
        assertEquals("Server Error: Document not found: plt-missing.tif", ErrorResponse.createFromXML(missing).getErrorMessage());
    }

    @Test
    public void searchAndTextOfThePdf() throws Exception {
        String doc = copy("sample.pdf", "plt-search.pdf");
        assertTrue(io.isDocumentSearchable(doc, CID, null));
        assertEquals(1, io.getSearchPageResult(doc, CID, 0, "fox", false, null).length);
        // With -1 for both range values, the search covers the whole document; "invoice" is
        // expected only on page index 1.
        MultipageSearchResult hits = io.getMultipageSearchResult("invoice", doc, CID, -1, -1, false, null);
        assertArrayEquals(new Integer[] {1}, hits.getPages());
        // Page 0 is expected to yield nine text rectangles.
        assertEquals(9, io.getTextRects(doc, CID, 0, null).length);
    }

    @Test
    public void thumbnails() throws Exception {
        String doc = copy("sample.tif", "plt-thumbs.tif");
        ThumbnailRequest request = new ThumbnailRequest();
        // Thumbnails are keyed by document and page, and are read back under the text key "<doc>
        // page <n>".
        request.addThumbnailKey(new ThumbnailKey(doc, 1));
        assertTrue(io.processThumbnailRequest(request, 100, CID, false, null).getThumbnailContents(doc + " page 1").length > 0);
        assertTrue(io.handleSingleThumbnailRequest(doc, 0, CID, 80, false, null).getThumbnailContents(doc + " page 0").length > 0);
        // The raw action returns bare image bytes; 0xFF 0xD8 is the JPEG start marker.
        byte[] jpeg = TestServer.get("/ResponseServer?action=getThumbnailImage&clientInstanceId=" + CID + "&pageIndex=0&thumbnailSize=60&documentId=" + doc);
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
    }

    @Test
    public void annotationLayerSavedReadRenamedAndDeleted() throws Exception {
        String doc = copy("sample.tif", "plt-ann.tif");
        DocumentModel dm = model(doc);
        addLayer(dm, "Mine");
        // Saves the layer added by addLayer, then confirms it through the layer list, the
        // single-page annotation and the serialized ActualAnnotationData form.
        io.saveAnnotations(dm, CID, null);
        assertEquals("Mine", layerNames(doc));
        FlexSnapSISnowAnn ann = io.getSinglePageAnnotation(CID, doc, "Mine", 0, null);
        assertEquals(1, ann.SANN_count_objects());
        assertEquals(300, ann.ann_fcs.rc.right);
        ActualAnnotationData[] dotNet = (ActualAnnotationData[]) readObject(TestServer.get("/ResponseServer?action=getAnnotationDotNet&clientInstanceId=" + CID + "&documentId=" + doc));
        // The serialized form carries the annotation as UTF-8 text holding the rectangle's right
        // edge.
        assertTrue(new String(dotNet[0].getData(), "UTF-8").contains("right=\"300\""));
        io.renameAnnotation(doc, "Mine", "Yours", CID, null);
        // A rename must replace the old id, not add a second layer, so the list is exactly
        // "Yours".
        assertEquals("Yours", layerNames(doc));
        io.deleteAnnotation(doc, "Yours", CID, null);
        assertEquals("", layerNames(doc));
    }

    @Test
    public void bookmarksSavedAndReadBack() throws Exception {
        String doc = copy("sample.tif", "plt-bookmarks.tif");
        DocumentModel dm = model(doc);
        // The bookmark goes on page index 1, and the server writes it as pagenumber="2", counting
        // pages from one.
        dm.getPageData(1).addBookmark("Second page");
        dm.setBookmarksModified(true);
        io.uploadBookmarks(dm, CID, null);
        assertTrue(io.getBookmarksXml(doc, CID, null).contains("<page pagenumber=\"2\"><bookmark name=\"Second page\">"));
    }

    @Test
    public void notesTemplatesAndPermission() throws Exception {
        String doc = copy("sample.tif", "plt-notes.tif");
        // The server reads notes from a file named after the document with ".notes.xml" appended,
        // and returns its content unchanged.
        Files.write(new File(docs, doc + ".notes.xml").toPath(), "<notes>seen</notes>".getBytes("UTF-8"));
        assertEquals("<notes>seen</notes>", io.getNotesXml(doc, CID, null));
        // Two note templates are expected, and the permission string PERM_DELETE.
        assertEquals(2, io.getNotesTemplates(doc, CID, null).size());
        assertEquals("PERM_DELETE", io.getNotesPermissionString(doc, CID, null));
    }

    /** The file handler has no users and groups; failures reach the client as API exceptions. */
    @Test
    public void errorsReachTheClientAsApiExceptions() throws Exception {
        String doc = copy("sample.tif", "plt-errors.tif");
        // Two permission actions the server's file content handler cannot serve.
        String[] urlsWithErrors = {urls.createPermissionsEntityNamesURL(CID, doc), urls.createPermissionsCurrentUserNameURL(CID, doc)};
        for (String url : urlsWithErrors) {
            try {
                // With the true flag, an error reply from the server is raised as
                // FlexSnapSIAPIException carrying the server's message.
                FlexSnapSIProtocolLayer.getRemoteXML(url, null, true);
                fail(url);
            } catch (FlexSnapSIAPIException e) {
                assertEquals("Server Error: Content Handler does not implement UsersAndGroupInterface", e.getMessage());
            }
        }
        try {
            // A missing document here reports "Page Not Found", unlike the "Document not found" of
            // getDocumentInfo.
            io.countPages("plt-missing.tif", CID, null);
            fail();
        } catch (FlexSnapSIAPIException e) {
            assertEquals("Server Error: Page Not Found", e.getMessage());
        }
    }

    @Test
    public void cachesPreferencesConfigurationAndEvents() throws Exception {
        assertEquals("OK", FlexSnapSIProtocolLayer.getRemoteXML(urls.createInvalidateSessionCacheURL(CID), null, true));
        assertEquals("OK", FlexSnapSIProtocolLayer.getRemoteXML(urls.createInvalidateAllCachesURL(), null, true));
        io.saveClientPreferences("<preferences><zoom>50</zoom></preferences>", "plt-prefs", null);
        // Checked with endsWith, so the stored preferences need only close the reply.
        assertTrue(TestServer.getString("/ResponseServer?action=getClientPreferences&clientInstanceId=plt-prefs").endsWith("<preferences><zoom>50</zoom></preferences>"));
        // An empty server configuration is expected.
        assertEquals(new Properties(), io.getServerConfigProperties(CID, null));
        Hashtable<String, String> event = new Hashtable<String, String>();
        event.put("EventType", "Highlight");
        // An event notification is answered with an empty body.
        assertEquals("", FlexSnapSIProtocolLayer.getRemoteXML(urls.createEventNotificationURL(CID, event), null, true));
    }

    @Test
    public void saveAsAndSaveWithAnUploadedClientFile() throws Exception {
        String doc = copy("sample.tif", "plt-save.tif");
        DocumentModel dm = model(doc);
        // Renaming the model before saveDocumentAs makes the server write a new document,
        // "plt-saved-as.tif", with the two sample pages.
        dm.setDocumentId("plt-saved-as.tif");
        dm.setModified(true);
        io.saveDocumentAs(dm, CID, null);
        assertEquals(2, io.countPages("plt-saved-as.tif", CID, null));

        // Client files live outside the documents folder, under target, so the layer has to upload
        // them on save.
        File clientFiles = new File("target/plt-client");
        clientFiles.mkdirs();
        Files.copy(new File(docs, "sample.tif").toPath(), new File(clientFiles, "plt-client.tif").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Sets the directory on the shared io, and it stays set for later tests.
        io.setClientFileDirectory(clientFiles.getPath());
        dm = model(doc);
        // Adds one client-file page, so the save should give 2 + 1 = 3 pages; the reply names the
        // document to reload.
        dm.addElement(new ClientFilePageData(1, "plt-client.tif"));
        dm.setModified(true);
        assertEquals(doc, io.saveDocumentModel(dm, CID, null).get("DOCUMENT_ID_TO_RELOAD"));
        assertEquals(3, io.countPages(doc, CID, null));
    }

    @Test
    public void sendPublishAndExport() throws Exception {
        String doc = copy("sample.tif", "plt-send.tif");
        DocumentModel dm = model(doc);
        addLayer(dm, "Burn");
        // Sending stores a document named "sendDocument-" + the id, here
        // "sendDocument-plt-send.tif", with both pages.
        assertNotNull(io.sendDocument(dm, CID, true, null, false, 100));
        assertEquals(2, io.countPages("sendDocument-" + doc, CID, null));
        // Publishing stores a PDF named "published-" + the base name, so "plt-send.tif" gives
        // "published-plt-send.pdf".
        assertNotNull(io.publishDocumentModel(model(doc), CID, "Approved", null));
        assertEquals(2, io.countPages("published-plt-send.pdf", CID, null));
        // The export asks for page index 1 only and expects a PDF back.
        assertEquals("%PDF", new String(io.getExportedDocument(CID, model(doc), 59, new int[] {1}, null), 0, 4, "ISO-8859-1"));

        String pdf = copy("sample.pdf", "plt-redact.pdf");
        // Redactions are published from a PDF copy, giving "published-plt-redact.pdf".
        assertNotNull(io.publishPDFRedactions(model(pdf), CID, null));
        assertEquals(2, io.countPages("published-plt-redact.pdf", CID, null));
    }

    @Test
    public void emailSendsTheDocumentAsAttachment() throws Exception {
        String doc = copy("sample.tif", "plt-mail.tif");
        int port;
        // Opening a socket on port 0 picks a free port; the socket is closed again so GreenMail
        // can bind it.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            port = s.getLocalPort();
        }
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
        mail.start();
        // The server sends mail on the port named by this system property, which stays set after
        // the test.
        System.setProperty("mail.smtp.port", String.valueOf(port));
        try {
            EmailProperties props = new EmailProperties("reader@localhost", "", "", "The document", "Attached.", "", "");
            assertNotNull(io.handleEmailDocument(model(doc), CID, props, false, null));
            MimeMessage[] received = mail.getReceivedMessages();
            assertEquals(1, received.length);
            assertEquals("The document", received[0].getSubject());
            // The sender address is not in EmailProperties, so it comes from the server's
            // configuration.
            assertEquals("viewer@localhost", received[0].getFrom()[0].toString());
            Multipart parts = (Multipart) received[0].getContent();
            // The second body part must be the attachment, named after the document.
            assertEquals(doc, parts.getBodyPart(1).getFileName());
            byte[] attachment = com.quanelix.common.utils.ClientServerIO.getBytes(parts.getBodyPart(1).getInputStream());
            // Writing the attachment back as a document and counting its pages proves the whole
            // file was sent.
            Files.write(new File(docs, "plt-mailed.tif").toPath(), attachment);
            assertEquals(2, io.countPages("plt-mailed.tif", CID, null));
        } finally {
            mail.stop();
        }
    }

    @Test
    public void sessionActionsAnswerOK() throws Exception {
        // Each session action replies with the serialized string "OK", even for a document name
        // that does not exist.
        assertEquals("OK", readObject(get(urls.createKeepAliveURL(CID))));
        assertEquals("OK", readObject(get(urls.createImageRemoveURL(CID, "plt-any.tif"))));
        assertEquals("OK", readObject(get(urls.createLogoffURL(CID))));
    }

    @Test
    public void aSaveOfChangedPagesLeavesNoTempFile() throws Exception {
        DocumentModel dm = model(copy("sample.tif", "plt-temp.tif"));
        dm.setModified(true);
        File tmp = new File("target/test-tmp");
        // target/test-tmp must exist, since File.list returns null for a missing folder.
        List<String> before = Arrays.asList(tmp.list());
        io.saveDocumentModel(dm, CID, null);
        for (String name : tmp.list())
            assertTrue(name, before.contains(name));
    }

    /** A client file the server received once is not taken for a later one that never reached it. */
    @Test
    public void saveWithAMissingClientFileFails() throws Exception {
        String doc = copy("sample.tif", "plt-stale.tif");
        File clientFile = new File("target/plt-stale/plt-stale-client.tif");
        clientFile.getParentFile().mkdirs();
        Files.copy(new File(docs, "sample.tif").toPath(), clientFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A separate layer, so the shared io keeps its own client file directory.
        FlexSnapSIProtocolLayer layer = new FlexSnapSIProtocolLayer(null, new AjaxConfig(), ProtocolLayerTest.class);
        layer.setURL(base);
        layer.setClientFileDirectory(clientFile.getParent());
        DocumentModel dm = model(doc);
        dm.addElement(new ClientFilePageData(1, clientFile.getName()));
        dm.setModified(true);
        // This first save uploads the client file, leaving the document at 3 pages.
        layer.saveDocumentModel(dm, CID, null);
        // Deleting the local file means the second save has nothing to upload, so it must fail and
        // not reuse what the server already holds.
        clientFile.delete();
        dm = model(doc);
        dm.addElement(new ClientFilePageData(1, clientFile.getName()));
        dm.setModified(true);
        try {
            layer.saveDocumentModel(dm, CID, null);
            fail();
        } catch (FlexSnapSIAPIException e) {
            // The failed save must leave the document as the first save left it, still 3 pages.
            assertEquals(3, io.countPages(doc, CID, null));
        }
    }

    /** Where no server answers, the layer answers as its methods promise: false, no text, or an error. */
    @Test
    public void aMissingServerGivesTheDocumentedAnswers() throws Exception {
        FlexSnapSIProtocolLayer layer = new FlexSnapSIProtocolLayer(null, new AjaxConfig(), ProtocolLayerTest.class);
        // A path under the server where nothing answers to the layer's requests.
        layer.setURL(base + "/plt-none");
        assertFalse(layer.isDocumentSearchable("sample.pdf", CID, null));
        assertEquals(0, layer.getTextRects("sample.pdf", CID, 0, null).length);
        try {
            // Unlike the two queries above, saving preferences has no fallback answer and must
            // raise the API exception.
            layer.saveClientPreferences("<preferences/>", CID, null);
            fail();
        } catch (FlexSnapSIAPIException expected) {
        }
    }

    /** A redaction layer the server keeps as DOC.redactions.xml is listed and read by the local retriever. */
    @Test
    public void theLocalRetrieverListsAndReadsTheRedactionLayer() throws Exception {
        String doc = copy("sample.tif", "plt-redactions.tif");
        DocumentModel dm = model(doc);
        addLayer(dm, DocumentModel.REDACTION_LAYER_NAME);
        io.saveAnnotations(dm, CID, null);
        // The server keeps the redaction layer in a file named after the document with
        // ".redactions.xml" appended.
        assertTrue(new File(docs, doc + ".redactions.xml").isFile());
        String fileId = "file://" + new File(docs, doc).getPath();
        assertEquals("[**Redactions**]", java.util.Arrays.toString(LocalAnnotationRetriever.getAnnotationIds(fileId)));
        AnnotationLayerModelData[] models = LocalAnnotationRetriever.getLocalAnnoationData(fileId, CID, 2);
        assertEquals(DocumentModel.REDACTION_LAYER_NAME, models[0].getAnnotationId());
    }
}
