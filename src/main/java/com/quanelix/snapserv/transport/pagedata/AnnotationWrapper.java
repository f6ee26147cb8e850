package com.quanelix.snapserv.transport.pagedata;

/**
 * This interface exists in order to make it easier to handle various different types of annotation.
 * The proprietary SnowAnn can be an instance of this interface.
 * The "generic" XML annotations are also instances of this interface.
 * Other application types such as SVG could be instances of this interface and used with framework.
 * 
 *
 */
public interface AnnotationWrapper {
	
	/**
	 * Allow the client application to have access to a generic annotation object
	 */
	public Object getAnnotationData();
	
	/**
	 * Returns true if the page contains annotation data
	 */
	public boolean hasAnnotation();
	
	/**
	 * rotate the annotation clockwise by specified angle
	 * @param angle
	 */
	public void rotate(int angle);
	
	public String toXML();
	
	public String getLoggingInfo();
	
	/**
	 * AnnotationPageLayer calls this on the base layer once for each further merge layer, and the
	 * result stays in the base.
	 */
	public void merge(AnnotationWrapper sourceAnnotation);
	
	
	/**
	 * AnnotationPageLayer.markLayerAsUnmodified calls this with false.
	 */
	public void setModified(boolean modified);
	
	public boolean isModified();
	
	/**
	 * After a retriever load, this is set to the layer's annotation id.
	 */
	public void setLayerName(String layerName);
	
	public String getLayerName();
	
	

}
