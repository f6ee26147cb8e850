/*
 * Keeps permission records in a Hashtable keyed by each record's own key, and converts the whole
 * set to and from XML text, DOM elements and JSON. Every reader takes a record's "class" name and
 * asks PermissionsFactory for the matching factory, which builds the record, so this class never
 * parses record fields itself. The writers join each record's own XML or JSON output inside a
 * permissionsEntities wrapper. The XML readers look for PermissionsRecord tags, and the JSON
 * reader expects the permissionsEntities array that toJSON writes.
 */
package com.quanelix.snapserv.transport.pagedata;

import Snow.SnowXMLParser;
import Snow.XMLNode;

import com.quanelix.common.transport.XMLEncodable;
import com.quanelix.snapserv.transport.P8PermissionsRecord;
import com.quanelix.snapserv.transport.PermissionsFactory;
import com.quanelix.snapserv.transport.PermissionsRecord;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * From a specific security credential, the permissions for this user to: print,
 * annotate, and output the document. This holds the value of the HashTable for
 * an actual security credential. This should hold the 'security credential key',
 * and its associated PermissionsRecord.
 *
 */
public class PermissionsEntities extends Hashtable implements XMLEncodable {

    public PermissionsEntities() {
    }

    /**
     * Records appear in Hashtable iteration order, which is not insertion order, so consumers must
     * not rely on their position.
     */
    public String toXML() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("<permissionsEntities>\n");
        Iterator iter = this.values().iterator();
        while (iter.hasNext()) {
            PermissionsRecord record = (PermissionsRecord) iter.next();
            sbuf.append(record.toXML());
        }
        sbuf.append("</permissionsEntities>\n");
        return sbuf.toString();
    }

    /**
     * Builds {"permissionsEntities": [record JSON, ...]}. With no records the array is empty
     * rather than absent, so createFromJSON still finds it.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JSONArray permArray = new JSONArray();
        Iterator iter = this.values().iterator();
        while (iter.hasNext()) {
            PermissionsRecord record = (PermissionsRecord) iter.next();
            permArray.put(record.toJSON());
        }
        try {
            json.put("permissionsEntities", permArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     *
     * @param element  XML element containing information to define a PermissionRecord.
     */
    public static PermissionsEntities createFromElement(Element element) {
        // Unlike the other readers, this one catches nothing, so any exception from the factory
        // lookup or from record parsing reaches the caller.
        PermissionsEntities entity = new PermissionsEntities();
        // getElementsByTagName searches all descendants, so it collects PermissionsRecord elements
        // at any depth, in document order.
        NodeList records = element.getElementsByTagName("PermissionsRecord");
        for (int x = 0; x < records.getLength(); x++) {
            Element n = (Element) records.item(x);
            String recordClass = n.getAttribute("class");
            // Quote characters are stripped from the class attribute before the factory lookup;
            // for example, an attribute value that contains "X" with its quote marks becomes X.
            recordClass = recordClass.replaceAll("\"", "");
            PermissionsFactory factory = PermissionsFactory.getFactory(recordClass);
            PermissionsRecord record = factory.createRecordFromElement(n);
            // Records that share a key overwrite one another, so the last one in document order
            // wins. A null key would make Hashtable.put throw NullPointerException.
            entity.put(record.getKey(), record);
        }
        return entity;
    }


    public static PermissionsEntities createFromXML(String xml) {
        // A failure while reading any record is printed and the method returns null, discarding
        // the records already read, so callers must check for null.
        try {
            PermissionsEntities retVal = new PermissionsEntities();

            Vector vRecords = SnowXMLParser.getXMLTagValue(xml, "PermissionsRecord");

            for (int recordIndex = 0; recordIndex < vRecords.size(); recordIndex++) {
                XMLNode recordNode = (XMLNode) vRecords.elementAt(recordIndex);
                String recordClass = (String) recordNode.getAtttrbutes().get("class");
                recordClass = recordClass.replaceAll("\"", "");
                PermissionsFactory factory = PermissionsFactory.getFactory(recordClass);
                String recordXML = recordNode.getChildXML();
                PermissionsRecord record = factory.createRecordFromXML(recordXML);
                retVal.put(record.getKey(), record);
            }
            return retVal;


        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static PermissionsEntities createFromJSON(JSONObject json) {
        PermissionsEntities retVal = new PermissionsEntities();
        // A JSONException, such as a missing permissionsEntities array or a record without a class
        // string, is printed and the records added so far are returned. The result can be partial
        // or empty but is not null.
        try {
            JSONArray records = json.getJSONArray("permissionsEntities");
            for (int x = 0; x < records.length(); x++) {
                JSONObject jsonRecord = records.getJSONObject(x);
                // Unlike the XML readers, this reader uses the class name as it is, without
                // stripping quotes.
                String recordClass = jsonRecord.getString("class");
                PermissionsFactory factory = PermissionsFactory.getFactory(recordClass);
                PermissionsRecord record = factory.createRecordFromJSON(jsonRecord);
                retVal.put(record.getKey(), record);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return retVal;
    }

    /**
     * Round-trip check: three records with distinct keys are written to XML, read back through
     * createFromXML and printed again, so the output should list the same three records.
     */
    public static void main(String args[]) {
        PermissionsEntities entities = new PermissionsEntities();
        PermissionsRecord record1 = new P8PermissionsRecord("Test 1", false, true, false, false);
        PermissionsRecord record2 = new P8PermissionsRecord("Test Two", false, false, false, true);
        PermissionsRecord record3 = new P8PermissionsRecord("Test 3", true, false, false, true);

        entities.put(record1.getKey(), record1);
        entities.put(record2.getKey(), record2);
        entities.put(record3.getKey(), record3);

        String xml1 = entities.toXML();
        PermissionsEntities readEntities = createFromXML(xml1);


        System.out.println(readEntities.toXML());
    }
}
