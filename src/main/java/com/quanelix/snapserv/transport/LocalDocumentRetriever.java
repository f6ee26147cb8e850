/*
 * Declares lookups served from a local source: a page image, a document's annotation layer models
 * and one page's annotation for a named layer. Each of them can fail with FlexSnapSIAPIException.
 */
package com.quanelix.snapserv.transport;

import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerModelData;
import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;

public interface LocalDocumentRetriever 
{
    /**
     * Takes the same arguments as the retrieval interface's getLocalImageData, with no burn types
     * array.
     */
    public ImageData getLocalImageData(
            String documentId,
            String sessionId,
            int dpi,
            int bitDepth,
            int pageIndex,
            String[] burnLayers,
            boolean forceReload, 
            Object requestInfo)
    throws FlexSnapSIAPIException;
    public AnnotationLayerModelData[] 
        getLocalAnnotationData(
            String documentId,
            String sessionId,
            int totalPages)
    throws FlexSnapSIAPIException;

    public FlexSnapSISnowAnn getSinglePageAnnotation (
        String sessionId, String objectId, String layerName, int pageIndex)
        throws FlexSnapSIAPIException;

}
