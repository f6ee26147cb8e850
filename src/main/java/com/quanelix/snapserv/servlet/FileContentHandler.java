/*
 * Turns LocalFileContentHandler into the servlet content handler by implementing three servlet
 * interfaces over it. init runs first and reads two optional init parameters into inherited state.
 * After that, nearly every method passes its ContentHandlerInput straight to the superclass and
 * returns its result unchanged. The one exception is the Object-typed saveDocumentContent, which
 * casts and goes through the HttpServletRequest overload, so a subclass's override of that
 * overload is the one that runs.
 */
package com.quanelix.snapserv.servlet;

import com.quanelix.clientcontentserver.LocalFileContentHandler;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;

/**
 * The default content handler of the servlets. The file logic is LocalFileContentHandler's; this
 * class hands each servlet interface method on to it. Documents are read from the folder the
 * filePath init parameter names, kept in the inherited static gFilePath (ends with a separator).
 */
public class FileContentHandler extends LocalFileContentHandler implements FlexSnapSIContentHandlerInterface, DocumentNotesInterface, RedactionInterface {

    public void init(ServletConfig config) throws FlexSnapSIAPIException {
        // When filePath is absent, gFilePath keeps whatever value it already held. Because the
        // field is static, whichever instance sets it last decides the folder for every handler in
        // this class hierarchy.
        String filePath = config.getInitParameter(PARAM_FILE_PATH);
        if (filePath != null) {
            gFilePath = filePath;
        }
        // Like filePath, this parameter is optional; when it is missing, the preferences path
        // stays as the superclass set it.
        String preferencesPath = config.getInitParameter(PARAM_PREFERENCES_PATH);
        if (preferencesPath != null) {
            setPreferencesPath(preferencesPath);
        }
    }

    /**
     * Each one-line method from here on returns the superclass result unchanged. To change how one
     * request type is handled for this handler, change the method that matches it.
     */
    public ContentHandlerResult getDocumentContent(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.getDocumentContent(input); }

    public ContentHandlerResult eventNotification(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.eventNotification(input); }

    public ContentHandlerResult getAnnotationNames(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.getAnnotationNames(input); }

    public ContentHandlerResult getAnnotationContent(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.getAnnotationContent(input); }

    public ContentHandlerResult getAnnotationProperties(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.getAnnotationProperties(input); }

    public ContentHandlerResult deleteAnnotation(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.deleteAnnotation(input); }

    public ContentHandlerResult getBookmarkContent(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.getBookmarkContent(input); }

    public ContentHandlerResult sendDocumentContent(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.sendDocumentContent(input); }

    /**
     * Unlike its neighbours, this one returns the superclass's boolean rather than a
     * ContentHandlerResult.
     */
    public boolean hasAnnotations(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.hasAnnotations(input); }

    public ContentHandlerResult getClientPreferencesXML(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.getClientPreferencesXML(input); }

    public ContentHandlerResult saveClientPreferencesXML(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.saveClientPreferencesXML(input); }

    public ContentHandlerResult getAvailableDocumentIds(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.getAvailableDocumentIds(input); }

    public ContentHandlerResult saveDocumentContent(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.saveDocumentContent(input); }

    public ContentHandlerResult saveBookmarkContent(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.saveBookmarkContent(input); }

    public ContentHandlerResult saveDocumentComponents(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.saveDocumentComponents(input); }

    public ContentHandlerResult saveDocumentComponentsAs(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.saveDocumentComponentsAs(input); }

    public ContentHandlerResult saveAnnotationContent(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.saveAnnotationContent(input); }

    public ContentHandlerResult publishDocument(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.publishDocument(input); }

    public ContentHandlerResult saveRedactionContent(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.saveRedactionContent(input); }

    public ContentHandlerResult getNotesContent(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.getNotesContent(input); }

    public ContentHandlerResult getNotesPermissions(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.getNotesPermissions(input); }

    public ContentHandlerResult getNotesTemplates(ContentHandlerInput input) throws FlexSnapSIAPIException { return super.getNotesTemplates(input); }

    /**
     * The inherited saves call this with the request as an Object; it goes on to the
     * HttpServletRequest form, which subclasses override (MultiContentElementContentHandler).
     */
    public ContentHandlerResult saveDocumentContent(Object request, String clientInstanceId, String documentId, byte[] data) throws FlexSnapSIAPIException {
        // The cast throws ClassCastException when the request is not an HttpServletRequest.
        // Because the call is dynamically dispatched, a subclass override of the
        // HttpServletRequest form runs here.
        return saveDocumentContent((HttpServletRequest) request, clientInstanceId, documentId, data);
    }

    public ContentHandlerResult saveDocumentContent(HttpServletRequest request, String clientInstanceId, String documentId, byte[] data) throws FlexSnapSIAPIException {
        // Overload resolution picks the superclass method that best matches an HttpServletRequest
        // argument, so a subclass override can call super to get the file-based save.
        return super.saveDocumentContent(request, clientInstanceId, documentId, data);
    }
}
