package com.quanelix.snapserv.servlet;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class ContentHandlerResult extends Hashtable implements Serializable {

    public static final ContentHandlerResult VOID = new ContentHandlerResult();

    //KEY_USERS_AND_GROUPS should contain a Vector of Vectors where each inner vector represents
    //a user or a group. The first element in the vector is the name and the second is a
    //type string which says "USER" or "GROUP".
    public static final String KEY_USERS_AND_GROUPS = "KEY_USERS_AND_GROUPS";
    public static final String KEY_CURRENT_USER_NAME = "KEY_CURRENT_USER_NAME";
    //topic: Used when there was an error in the server and its unsure whether or not
    //the File's modified data has actually changed. It's best to signal the client to 
    //not use the cached data.
    public static final String KEY_USE_OF_CACHE_ALLOWED = "KEY_USE_OF_CACHE_ALLOWED";

    /**
     * Convenience method.
     *
     * @return true if this result represents an error (i.e. has the "ERROR_MESSAGE" key), otherwise false
     */
    public boolean isError() {
        return get(ContentHandlerResult.ERROR_MESSAGE) != null;
    }
    public static final Boolean VALUE_FALSE = Boolean.FALSE;
    public static final Boolean VALUE_TRUE = Boolean.TRUE;
    //annotationDisplayName , This should be used in FlexSnap when popping up a dialog asking
    //for the name of the annotation they are trying to save.
    public static final String KEY_ANNOTATION_DISPLAY_NAME = "KEY_ANNOTATION_DISPLAY_NAME";
    //KEY_ANNOTATION_ID , This is a NON-NULL unique ID for the annotation
    public static final String KEY_ANNOTATION_ID = "KEY_ANNOTATION_ID";
    /**
     * This flag indicates a request to the system to get all annotations for
     * a particular document for ALL PAGES. This is done so that one can say
     * that a particular document has annotations before FlexSnapSI goes through
     * the logistics to load them
     */
    public static final String KEY_ALL_ANNOTATIONS_HASH = "KEY_ALL_ANNOTATIONS_HASH";
    public static final String KEY_ANNOTATION_IMAGE_DOCUMENT_ID = "KEY_ANNOTATION_IMAGE_DOCUMENT_ID";
    public static final String KEY_ANNOTATION_SESSION_ID = "KEY_ANNOTATION_SESSION_ID";
    public static final String KEY_ANNOTATION_OWNER = "KEY_ANNOTATION_OWNER";
    public static final String KEY_ANNOTATION_CREATED_DATE = "KEY_ANNOTATION_CREATED_DATE";
    public static final String KEY_ANNOTATION_DELETABLE = "KEY_ANNOTATION_DELETABLE";
    public static final String KEY_PUBLISH_STATUS = "KEY_PUBLISH_STATUS";
    public static final String KEY_ANNOTATION_PERMISSION = "KEY_ANNOTATION_PERMISSION";
    public static final String VALUE_PUBLISH_SUCCESS = "Publish Success";
    public static final String VALUE_PUBLISH_ERROR = "Publish Error";
    //KEY_DOCUMENT_CONTENT , This will contain the byte[] of the document.
    public static final String KEY_DOCUMENT_CONTENT = "KEY_DOCUMENT_CONTENT";
    public static final String KEY_DOCUMENT_FILE = "KEY_DOCUMENT_FILE";
    /**
     * Holds an array of ContentElements for the document, as a complement
     * to KEY_DOCUMENT_CONTENT.
     */
    public static final String KEY_DOCUMENT_CONTENT_ELEMENTS = "KEY_DOCUMENT_CONTENT_ELEMENTS";
    // KEY_DOCUMENT_INPUT_STREAM, This will contain the input stream of the document.
    // This will be used for local document stored in directories.
    public static final String KEY_DOCUMENT_INPUT_STREAM = "KEY_DOCUMENT_INPUT_STREAM";
    // KEY_DOCUMENT_DISPLAY_NAME will contain the documents displayable name shown to the user.
    public static final String KEY_DOCUMENT_DISPLAY_NAME = "KEY_DOCUMENT_DISPLAY_NAME";
    public static final String KEY_METADATA_HASHTABLE = "KEY_METADATA_HASHTABLE";
    public static final String KEY_DOCUMENT_ID = "KEY_DOCUMENT_ID";
    //note that these are the names for the annotations pertaining to this document.
    //saving to an already existing annotation, while permitted, should generate a
    //warning to the user.
    public static final String KEY_ANNOTATION_NAMES = "KEY_ANNOTATION_NAMES";
    public static final String KEY_ANNOTATION_CONTENT = "KEY_ANNOTATION_CONTENT";
    //KEY_BOOKMARK_CONTENT , contains the content of a bookmark. Bookmarks are for combining annotations.
    public static final String KEY_BOOKMARK_CONTENT = "KEY_BOOKMARK_CONTENT";
    //KEY_NOTES_CONTENT , contain a paired with this key will contain the RTF
    //encoded contents of the capture plus any formatting information that the
    //user has entered.
    public static final String KEY_NOTES_CONTENT = "KEY_NOTES_CONTENT";
    public static final String KEY_NOTES_PERMISSIONS = "KEY_NOTES_PERMISSIONS";
    /**
     * Contains templates for the notes. This is a vector of Vectors with each
     * inner Vector of the form:
     * <pre><code>[Integer format_type,String name,String boilerplate, Vector partitions]</code></pre>
     * partitions is just a vector of Strings. The format type is meant to be a way that the
     * client can know how to display the name in its listing of templates. In the future, other
     * possible formats may be added, but if anew server class is given new information to manage,
     * it should be skipped over.
     */
    public static final String KEY_NOTES_TEMPLATES = "KEY_NOTES_TEMPLATES";
    /**
     * Contains properties for the given annotation. A properties object contains extra information
     * about the annotation. This object currently contains no defined static strings.
     *
     * @see com.quanelix.snapserv.transport.pagedata.AnnotationLayerModelData
     * This class is implemented by the Annotation Model Data Object.
     */
    public static final String KEY_ANNOTATION_PROPERTIES = "KEY_ANNOTATION_PROPERTIES";
    public static final String KEY_CLIENT_PREFERENCES_XML = "KEY_CLIENT_PREFERENCES_XML";
    //KEY_AVAILABLE_DOCUMENT_IDS , This will contain a string array of at minimum 
    //the document ids of the Documents that will be listed in the Open Document 
    //Common Dialog for the 'File->Open' menu selection.
    public static final String KEY_AVAILABLE_DOCUMENT_IDS = "KEY_AVAILABLE_DOCUMENT_IDS";
    /**
     * When doing a save operation, this key can be put into the result along with
     * a ContentHandlerInput object to indicate that the original document should
     * be forgotten and the document ID should be reset.
     */
    public static final String DOCUMENT_ID_TO_RELOAD = "DOCUMENT_ID_TO_RELOAD";
    //when this key is present in the return value of
    //OptimaViewerContentHandler.eventNotification()
    //the value is the number of the requested page
    public static final String KEY_EVENT = "KEY_EVENT";
    public static final String KEY_CLIENT_INSTANCE_ID = "KEY_CLIENT_INSTANCE_ID";
    public static final String VALUE_EVENT_PAGE_REQUESTED = "VALUE_EVENT_PAGE_REQUESTED";
    /**
     * This event is sent after
     * <ul><li> {@link DocumentHandler#getDocumentContent(FileContentHandlerInput)} has returned <code>null</code></li>
     * <li> The {@link CacheServerConnector} has returned the document bytes</li>
     * </ul>
     */
    public static final String VALUE_EVENT_DOCUMENT_RETRIEVED_FROM_CACHE = "VALUE_EVENT_DOCUMENT_RETRIEVED_FROM_CACHE";
    public static final String KEY_EVENT_PAGE_REQUESTED_NUMBER = "KEY_EVENT_PAGE_REQUESTED_NUMBER";
    public static final String VALUE_EVENT_SAVE_ANNOTATION = "VALUE_EVENT_SAVE_ANNOTATION";
    public static final String VALUE_EVENT_SAVE_DOCUMENT = "VALUE_EVENT_SAVE_DOCUMENT";
    public static final String VALUE_EVENT_CLOSE_DOCUMENT = "VALUE_EVENT_CLOSE_DOCUMENT";
    public static final String KEY_EVENT_SAVE_ANNOTATION_LAYER_NAME_BASE = "KEY_EVENT_SAVE_ANNOTATION_LAYER_NAME_BASE";
    public static final String VALUE_EVENT_PRINT = "VALUE_EVENT_PRINT";
    public static final String KEY_EVENT_PRINT_PAGE_NUMBERS = "KEY_EVENT_PRINT_PAGE_NUMBERS";
    public static final String VALUE_EVENT_EXPORT = "VALUE_EVENT_EXPORT";
    public static final String KEY_EVENT_EXPORT_FORMAT_NAME = "KEY_EVENT_EXPORT_FORMAT_NAME";
    /**
     * If the result from a method call has this set, it indicates that an error occurred during the
     * the call to the method. Even though the flow of execution occurred normally, the appropriate
     * user feedback would be to indicate that there has been an error. This can happen using the
     * client API or using package(s) under the client api.
     * <p>There are many parts of OptimaViewer (e.g. printing, annotating, file saving), that can produce errors that need to be
     * expressed to the user but that are not exceptions.  For example,
     * since it is possible to print Word documents, it is expected that printing may produce errors.
     * When the Client, which uses the API
     * gets an error hashtable, it will show an information dialog at a point that makes sense in the
     * work flow. If possible, it will open the dialog over whatever modal dialog may be visible (print is a modal dialog
     * for FlexSnap) or use that dialog. If a modal is not showing, then the dialog will be shown.
     * The Client will not generate an exception since an exception generally indicates that there has
     * been a failure that does not allow the flow of execution to progress normally.</p>
     * <p>Error messages should not be positioned over the client instance. Model errors should be used to indicate that
     * something that is a permanent part of a document is in error (e.g. save annotation/document). It is
     * okay to but they should be placed over the dialog that has caused them.</p>
     *
     * @see ServerClientConnector#VALUE_ERROR_MODEL
     * @see ServerClientConnector#VALUE_ERROR_DIALOG
     */
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";

    public byte[] getDocumentContent() {
        return (byte[]) this.get(ContentHandlerResult.KEY_DOCUMENT_CONTENT);
    }

    public InputStream getDocumentStream() {
        return (InputStream) this.get(ContentHandlerResult.KEY_DOCUMENT_INPUT_STREAM);
    }

    public String[] getAnnotationNames() {
        return (String[]) this.get(ContentHandlerResult.KEY_ANNOTATION_NAMES);
    }

    public byte[] getAnnotationContent() {
        return (byte[]) this.get(ContentHandlerResult.KEY_ANNOTATION_CONTENT);
    }

    public byte[] getBookmarkContent() {
        return (byte[]) this.get(ContentHandlerResult.KEY_BOOKMARK_CONTENT);
    }

    public Hashtable getAnnotationProperties() {
        return (Hashtable) this.get(ContentHandlerResult.KEY_ANNOTATION_PROPERTIES);
    }

    public String getClientPreferencesXML() {
        return (String) this.get(ContentHandlerResult.KEY_CLIENT_PREFERENCES_XML);
    }

    public String[] getAvailableDocumentIds() {
        return (String[]) this.get(ContentHandlerResult.KEY_AVAILABLE_DOCUMENT_IDS);
    }

    public byte[] getNotesContent() {
        return (byte[]) this.get(ContentHandlerResult.KEY_NOTES_CONTENT);
    }

    public Vector getNotesTemplates() {
        return (Vector) this.get(ContentHandlerResult.KEY_NOTES_TEMPLATES);
    }

    public String getNotesPermissionLevel() {
        return (String) this.get(ContentHandlerResult.KEY_NOTES_PERMISSIONS);
    }
    
    public File getDocumentFile(){
    	return (File)this.get(ContentHandlerResult.KEY_DOCUMENT_FILE);
    }

}
