/*
 * Checks that DocumentModel's XML and JSON forms read back what they wrote, and covers edge cases
 * in annotations, bookmarks and local pages. model() builds the shared fixture: a display name and
 * document ids with spaces, &, <, > and %, one layer with an owner, a date and a permissions
 * record, and two server-reference pages. assertReadBack checks those fields on a model read back
 * from either form.
 */
package com.quanelix.snapserv.transport.pagedata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.ContentServerRetrievalInterface;

import java.awt.Dimension;
import java.lang.reflect.Proxy;
import java.util.Date;

import org.junit.Test;

/** DocumentModel's XML and JSON forms read back what they wrote. */
public class DocumentModelTest {

    private static DocumentModel model() {
        DocumentModel model = new DocumentModel("a b&c.pdf");
        model.setDisplayName("Report <draft> & notes");
        AnnotationLayerInfo layer = new AnnotationLayerInfo("My Layer", "", false, "Jo Smith", new Date(0), true, true, 60);
        layer.addPermissionsRecord("Group One", true, false, true, true);
        model.getLayerManager().addLayer(layer);
        // The first argument is the page index in the referenced document: page 0 of the model
        // points to index 1 of "a b&c.pdf" and page 1 to index 0 of "other 100%.tif".
        model.add(new ServerReferencePageData(1, "a b&c.pdf", null));
        model.add(new ServerReferencePageData(0, "other 100%.tif", null));
        return model;
    }

    private static void assertReadBack(DocumentModel read) {
        assertEquals("Report <draft> & notes", read.getDisplayName());
        AnnotationLayerInfo layer = read.getLayer(0);
        assertEquals("My Layer", layer.getAnnotationId());
        assertEquals("Jo Smith", layer.getOwner());
        // new Date(0) is the epoch, so the date must come back to the millisecond.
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
        // Writing the read model again must give the same text, so nothing is lost or reordered.
        assertEquals(xml, read.toXML());
    }

    @Test
    public void jsonReadsBack() {
        String json = model().toJSON();
        DocumentModel read = DocumentModel.createFromJSON(json);
        assertReadBack(read);
        assertEquals(json, read.toJSON());
    }

    @Test
    public void unreadablePageFailsTheXMLRead() {
        // Only the second page has index 0; a non-numeric index must make the whole read return
        // null.
        assertNull(DocumentModel.createFromXML(model().toXML().replace("<pageIndex>0</pageIndex>", "<pageIndex>first</pageIndex>")));
    }

    @Test
    public void missingAnnotationOnRotatedPageIsCreatedTurned() {
        DocumentModel model = model();
        model.getPageData(0).addAnnotationPageForLayer(model.getLayer(0),
            new AnnotationPageLayer("a b&c.pdf", "My Layer", 1, new SimpleAnnotationPresence(false)));
        model.getLayerManager().setSelected(0);
        // The page has no annotation for the layer, so one is created; with rotation 90 the 800 by
        // 600 size is turned to 600 wide and 800 high.
        FlexSnapSISnowAnn ann = (FlexSnapSISnowAnn) model.getSelectedAnnotation(true, "My Layer", 0, new Dimension(800, 600), 90);
        assertEquals(600, ann.ann_width);
        assertEquals(800, ann.ann_height);
    }

    @Test
    public void annotationTheServerLacksStaysUnset() {
        ContentServerRetrievalInterface retriever = (ContentServerRetrievalInterface) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] { ContentServerRetrievalInterface.class }, (proxy, method, args) -> null);
        AnnotationPageLayer apl = new AnnotationPageLayer("a b&c.pdf", "My Layer", 0, new SimpleAnnotationPresence(true));
        // The presence says an annotation exists, yet with nothing returned the result stays null.
        assertNull(apl.getActualAnn("client", retriever, null));
    }

    @Test
    public void bookmarkAddsToANewPage() {
        // An anonymous subclass with no overrides, so only BookmarkPageData's own code runs on a
        // fresh page.
        BookmarkPageData page = new BookmarkPageData() {};
        page.addBookmark("Intro");
        assertEquals("Intro", page.getBookmarkNames().get(0));
    }

    @Test
    public void unreadableLocalPagesAreReported() {
        String[] files = { "sample.tif", "sample.pdf" };
        for (String file : files) {
            try {
                // Page 5 lies past the samples' pages; both page types must raise
                // FlexSnapSIAPIException for the TIFF and the PDF alike.
                new LocalFilePageData(5, "documents/" + file).getPageContent(null, null, 1, 100);
                fail(file);
            } catch (FlexSnapSIAPIException e) {
                // the page does not exist
            }
            try {
                new ClientFilePageData(5, file).getClientFileContent("documents", 5, file);
                fail(file);
            } catch (FlexSnapSIAPIException e) {
                // the page does not exist
            }
        }
    }
}
