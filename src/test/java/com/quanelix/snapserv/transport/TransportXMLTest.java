package com.quanelix.snapserv.transport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
        P8PermissionsRecord read = (P8PermissionsRecord) PermissionsRecord.createFromXML(record.toXML());
        assertEquals(record.toXML(), read.toXML());
    }

    @Test
    public void thumbnailResponseReadsBack() {
        ThumbnailResponse response = new ThumbnailResponse();
        response.addThumbnail("doc.pdf page 1", "Doc", new byte[] { 0, 1, 2, (byte) 255 });
        response.addThumbnail("doc.pdf page 2", "Doc", new byte[] { 9 });
        ThumbnailResponse read = ThumbnailResponse.createFromXML(response.toXML());
        assertEquals(2, read.size());
        assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, read.getThumbnailContents("doc.pdf page 1"));
        assertEquals("Doc", read.getThumbnailDisplayName("doc.pdf page 2"));
    }
}
