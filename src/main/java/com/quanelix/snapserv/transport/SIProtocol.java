package com.quanelix.snapserv.transport;

/**
 * Parameter names and action values shared by both ends of the request protocol. Only the string
 * values travel. Changing a value breaks any peer still sending the old one, while renaming a
 * constant does not.
 */
public class SIProtocol
{
    /**
     * Charset name in the form the standard Java encoding APIs accept.
     */
    public static final String UTF_8_ENCODING = "UTF-8";

    /**
     * Request parameter keys. Each value is the literal name looked up in a request.
     */
    public static final String PARAM_ACTION = "action";
    public static final String PARAM_CLIENT_INSTANCE_ID = "clientInstanceId";
    public static final String PARAM_EXTRACTED_PAGE_THUMBNAILS = "extractedPageThumbnails";
    public static final String PARAM_PAGE_INDICES = "pageIndices";
    public static final String PARAM_CLIENT_FILENAME = "clientFileName";
    public static final String PARAM_FORMAT_CODE = "formatCode";
    public static final String PARAM_DOCUMENT_ID = "documentId";
    public static final String PARAM_ANNOTATION_LAYER = "annotationLayer";
    public static final String PARAM_NEW_ANNOTATION_LAYER = "newAnnotationLayer";
    public static final String PARAM_PAGE_INDEX = "pageIndex";
    public static final String PARAM_XML = "xml";
    public static final String PARAM_BURN_LAYER = "burnLayer";
    public static final String PARAM_BURN_TYPE = "burnType";
    public static final String PARAM_BIT_DEPTH = "bitDepth";
    public static final String PARAM_DPI = "dpi";
    public static final String PARAM_EMAIL_TO = "emailTo";
    public static final String PARAM_EMAIL_CC = "emailCC";
    public static final String PARAM_EMAIL_BCC = "emailBCC";
    public static final String PARAM_EMAIL_SUBJECT = "emailSubject";
    public static final String PARAM_EMAIL_BODY = "emailBody";
    public static final String PARAM_EMAIL_SERVER = "emailServer";
    public static final String PARAM_EMAIL_FROM_ADDRESS = "emailFromAddress";
    public static final String PARAM_PAGE_COUNT = "pageCount";
    public static final String PARAM_STAMP_STATUS = "stampStatus";
    public static final String PARAM_SEARCH_STRING = "searchString";
    public static final String PARAM_FIRST_PAGE = "firstPage";
    public static final String PARAM_LAST_PAGE = "lastPage";
    public static final String PARAM_CASE_SENSITIVE = "caseSensitive";
    public static final String PARAM_THUMBNAIL_SIZE = "thumbnailSize";
    public static final String PARAM_WITH_ANNOTATIONS = "withAnnotations";
    public static final String PARAM_CLIENT_USED_VECTOR_PDF = "clientUsedVectorPDF";
    public static final String PARAM_CLIENT_DPI = "clientDPI";
    public static final String PARAM_SAVE_FORMAT = "saveFormat";

