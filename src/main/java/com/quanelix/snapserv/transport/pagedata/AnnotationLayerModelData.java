/*
 * Carries one layer's metadata plus one AnnotationPresence per page, and converts it to and from
 * XML. toXML writes the inherited fields, a totalPages count equal to the presence array length,
 * then each presence; createArrayFromXML splits an array element into AnnotationLayerModelData
 * nodes and hands each node's child XML to createALMFromXML, which rebuilds the fields and a
 * presence array sized by totalPages.
 */
package com.quanelix.snapserv.transport.pagedata;

import Snow.SnowXMLParser;
import Snow.XMLNode;

import com.quanelix.common.transport.XMLEncodable;
import com.quanelix.common.utils.SnowURLEncoder;
import com.quanelix.snapserv.transport.AbstractAnnotationData;

import java.util.Vector;

/**
 * This class contains metadata about an entire layer. It does not contain the layer's annotation objects themselves.
 * 
 *
 */
public class AnnotationLayerModelData extends AbstractAnnotationData implements XMLEncodable {

	   //this metadata is used to indicate which pages of a particular layer have annotations. One presence object per page.
	   public AnnotationPresence[] annPresenceArray;
	   
	   /**
	    * Does the layer have annotations on the passed page index
	    * @param pageNumber
	    */
	   public boolean hasAnnotationOnPage(int pageNumber){
		   // pageNumber is a zero-based index into annPresenceArray, so it must be below the array
		   // length; the array is set directly or by createALMFromXML.
		   return annPresenceArray[pageNumber].pageHasAnnotation();
	   }
	   
	   @Override
	   public String toXML() {
			StringBuffer sbuf = new StringBuffer();
			sbuf.append("<AnnotationLayerModelData>\n");
			sbuf.append(super.toXML());
			sbuf.append("<totalPages>");
			// Writing the array length as totalPages lets createALMFromXML size the rebuilt
			// presence array to match, e.g. 3 pages written gives a 3-slot array on read.
			sbuf.append(annPresenceArray.length);
			sbuf.append("</totalPages>");
			for ( int pageIndex = 0; pageIndex < annPresenceArray.length; pageIndex++ ){ 
				sbuf.append(annPresenceArray[pageIndex].toXML());
			}
			sbuf.append("</AnnotationLayerModelData>\n");
			return sbuf.toString();

	}   
	   
	   
	   public static AnnotationLayerModelData[] createArrayFromXML(String xml){
		 
		   try{
				  String arrayXML = SnowXMLParser.getSingleValue(xml, "array");
				  java.util.Vector dataVector = SnowXMLParser.getXMLTagValue(arrayXML, "AnnotationLayerModelData");
				  AnnotationLayerModelData[] array = new AnnotationLayerModelData[dataVector.size()];
				  
				  // Each XMLNode's child XML is parsed on its own; a null from createALMFromXML is
				  // stored as a null slot.
				  for( int nodeIndex = 0; nodeIndex < array.length; nodeIndex++ ){
					  XMLNode dataNode = (XMLNode)dataVector.elementAt(nodeIndex);
					  String dataXML = dataNode.getChildXML();
					  array[nodeIndex] = createALMFromXML(dataXML);
				  }
				  return array;
				    }catch(Exception e){e.printStackTrace();}
				    return null;
	   }
	   
	   
	    public static AnnotationLayerModelData createALMFromXML(String xml){
	    	
	    	try{
	    		AnnotationLayerModelData data = new AnnotationLayerModelData();
	    		
	    		boolean isNewBoolean = SnowXMLParser.getSingleBoolean(xml, "new");
	    		// annotationId, imageDocumentId, owner and createdDate are URI-decoded here, while
	    		// sessionId and imageObjectId are stored as read.
	    		String annotationIdString = SnowURLEncoder.decodeURIComponent(SnowXMLParser.getSingleValue(xml, "annotationId"));
	    		String displayNameString =SnowXMLParser.getSingleValue(xml, "displayName");
	    		String sessionIdString = SnowXMLParser.getSingleValue(xml, "sessionId");
	    		String pageNumberString = SnowXMLParser.getSingleValue(xml, "pageNumber");
	    		String imageDocumentIdString = SnowURLEncoder.decodeURIComponent(SnowXMLParser.getSingleValue(xml, "imageDocumentId"));
	    		String imageObjectIdString = SnowXMLParser.getSingleValue(xml, "imageObjectId");
	    		String ownerString = SnowURLEncoder.decodeURIComponent(SnowXMLParser.getSingleValue(xml, "owner"));
	    		String createdDateString = SnowURLEncoder.decodeURIComponent(SnowXMLParser.getSingleValue(xml, "createdDate"));
	    		
	    		boolean isDeletableBoolean = SnowXMLParser.getSingleBoolean(xml, "isDeletable");
	    		boolean isRedactionBoolean = SnowXMLParser.getSingleBoolean(xml, "isRedaction");
	    		
	    		String permissionLevelString = SnowXMLParser.getSingleValue(xml, "permissionLevel");
	    		Vector vEntities = SnowXMLParser.getXMLTagValue(xml, "permissionsEntities");
	    		PermissionsEntities entities = null;
	    		// The permissionsEntities tag is optional; only its first occurrence is parsed,
	    		// and without one the layer gets null entities.
	    		if(vEntities != null && vEntities.size() > 0)
	    		{
	    			XMLNode entitiesNode = (XMLNode)vEntities.elementAt(0);
	    			entities = PermissionsEntities.createFromXML(entitiesNode.getChildXML());
	    		}
	    		
	    		String totalPagesString = SnowXMLParser.getSingleValue(xml, "totalPages");
	    		// totalPages is required: a non-numeric value throws, ending the parse with null.
	    		int totalPages = Integer.parseInt(totalPagesString);
	    		Vector annExistVector = SnowXMLParser.getXMLTagValue(xml, "AnnotationPresence");
	    		
	    		AnnotationPresence[] annExistArray = AnnotationPresence.parseAnnotationPresenceArray(annExistVector, totalPages);
	   
	    		data.setNew(isNewBoolean);
	    		data.setAnnotationId(annotationIdString);
	    		
	    		data.sessionId = sessionIdString;
	    		data.imageDocumentId = imageDocumentIdString;
	    		data.imageObjectId = imageObjectIdString;
				data.setOwner(ownerString);
				// A blank createdDate is skipped instead of parsed, so it leaves the date unset
				// rather than failing the whole layer.
				if (createdDateString != null && !createdDateString.trim().equals(""))
				{
					data.setCreatedDate(XML_DATE_FORMAT.parse(createdDateString));
				}
	    		data.setDeletable(isDeletableBoolean);
	    		data.setRedaction(isRedactionBoolean);
	    		// Unlike createdDate, permissionLevel has no blank check, so a non-numeric value
	    		// makes the method return null.
	    		data.setPermissionLevel(Integer.parseInt(permissionLevelString));
	    		data.setPermissionsEntities(entities);
	    	
	    		data.annPresenceArray = annExistArray;
	    		return data;
	    	}catch(Exception e){e.printStackTrace();}
	    
	    	return null;
	    
	    	
	    }

}
