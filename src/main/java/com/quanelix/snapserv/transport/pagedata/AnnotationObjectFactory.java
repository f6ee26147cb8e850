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
	 * @param width - width of the new annotation
	 * @param height - height of the new annotation
	 * @return an instance of an annotation that was created by this custom factory. Should implement AnnotationWrapper in order
	 * to use the general FlexSnap annotation infrastructure.
	 */
	public abstract AnnotationWrapper createAnnotation(int width, int height);
	

	
	

}
