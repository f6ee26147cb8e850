/*
 * Identifies one page of one document for thumbnail lookups. getKeyString turns the pair into the
 * string that ThumbnailResponse uses as its map key. toXML writes the pair in the element form
 * that ThumbnailRequest.createFromXML parses.
 */
package com.quanelix.snapserv.transport;

import com.quanelix.common.transport.XMLEncodable;
import com.quanelix.snapserv.transport.pagedata.ServerReferencePageData;

import java.io.Serializable;

/**
 * Encapsulates keys into thumbnail results
 */
public class ThumbnailKey implements Serializable, XMLEncodable
{
    /**
     * Joins document id and page index in key strings, spaces included.
     */
    public final static String SEPARATOR = " page ";

    private String documentId;
    private int pageIndex;

    public ThumbnailKey(ServerReferencePageData refData)
    {
        super();
        this.documentId = refData.getDocumentId();
        this.pageIndex = refData.getPageIndex();
    }

    public ThumbnailKey(String documentId, int pageIndex)
    {
        super();
        this.documentId = documentId;
        this.pageIndex = pageIndex;
    }

    public String getDocumentId()
    {
        return documentId;
    }

    public void setDocumentId(String documentId)
    {
        this.documentId = documentId;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex)
    {
        this.pageIndex = pageIndex;
    }

    /**
     * Returns the key string for this document page
     */
    public String getKeyString()
    {
        return getKeyString(documentId, pageIndex);
    }

    @Override
    public String toString()
    {
        return getKeyString();
    }

    /**
     * Plain concatenation, so documentId "report.pdf" with pageIndex 3 gives "report.pdf page 3",
     * and a null id gives "null page 3".
     */
    public static String getKeyString(String documentId, int pageIndex)
    {
        return documentId + SEPARATOR + pageIndex;
    }

    /**
     * Writes the id and index as written, with no escaping.
     */
    public String toXML()
    {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("<ThumbnailKey>");
        sbuf.append("<documentId>");
        sbuf.append(this.documentId);
        sbuf.append("</documentId>");
        sbuf.append("<pageIndex>");
        sbuf.append(this.pageIndex);
        sbuf.append("</pageIndex>");
        sbuf.append("</ThumbnailKey>");
        return sbuf.toString();
    }
}
