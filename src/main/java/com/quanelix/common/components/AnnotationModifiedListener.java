package com.quanelix.common.components;

import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;

/**
 * Told when the objects of an annotation were changed (moved, resized, text edited).
 */
public interface AnnotationModifiedListener {

    public void annotationModified(FlexSnapSISnowAnn ann);
}
