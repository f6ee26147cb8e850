/*
 * Represents one page of a server-held document by its document id and page index, and fetches
 * that page's raster bytes on demand through a ContentServerRetrievalInterface. It serializes to
 * XML and JSON as the parent's internal data plus a URL-encoded documentId and the pageIndex. The
 * static createFrom readers decode those two fields back but do not read bookmarks, so recreated
 * objects are built with null bookmarks. The thumbnail key and the toString text are derived from
 * the same two fields.
 */
package com.quanelix.snapserv.transport.pagedata;

import Snow.SnowXMLParser;

import com.quanelix.common.utils.DOMUtils;
import com.quanelix.common.utils.SnowURLEncoder;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.ContentServerRetrievalInterface;
import com.quanelix.snapserv.transport.ImageData;
import com.quanelix.snapserv.transport.ThumbnailKey;
import com.quanelix.snapserv.transport.XMLStringBuffer;

import java.io.Serializable;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * The objects of this class provide references to pages on the server.  Pages
 * can be retrieved as a byte[] describing rasterized image data.
 *
 */
public class ServerReferencePageData
        extends PageReferencePageData
        implements PageDataInterface, Serializable {
    /**
     * Held as a short, so the constructor's cast wraps any index above 32767; for example, 40000
     * becomes -25536.
     */
    private short pageIndex = 0;
    /**
     * Stored decoded; encoding happens only while XML or JSON is written.
     */
    private String documentId;

    /**
     * Create the object.
     */
    public ServerReferencePageData(
            int pPageIndex, String pDocumentId, Vector bookmarks) {
        pageIndex = (short) pPageIndex;
        documentId = pDocumentId;
        setBookmarks(bookmarks);
    }

    /**
     * @see com.quanelix.snapserv.transport.pagedata.PageDataInterface#getCacheKey()
     */
    public Object getCacheKey() {
        // The object itself is the cache key, so caching relies on whatever equals and hashCode
        // this object has.
        return this;
    }

    /**
     * @see com.quanelix.snapserv.transport.pagedata.PageDataInterface#getPageContent(java.lang.String, com.quanelix.snapserv.transport.ContentServerRetrievalInterface, int, int)
     */
    public byte[] getPageContent(String clientInstanceId, ContentServerRetrievalInterface dataRetriever,
                                 int bitDepth, int dpi)
            throws FlexSnapSIAPIException {
        // The requested dpi and bit depth are passed through together with the stored document id
        // and page index. A null result from the retriever becomes a null return rather than an
        // exception.
        ImageData imageData = dataRetriever.getImageData(documentId, clientInstanceId, dpi, bitDepth, pageIndex, null, null, true, null);
        if (imageData == null)
            return null;
        return imageData.getData();
    }

    /**
     * @see com.quanelix.snapserv.transport.pagedata.PageReferencePageData#getPageIndex()
     */
    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * @see com.quanelix.snapserv.transport.pagedata.PageReferencePageData#getDocumentId()
     */
    public String getDocumentId() {
        return documentId;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("ServerReferencePageData ");
        sb.append("DocumentId: " + documentId);
        sb.append(", Page Index: " + pageIndex);
        return sb.toString();
    }

    /**
     * @see com.quanelix.snapserv.transport.pagedata.PageReferencePageData#getThumbnailKeyString()
     */
    public String getThumbnailKeyString() {
        // The key depends only on the document id and the page index, so dpi and bit depth do not
        // change it.
        return ThumbnailKey.getKeyString(documentId, pageIndex);
    }

    @Override
    public String toXML() {
        XMLStringBuffer sbuf = new XMLStringBuffer();
        sbuf.appendln("<PageData class=\"ServerReferencePageData\">");
        // The parent's internal XML comes first, inside the PageData element whose class attribute
        // names this type.
        sbuf.append(super.getInternalXML());
        // The id is written URL-encoded, and every reader in this class decodes it again.
        sbuf.appendSingleTag("documentId", SnowURLEncoder.encodeURIComponent(documentId));
        sbuf.appendSingleTag("pageIndex", pageIndex);
        sbuf.appendln("</PageData>");
        return sbuf.toString();
    }

    @Override
    public JSONObject toJSON() {
        // Starts from the parent's JSON object and adds the class name and this type's two fields
        // to it.
        JSONObject json = super.getInternalJSON();
        try {
            json.put("class", "ServerReferencePageData");
            json.put("documentId", SnowURLEncoder.encodeURIComponent(documentId));
            json.put("pageIndex", pageIndex);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static ServerReferencePageData createFromXML(String xml) {
        // These defaults survive a parse failure. If pageIndex cannot be read, the object is built
        // with index -1 and a null id. If only documentId fails, the parsed index is kept and the
        // id stays null. The error is printed, not thrown.
        int pPageIndex = -1;
        String pDocumentId = null;
        Vector bookmarks = null;
        try {
            pPageIndex = SnowXMLParser.getSingleInt(xml, "pageIndex");
            pDocumentId = SnowURLEncoder.decodeURIComponent(SnowXMLParser.getSingleValue(xml, "documentId"));
        } catch (Exception e) {
            System.err.println("Error parsing ServerReferencePageDataBlock");
        }
        return new ServerReferencePageData(pPageIndex, pDocumentId, bookmarks);
    }

    public static ServerReferencePageData createFromElement(Element element) {
        Vector bookmarks = null;
        String pageIndexText = DOMUtils.getTextContent(element.getElementsByTagName("pageIndex").item(0));
        // No error handling here: a non-numeric pageIndex makes Integer.parseInt throw
        // NumberFormatException to the caller.
        int pPageIndex = Integer.parseInt(pageIndexText);
        String pDocumentId = SnowURLEncoder.decodeURIComponent(DOMUtils.getTextContent(element.getElementsByTagName("documentId").item(0)));

        return new ServerReferencePageData(pPageIndex, pDocumentId, bookmarks);
    }

    public static ServerReferencePageData createFromJSON(JSONObject json) {
        // Returns null, not a default object, when either field is missing or has the wrong type,
        // because the constructor call sits inside the try.
        ServerReferencePageData retVal = null;
        Vector bookmarks = null;
        int pageIndex = -1;
        String documentId = "";
        try {
            pageIndex = json.getInt("pageIndex");
            documentId = SnowURLEncoder.decodeURIComponent(json.getString("documentId"));
            retVal = new ServerReferencePageData(pageIndex, documentId, bookmarks);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return retVal;
    }

}
