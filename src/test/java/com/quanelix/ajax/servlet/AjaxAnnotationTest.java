/*
 * Drives the annotation and save actions of /AjaxServlet through TestServer, one GET per call,
 * with values URL-encoded by ajax(). Each test first copies a sample to an annotest- name, so what
 * it writes never touches the shared samples. The helpers build the JSON or query that an action
 * takes and pick out the parts of the replies that the asserts check. Files a test creates, such
 * as .ann and .redactions.xml files next to the copies, are removed after each test.
 */
package com.quanelix.ajax.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import com.quanelix.TestServer;
import com.quanelix.common.utils.SnowURLEncoder;
import com.quanelix.snapserv.transport.pagedata.DocumentModel;
import com.quanelix.snapserv.transport.pagedata.ServerReferencePageData;

/**
 * The AJAX servlet's annotation and save actions over HTTP, as a browser client sends them, each
 * test on copies of its own (annotest-*) of the sample documents.
 */
public class AjaxAnnotationTest {

    /** One rectangle on page 0, in the annotation XML getAnnotationModel returns. */
    private static final String RECTANGLE = "<snowAnnotations><page number=\"0\" width=\"612\" height=\"792\"><annLayerID/>"
        + "<object type=\"3\" left=\"10\" top=\"20\" right=\"110\" bottom=\"120\" fred=\"255\" fgreen=\"0\" fblue=\"0\""
        + " bred=\"0\" bgreen=\"0\" bblue=\"0\" line_width=\"2\" font_height=\"0\"/></page></snowAnnotations>";

    /**
     * Matches with contains rather than startsWith, so layer files such as "annotest-save.tif.My
     * Layer.ann" go as well.
     */
    @After
    public void removeCopies() throws Exception {
        for (File f : TestServer.documents().listFiles())
            if (f.getName().contains("annotest-"))
                f.delete();
    }

    /**
     * Files.copy without REPLACE_EXISTING throws if the target exists. Each test therefore uses
     * its own name and relies on removeCopies.
     */
    private static String copy(String sample, String name) throws Exception {
        Files.copy(new File(TestServer.documents(), sample).toPath(), new File(TestServer.documents(), "annotest-" + name).toPath());
        return "annotest-" + name;
    }

    /**
     * params are name/value pairs. Only the values are encoded, so names must be plain, and an odd
     * count throws ArrayIndexOutOfBoundsException.
     */
    private static String ajax(String action, String... params) throws Exception {
        StringBuilder query = new StringBuilder("/AjaxServlet?action=" + action);
        for (int i = 0; i < params.length; i += 2)
            query.append('&').append(params[i]).append('=').append(SnowURLEncoder.encodeURIComponent(params[i + 1]));
        return TestServer.getString(query.toString());
    }

    private static String saveLayer(String doc, String layer) throws Exception {
        return saveLayer(doc, layer, false);
    }

    private static String saveLayer(String doc, String layer, boolean isRedaction) throws Exception {
        // One layer entry with the rectangle on page 0. pageCount 2 matches the two-page samples.
        JSONObject page = new JSONObject().put("layerName", layer).put("isRedaction", isRedaction).put("layerXML", RECTANGLE).put("pageNumber", 0);
        return ajax("saveAnnotationModel", "documentId", doc, "pageCount", "2", "modelJSON", new JSONArray().put(page).toString());
    }

    private static String annotations(String doc, String layer, int page) throws Exception {
        return ajax("getAnnotationModel", "documentId", doc, "annotationLayer", layer, "pageIndex", String.valueOf(page));
    }

    private static JSONObject model(String doc) throws Exception {
        return new JSONObject(ajax("getDocumentModel", "documentId", doc));
    }

    /**
     * Walks pageData[page].annotationHash[layer].annExists. A missing key throws JSONException,
     * which also fails the test.
     */
    private static boolean annExists(JSONObject model, int page, String layer) {
        return model.getJSONArray("pageData").getJSONObject(page).getJSONObject("annotationHash").getJSONObject(layer).getBoolean("annExists");
    }

