/*
 * Round-trips a PermissionsEntities map of two P8 permission records through toXML and
 * createFromXML, checking the key sets and each record's XML match.
 */
package com.quanelix.snapserv.transport.pagedata;

import static org.junit.Assert.assertEquals;

import com.quanelix.snapserv.transport.P8PermissionsRecord;
import com.quanelix.snapserv.transport.PermissionsRecord;

import org.junit.Test;

public class PermissionsEntitiesTest {

    @Test
    public void xmlReadsBack() {
        PermissionsEntities entities = new PermissionsEntities();
        PermissionsRecord[] records = {
            new P8PermissionsRecord("Test 1", false, true, false, false),
            new P8PermissionsRecord("Test Two", true, false, false, true) };
        for (PermissionsRecord record : records) {
            // Keyed by each record's own key, so lookups after the read use the same keys.
            entities.put(record.getKey(), record);
        }
        PermissionsEntities read = PermissionsEntities.createFromXML(entities.toXML());
        assertEquals(entities.keySet(), read.keySet());
        for (PermissionsRecord record : records) {
            // Compared by XML, so every flag of each record must survive the round trip.
            assertEquals(record.toXML(), ((PermissionsRecord) read.get(record.getKey())).toXML());
        }
    }
}
