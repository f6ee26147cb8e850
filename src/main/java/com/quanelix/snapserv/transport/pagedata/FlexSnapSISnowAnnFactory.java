/*
 * Creates FlexSnapSISnowAnn annotations of a requested width and height for callers that work
 * through the AnnotationWrapper interface.
 */
package com.quanelix.snapserv.transport.pagedata;

import java.io.Serializable;

public class FlexSnapSISnowAnnFactory extends AnnotationObjectFactory implements Serializable
{
   
   public AnnotationWrapper createAnnotation( int width, int height )
   {
      return new FlexSnapSISnowAnn( width, height );
   }
   
}