    @Test
    public void saveAnnotationModelWritesALayerNamedWithSpaces() throws Exception {
        String doc = copy("sample.tif", "save.tif");
        assertEquals("{\"status\":\"OK\"}", saveLayer(doc, "My Layer"));
        // On disk the layer file keeps the raw name, space included: document name, ".", layer,
        // ".ann".
        assertTrue(new File(TestServer.documents(), doc + ".My Layer.ann").isFile());
        JSONObject model = model(doc);
        // The layer list gives the URL-encoded name as annotationId, while annotationHash below is
        // keyed by the raw name.
        assertEquals("My%20Layer", model.getJSONObject("layerManager").getJSONArray("layers").getJSONObject(0).getString("annotationId"));
        assertTrue(annExists(model, 0, "My Layer"));
        assertFalse(annExists(model, 1, "My Layer"));
    }

    @Test
    public void getAnnotationModelGivesEachPageOfTheLayerAndAnEmptyPageWithoutAnnotations() throws Exception {
        String doc = copy("sample.pdf", "get.pdf");
        saveLayer(doc, "Notes");
        String page0 = annotations(doc, "Notes", 0);
        // The saved XML had an empty annLayerID; the read-back fills it with the layer name.
        assertTrue(page0, page0.contains("<annLayerID>Notes</annLayerID><object") && page0.contains("right=\"110\""));
        String page1 = annotations(doc, "Notes", 1);
        // Page 1 was never saved, yet it still comes back as a page element numbered 1 with no
        // objects.
        assertTrue(page1, page1.contains("number=\"1\"") && page1.contains("<annLayerID>Notes</annLayerID></page>"));
    }

    @Test
    public void theRedactionLayerSavedAsARedactionReadsBack() throws Exception {
        String doc = copy("sample.pdf", "redactions.pdf");
        saveLayer(doc, DocumentModel.REDACTION_LAYER_NAME, true);
        JSONObject layer = model(doc).getJSONObject("layerManager").getJSONArray("layers").getJSONObject(0);
        assertEquals(DocumentModel.REDACTION_LAYER_NAME, layer.getString("annotationId"));
        assertTrue(layer.getBoolean("isRedaction"));
        assertTrue(annotations(doc, DocumentModel.REDACTION_LAYER_NAME, 0).contains("right=\"110\""));
    }

    @Test
    public void renameAnnotationLayerMovesTheLayer() throws Exception {
        String doc = copy("sample.pdf", "rename.pdf");
        saveLayer(doc, "Old Name");
        assertEquals("{\"status\":\"OK\"}", ajax("renameAnnotationLayer", "documentId", doc, "oldLayerName", "Old Name", "newLayerName", "New Name", "pageCount", "2"));
        assertFalse(new File(TestServer.documents(), doc + ".Old Name.ann").exists());
        assertTrue(annotations(doc, "New Name", 0).contains("right=\"110\""));
    }

    @Test
    public void deleteAnnotationLayerRemovesTheLayer() throws Exception {
        String doc = copy("sample.tif", "delete.tif");
        saveLayer(doc, "Gone Layer");
        assertEquals("{\"status\":\"OK\"}", ajax("deleteAnnotationLayer", "documentId", doc, "layerName", "Gone Layer", "pageCount", "2"));
        assertFalse(new File(TestServer.documents(), doc + ".Gone Layer.ann").exists());
        assertEquals(0, model(doc).getJSONObject("layerManager").getJSONArray("layers").length());
    }

    @Test
    public void deleteAnnotationLayerRemovesTheRedactionLayerKeptInTheRedactionsFile() throws Exception {
        String doc = copy("sample.tif", "deleteredactions.tif");
        // Saved without the redaction flag, the layer still lands in the .redactions.xml file, so
        // the layer name alone decides the file.
        saveLayer(doc, DocumentModel.REDACTION_LAYER_NAME);
        File redactions = new File(TestServer.documents(), doc + ".redactions.xml");
        assertTrue(redactions.isFile());
        assertEquals("{\"status\":\"OK\"}", ajax("deleteAnnotationLayer", "documentId", doc, "layerName", DocumentModel.REDACTION_LAYER_NAME, "pageCount", "2"));
        assertFalse(redactions.exists());
        assertEquals(0, model(doc).getJSONObject("layerManager").getJSONArray("layers").length());
    }