    /**
     * Values carried by the PARAM_ACTION parameter. Several differ from their constant names, so
     * match on the value, not the name.
     */
    public static final String ACTION_UPLOAD_CLIENT_FILE = "uploadClientFile";
    public static final String ACTION_GET_EXPORTED_DOCUMENT = "getExportedDocument";
    public static final String ACTION_LOGOFF = "logoff";
    public static final String ACTION_KEEP_SESSION_ALIVE = "keepSessionAlive";
    /**
     * The wire value is "cancelDocument", which does not follow from the constant name.
     */
    public static final String ACTION_REMOVE_IMAGE_FROM_CACHE = "cancelDocument";
    public static final String ACTION_DELETE_ANNOTATION = "deleteAnnotation";
    public static final String ACTION_RENAME_ANNOTATION = "renameAnnotation";
    public static final String ACTION_SAVE_BOOKMARKS = "saveBookmarks";
    public static final String ACTION_SEND_DOCUMENT = "sendDocument";
    public static final String ACTION_EMAIL_DOCUMENT = "emailDocument";
    public static final String ACTION_SAVE_DOCUMENT_AS = "saveDocumentAs";
    public static final String ACTION_PUBLISH_DOCUMENT = "publishDocument";
    public static final String ACTION_PUBLISH_PDF_REDACTIONS = "publishPDFRedactions";
    public static final String ACTION_SAVE_DOCUMENT_MODEL = "saveDocumentModel";
    public static final String ACTION_SAVE_ANNOTATIONS = "saveAnnotations";
    public static final String ACTION_SAVE_ANNOTATIONS_DOT_NET = "saveAnnotationsDotNet";
    public static final String ACTION_SEARCH_DOCUMENT = "searchDocument";
    public static final String ACTION_SEARCH_PAGE = "searchPage";
    public static final String ACTION_GET_TEXT_RECTS = "getTextRects";
    public static final String ACTION_GET_AVAILABLE_DOCUMENT_IDS = "getAvailableDocumentIds";
    public static final String ACTION_GET_PERMISSIONS_ENTITY_NAMES = "getPermissionsEntityNames";
    public static final String ACTION_GET_PERMISSIONS_CURRENT_USER_NAME = "getPermissionsCurrentUserName";
    public static final String ACTION_GET_ANNOTATION_LAYER_MODEL = "getAnnotationLayerModel";
    public static final String ACTION_GET_SINGLE_PAGE_ANNOTATION = "getSinglePageAnnotation";
    public static final String ACTION_COUNT_PAGES = "countPages";
    public static final String ACTION_GET_DOCUMENT_INFO = "getDocumentInfo";
    public static final String ACTION_IS_DOCUMENT_SEARCHABLE = "isDocumentSearchable";
    public static final String ACTION_GET_CUSTOM_STAMP_DATA = "getCustomStampData";
    public static final String ACTION_GET_IMAGE = "getImage";
    public static final String ACTION_EVENT_NOTIFICATION = "eventNotification";
    public static final String ACTION_GET_BOOKMARKS = "getBookmarks";
    public static final String ACTION_GET_NOTES = "getNotes";
    public static final String ACTION_GET_NOTES_PERMISSION = "getNotesPermission";
    public static final String ACTION_GET_NOTES_TEMPLATES = "getNotesTemplates";
    public static final String ACTION_THUMBNAIL_REQUEST = "thumbnailRequest";
    /**
     * The wire value is "getThumbnail". This is a separate action from ACTION_GET_THUMBNAIL_IMAGE
     * and ACTION_THUMBNAIL_REQUEST.
     */
    public static final String ACTION_GET_SINGLE_THUMBNAIL = "getThumbnail";
    public static final String ACTION_GET_THUMBNAIL_IMAGE = "getThumbnailImage";
    public static final String ACTION_GET_CLIENT_PREFERENCES = "getClientPreferences";
    public static final String ACTION_GET_SERVER_CONFIG_PROPERTIES = "getServerConfigProperties";
    public static final String ACTION_SAVE_CLIENT_PREFERENCES = "saveClientPreferences";
    /**
     * The wire value is "getDynamicStampLabels".
     */
    public static final String ACTION_GET_STAMP_LABELS = "getDynamicStampLabels";
    public static final String ACTION_GET_ANNOTATION_DOT_NET = "getAnnotationDotNet";
    public static final String ACTION_GET_FULL_DOCUMENT = "getFullDocument";

    /**
     * Fixed document id strings. A real document id equal to one of them could not be told apart
     * from it.
     */
    public static final String DOCUMENT_ID_ALL = "_document_id_all";
    public static final String DOCUMENT_ID_PAGE_NOT_FOUND = "QUANELIX_DOCUMENT_ID_PAGE_NOT_FOUND";

    public static final String METADATA_PREFIX = "METADATA";
    /**
     * These action values are declared apart from the ACTION block above. Include them when
     * listing every action.
     */
    public static final String ACTION_INVALIDATE_SESSION_CACHE = "invalidateSessionCache";
    public static final String ACTION_INVALIDATE_ALL_CACHES = "invalidateAllCaches";
}
