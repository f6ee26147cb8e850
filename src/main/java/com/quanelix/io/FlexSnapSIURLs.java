/*
 * Builds the query URLs a client uses to ask a server for operations. Each builder starts a fresh
 * URLBuffer with servletURL followed by one of two servlet names read from the IOConfig, then adds
 * an "action" parameter naming the operation, followed by that operation's arguments. Read-style
 * actions such as search, images, thumbnails, notes and cache invalidation go to the retrieval
 * servlet name. Email, cancel, logoff, keep-alive, saves, export, publish and annotation edits go
 * to the upload servlet name. The only shared state is the config given to the constructor and the
 * base URL stored by setURL, which must be called before any builder.
 */
package com.quanelix.io;

import com.quanelix.common.utils.IOConfig;
import com.quanelix.common.utils.URLBuffer;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.EmailProperties;

import java.util.Enumeration;
import java.util.Hashtable;

/**
* URL creation routines specific to the FlexSnap SI environment.
*/

public class FlexSnapSIURLs {
	
/**
 * Base path that is joined directly to a servlet name with no separator added, so any separator
 * must already be at its end. Until setURL runs it is null, and string concatenation then makes
 * every URL begin with the text "null".
 */
private String servletURL;
	/**
	 * Supplies the two servlet names, which are looked up on every builder call rather than cached
	 * here.
	 */
	private IOConfig config;
	
	/**
	 * Constructor
	 * 
	 * @param config Ths config object
	 */
	public FlexSnapSIURLs(IOConfig config) {
		// No null check is made here. A null config fails with a NullPointerException only at the
		// first builder call, when getUrlGetData or getUrlSendData dereferences it.
		this.config = config;
	}
	
	/**
	 * Set the URL. This includes everything up to the servlet name
	 * 
	 * @param url The URL path up to the servlet name
	 */
	public void setURL(String url) {
		// Overwrites any earlier base and performs no validation; every URL built afterwards uses
		// the new value.
		this.servletURL = url;

	}
	
	/**
	 * Servlet name used by the retrieval-side builders, read from config on each call.
	 */
	private String getUrlGetData() {
		return this.config.getRetrievalServletName();
	}
	
	/**
	 * Servlet name used by the upload-side builders, such as email, cancel, logoff, saves, export
	 * and publish.
	 */
	private String getUrlSendData() {
		return this.config.getUploadServletName();
	}
	
