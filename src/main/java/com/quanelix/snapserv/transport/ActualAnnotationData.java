/*
 * Carries one annotation's raw bytes along with the session, document and object ids it inherits,
 * and converts the whole to and from an AnnotationData XML element. toXML wraps the parent's XML
 * and a base64 data element inside that element. createAADFromXML reads the same shape back,
 * treating name and imageObjectId as optional, and returns null when parsing fails.
 */
package com.quanelix.snapserv.transport;

import Snow.SnowXMLParser;
import Snow.XMLNode;

import com.quanelix.common.transport.XMLEncodable;
import com.quanelix.common.utils.SnowURLEncoder;

import java.util.Vector;

public class ActualAnnotationData extends AbstractAnnotationData implements XMLEncodable
{
    /**
     * Raw annotation bytes. Stays null until setData or createAADFromXML assigns them.
     */
    private byte[] data;

    public ActualAnnotationData()
    {
        super();
    }

    /**
     * Only the first AnnotationData element is read, and each field takes the first matching tag
     * inside it. Any exception is printed to System.out and null is returned, so callers must
     * check the result. Causes include a missing tag read with elementAt(0), bad base64 and a
     * failed decode of annotationId.
     */
    public static ActualAnnotationData createAADFromXML(String xml)
    {
        try
        {
            ActualAnnotationData retValue = new ActualAnnotationData();

            Vector annotationDataVector = SnowXMLParser.getXMLTagValue(xml, "AnnotationData");
            String annotationData = ((XMLNode) annotationDataVector.elementAt(0)).getChildXML();

            String isNew = ((XMLNode) SnowXMLParser.getXMLTagValue(annotationData, "new").elementAt(0)).getChildXML();
            // The flag is true only for the text true, in any case. Anything else, such as yes or
            // 1, gives false.
            retValue.setNew(isNew.equalsIgnoreCase("true"));
            String annotationId = ((XMLNode)SnowXMLParser.getXMLTagValue(annotationData, "annotationId").elementAt(0)).getChildXML();
            // annotationId is URI-decoded, while sessionId and imageDocumentId below are stored
            // exactly as written.
            retValue.setAnnotationId(SnowURLEncoder.decodeURIComponent(annotationId));
            String sessionId = ((XMLNode) SnowXMLParser.getXMLTagValue(annotationData, "sessionId").elementAt(0)).getChildXML();
            retValue.sessionId = sessionId;
            String imageDocumentId = ((XMLNode) SnowXMLParser.getXMLTagValue(annotationData, "imageDocumentId").elementAt(0)).getChildXML();
            retValue.imageDocumentId = imageDocumentId;
            // toXML writes no name; XML that has one keeps it as the display name.
            Vector names = SnowXMLParser.getXMLTagValue(annotationData, "name");
            if (names.size() > 0)
                retValue.setDisplayName(((XMLNode) names.elementAt(0)).getChildXML());
            // The image object id that toXML writes; XML without it leaves the id null.
            Vector imageObjectIds = SnowXMLParser.getXMLTagValue(annotationData, "imageObjectId");
            if (imageObjectIds.size() > 0)
                retValue.imageObjectId = ((XMLNode) imageObjectIds.elementAt(0)).getChildXML();

           String data = ((XMLNode) SnowXMLParser.getXMLTagValue(annotationData, "data").elementAt(0)).getChildXML();
            retValue.data = Base64Processor.decode(data);
            return retValue;
        }
        catch(Exception e)
        {
            e.printStackTrace(System.out);
            return null;
        }
    }

    /**
     * Returns an xml string describing the annotation
     *
     */
    public String toXML()
    {
        // A null array is written as an empty data element rather than the text null.
        String base64Data = "";
        if (data != null)
        {
            base64Data = Base64Processor.encode(data);
        }
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("<AnnotationData>\n");
        // The parent adds the layer info plus the sessionId, imageDocumentId and imageObjectId
        // elements, with their values appended unescaped.
        sbuf.append(super.toXML());
        sbuf.append("<data>\n");
        sbuf.append(base64Data);
        sbuf.append("\n</data>\n");
        sbuf.append("</AnnotationData>\n");
        return sbuf.toString();
    }

    /**
 *  Gets the data attribute of the ActualAnnotationData object
 *
 *@return    The data value
 */
    public byte[] getData()
    {
        return data;
    }

    /**
 *  Sets the data attribute of the ActualAnnotationData object
 *
 *@param  data  The new data value
 */
    public void setData(byte[] data)
    {
        // Copies the array, so later changes by the caller do not reach this object, and a null
        // argument throws NullPointerException. getData, by contrast, hands back the stored array
        // itself.
        this.data = new byte[data.length];
        System.arraycopy(data, 0, this.data, 0, data.length);

    }
}
