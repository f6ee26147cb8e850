package com.quanelix.snapserv.transport.pagedata;

import java.io.Serializable;

/**
 * When objects read annotations, they may need to create instances of annotations that do not come from the
 * FlexSnap system.
 * By using an annotation object factory, an instance of this class can be implemented in a custom manner
 * To create any new annotation representation that is outside of general FlexSnap annotations.
 * 
 *
 */
public abstract class AnnotationObjectFactory implements Serializable{
	
	/**
	 * 
	 * @param pageIndex - base 0 page index this annotation will be associated with
	 * @param annotationIndex - if there are multiple annotations for a page, this is the index of the annotation according to the server. Base 0.
	 * @return an instance of an annotation that was created by this custom factory. Should implement AnnotationWrapper in order
	 * to use the general FlexSnap annotation infrastructure.
	 */
	public abstract AnnotationWrapper createAnnotation(int pageIndex, int annotationIndex);
	

	
	

}
