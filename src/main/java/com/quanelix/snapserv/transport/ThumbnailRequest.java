/*
 * A list of ThumbnailKey entries naming the pages whose thumbnails are wanted, together with a
 * requested size. toXML writes each key's own XML inside a ThumbnailRequest element. createFromXML
 * walks that same structure back into keys.
 */
package com.quanelix.snapserv.transport;

import Snow.SnowXMLParser;
import Snow.XMLNode;

import com.quanelix.common.transport.XMLEncodable;

import java.io.Serializable;
import java.util.Vector;

/**
 * Is itself the Vector of keys, so size, elementAt and addElement act on the requested pages
 * directly.
 */
public class ThumbnailRequest extends Vector implements Serializable, XMLEncodable
{
    /**
     * toXML does not write this value, so a request rebuilt by createFromXML has size 0.
     */
    private int sizeRequest = 0;

    public void addThumbnailKey(ThumbnailKey thumbKey)
    {
        this.addElement(thumbKey);
    }

    public ThumbnailKey getThumbnailKey(int x)
    {
        // Throws ClassCastException if something other than a ThumbnailKey was added through the
        // inherited Vector methods.
        return (ThumbnailKey) elementAt(x);
    }

    public int getSizeRequest()
    {
        return sizeRequest;
    }

    public void setSizeRequest(int sizeRequest)
    {
        this.sizeRequest = sizeRequest;
    }

    public String toXML()
    {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("<ThumbnailRequest>");
        for (int vIndex = 0; vIndex < size(); ++vIndex)
        {
            sbuf.append((getThumbnailKey(vIndex)).toXML());
        }
        sbuf.append("</ThumbnailRequest>");
        return sbuf.toString();
    }

    /**
     * Reads only the first ThumbnailRequest element. For each ThumbnailKey it takes the first
     * documentId and pageIndex, keeping document order. Any missing element or non-numeric index
     * throws, is printed to System.out, and the whole result is null rather than a partial list.
     */
    public static ThumbnailRequest createFromXML(String xml)
    {
        try
        {
            ThumbnailRequest retValue = new ThumbnailRequest();

            Vector thumbnailRequestVector = SnowXMLParser.getXMLTagValue(xml, "ThumbnailRequest");
            XMLNode topNode = (XMLNode) thumbnailRequestVector.elementAt(0);
            String childXML = topNode.getChildXML();
            Vector thumbnailKeyVector = SnowXMLParser.getXMLTagValue(childXML, "ThumbnailKey");
            for (int vIndex = 0; vIndex < thumbnailKeyVector.size(); ++vIndex)
            {
                XMLNode keyNode = (XMLNode) thumbnailKeyVector.elementAt(vIndex);
                String nodeXML = keyNode.getChildXML();

                Vector documentIdVector = SnowXMLParser.getXMLTagValue(nodeXML, "documentId");
                XMLNode documentIdNode = (XMLNode) documentIdVector.elementAt(0);
                // The id is the element's raw inner text, taken without trimming or unescaping
                // here.
                String documentId = documentIdNode.getChildXML();

                Vector pageIndexVector = SnowXMLParser.getXMLTagValue(nodeXML, "pageIndex");
                XMLNode pageIndexNode = (XMLNode) pageIndexVector.elementAt(0);
                String pageIndexString = pageIndexNode.getChildXML();
                int pageIndex = Integer.parseInt(pageIndexString);

                retValue.addElement(new ThumbnailKey(documentId, pageIndex));
            }
            return retValue;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
        return null;
    }

    /**
     * Parses three keys for pages 2, 3 and 4 of one document and prints the request re-encoded.
     */
    public static void main(String args[])
    {
        String sampleXML = "<ThumbnailRequest>" + "<ThumbnailKey>" + "<documentId>FSnapGuide.pdf</documentId>"
                + "<pageIndex>2</pageIndex>" + "</ThumbnailKey>" + "<ThumbnailKey>"
                + "<documentId>FSnapGuide.pdf</documentId>" + "<pageIndex>3</pageIndex>" + "</ThumbnailKey>"
                + "<ThumbnailKey>" + "<documentId>FSnapGuide.pdf</documentId>" + "<pageIndex>4</pageIndex>"
                + "</ThumbnailKey>" + "</ThumbnailRequest>";

        ThumbnailRequest request = ThumbnailRequest.createFromXML(sampleXML);
        System.out.println(request.toXML());
    }
}
