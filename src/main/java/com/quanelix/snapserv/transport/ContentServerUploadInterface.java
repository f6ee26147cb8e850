package com.quanelix.snapserv.transport;

import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.pagedata.DocumentModel;

/**
 * Write side of a content server. Operations take a DocumentModel or ids plus an untyped client
 * object, and report through ContentHandlerResult, raw bytes or exceptions.
 */
public interface ContentServerUploadInterface
{


    /**
     * Takes the same arguments as saveDocumentAs and saveAnnotations, so the method called, not
     * the arguments, selects the operation.
     */
    public ContentHandlerResult saveDocumentModel(DocumentModel documentModel, 
                                                  String sessionId, 
                                                  Object client)
        throws FlexSnapSIAPIException;

    /**
     * This method is sent by a client wishing to save the document in
     * a new file.  The first argument is the documentModel.  The second argument, sessionId
     * is the users session id.
     *
     * The method will return a ContentHandlerResult.
     * @param documentModel The DocumentModel containing the the annotation data and session id.
     * @param sessionId The users session id.
     * @return ContentHandlerResult The result of the operation.
     * @throws FlexSnapSIAPIException If an error occurs.
     */
    public ContentHandlerResult saveDocumentAs(DocumentModel documentModel, 
                                               String sessionId, 
                                               Object client)
            throws FlexSnapSIAPIException;

    /**
     * Saves annotations for the given page model to the document back end
     *
     * @param documentModel the page model of the document to update
     * @return a ContentHandlerResult packet describing the result of the operation
     */
    public ContentHandlerResult saveAnnotations(DocumentModel documentModel, 
                                                String sessionId, 
                                                Object client)
            throws FlexSnapSIAPIException;

    /**
     * The interface places no range on clientDPI.
     */
    public ContentHandlerResult sendDocument(DocumentModel docModel,
                                             String sessionId,
                                             boolean withAnnotations, 
                                             Object client,
                                             boolean clientUsedVectorPDF, int clientDPI)
    throws FlexSnapSIAPIException;
    
    /**
     * This method will return an ContentHandlerResult to indicate wheter the document was
     * published correctly to the server.
     * @param documentModel The DocumentModel object to publish.
     * @param sessionId The users session id.
     * @param stampStatus The stamp status of the published document.
     * @return The result of the operation
     * @throws FlexSnapSIAPIException If an error occurs.
     */
    public ContentHandlerResult publishDocumentModel(DocumentModel documentModel, String sessionId, String stampStatus, Object client)
            throws FlexSnapSIAPIException;

    /**
     * Saves a PDF to the document back end with redactions applied to selected pages.
     *
     * @param model the document model for the document to update
     * @return a ContentHandlerResult packet describing the result of the operation
     */
    public ContentHandlerResult publishPDFRedactions (DocumentModel model, String sessionId, Object client)
        throws FlexSnapSIAPIException;

    /**
     * This and renameAnnotation return nothing, so failure can only be reported by throwing
     * FlexSnapSIAPIException.
     */
    public void deleteAnnotation (String documentId, String annotationToDelete, String sessionId, Object client)
        throws FlexSnapSIAPIException;

    public void renameAnnotation (String documentId, String oldName, String newName, String sessionId, Object client)
        throws FlexSnapSIAPIException;

    public ContentHandlerResult uploadBookmarks(DocumentModel docModel, 
                                                String sessionId, 
                                                Object client)
        throws FlexSnapSIAPIException;

    /**
     * The format is a plain int whose meaning the implementation defines. The document comes
     * back as bytes rather than a ContentHandlerResult.
     */
    public byte[] getExportedDocument(String p_SessionId, DocumentModel p_Model,
                                            int format, int[] pageIndices,
                                            Object client) throws FlexSnapSIAPIException;

    /**
     * Email a document to some other destination.
     */
    public ContentHandlerResult handleEmailDocument (DocumentModel model, 
                                                     String sessionId,
                                                     EmailProperties emailProperties, 
                                                     boolean includeAnnotations, 
                                                     Object client)
        throws FlexSnapSIAPIException;
    
    /**
     * Declares plain Exception, so callers must catch more than FlexSnapSIAPIException.
     */
    public void uploadAnnotationDotNet (String annotationXML, String sessionId, Object client)
		throws Exception;
}
