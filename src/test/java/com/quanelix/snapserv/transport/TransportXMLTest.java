/*
 * Round-trips transport objects through their XML forms: each test builds an object, writes it
 * with toXML, reads it back with the matching createFromXML and compares fields or the XML. Values
 * with &, < and > check that markup characters survive, and byte arrays check the binary content.
 * The last test also checks that FlexSnapSISnowAnn.createFromXML returns null for a data element
 * holding a serialized object of another class, and never runs that object's readObject, which
 * ReadRecorder's static flag records.
 */
package com.quanelix.snapserv.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.junit.Test;

public class TransportXMLTest {

    @Test
    public void usersAndGroupsReadBack() {
        UsersAndGroups read = UsersAndGroups.createFromXML(
            new UsersAndGroups(new String[] { "Jack", "Joe" }, new String[] { "Scrubs" }).toXML());
        assertArrayEquals(new String[] { "Jack", "Joe" }, read.getUserNames());
        assertArrayEquals(new String[] { "Scrubs" }, read.getGroupNames());
    }

    @Test
    public void permissionsRecordReadsBack() {
        P8PermissionsRecord record = new P8PermissionsRecord("Test Entity", true, false, true, false);
        // Read through the base class; the cast checks the P8 subclass comes back, and the two are
        // compared by their XML.
        P8PermissionsRecord read = (P8PermissionsRecord) PermissionsRecord.createFromXML(record.toXML());
        assertEquals(record.toXML(), read.toXML());
    }

    @Test
    public void thumbnailResponseReadsBack() {
        ThumbnailResponse response = new ThumbnailResponse();
        // Includes byte 255, stored as -1, so the full byte range must survive the encoding.
        response.addThumbnail("doc.pdf page 1", "Doc", new byte[] { 0, 1, 2, (byte) 255 });
        response.addThumbnail("doc.pdf page 2", "Doc", new byte[] { 9 });
        ThumbnailResponse read = ThumbnailResponse.createFromXML(response.toXML());
        assertEquals(2, read.size());
        assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, read.getThumbnailContents("doc.pdf page 1"));
        assertEquals("Doc", read.getThumbnailDisplayName("doc.pdf page 2"));
    }

    @Test
    public void imageDataNamesWithMarkupReadBack() throws Exception {
        ImageData data = new ImageData();
        data.setObjectId("a&b.tif");
        data.setDocumentName("Q1 <draft> & notes.tif");
        data.setData(new byte[] { 1, 2 });
        ImageData read = ImageData.createFromXMLInputStream(new ByteArrayInputStream(data.toXML().getBytes("UTF-8")));
        assertEquals("a&b.tif", read.getObjectId());
        assertEquals("Q1 <draft> & notes.tif", read.getDocumentName());
        assertArrayEquals(new byte[] { 1, 2 }, read.getData());
    }

    @Test
    public void annotationDataReadsBackWithNameAndImageObjectId() {
        ActualAnnotationData data = new ActualAnnotationData();
        data.setAnnotationId("Layer 1");
        data.setNew(true);
        data.setImageDocumentId("sample.tif");
        data.setImageObjectId("obj 7");
        data.setData(new byte[] { 1, 2 });
        // Inserts a name element before every "<data>", so the display name can only come from
        // that element.
        ActualAnnotationData read = ActualAnnotationData.createAADFromXML(data.toXML().replace("<data>", "<name>Review</name><data>"));
        assertEquals("Layer 1", read.getAnnotationId());
        assertTrue(read.isNew());
        assertEquals("obj 7", read.getImageObjectId());
        assertEquals("Review", read.getDisplayName());
        assertArrayEquals(new byte[] { 1, 2 }, read.getData());
    }

    /** Records whether an instance was ever deserialized. */
    static class ReadRecorder implements Serializable {
        /**
         * Static, so the flag outlives the instance; it starts false and only readObject sets it.
         */
        static boolean read;

        /**
         * Java serialization calls this private hook on each deserialized instance;
         * defaultReadObject restores the fields before the flag is set.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            read = true;
        }
    }

    @Test
    public void annotationXMLReadsAnnotationsOnly() throws Exception {
        FlexSnapSISnowAnn ann = new FlexSnapSISnowAnn(612, 792);
        // Loads one object with a right edge of 110 from page 0 of the snowAnnotations XML.
        ann.SANN_read_ann(new DataInputStream(new ByteArrayInputStream(("<snowAnnotations><page number=\"0\" width=\"612\" height=\"792\">"
            + "<object type=\"7\" left=\"10\" top=\"20\" right=\"110\" bottom=\"120\" points=\"10 20 110 120\"/></page></snowAnnotations>").getBytes("UTF-8"))), 0);
        ann.setVisibilityFlags(new boolean[20]);
        FlexSnapSISnowAnn read = FlexSnapSISnowAnn.createFromXML(ann.toXML());
        // The first object must keep its right edge, 110, through toXML and createFromXML.
        assertEquals(110, read.SANN_get_object_info(0).rc.right);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(new ReadRecorder());
        out.close();
        // Wraps a serialized ReadRecorder, Base64-encoded, in an otherwise well-formed
        // FlexSnapSISnowAnn element.
        String xml = "<FlexSnapSISnowAnn><data>" + Base64Processor.encode(bytes.toByteArray())
            + "</data><rotated>0</rotated><flipx>false</flipx><flipy>false</flipy></FlexSnapSISnowAnn>";
        assertNull(FlexSnapSISnowAnn.createFromXML(xml));
        assertFalse(ReadRecorder.read);
    }
}
