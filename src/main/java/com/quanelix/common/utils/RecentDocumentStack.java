/*
 * Keeps a most-recent-first list of DocumentInfo entries capped at maxSize, and converts it to and
 * from XML wrapped in a RecentDocuments element. addDocument moves an entry to the front and trims
 * the tail. readFromXML fills the list in stored order, without removing duplicates or trimming.
 */
package com.quanelix.common.utils;

import Snow.SnowXMLParser;

import com.quanelix.common.transport.DocumentInfo;
import com.quanelix.common.transport.XMLEncodable;

import java.util.Vector;

public class RecentDocumentStack extends Vector implements XMLEncodable {

    /**
     * The cap is applied only inside addDocument, so setMaxCount and readFromXML can leave extra
     * entries until the next add.
     */
    private int maxSize;
    private static final int DEFAULT_SIZE = 10;

    public RecentDocumentStack(int maxSize) {
        // This sets only the Vector's initial capacity. The list is limited by maxSize.
        super(maxSize);
        this.maxSize = maxSize;
    }

    public RecentDocumentStack() {
        this(DEFAULT_SIZE);
    }


    public void setMaxCount(int pMaxSize) {
        this.maxSize = pMaxSize;
    }


    public void addDocument(DocumentInfo documentInfo) {
        removeExistingEntry(documentInfo);
        insertElementAt(documentInfo, 0);

        // Trims the tail. With maxSize 10 and 11 entries after the insert, index 10 is removed
        // once.
        while (size() > maxSize) {
            removeElementAt(maxSize);
        }
        listStack();
    }

    private void listStack() {
        for (int vIndex = 0; vIndex < this.size(); vIndex++) {
            DocumentInfo existingInfo = (DocumentInfo) elementAt(vIndex);

        }
    }

    private void removeExistingEntry(DocumentInfo documentInfo) {
        for (int vIndex = 0; vIndex < this.size(); vIndex++) {
            DocumentInfo existingInfo = (DocumentInfo) elementAt(vIndex);
            if (existingInfo.equals(documentInfo)) {
                removeElement(existingInfo);
            }
        }
    }

    /**
     * On any parse failure the stack trace is printed and the entries added so far, possibly none,
     * are returned.
     */
    public static RecentDocumentStack readFromXML(String xml) {
        RecentDocumentStack retVal = new RecentDocumentStack();
        try {
            String subXML = SnowXMLParser.getSingleValue(xml, "RecentDocuments");

            DocumentInfo[] documentInfoArray = DocumentInfo.createArrayFromXML(subXML);

            for (int vIndex = 0; vIndex < documentInfoArray.length; vIndex++) {
                retVal.addElement(documentInfoArray[vIndex]);
            }
            return retVal;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    public String toXML() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("<RecentDocuments>\n");
        for (int vIndex = 0; vIndex < size(); vIndex++) {
            DocumentInfo documentInfo = (DocumentInfo) elementAt(vIndex);
            sbuf.append(documentInfo.toXML());
        }
        sbuf.append("</RecentDocuments>\n");
        return sbuf.toString();
    }   
}
