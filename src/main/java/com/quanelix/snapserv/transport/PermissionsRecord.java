/*
 * Base for permission records that are keyed by getKey. createFromXML reads the factory class name
 * from the record's XML and hands the whole string to that factory to parse.
 */
package com.quanelix.snapserv.transport;

import Snow.SnowXMLParser;
import Snow.XMLNode;

import java.io.Serializable;

import org.json.JSONObject;

public abstract class PermissionsRecord implements Serializable
{
    public abstract Object getKey();

    public static PermissionsRecord createFromXML(String xml)
    {
        try
        {
            XMLNode node = SnowXMLParser.getSingleNode(xml, "PermissionsRecord");
            String className = (String) node.getAtttrbutes().get("class"); // this comes back as
            // "com.etc"
            className = className.replaceAll("\"", ""); // get rid of quotes
            PermissionsFactory factory = PermissionsFactory.getFactory(className);
            // An unknown or unsuitable class name makes getFactory return null, and the call then
            // throws; the catch below turns that into a null result.
            PermissionsRecord record = factory.createRecordFromXML(xml);

            return record;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public PermissionsRecord createRecordFromXML(String xml)
    {
        return null;
    }

    /**
     * Subclasses override this and toJSON; the base versions return null.
     */
    public String toXML()
    {
        return null;
    }

    public JSONObject toJSON()
    {
        return null;
    }

    /**
     * Round trip check: writes a P8PermissionsRecord to XML, parses it back through its factory
     * and prints the result's XML.
     */
    public static void main(String[] args)
    {
        P8PermissionsRecord record = new P8PermissionsRecord("Test Entity", false, false, true, true);
        String xml = record.toXML();
        PermissionsRecord record2 = PermissionsRecord.createFromXML(xml);
        System.out.println(record2.toXML());
    }
}
