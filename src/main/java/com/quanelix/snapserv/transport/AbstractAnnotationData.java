package com.quanelix.snapserv.transport;

import com.quanelix.common.transport.XMLEncodable;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerInfo;

import java.io.Serializable;

/**
 * Annotation layer info plus the session and image ids it belongs to. Subclasses wrap the toXML
 * output in their own root element.
 */
public abstract class AbstractAnnotationData
    extends AnnotationLayerInfo
    implements Serializable, XMLEncodable
{




    protected String sessionId;





    protected String imageDocumentId;





    protected String imageObjectId;










    /**
 *  Gets the sessionId attribute of the AbstractAnnotationData object
 *
 *@return    The sessionId value
 */
    public String getSessionId()
    {
        return sessionId;
    }

    /**
 *  Sets the sessionId attribute of the AbstractAnnotationData object
 *
 *@param  sessionId  The new sessionId value
 */
    public void setSessionId( String sessionId )
    {
        this.sessionId = sessionId;
    }




    /**
 *  Gets the imageObjectId attribute of the AbstractAnnotationData object
 *
 *@return    The imageObjectId value
 */
    public String getImageObjectId()
    {
        return imageObjectId;
    }

    /**
 *  Sets the imageObjectId attribute of the AbstractAnnotationData object
 *
 *@param  imageObjectId  The new imageObjectId value
 */
    public void setImageObjectId( String imageObjectId )
    {
        this.imageObjectId = imageObjectId;
    }

    public String getImageDocumentId()
    {
        return imageDocumentId;
    }

    public void setImageDocumentId(String imageDocumentId)
    {
        this.imageDocumentId= imageDocumentId;
    }

    /**
     * Writes the inherited layer fields, then the three ids, with no enclosing element. Values are
     * appended as-is, so a null id is written as the text "null".
     */
    public String toXML()
    {
        StringBuffer sbuf = new StringBuffer();

      	// Annotation Layer Info is common to this class
        sbuf.append(super.getInternalXML());

        sbuf.append("<sessionId>");
        sbuf.append(sessionId);
        sbuf.append("</sessionId>");
        sbuf.append("<imageDocumentId>");
        sbuf.append(imageDocumentId);
        sbuf.append("</imageDocumentId>");
        sbuf.append("<imageObjectId>");
        sbuf.append(imageObjectId);
        sbuf.append("</imageObjectId>");


        return sbuf.toString();
    }



}
