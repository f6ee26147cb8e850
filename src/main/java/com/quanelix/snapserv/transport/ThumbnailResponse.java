/*
 * Maps thumbnail key strings to ThumbnailResult entries, each holding image bytes and a display
 * name. toXML writes one thumbnail element per entry with Base64 data, and createFromXML decodes
 * that form back into a new map. Because it is a Hashtable, adding a key that is already present
 * replaces its entry.
 */
package com.quanelix.snapserv.transport;

import Snow.SnowXMLParser;
import Snow.XMLNode;

import com.quanelix.common.transport.XMLEncodable;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ThumbnailResponse extends Hashtable implements Serializable, XMLEncodable
{
    /**
     * A result is built every time, but it is stored only when the bytes are non-null, so callers
     * cannot tell a dropped thumbnail from one never added.
     */
    public void addThumbnail(String thumbKey, String displayName, byte[] thumbnailContents)
    {
        ThumbnailResult result = new ThumbnailResult(thumbnailContents, displayName);
        if (thumbnailContents != null)
        {
            this.put(thumbKey, result);
        }
    }

    /**
     * Both getters return null for an unknown key, the same as getThumbnailResult.
     */
    public byte[] getThumbnailContents(String thumbKey)
    {
        ThumbnailResult result = (ThumbnailResult) this.get(thumbKey);
        if (result != null)
        {
            return result.getBytes();
        }
        return null;
    }

    public String getThumbnailDisplayName(String thumbKey)
    {
        ThumbnailResult result = (ThumbnailResult) this.get(thumbKey);
        if (result != null)
        {
            return result.getDisplayName();
        }
        return null;
    }

    public ThumbnailResult getThumbnailResult(String thumbKey)
    {
        return (ThumbnailResult) this.get(thumbKey);
    }

    public String toXML()
    {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("<ThumbnailResponse>");
        // Hashtable enumeration order is unspecified, so thumbnails may appear in any order.
        Enumeration hashEnum = keys();
        while (hashEnum.hasMoreElements())
        {
            String thumbKey = (String) hashEnum.nextElement();
            byte[] data = getThumbnailContents(thumbKey);
            String displayName = getThumbnailDisplayName(thumbKey);
            sbuf.append("<thumbnail>\n");
            // Each tag is followed by a newline, so the text between the tags begins with a line
            // break.
            sbuf.append("<key>\n");
            sbuf.append(thumbKey);
            sbuf.append("</key>\n");
            sbuf.append("<displayName>\n");
            sbuf.append(displayName);
            sbuf.append("</displayName>\n");
            sbuf.append("<data>\n");
            sbuf.append(Base64Processor.encode(data));
            sbuf.append("</data>\n");
            sbuf.append("</thumbnail>\n");
        }
        sbuf.append("</ThumbnailResponse>");
        return sbuf.toString();
    }

    /**
     * For each thumbnail element it reads key, data and displayName, decodes the Base64 data and
     * stores the pair under the key. A later element with the same key replaces an earlier one.
     * Any failure is printed to System.out and makes the whole result null.
     */
    public static ThumbnailResponse createFromXML(String xml)
    {
        try
        {
            ThumbnailResponse retValue = new ThumbnailResponse();
            SnowXMLParser.getXMLTagValue(xml, "ThumbnailResponse");
            String childXML = SnowXMLParser.getSingleValue(xml, "ThumbnailResponse");
            Vector thumbnailVector = SnowXMLParser.getXMLTagValue(childXML, "thumbnail");
            for (int vIndex = 0; vIndex < thumbnailVector.size(); ++vIndex)
            {
                XMLNode thumbnailNode = (XMLNode) thumbnailVector.elementAt(vIndex);
                String nodeXML = thumbnailNode.getChildXML();
                String thumbkey = SnowXMLParser.getSingleValue(nodeXML, "key");
                String dataString = SnowXMLParser.getSingleValue(nodeXML, "data");
                // Unlike addThumbnail, nothing here checks the data for null before the result is
                // stored.
                byte[] data = Base64Processor.decode(dataString);
                String displayName = SnowXMLParser.getSingleValue(nodeXML, "displayName");
                ThumbnailResult result = new ThumbnailResult(data, displayName);
                retValue.put(thumbkey, result);
            }
            return retValue;
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
        return null;
    }
}
