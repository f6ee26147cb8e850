package com.quanelix.snapserv.transport.pagedata;

import com.quanelix.common.transport.XMLEncodable;
import com.quanelix.common.utils.SnowURLEncoder;
import com.quanelix.snapserv.transport.ContentServerRetrievalInterface;
import com.quanelix.snapserv.transport.XMLStringBuffer;

import java.io.Serializable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the representation for snow annotation data as it resides on a particular page.
 * There are several forms of data here, none of which are mutually exclusive. As such care needs
 * to be taken when populating these fields to ensure the "one true version" of the data is obtainable
 * without having to access multiple fields
 */
public class AnnotationPageLayer implements Serializable, XMLEncodable{

	private AnnotationWrapper actualAnn;
	private String documentId;
	private String layerAnnotationId;
	private Vector layersToMerge;
	private int pageIndex;
	private AnnotationPresence annPresence;
	/**
	 * Rotation kept while no annotation is loaded. It is applied once when the annotation is
	 * fetched from the retriever. It wraps at 36000: 35000 + 2000 gives 1000, and negative sums
	 * stay negative.
	 */
	private int mRotateAngle;
	
	/**
	 * @param documentId
	 * @param serverLayerAnnotationId - The annotationId in SnowAnn for this annotation
	 * @param serverPageIndex
	 * @param pAnnExists
	 */
	public AnnotationPageLayer(String documentId, String serverLayerAnnotationId, int serverPageIndex,AnnotationPresence pAnnExists){
		this.documentId = documentId;
		layerAnnotationId = serverLayerAnnotationId;
		this.pageIndex = serverPageIndex;
		annPresence = pAnnExists;
	}
	
	
	
/**
 * This only clears the flag on a loaded annotation. When nothing is loaded, it does nothing.
 */
public void markLayerAsUnmodified() {
	
		if(actualAnn != null){
			actualAnn.setModified(false);
		}
	
}



/**
 * Use this constructor when creating/initializing an AP layer from a blank page
 */
public AnnotationPageLayer(AnnotationWrapper annWrapper){
  setActualAnn(annWrapper);
  
}

/**
 * Order matters: the first name added is the base layer that the others are merged into.
 */
public void addLayerToMerge(String layerName){
	if(layersToMerge == null){
		layersToMerge = new Vector();
	}
	layersToMerge.addElement(layerName);
}

public void rotate(int angle)
{
	// Once an annotation is loaded, rotation goes straight to it and mRotateAngle no longer
	// changes.
	if(actualAnn != null)
		actualAnn.rotate(angle);
	else
	{
		mRotateAngle += angle;
		mRotateAngle %= 36000;
	}
}


public void setActualAnn(AnnotationWrapper annWrapper){
	this.actualAnn = annWrapper;
}

public AnnotationWrapper getActualAnn(){
	return  getActualAnn(null, null,null);
}
/** gets the annotation data, loading and caching it if it is not yet instantiated
 * 
 * @param clientInstanceId
 * @param dataRetriever
 * @param request
 */
public AnnotationWrapper getActualAnn(String clientInstanceId, ContentServerRetrievalInterface dataRetriever, Object request){

	// The annotation is loaded once and then cached. A null result leaves actualAnn null, so the
	// next call tries again.
	if(actualAnn == null){
		
		//if we don't have the actual snowann object instantiated, check whether there are layers to merge
		//if so, we have to do the merge first, which causes it to instantiate in here
		if(layersToMerge != null && layersToMerge.size()>0){
			//there is something to merge!
			//get the base layer
			String baseLayer = (String) layersToMerge.elementAt(0);
			// This path needs a non-null dataRetriever; the no-argument getActualAnn passes null.
			actualAnn = dataRetriever.getSinglePageAnnotation(clientInstanceId, documentId, baseLayer, pageIndex,request);
			
			for(int mergeLayerIndex = 1; mergeLayerIndex < layersToMerge.size();mergeLayerIndex++){
				String layerToMerge = (String)layersToMerge.elementAt(mergeLayerIndex);
				FlexSnapSISnowAnn sourceSnowAnn = dataRetriever.getSinglePageAnnotation(clientInstanceId, documentId,layerToMerge , pageIndex,request);
				// If the base layer came back null, the first non-null merged layer becomes the
				// base.
				if(actualAnn != null){
					actualAnn.merge(sourceSnowAnn);
				}else{
					actualAnn=sourceSnowAnn;
				}
			}
			
		}else{
			
			//it's not an actual SnowAnn object -- check to see if we're SnowAnnAnnotationPresence
			if(annPresence instanceof SnowAnnAnnotationPresence){
				
				//we are a SnowAnn object which has been presence parsed -- send back our ann
				SnowAnnAnnotationPresence snowAnnPresence = (SnowAnnAnnotationPresence)annPresence;
				// A SnowAnn presence already holds the parsed annotation, so nothing is fetched
				// and no pending rotation is applied.
				actualAnn = snowAnnPresence.getSnowAnn();

			}else{
				
				// The annotation is fetched only when the presence reports one and a retriever is
				// given. Otherwise, or when the retriever returns none, actualAnn stays null.
				if(annPresence.pageHasAnnotation() && dataRetriever != null){
					
					actualAnn = dataRetriever.getSinglePageAnnotation(clientInstanceId, documentId, layerAnnotationId, pageIndex,request);
					if ( actualAnn != null ) {
						actualAnn.setLayerName(layerAnnotationId);
						if ( mRotateAngle != 0 )
							actualAnn.rotate(mRotateAngle);
					}
					
				}
				
				
				
			}
		}
	}

	return actualAnn;
}


/**
 * Does this APL have an annotation in this page. This does not get the actual annotation data, and is not
 * affected by the transient nature of the actual annotation data on the page like the getActualAnn method is.
 * this returns true as long as the DocumentData thinks that there is an annotation there.
 * @param pageData
 */
public boolean hasAnnotation(PageData pageData){
	// pageData must hold a layer for every merge name. Merge sources are called with null
	// pageData, so they must not have merge lists of their own.
	if(layersToMerge != null){
		for( int mergeIndex = 0; mergeIndex < layersToMerge.size(); mergeIndex++){
			String mergeLayer = (String)layersToMerge.elementAt(mergeIndex);
			AnnotationPageLayer mergeSourceLayer = pageData.getAPLByAnnotationId(mergeLayer);
			if(mergeSourceLayer.hasAnnotation(null)){
				return true;
			}
		}
	}
	// A loaded annotation takes priority over the presence metadata.
	if(actualAnn != null){
		return actualAnn.hasAnnotation();
	}
	return annPresence.pageHasAnnotation();
}

public String getDocumentId() {
	return documentId;
}

public void setDocumentId(String documentId) {
	this.documentId = documentId;
}

public String getLayerAnnotationId() {
	return layerAnnotationId;
}

public void setLayerAnnotationId(String layerAnnotationId) {
	this.layerAnnotationId = layerAnnotationId;
}

public int getPageIndex() {
	return pageIndex;
}

public void setPageIndex(int pageIndex) {
	this.pageIndex = pageIndex;
}

/**
 * implement XMLEncodable.
 */
public String toXML() {
	XMLStringBuffer sbuf = new XMLStringBuffer();
	sbuf.appendln("<AnnotationPageLayer>");
	// When the annotation is loaded, its XML comes first, ahead of the metadata.
	if(actualAnn != null){
		sbuf.append(actualAnn.toXML());
	}
	sbuf.appendSingleTag("documentId", SnowURLEncoder.encodeURIComponent(documentId));

	sbuf.appendSingleTag("layerAnnotationId", SnowURLEncoder.encodeURIComponent(layerAnnotationId));
	
	
	//add the layers to merge
	sbuf.appendln("<layersToMerge>");
	if(layersToMerge != null){
		for(int mergeIndex = 0; mergeIndex < layersToMerge.size(); mergeIndex++){
			sbuf.appendSingleTag("layerToMerge", SnowURLEncoder.encodeURIComponent(layersToMerge.elementAt(mergeIndex).toString()));
		}
	}
	sbuf.appendln("</layersToMerge>");
	
	sbuf.appendSingleTag("pageIndex", pageIndex);
	// toXML, toJSON and hasAnnotation with nothing loaded all need annPresence, which the
	// AnnotationWrapper constructor never sets.
	sbuf.append(annPresence.toXML());
	sbuf.appendSingleTag("annExists", annPresence.pageHasAnnotation());
	sbuf.appendSingleTag("rotateAngle", mRotateAngle);
	sbuf.appendln("</AnnotationPageLayer>");
	
	return sbuf.toString();
	
}


/**
 * Converts this AnnotationPageLayer into a JSONObject.
 * @return JSONObject representing this AnnotationPageLayer
 */
public JSONObject toJSON() {
	JSONObject json = new JSONObject();
	JSONArray layerMergeArray = new JSONArray();

	try {
		// The ids are URL-encoded. Unlike toXML, the JSON omits the loaded annotation and the
		// presence object.
		json.put("documentId", SnowURLEncoder.encodeURIComponent(documentId));
		json.put("layerAnnotationId", SnowURLEncoder.encodeURIComponent(layerAnnotationId));
		
		//add the layers to merge to the array
		if(layersToMerge != null){
			for(int mergeIndex = 0; mergeIndex < layersToMerge.size(); mergeIndex++){
				layerMergeArray.put(SnowURLEncoder.encodeURIComponent(layersToMerge.elementAt(mergeIndex).toString()));
			}
		}
		json.put("layersToMerge", layerMergeArray);
		json.put("pageIndex", pageIndex);
		json.put("annExists", annPresence.pageHasAnnotation());
		json.put("rotateAngle", mRotateAngle);
	} catch (JSONException e) {
		// A failed put is only logged, so the returned object may be missing later keys.
		e.printStackTrace();
	}
	
	return json;
}


/**
 * Returns all values in this object as a string.
 */
@Override
public String toString(){
	StringBuffer sb = new StringBuffer();
	sb.append("AnnotationPageLayer\n");
	sb.append("documentId: " + documentId +"\n");
	sb.append("layerName: " + layerAnnotationId +"\n");
	sb.append("layersToMerge: " + layersToMerge +"\n");
	sb.append("pageIndex: " + pageIndex +"\n");
	sb.append("annExists: " + annPresence +"\n");
	sb.append("actualAnn: " + actualAnn +"\n");
	sb.append("mRotateAngle: " + mRotateAngle +"\n");
	sb.append("");
	return sb.toString();
}
}
