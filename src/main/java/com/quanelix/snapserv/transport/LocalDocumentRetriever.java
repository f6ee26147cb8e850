package com.quanelix.snapserv.transport;

import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerModelData;
import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;

/**
 * All three methods declare FlexSnapSIAPIException, including getSinglePageAnnotation, whose
 * counterpart on ContentServerRetrievalInterface does not. Only getLocalImageData takes a request
 * object.
 */
public interface LocalDocumentRetriever 
{
    public ImageData getLocalImageData(
            String sessionId,
            String objectId,
            int pageNum,
            int width,
            int height,
            String[] options,
            boolean useCache, 
            Object requestInfo)
    throws FlexSnapSIAPIException;
    public AnnotationLayerModelData[] 
        getLocalAnnotationData(
            String sessionId,
            String objectId,
            int pageNum)
    throws FlexSnapSIAPIException;

    public FlexSnapSISnowAnn getSinglePageAnnotation (
        String sessionId, String objectId, String fileType, int pageNum)
        throws FlexSnapSIAPIException;

}
