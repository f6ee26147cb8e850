/*
 * Runs the AJAX actions through /AjaxServletHTTP, which the server's config points back at the
 * same server. Each test works on its own ajh- copy of sample.tif. The results are checked against
 * what the direct /AjaxServlet gives. A layer is saved by POSTing a form body, then read back or
 * burned into an export with GET queries. The copies and their layer files stay until the whole
 * class has run.
 */
package com.quanelix.ajax.servlet;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

import com.quanelix.TestServer;

import Snow.ANN_GRAPHIC_STRUCT;
import Snow.SnowAnn;
import Snow.SnowXMLWriter;

/** AjaxServletHTTP: the AJAX actions through FlexSnapSIProtocolLayer, against ResponseServer and RequestServer. */
public class AjaxServletHTTPTest {

    /** The folder is shared: other tests expect only the samples in it. */
    @AfterClass
    public static void removeCopies() throws Exception {
        // startsWith also catches the layer files, since they begin with the copy's name, for
        // example "ajh-ann.tif.Ajax.ann".
        for (File f : TestServer.documents().listFiles())
            if (f.getName().startsWith("ajh-"))
                f.delete();
    }

    private static String copy(String name) throws Exception {
        File docs = TestServer.documents();
        // REPLACE_EXISTING lets the copy succeed even if a file of that name is still there, as
        // files are only removed after the class.
        Files.copy(new File(docs, "sample.tif").toPath(), new File(docs, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        return name;
    }

    @Test
    public void documentListAndImage() throws Exception {
        String doc = copy("ajh-image.tif");
        JSONArray list = new JSONObject(TestServer.getString("/AjaxServletHTTP?action=getDocumentList")).getJSONArray("documentList");
        assertTrue(list.toList().contains(doc));
        // pageNumber=1 is the second page. At zoom 100 the reply fills the 425x550 client area,
        // which is half the 850x1100 page.
        byte[] png = TestServer.get("/AjaxServletHTTP?action=getImage&documentId=" + doc + "&pageNumber=1&pageCount=2&zoomPercent=100&clientWidth=425&clientHeight=550");
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(425, image.getWidth());
        assertEquals(550, image.getHeight());
    }

    /** Saves a layer with one rectangle on page 0 through AjaxServletHTTP. */
    private static void saveLayer(String doc, String layerName) throws Exception {
        // Builds the annotation XML with the Snow classes: a page of the sample's 850x1100 size
        // with one rectangle whose right edge, 400, the read-back test looks for.
        SnowAnn ann = new SnowAnn(850, 1100);
        ann.ann_fcs = new ANN_GRAPHIC_STRUCT();
        ann.ann_fcs.graphic_id = 1;
        ann.ann_fcs.rc.left = 100;
        ann.ann_fcs.rc.top = 800;
        ann.ann_fcs.rc.right = 400;
        ann.ann_fcs.rc.bottom = 1000;
        SnowXMLWriter xml = ann.SANN_write_ann_xml_document(ann.SANN_write_ann_xml_page(null));
        JSONObject layer = new JSONObject().put("layerName", layerName).put("isRedaction", false).put("layerXML", xml.toString()).put("pageNumber", 0);
        // Only modelJSON needs encoding; the other values are plain ASCII without reserved
        // characters.
        String form = "action=saveAnnotationModel&clientInstanceId=ajh&pageCount=2&documentId=" + doc
                + "&modelJSON=" + URLEncoder.encode(new JSONArray().put(layer).toString(), "UTF-8");
        assertEquals("{\"status\":\"OK\"}", new String(TestServer.send("/AjaxServletHTTP", form.getBytes("UTF-8")), "UTF-8"));
    }

    @Test
    public void annotationLayerSavedAndReadBack() throws Exception {
        String doc = copy("ajh-ann.tif");
        saveLayer(doc, "Ajax");
        // The save went as a POST body and this read is a GET query; the servlet takes the
        // parameters either way.
        String back = TestServer.getString("/AjaxServletHTTP?action=getAnnotationModel&clientInstanceId=ajh&annotationLayer=Ajax&pageIndex=0&documentId=" + doc);
        assertTrue(back, back.contains("<annLayerID>Ajax</annLayerID>"));
        assertTrue(back, back.contains("right=\"400\""));
    }

    @Test
    public void exportBurnsTheLayerInAsTheIntegratedServletDoes() throws Exception {
        String doc = copy("ajh-export.tif");
        saveLayer(doc, "Burn");
        String query = "?action=exportDocument&clientInstanceId=ajh&saveFormat=TIFF&documentId=" + doc;
        byte[] plain = TestServer.get("/AjaxServletHTTP" + query);
        byte[] burnt = TestServer.get("/AjaxServletHTTP" + query + "&burnLayer=Burn");
        // Burning the layer must change the exported bytes.
        assertFalse(Arrays.equals(plain, burnt));
        // The two servlets must give byte-identical output for the same query.
        assertArrayEquals(TestServer.get("/AjaxServlet" + query + "&burnLayer=Burn"), burnt);
    }
}