	/**
	 * Create a getSearchPage URL
	 * 
	 * @param clientInstanceId The client instance id
	 * @param documentId The document id
	 * @param searchString The search string
	 * @param caseSensitive Case sensitive search or not
	 * @param pageIndex The page_index (NOT zero based)
	 * @return The URL as a string.
	 */
	public String getSearchPageURL(String clientInstanceId, String documentId, String searchString, boolean caseSensitive, int pageIndex) {
		// pageIndex is passed through unchanged, so callers must already supply the one-based
		// value the server expects.
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "searchPage");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("documentId", documentId);
		urlBuf.appendParameter("pageIndex", pageIndex);
		urlBuf.appendParameter("searchString", searchString);
		// String.valueOf turns the flag into the literal "true" or "false".
		urlBuf.appendParameter("caseSensitive", String.valueOf(caseSensitive));
		return urlBuf.toString();
	}
	
	/**
	 * Create a getSearchDocument URL
	 * 
	 * @param clientInstanceId The client instance id
	 * @param documentId The document id
	 * @param searchString The search string
	 * @param caseSensitive Case sensitive search or not
	 * @param firstPage The first page index (NOT zero based), -1 for the whole document
	 * @param lastPage The last page index (NOT zero based)
	 * @return The URL as a string.
	 */
	public String getSearchDocumentURL(String clientInstanceId, String documentId, String searchString, boolean caseSensitive, int firstPage, int lastPage) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "searchDocument");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId); 
		urlBuf.appendParameter("documentId", documentId);
		urlBuf.appendParameter("searchString", searchString);
		urlBuf.appendParameter("caseSensitive", String.valueOf(caseSensitive));
		// -1 is the only sentinel here: with firstPage -1 neither bound is sent and lastPage is
		// ignored, while firstPage 3 and lastPage 5 send both values. Other negative values are
		// passed through as given.
		if (firstPage != -1) {
			urlBuf.appendParameter("firstPage", firstPage);
			urlBuf.appendParameter("lastPage", lastPage);
		} 

		return urlBuf.toString();

	}
	
	 /**
	 * Create a URL that retrieves the rectinfo xml document for
	 * the indicated page. This XML document provides information
	 * about the text rects that was found on the page.
	 *
	 * @param clientInstanceId Client instance id
	 * @param documentId The Document id
	 * @param pageIndex The page_index (NOT zero based)
	 *
	 * @return The URL
	 */
	public String getTextRectURL(String clientInstanceId, String documentId, int pageIndex) {
		// Identifies the page by client, document and one-based pageIndex; no search text is
		// involved.
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "getTextRects");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("documentId", documentId);
		urlBuf.appendParameter("pageIndex", pageIndex);
		return urlBuf.toString();
	}
	
	/**
	 * Creates the URL that will cause the SnapLink server to save all
	 * client preferences to the server.
	 * 
	 * @param clientInstanceId The client instance id
	 * @return The URL
	 */
	public String getSaveClientPreferencesURL(String clientInstanceId) {
		// Built on the retrieval servlet name like the read-style builders, and carries only the
		// action and clientInstanceId.
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "saveClientPreferences");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		return urlBuf.toString();
	}
	
	/**
	 * Create the URL which will retrieve the SnapLink server configuration
	 * properties.
	 * 
	 * @param clientInstanceId The client instance id
	 * @return The URL
	 */
	public String getServerConfigPropertiesURL( String clientInstanceId) {
		// Needs only the client id, because the configuration requested is server-wide rather than
		// per document.
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "getServerConfigProperties");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		return urlBuf.toString();
	}
	
	public String createIsDocumentSearchableURL(String clientInstanceId, String documentId) {
		// We prepare our "isDocumentSearchable" URL
		URLBuffer urlBuf = new URLBuffer();
		// Here documentId is passed to the buffer before clientInstanceId, the reverse of several
		// other builders.
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "isDocumentSearchable"); 
		urlBuf.appendParameter("documentId", documentId);
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		return urlBuf.toString();
	}
	
	public String createEmailDocumentURL(String clientInstanceId, EmailProperties emailProps, boolean annotations) {
		// Every email field is read from emailProps, so a null emailProps throws a
		// NullPointerException before any URL is returned.
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlSendData());
		urlBuf.appendParameter("action", "emailDocument");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("emailTo", emailProps.getEmailTo());
		urlBuf.appendParameter("emailCC", emailProps.getEmailCC());
		urlBuf.appendParameter("emailBCC", emailProps.getEmailBCC());
		urlBuf.appendParameter("emailSubject", emailProps.getEmailSubject());
		urlBuf.appendParameter("emailBody", emailProps.getEmailBody());
		// The annotations flag is passed as a boolean here, whereas other builders convert flags
		// with String.valueOf first.
		urlBuf.appendParameter("withAnnotations", annotations);
		urlBuf.appendParameter("emailServer", emailProps.getEmailServer());
		urlBuf.appendParameter("emailFromAddress", emailProps.getEmailFromAddress());
		return urlBuf.toString();
	}
	
	public String createCountPagesURL(String clientInstanceId, String documentId) {
		// prepare the url string
		URLBuffer urlBuf = new URLBuffer();
		// Same shape as createIsDocumentSearchableURL, differing only in the action name.
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "countPages");
		urlBuf.appendParameter("documentId", documentId);
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		 return urlBuf.toString();
	}
	
	public String createImageRemoveAllURL() {
		// prepare the url string
		URLBuffer urlBuf = new URLBuffer();
		// Sends no clientInstanceId and uses the fixed documentId literal shown instead of a
		// caller-supplied id.
		urlBuf.append(servletURL + getUrlSendData());
		urlBuf.appendParameter("action", "cancelDocument");
		urlBuf.appendParameter("documentId", "_document_id_all");
		return urlBuf.toString();
	}
	
	public String createImageRemoveURL(String clientInstanceId, String objectId) {
		// prepare the url string
		URLBuffer urlBuf = new URLBuffer();
		// Uses the same cancelDocument action as createImageRemoveAllURL, but targets one objectId
		// and adds the client id, which here comes before the action parameter.
		urlBuf.append(servletURL + getUrlSendData());
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("action", "cancelDocument");
		urlBuf.appendParameter("documentId", objectId);
		return urlBuf.toString();
	}
	
	public String createLogoffURL(String clientInstanceId) {
		URLBuffer urlBuf = new URLBuffer();
		// Carries only the action and client id; the server side decides what ending the session
		// involves.
		urlBuf.append(servletURL + getUrlSendData());
		urlBuf.appendParameter("action", "logoff");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		return urlBuf.toString();
	}
	
	public String createKeepAliveURL(String clientInstanceId) {
		URLBuffer urlBuf = new URLBuffer();
		// Same two parameters as createLogoffURL with a different action name.
		urlBuf.append(servletURL + getUrlSendData());
		urlBuf.appendParameter("action", "keepSessionAlive");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		return urlBuf.toString();
	}
	
	public String createAnnotationUploadURL(String clientInstanceId) {
		URLBuffer urlBuf = new URLBuffer();
		// The URL itself names only the action and client; none of the annotation content is
		// placed in it.
		urlBuf.append(servletURL + getUrlSendData());
		urlBuf.appendParameter("action", "saveAnnotations");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		return urlBuf.toString();
	}
	
	public String createDocumentModelUploadURL(String clientInstanceId) {
		URLBuffer urlBuf = new URLBuffer();
		// Same shape as createAnnotationUploadURL, with the saveDocumentModel action.
		urlBuf.append(servletURL + getUrlSendData());
		urlBuf.appendParameter("action", "saveDocumentModel");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		return urlBuf.toString();
	}
	
	public String createUploadClientFileURL(String clientInstanceId, String clientFileName) {
		URLBuffer urlBuf = new URLBuffer(); 
		StringBuffer sb = new StringBuffer();
		urlBuf.append(servletURL + getUrlSendData());
		// clientFileName is the only argument beyond the client id.
		urlBuf.appendParameter("action", "uploadClientFile");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("clientFileName", clientFileName);
		return urlBuf.toString();
	}
	
	   /**
		 * Create a URL that can be used to direct the export of the document pages
		 * specified by <code>pageIndices</code> to the format specified by <code>
		 * format</code>.
		 * 
		 * @param clientInstanceId The client instance id
		 * @param format The code for the save format
		 * @param pageIndices The page indices to export
		 * @return The string URL
		 */
		public String createExportURL(String clientInstanceId, int format, int[] pageIndices) {
			URLBuffer urlBuf = new URLBuffer(); 
			StringBuffer sb = new StringBuffer();
			// Joins the indices with commas and adds no trailing comma after the last one: {0, 2,
			// 5} becomes "0,2,5". An empty array gives an empty string, and a null array throws a
			// NullPointerException at length.
			for (int i = 0; i < pageIndices.length; i++) {
				sb.append(pageIndices[i]);
				if (i != pageIndices.length - 1) {
					sb.append(",");
				}
			}

			String pageIndicesStr = sb.toString();
 
			urlBuf.append(servletURL + getUrlSendData());
			urlBuf.appendParameter("action", "getExportedDocument");
			urlBuf.appendParameter("clientInstanceId", clientInstanceId);
			urlBuf.appendParameter("pageIndices", pageIndicesStr);
			// format is sent as a numeric code under formatCode, unlike
			// createFullDocumentFormatURL, which takes a string.
			urlBuf.appendParameter("formatCode", format);
			return urlBuf.toString();
		}
	
	public String createPublishDocumentURL(String clientInstanceId, String stampStatus) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlSendData());
		urlBuf.appendParameter("action", "publishDocument");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		// stampStatus is passed as given, with no check against a set of allowed values.
		urlBuf.appendParameter("stampStatus", stampStatus);
		return urlBuf.toString();
	}
	
	public String createPublishPDFRedactionsURL(String clientInstanceId) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlSendData());
		// Takes no document id, so the request is scoped only by the client instance.
		urlBuf.appendParameter("action", "publishPDFRedactions");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		return urlBuf.toString();
	}
 
	public String createSaveDocumentAsURL(String clientInstanceId) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlSendData());
		// Carries only the action and client id.
		urlBuf.appendParameter("action", "saveDocumentAs");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		return urlBuf.toString();
	}
	
	public String createSendDocumentURL(String clientInstanceId, boolean clientUsedVectorPDF, boolean withAnnotations, int clientDPI) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlSendData());
		urlBuf.appendParameter("action", "sendDocument");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		// All three values are converted with String.valueOf, so booleans become "true" or "false"
		// and a clientDPI of 300 becomes "300".
		urlBuf.appendParameter("clientUsedVectorPDF", String.valueOf(clientUsedVectorPDF));
		urlBuf.appendParameter("clientDPI", String.valueOf(clientDPI));
		urlBuf.appendParameter("withAnnotations", String.valueOf(withAnnotations));
		return urlBuf.toString();
	}
	
	public String createBookmarksUploadURL(String clientInstanceId) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlSendData());
		urlBuf.appendParameter("action", "saveBookmarks");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		return urlBuf.toString();
	}
	
	public String createThumbnailResponseURL(String clientInstanceId, int thumbnailSize, boolean extractedPageThumbnails) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "thumbnailRequest");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("thumbnailSize", thumbnailSize);
		// When the flag is false, the parameter is omitted entirely rather than being sent as
		// "false".
		if (extractedPageThumbnails) {
			urlBuf.appendParameter("extractedPageThumbnails", "true");
		}
		return urlBuf.toString();
	}
	
	public String createSinglePageThumbnailURL(String documentId, int pageIndex, String clientInstanceId, int thumbnailSize, boolean extractedPageThumbnails) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "getThumbnail");
		urlBuf.appendParameter("documentId", documentId);
		// Unlike createThumbnailResponseURL, this request names a single document and page as well
		// as a size.
		urlBuf.appendParameter("pageIndex", pageIndex);
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("thumbnailSize", thumbnailSize);
		// Same rule as in createThumbnailResponseURL: only a true flag adds the parameter.
		if (extractedPageThumbnails) {
			urlBuf.appendParameter("extractedPageThumbnails", "true");
		}
		return urlBuf.toString();
	}
	 
	public String deleteAnnotationURL(String clientInstanceId, String layerId, String documentId) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlSendData());
		urlBuf.appendParameter("action", "deleteAnnotation");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		// The layer id is sent under the name annotationLayer, the same key that
		// renameAnnotationURL uses for the old layer.
		urlBuf.appendParameter("annotationLayer", layerId);
		urlBuf.appendParameter("documentId", documentId);
		return urlBuf.toString();
	}
	
	public String renameAnnotationURL(String clientInstanceId, String oldLayerId, String newLayerId, String documentId) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlSendData());
		urlBuf.appendParameter("action", "renameAnnotation");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("annotationLayer", oldLayerId);
		// Both the current and the new layer names are sent, so the server can locate the layer
		// before renaming it.
		urlBuf.appendParameter("newAnnotationLayer", newLayerId);
		urlBuf.appendParameter("documentId", documentId);
		return urlBuf.toString();
	}
 
	public String createImageRequestURL(String clientInstanceId, String documentId, int pageIndex, int bitDepth, int dpi, boolean xml, String[] burnLayers) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "getImage");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		// A null documentId drops the parameter, so the request then relies on the client id and
		// page alone.
		if (documentId != null) {
			urlBuf.appendParameter("documentId", documentId);
		}
		urlBuf.appendParameter("pageIndex", pageIndex);
		
		// xml is always sent, as "true" or "false".
		urlBuf.appendParameter("xml", String.valueOf(xml));
		
		if (burnLayers != null) {
			// Each entry becomes its own burnLayer parameter with the same name, so {"a", "b"}
			// yields two burnLayer values. String.valueOf turns a null element into the text
			// "null".
			for (int i = 0; i < burnLayers.length; i++) {
				urlBuf.appendParameter("burnLayer",String.valueOf(burnLayers[i]));
			}
		}
		// zero means the server default is used
		if ( bitDepth != 0) {
			urlBuf.appendParameter("bitDepth", bitDepth);
		}
		// With bitDepth 0 and dpi 150, only dpi=150 is added; each setting is independent.
		if (dpi != 0) {
			urlBuf.appendParameter("dpi", dpi);		
		}
		return urlBuf.toString();
	}
 
	public String createEventNotificationURL(String clientInstanceId, Hashtable input) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		
		urlBuf.appendParameter("action", "eventNotification");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);		
		// Copies every caller entry as an extra parameter. Keys and values must be Strings, or the
		// casts throw a ClassCastException. Hashtable enumeration order is unspecified, so the
		// order of the extra parameters can vary. An empty table yields just the action and client
		// id.
		Enumeration paramEnum = input.keys();
		while(paramEnum.hasMoreElements()) {
			String paramName = (String) paramEnum.nextElement();
			// Skips any key matching the two fixed parameters in any letter case, so input cannot
			// add a second action or clientInstanceId.
			if (paramName.equalsIgnoreCase("clientInstanceId") || paramName.equalsIgnoreCase("action")) {
				continue;
			}
			String paramValue = (String) input.get(paramName);			
			urlBuf.appendParameter(paramName, paramValue);
		}
		return urlBuf.toString();
	}
	
	/**
	 * The body itself throws nothing, yet callers must still handle FlexSnapSIAPIException because
	 * of the declared signature.
	 */
	public String createAnnotationLayerModelRequestURL(String clientInstanceId, String documentId, int totalPages) throws FlexSnapSIAPIException {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "getAnnotationLayerModel");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("documentId", documentId);		 
		// totalPages is sent under the name pageCount.
		urlBuf.appendParameter("pageCount", totalPages);
		return urlBuf.toString();
	}
 
	public String createSinglePageAnnotationRequestURL(String clientInstanceId, String documentId, String layerName, int pageIndex) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "getSinglePageAnnotation");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("documentId", documentId);
		urlBuf.appendParameter("annotationLayer", layerName);
		// Names one layer and one page, where createAnnotationLayerModelRequestURL covers the
		// whole document.
		urlBuf.appendParameter("pageIndex", pageIndex);
		return urlBuf.toString();
	}
	
	public String createAvailableDocumentIdsURL(String clientInstanceId) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		// Only the client id is sent, so the listing depends on the server's view of that client.
		urlBuf.appendParameter("action", "getAvailableDocumentIds");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		return urlBuf.toString();
	}
	
	public String createPermissionsEntityNamesURL(String clientInstanceId, String documentId) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		// This permissions builder and the next share the same parameters, with documentId placed
		// before clientInstanceId; only the action names differ.
		urlBuf.appendParameter("action", "getPermissionsEntityNames");
		urlBuf.appendParameter("documentId", documentId);
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		return urlBuf.toString();
	}
	
	public String createPermissionsCurrentUserNameURL(String clientInstanceId, String documentId) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "getPermissionsCurrentUserName");
		urlBuf.appendParameter("documentId", documentId);
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		return urlBuf.toString();
	}
	
	public String createBookmarkRequestURL(String clientInstanceId, String documentId) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		// Adds clientInstanceId and then documentId, the order the following notes builders also
		// use.
		urlBuf.appendParameter("action", "getBookmarks");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("documentId", documentId);
		return urlBuf.toString();
	}
	
	public String createNotesRequestURL(String clientInstanceId, String documentId) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		// The three notes builders, for notes, notes permission and notes templates, differ only
		// in their action names.
		urlBuf.appendParameter("action", "getNotes");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("documentId", documentId);
		return urlBuf.toString();
	}
	
	public String createNotesPermissionsRequestURL(String clientInstanceId, String documentId) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "getNotesPermission");
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("documentId", documentId);
		return urlBuf.toString();
	}
	
	public String createNotesTemplateRequestURL(String clientInstanceId, String documentId) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "getNotesTemplates"); 
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("documentId", documentId);
		return urlBuf.toString();
	}
	
	public String createCustomStampDataRequestURL(String clientInstanceId, String documentId, String status) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		// status is sent under stampStatus, the same key createPublishDocumentURL uses.
		urlBuf.appendParameter("action", "getCustomStampData"); 
		urlBuf.appendParameter("documentId", documentId);
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		urlBuf.appendParameter("stampStatus", status);
		return urlBuf.toString();
	}
	
	public String createFullDocumentFormatURL(String documentId, String clientInstanceId, String format, String[] burnLayers) {
		URLBuffer urlBuf = new URLBuffer();
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "getFullDocument"); 
		urlBuf.appendParameter("documentId", documentId);
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		// format is passed as a string, not as the numeric code used by createExportURL.
		urlBuf.appendParameter("saveFormat", format);
		if (burnLayers != null) {
			for (int i = 0; i < burnLayers.length; i++) {
				// The elements are passed directly, without the String.valueOf conversion used in
				// createImageRequestURL.
				urlBuf.appendParameter("burnLayer", burnLayers[i]);
			}
		}
		// xml is always the fixed uppercase literal "FALSE" here, while createImageRequestURL
		// sends "true" or "false" from its flag.
		urlBuf.appendParameter("xml", "FALSE");
		return urlBuf.toString();
	}
	
	public String createInvalidateSessionCacheURL(String clientInstanceId) {
		URLBuffer urlBuf = new URLBuffer();
		// Targets a single client's session cache, identified only by clientInstanceId.
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "invalidateSessionCache"); 
		urlBuf.appendParameter("clientInstanceId", clientInstanceId);
		return urlBuf.toString();
	}

	public String createInvalidateAllCachesURL() {
		URLBuffer urlBuf = new URLBuffer();
		// Sends no client id at all, so nothing in the URL limits the request to one session.
		urlBuf.append(servletURL + getUrlGetData());
		urlBuf.appendParameter("action", "invalidateAllCaches"); 
		return urlBuf.toString();
	}

}
