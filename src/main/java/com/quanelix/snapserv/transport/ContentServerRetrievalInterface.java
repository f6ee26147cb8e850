package com.quanelix.snapserv.transport;

import Snow.SNBD_SEARCH_RESULT;

import com.quanelix.common.transport.WordRect;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerModelData;
import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;

import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Read side of a content server. Every call is keyed by a session id, and most also take an
 * untyped client or request object as their last argument.
 */
public interface ContentServerRetrievalInterface {
    /**
     * This method will return an ImageData object for the particular session, document
     * id, and page in a particular format, to the client with the session id.
     *
     * @param documentId The document id.
     * @param sessionId The users session id.
     * @param dpi The resolution of the desired image.
     * @param bitDepth The bit depth of the desired image.
     * @param pageIndex The page index.
     * @param burnLayers Annotation layers to burn into the image.
     * @param burnTypes Visibility flags for the burned-in annotations.
     * @param forceReload Whether to bypass any cached image.
     * @param client The client making the request.
     * @return ImageData The <code>ImageData</code> object representing this request.
     * @throws FlexSnapSIAPIException If an error occurs.
     */
    public ImageData getImageData(String documentId, String sessionId, int dpi,
            int bitDepth, int pageIndex, String[] burnLayers, boolean[] burnTypes, boolean forceReload, Object client)
            throws FlexSnapSIAPIException;

    /**
     * Batch counterpart of handleSingleThumbnailRequest. Both take the same extracted page
     * thumbnails flag and request object.
     */
    public ThumbnailResponse processThumbnailRequest(ThumbnailRequest request,
                                                     int thumbnailSize, String sessionId, boolean extractedPageThumbnails, Object requestInfo) throws FlexSnapSIAPIException;
    
    public ThumbnailResponse handleSingleThumbnailRequest (String documentId, 
                                                           int pageIndex, 
                                                           String sessionId,
                                                           int thumbnailSize,
                                                           boolean extractedPageThumbnails, 
                                                           Object requestInfo)
    throws FlexSnapSIAPIException;

    /**
     * This method is used for a very fast retrieval of a jpeg thumbnail image. Some optimizations
     * are made so data is not read any unessecarily into memory.
     *
     * @param documentId The document id.
     * @param pageIndex Page index of the thumbnail.
     * @param sessionId The users session id.
     * @param longDimension The size of the longer side of the image.
     * @return byte[] The image in jpeg format as a bytearray. If an error occurs null is returned.
     * @throws FlexSnapSIAPIException If an error occurs.
     */
    public byte[] getSingleThumbnailBytes(String documentId, int pageIndex, String sessionId, int longDimension,
                                          boolean extractedPageThumbnails, Object client)
            throws FlexSnapSIAPIException;

    public byte[] getFullDocumentWithFormat(String documentId, String sessionId, 
                                            String formatExtension, 
                                            String[] burnLayers, Object client)
        throws FlexSnapSIAPIException;

    /**
     * Retrieves an array of AnnotationLayerModelData objects for a particular
     * document id and session id, each covering the given number of pages.
     * @param documentId The document id.
     * @param sessionId The users session id.
     * @param totalPages The number of pages of the document.
     * @return AnnotationLayerModelData[] An Array of annotationLayerModelData objects or null if
     * an error occurs.
     * @throws FlexSnapSIAPIException If an error occurs.
     */
    public AnnotationLayerModelData[] getAnnotationLayerModels(String documentId, String sessionId, int totalPages, Object client)
            throws FlexSnapSIAPIException;

    public int countPages(String documentId, String sessionId, Object client)
            throws FlexSnapSIAPIException;

    public boolean isDocumentSearchable (String documentId, String sessionId, Object client)
        throws FlexSnapSIAPIException;

    public SNBD_SEARCH_RESULT[] getSearchPageResult(String documentId, String sessionId, int pageIndex, String searchTerm, 
                                    boolean caseSensitive, Object client)
                                    
        throws FlexSnapSIAPIException;

    public WordRect[] getTextRects (String documentId, String sessionId, int pageIndex, Object client)
        throws FlexSnapSIAPIException;

    /**
     * Declares no checked exception, unlike most methods here, so implementations cannot throw
     * FlexSnapSIAPIException from it. The same-named method on LocalDocumentRetriever does declare
     * it.
     */
    public FlexSnapSISnowAnn getSinglePageAnnotation(String p_SessionId, String p_ObjectID, String p_LayerId, int p_PageIndex, Object client);

    public void saveClientPreferences(String prefs, String sessionId, Object client)throws FlexSnapSIAPIException;
    
    public String getClientPreferences(String sessionId, Object client)throws FlexSnapSIAPIException;
    
	public java.util.Properties getServerConfigProperties(String sessionId, Object client) throws FlexSnapSIAPIException;
    
    public String getBookmarksXml(String documentId, String sessionId, Object client)
    	throws FlexSnapSIAPIException;
    
    public String getNotesXml(String documentId, String sessionId, Object client)
		throws FlexSnapSIAPIException;
	
	public java.util.Vector getNotesTemplates(String documentId, String sessionId, Object client)
		throws FlexSnapSIAPIException;
    
    public String getNotesPermissionString(String documentId, String sessionId, Object client)
    	throws FlexSnapSIAPIException;
    
    /**
     * Takes no client object. The event arrives as a raw Hashtable whose keys are left to the
     * implementation.
     */
    public void handleEventNotification(String sessionId, Hashtable event)
    	throws FlexSnapSIAPIException;
    
    /**
     * Interface methods are implicitly public, so this has the same access as the others despite
     * the missing modifier.
     */
    String[] getAvailableDocumentIds(String sessionId, Object client)
	throws FlexSnapSIAPIException;
    
    public MultipageSearchResult getMultipageSearchResult(String searchString, String documentID, String sessionID, int startPage, int endPage, boolean caseSensitive, Object client)
		throws FlexSnapSIAPIException;
    
    public UsersAndGroups getPermissionsEntityNames(String documentID, String sessionID, Object client) throws FlexSnapSIAPIException;
    
    /**
     * Returns the user's name for the specified session, used in authorizing permissions changes.
     * @param documentID
     * @param sessionID
     * @param client
     * @return String
     * @throws FlexSnapSIAPIException
     */

    public String getPermissionsUserName(String documentID, String sessionID, Object client) throws FlexSnapSIAPIException;
    
    public ActualAnnotationData[] getAnnotationDotNet(String documentID, String sessionID, Object client) throws FlexSnapSIAPIException;
    
    /**
     * The directory is set once for the implementation, with no session, while the getter is asked
     * per session id.
     */
    public void setClientFileDirectory(String p_ClientFileDirectory);
    
    public String getClientFileDirectory(String sessionID);
    
    /**
     * Takes no session or document, so the answer holds for the whole implementation.
     */
    public boolean supportsRedactions();
    
    /**
     * Unlike getImageData, this takes no burn types array.
     */
    public ImageData getLocalImageData(String documentId, String sessionId, int dpi,
            int bitDepth, int pageIndex, String[] burnLayers, boolean forceReload, Object client)
            throws FlexSnapSIAPIException;

    /**
     * Takes a session id, while invalidateAllCaches below takes none.
     */
    public void invalidateSessionCache (String sessionId, Object client)
        throws FlexSnapSIAPIException;
    
    public void invalidateAllCaches (Object client)
        throws FlexSnapSIAPIException;
    
}
