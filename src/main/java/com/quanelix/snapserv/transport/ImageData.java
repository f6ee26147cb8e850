package com.quanelix.snapserv.transport;

import com.quanelix.common.transport.DocumentInfo;
import com.quanelix.common.transport.XMLEncodable;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class contains the resulting image data(or binary data for any file
 * definition type used by the server) and information about that data that
 * is used through out the SnapServInterface package.
 *
 */
public class ImageData implements Serializable, XMLEncodable {

        /**
         * toXML writes totalPages, objectId, documentName, fileType and data. The document records
         * and metadata are not written, so they do not survive a toXML round trip.
         */
        private byte[]          data;
        private int             totalPages;
        private String          objectId;
        private DocumentInfo[]    availableDocumentRecords;
        private String          documentName;
        private int             fileType;
        // Address custom file types: any extra header / metadata that might be
        // necessary
        private Hashtable		mMetadata;


	/**
	 *  Sets the imageType attribute of the ImageData object
	 *
	 *@param  fileType  The new imageType value
	 */
	public void setImageType(int fileType) {
		this.fileType = fileType;
	}

	/**
	 *  Gets the imageType attribute of the ImageData object
	 *
	 *@return    The imageType value
	 */
	public int getImageType() {
		return fileType;
	}

	/**
	 *  Sets the objectId attribute of the ImageData object
	 *
	 *@param  objectId  The new objectId value
	 */
	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}


	/**
	 *  Gets the objectId attribute of the ImageData object
	 *
	 *@return    The objectId value
	 */
	public String getObjectId() {
		return objectId;
	}

    /**
     * Returns the stored array itself; setAvailibleDocumentRecords copies on the way in.
     */
    public DocumentInfo[] getAvailbleFileNames()
    {
	    return availableDocumentRecords;
    }

    public void setAvailibleDocumentRecords(DocumentInfo[] records)
    {
	    // Shallow copy: the array is new but the DocumentInfo objects are shared. A null argument
	    // throws NullPointerException.
	    availableDocumentRecords = new DocumentInfo[records.length];
	    System.arraycopy(records, 0, availableDocumentRecords, 0, records.length);
    }

	/**
	 *  Gets the documentName attribute of the ImageData object
	 *
	 *@return    The documentName value
	 */
	public String getDocumentName() {
		return documentName;
	}

    public void setDocumentName(String name) {
        documentName = name;
    }

        /**
	 *  Sets the totalPages attribute of the ImageData object
	 *
	 *@param  num  The new totalPages value
	 */
	public void setTotalPages(int num) {
		totalPages = num;
	}

	/**
	 *  Gets the totalPages attribute of the ImageData object
	 *
	 *@return    The totalPages value
	 */
	public int getTotalPages() {
		return totalPages;
	}


	/**
	 *  Gets the data attribute of the ImageData object
	 *
	 *@return    The data value
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * Keeps the caller's array without copying, unlike setData, so later writes to it show through
	 * here.
	 */
	public void setDataObject(byte[] data)
	{
		this.data = data;
	}

	/**
	 *  Sets the data attribute of the ImageData object
	 *
	 *@param  data  The new data value
	 */
	public void setData(byte[] data) {
		this.data = new byte[data.length];
		System.arraycopy(data, 0, this.data, 0, data.length);
	}

    /**
     * Returns the xml version of the object
     *
     */
    public String toXML()
    {
        // Each value sits on its own line between tags. createFromXMLInputStream trims the text,
        // so these newlines never reach the parsed values.
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("<ImageData>\n");
        sbuf.append("<totalPages>\n");
        sbuf.append(totalPages+"\n");
        sbuf.append("</totalPages>\n");
        sbuf.append("<objectId>\n");
        sbuf.append(escapeXML(objectId)+"\n");
        sbuf.append("</objectId>\n");
	    sbuf.append ("<documentName>\n");
	    sbuf.append(escapeXML(documentName)+"\n");
        sbuf.append ("</documentName>\n");
        sbuf.append ("<fileType>\n");
        sbuf.append (fileType+"\n");
        sbuf.append ("</fileType>\n");
        sbuf.append("<data>\n");
        sbuf.append(Base64Processor.encode(data));
        sbuf.append ("\n</data>\n");
        sbuf.append ("</ImageData>\n");

        return sbuf.toString();
    }

    /**
     * The value with &amp;, &lt; and &gt; written as entities, which the parser reads back as they
     * were. Null is written as the text "null".
     */
    private static String escapeXML(String value)
    {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Creates an <code>ImageData</code> object based on the xml version created
     * by the <code>toXML</code> method.
     *
     * @param inputStream The stream holding the xml.
     * @return ImageData The <code>ImageData</code> object that all of the xml
     * properties represent.
     */
    public static ImageData createFromXMLInputStream(InputStream inputStream)
    {

        Document dom = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try
        {
            // The xml written by toXML has no DOCTYPE; refuse one to keep external entities out
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            // On failure the stack trace is printed and dom stays null. The next block then fails
            // at getDocumentElement, so the caller gets an ImageData with 0 pages and null data
            // rather than null.
            dom = db.parse(inputStream);

        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        ImageData imageData = new ImageData();
        try
        {
            Element imageDataElement = dom.getDocumentElement();
            // A missing tag gives a null item, and getTextContent then throws
            // NullPointerException, which lands in the catch below.
            Element totalPagesElement = (Element) (imageDataElement.getElementsByTagName("totalPages").item(0));
            String totalPagesString = getTextContent(totalPagesElement).trim();
            System.out.println("totalPages: " + totalPagesString);

            Element objectIdElement = (Element)imageDataElement.getElementsByTagName("objectId").item(0);
            String objectIdString = getTextContent(objectIdElement).trim();

            Element documentNameElement= (Element)imageDataElement.getElementsByTagName("documentName").item(0);
            String documentNameString = getTextContent(documentNameElement).trim();
            Element fileTypeElement= (Element)imageDataElement.getElementsByTagName("fileType").item(0);
            String fileTypeString= getTextContent(fileTypeElement).trim();

            Element dataElement= (Element)imageDataElement.getElementsByTagName("data").item(0);
            String dataString = getTextContent(dataElement).trim();

            // Fields are assigned in order after all reads, so a failure here leaves a partial
            // object. A non-numeric fileType keeps totalPages, objectId and documentName but
            // leaves data null.
            imageData.totalPages = Integer.parseInt(totalPagesString);
            imageData.objectId = objectIdString;
            imageData.documentName = documentNameString;
            imageData.fileType = Integer.parseInt(fileTypeString);
            imageData.data = Base64Processor.decode(dataString);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }


        return imageData;
    }

    /**
     * Concatenates the node's own value with every descendant's value in document order. For
     * <data>AB<x>CD</x>EF</data> it returns "ABCDEF".
     */
    private static String getTextContent(Node node)
    {

        String sContent  = node.getNodeValue() != null ? node.getNodeValue() : "";

        NodeList nodes = node.getChildNodes();
        for(int i = 0;i < nodes.getLength();i++)
        {
            Node child = nodes.item(i);
            sContent += child.getNodeValue() != null ? child.getNodeValue() : "";

            if(nodes.item(i).getChildNodes().getLength() > 0)
            {
                sContent += getTextContent(nodes.item(i));
            }
        }
        return sContent;
    }

    /*************************************
     * Support for Address Custom File Types
     * 
     * ****************************
     */

    public void setMetadata(Hashtable pHash) {
    	// Stores the caller's table without copying; null clears it.
    	mMetadata = pHash;
    }

    public Hashtable getMetadata() {
      return mMetadata;

    }

}
