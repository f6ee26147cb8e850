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
     * @param sessionId The users session id.
     * @param objectId The document id.
     * @param pageNum The page number.
     * @param width The width of the desired image display.
     * @param height The height of the desired image display.
     * @param options String[] of options to be passed to the converter.
     * @param flags Boolean array of flags to configure the conversion.
     * @param useImageCache Whether the image cache may be used.
     * @param client The client making the request.
     * @return ImageData The <code>ImageData</code> object representing this request.
     * @throws FlexSnapSIAPIException If an error occurs.
     */
    public ImageData getImageData(String sessionId, String objectId, int pageNum,
            int width, int height, String[] options, boolean[] flags, boolean useImageCache, Object client)
            throws FlexSnapSIAPIException;

    /**
     * Batch counterpart of handleSingleThumbnailRequest. Both take the same cache-only flag and
     * request object.
     */
    public ThumbnailResponse processThumbnailRequest(ThumbnailRequest request,
                                                     int width, String sessionId, boolean onlyThumbnailsInCacheRequested, Object requestInfo) throws FlexSnapSIAPIException;
    
    public ThumbnailResponse handleSingleThumbnailRequest (String sessionId, 
                                                           int pageNum, 
                                                           String objectId,
                                                           int thumbnailWidth,
                                                           boolean onlyThumbnailsInCacheRequested, 
                                                           Object requestInfo)
    throws FlexSnapSIAPIException;

    /**
     * This method is used for a very fast retrieval of a jpeg thumbnail image. Some optimizations
     * are made so data is not read any unessecarily into memory.
     *
     * @param sessionId The users session id.
     * @param pageNum Page number of the thumbnail.
     * @param objectId The document id.
     * @param width The width of the image.
     * @return byte[] The image in jpeg format as a bytearray. If an error occurs null is returned.
     * @throws FlexSnapSIAPIException If an error occurs.
     */
    public byte[] getSingleThumbnailBytes(String sessionId, int pageNum, String objectId, int width,
                                          boolean onlyUseCache, Object clientSocket)
            throws FlexSnapSIAPIException;

    public byte[] getFullDocumentWithFormat(String sessionId, String objectId, 
                                            String formatExtension, 
                                            String[] options, Object client)
        throws FlexSnapSIAPIException;

    /**
     * Retrieves an array of AnnotationLayerModelData objects for a particular
     * document id and session id on a certain page given.
     * @param sessionId The users session id.
     * @param documentId The document id.
     * @param pageNum The page number.
     * @return AnnotationLayerModelData[] An Array of annotationLayerModelData objects or null if
     * an error occurs.
     * @throws FlexSnapSIAPIException If an error occurs.
     */
    public AnnotationLayerModelData[] getAnnotationLayerModels(String sessionId, String documentId, int pageNum, Object client)
            throws FlexSnapSIAPIException;

    public int countPages(String sessionId, String documentId, Object client)
            throws FlexSnapSIAPIException;

    public boolean isDocumentSearchable (String sessionId, String documentId, Object client)
        throws FlexSnapSIAPIException;

    public SNBD_SEARCH_RESULT[] getSearchPageResult(String sessionId, String documentId, int pageNum, String searchTerm, 
                                    boolean cs, Object client)
                                    
        throws FlexSnapSIAPIException;

    public WordRect[] getTextRects (String sessionId, String objectId, int pageNum, Object client)
        throws FlexSnapSIAPIException;

    /**
     * Declares no checked exception, unlike most methods here, so implementations cannot throw
     * FlexSnapSIAPIException from it. The same-named method on LocalDocumentRetriever does declare
     * it.
     */
    public FlexSnapSISnowAnn getSinglePageAnnotation(String p_SessionId, String p_ObjectID, String p_FormatExtension, int p_PageNumber, Object client);

    public void saveClientPreferences(String sessionId, String prefs, Object client)throws FlexSnapSIAPIException;
    
    public String getClientPreferences(String sessionId, Object client)throws FlexSnapSIAPIException;
    
	public java.util.Properties getServerConfigProperties(String sessionId, Object client) throws FlexSnapSIAPIException;
    
    public String getBookmarksXml(String sessionId, String objectId, Object client)
    	throws FlexSnapSIAPIException;
    
    public String getNotesXml(String sessionId, String objectId, Object client)
		throws FlexSnapSIAPIException;
	
	public java.util.Vector getNotesTemplates(String sessionId, String objectId, Object client)
		throws FlexSnapSIAPIException;
    
    public String getNotesPermissionString(String sessionId, String objectId, Object client)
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
    String[] getAvailableDocumentIds(String sessionId, Object localData)
	throws FlexSnapSIAPIException;
    
    public MultipageSearchResult getMultipageSearchResult(String sessionID, String objectID, java.lang.String p_SearchTitle, int startPage, int endPage, boolean caseSensitive, Object client)
		throws FlexSnapSIAPIException;
    
    public UsersAndGroups getPermissionsEntityNames(String sessionID, String documentID, Object client) throws FlexSnapSIAPIException;
    
    /**
     * Returns the user's name for the specified session, used in authorizing permissions changes.
     * @param sessionID
     * @param documentID
     * @param client
     * @return String
     * @throws FlexSnapSIAPIException
     */

    public String getPermissionsUserName(String sessionID, String documentID, Object client) throws FlexSnapSIAPIException;
    
    public ActualAnnotationData[] getAnnotationDotNet(String sessionID, String objectID, Object client) throws FlexSnapSIAPIException;
    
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
     * Unlike getImageData, this takes a single boolean instead of a flags array and has no
     * separate cache argument.
     */
    public ImageData getLocalImageData(String sessionId, String objectId, int pageNum,
            int width, int height, String[] options, boolean flags, Object client)
            throws FlexSnapSIAPIException;

    /**
     * Takes a session id, while invalidateAllCaches below takes none.
     */
    public void invalidateSessionCache (String sessionId, Object client)
        throws FlexSnapSIAPIException;
    
    public void invalidateAllCaches (Object client)
        throws FlexSnapSIAPIException;
    
}
