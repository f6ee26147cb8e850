package com.quanelix.common.transport;

import Snow.SnowXMLParser;
import Snow.XMLNode;

import com.quanelix.common.utils.SnowURLEncoder;

import java.io.Serializable;
import java.util.Objects;
import java.util.Vector;

/**
 * A document's id and the name shown for it. Two entries are equal when their ids are.
 */
public class DocumentInfo implements Serializable, XMLEncodable {

    private String documentId;
    private String displayName;

    public DocumentInfo(String documentId, String displayName) {
        this.documentId = documentId;
        this.displayName = displayName;
    }

    public String getDocumentId() {
        return documentId;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * The values are URL-encoded, so any text survives the XML.
     */
    public String toXML() {
        return "<DocumentInfo><documentId>" + SnowURLEncoder.encodeURIComponent(documentId)
            + "</documentId><displayName>" + SnowURLEncoder.encodeURIComponent(displayName)
            + "</displayName></DocumentInfo>\n";
    }

    /**
     * Reads the DocumentInfo elements of the XML, as toXML writes them, in order.
     */
    public static DocumentInfo[] createArrayFromXML(String xml) {
        Vector nodes = SnowXMLParser.getXMLTagValue(xml, "DocumentInfo");
        DocumentInfo[] infos = new DocumentInfo[nodes.size()];
        for (int i = 0; i < infos.length; i++) {
            String nodeXML = ((XMLNode) nodes.elementAt(i)).getChildXML();
            infos[i] = new DocumentInfo(
                SnowURLEncoder.decodeURIComponent(SnowXMLParser.getSingleValue(nodeXML, "documentId")),
                SnowURLEncoder.decodeURIComponent(SnowXMLParser.getSingleValue(nodeXML, "displayName")));
        }
        return infos;
    }

    public boolean equals(Object other) {
        return other instanceof DocumentInfo && Objects.equals(documentId, ((DocumentInfo) other).documentId);
    }

    public int hashCode() {
        return Objects.hashCode(documentId);
    }
}