    @Test
    public void saveDocumentModelWritesThePagesInTheNewOrder() throws Exception {
        // Page 0 is portrait letter (612x792) and page 1 landscape (792x612), so after the pages
        // swap, the width of page 0 shows which order was written.
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage(PDRectangle.LETTER));
            pdf.addPage(new PDPage(new PDRectangle(792, 612)));
            pdf.save(new File(TestServer.documents(), "annotest-order.pdf"));
        }
        JSONObject model = model("annotest-order.pdf");
        JSONArray pages = model.getJSONArray("pageData");
        // put replaces pageData in the same model that getDocumentModel returned, with the two
        // entries reversed.
        model.put("pageData", new JSONArray().put(pages.get(1)).put(pages.get(0)));
        assertEquals("OK", new JSONObject(ajax("saveDocumentModel", "modelJSON", model.toString())).getString("status"));
        JSONObject first = new JSONObject(ajax("getImageInfo", "documentId", "annotest-order.pdf", "pageNumber", "0"));
        assertTrue(first.toString(), first.getInt("imageWidth") > first.getInt("imageHeight"));
    }

    @Test
    public void layersAndTheirObjectsSurviveSaveDocumentModel() throws Exception {
        String doc = copy("sample.tif", "keep.tif");
        saveLayer(doc, "Kept Layer");
        JSONObject model = model(doc);
        JSONArray pages = model.getJSONArray("pageData");
        model.put("pageData", new JSONArray().put(pages.get(1)).put(pages.get(0)));
        ajax("saveDocumentModel", "modelJSON", model.toString());
        // After the reorder, the rectangle has moved with its page from index 0 to index 1, and
        // index 0 has no objects.
        assertTrue(annotations(doc, "Kept Layer", 1).contains("right=\"110\""));
        assertFalse(annotations(doc, "Kept Layer", 0).contains("<object"));
    }

    @Test
    public void sendDocumentHandsTheDocumentToTheHandler() throws Exception {
        String doc = copy("sample.pdf", "send.pdf");
        assertEquals("{\"status\":\"OK\"}", ajax("sendDocument", "documentId", doc, "pageCount", "2", "withAnnotations", "false"));
        // The test expects the handler to leave a non-empty file named "sendDocument-" plus the
        // document name in the documents folder.
        assertTrue(new File(TestServer.documents(), "sendDocument-" + doc).length() > 0);
    }

    @Test
    public void eventNotificationReachesTheHandler() throws Exception {
        assertEquals("{\"status\":\"OK\"}", ajax("eventNotification", "clientInstanceId", "client 1", "documentId", "sample.pdf", "event", "page viewed"));
    }

    @Test
    public void aMissingDocumentGivesTheJSONErrorBody() throws Exception {
        // A model built in code for a file that does not exist, serialised with toJSON the way a
        // client would send it.
        DocumentModel missing = new DocumentModel("annotest-missing.pdf");
        missing.add(new ServerReferencePageData(0, "annotest-missing.pdf", null));
        for (String reply : new String[] {
                ajax("sendDocument", "documentId", "annotest-missing.pdf", "pageCount", "1"),
                ajax("saveDocumentModel", "modelJSON", missing.toJSON()) }) {
            JSONObject json = new JSONObject(reply);
            assertEquals("ERROR", json.getString("status"));
            // exceptionMessage arrives URL-encoded and is decoded before the text is searched.
            assertTrue(SnowURLEncoder.decodeURIComponent(json.getString("exceptionMessage")).contains("not found"));
        }
    }

    @Test
    public void anAnnotationModelThatDoesNotParseIsAnError() throws Exception {
        // The JSON is cut off before its closing brackets; the reply must still be a JSON body
        // with status ERROR.
        String reply = ajax("saveAnnotationModel", "documentId", "sample.pdf", "pageCount", "2", "modelJSON", "[{\"layerName\":\"My Layer\"");
        assertEquals("ERROR", new JSONObject(reply).getString("status"));
    }
}
