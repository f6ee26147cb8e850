package com.quanelix.snapserv.transport.pagedata;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

/** DocumentModel's XML and JSON forms read back what they wrote. */
public class DocumentModelTest {

    private static DocumentModel model() {
        DocumentModel model = new DocumentModel("a b&c.pdf");
        AnnotationLayerInfo layer = new AnnotationLayerInfo("My Layer", "", false, "Jo Smith", new Date(0), true, true, 60);
        layer.addPermissionsRecord("Group One", true, false, true, true);
        model.getLayerManager().addLayer(layer);
        model.add(new ServerReferencePageData(1, "a b&c.pdf", null));
        model.add(new ServerReferencePageData(0, "other 100%.tif", null));
        return model;
    }

    private static void assertReadBack(DocumentModel read) {
        AnnotationLayerInfo layer = read.getLayer(0);
        assertEquals("My Layer", layer.getAnnotationId());
        assertEquals("Jo Smith", layer.getOwner());
        assertEquals(new Date(0), layer.getCreatedDate());
        assertEquals("Group One", layer.getPermissionsRecord("Group One").getEntityName());
        ServerReferencePageData page = (ServerReferencePageData) read.getPageData(1);
        assertEquals("other 100%.tif", page.getDocumentId());
        assertEquals(0, page.getPageIndex());
    }

    @Test
    public void xmlReadsBack() {
        String xml = model().toXML();
        DocumentModel read = DocumentModel.createFromXML(xml);
        assertReadBack(read);
        assertEquals(xml, read.toXML());
    }

    @Test
    public void jsonReadsBack() {
        String json = model().toJSON();
        DocumentModel read = DocumentModel.createFromJSON(json);
        assertReadBack(read);
        assertEquals(json, read.toJSON());
    }
}
