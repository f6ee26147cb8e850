/*
 * Serves a browser document viewer. The "action" parameter picks a handler, and the handlers fetch
 * page images, thumbnails, tiles, document models, annotation XML, image info and search results
 * through a retrieval interface, then save models, annotations, layer changes and sent documents
 * through an upload interface. init reads the servlet's init parameters. When the content server
 * type is "integrated" or no servletURL is given, init builds in-process retrieval and upload
 * processors; otherwise each request gets a FlexSnapSIProtocolLayer aimed at servletURL that
 * carries the caller's Cookie header. Handlers key their work by a clientInstanceId that falls
 * back to the session id, and a servlet-wide tile cache links two actions: getTile only finds data
 * that an earlier getTiledImage call stored. A FlexSnapSIAPIException from any handler except
 * getTile becomes a JSON body with status ERROR.
 */
package com.quanelix.ajax.servlet;

import Snow.SNBD_SEARCH_RESULT;
import Snow.SnowAnn;
import Snow.SnowXMLWriter;
import Snow.Snowbnd;

import com.quanelix.clientcontentserver.ContentServerParameterReader;
import com.quanelix.clientcontentserver.RetrievalProcessorConfig;
import com.quanelix.clientcontentserver.RetrievalProcessorConfigurator;
import com.quanelix.clientcontentserver.UploadProcessorConfig;
import com.quanelix.clientcontentserver.UploadProcessorConfigurator;
import com.quanelix.clientcontentserver.VirtualViewerRetrievalProcessor;
import com.quanelix.clientcontentserver.VirtualViewerUploadProcessor;
import com.quanelix.common.transport.PermissionLevels;
import com.quanelix.common.utils.LRUHashtable;
import com.quanelix.common.utils.Logger;
import com.quanelix.common.utils.SnowURLEncoder;
import com.quanelix.io.FlexSnapSIProtocolLayer;
import com.quanelix.snapserv.servlet.ContentHandlerInput;
import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.servlet.PageNotFound;
import com.quanelix.snapserv.servlet.ServletConfigParameterReader;
import com.quanelix.snapserv.servlet.ServletRetrievalServletConfigurator;
import com.quanelix.snapserv.servlet.SnowHttpServlet;
import com.quanelix.snapserv.transport.ContentServerRetrievalInterface;
import com.quanelix.snapserv.transport.ContentServerUploadInterface;
import com.quanelix.snapserv.transport.ImageData;
import com.quanelix.snapserv.transport.ThumbnailKey;
import com.quanelix.snapserv.transport.ThumbnailRequest;
import com.quanelix.snapserv.transport.ThumbnailResponse;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerInfo;
import com.quanelix.snapserv.transport.pagedata.AnnotationPageLayer;
import com.quanelix.snapserv.transport.pagedata.DocumentModel;
import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;
import com.quanelix.snapserv.transport.pagedata.PageData;
import com.quanelix.snapserv.transport.pagedata.ServerReferencePageData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The container normally serves every request from one instance, so the fields below are shared by
 * concurrent requests; getThumbnail is the only method here declared synchronized.
 */
public class AjaxServlet extends SnowHttpServlet {

	/**
	 * Compared, ignoring letter case, with the contentServerType init parameter in init; a match
	 * switches on the in-process processors.
	 */
	private static final String CONTENT_SERVER_TYPE_INTEGRATED = "integrated";
	/**
	 * Name of the in-process retrieval processor. initUploadProcessor records it in a static hash
	 * as the partner of UPLOAD_PROCESSOR_NAME.
	 */
	private static final String RETRIEVAL_PROCESSOR_NAME = "directContentServerRetriever";
	private static final String UPLOAD_PROCESSOR_NAME = "directContentServerUploader";

	protected static int gLargerDimension = 125;

	private static final long serialVersionUID = -3201893149782925175L;
	/**
	 * servletURL is the target of every protocol layer, and a missing servletURL also selects
	 * integrated mode. codebase goes to each protocol layer and, joined with servletName, forms
	 * the URL built in createTiles.
	 */
	protected String servletURL, codebase, servletName;
	/**
	 * Holds the retrieval and upload servlet names from the init parameters and is handed to every
	 * protocol layer this servlet creates.
	 */
	private AjaxConfig mAjaxConfig;
	private Logger gLogger;
	private LRUHashtable sessionCache;
	/**
	 * Maps keys of the form documentId + ".x<col>y<row>z<zoom>r<rotate>" to TiledImage entries.
	 * createTiles writes it and getTile reads it.
	 */
	private LRUHashtable tileCache;
	/**
	 * True only when annotationOutputFormat is "IDM" in any letter case; saveAnnotationModel then
	 * builds a fully initialized document model instead of a basic one.
	 */
	private boolean isIDMOutput = false;

	/**
	 * These two stay null unless integrated mode was chosen in init; getRetrievalInterface and
	 * getUploadInterface test for null to decide between them and a new protocol layer.
	 */
	VirtualViewerRetrievalProcessor mRetrievalProcessor = null;
	VirtualViewerUploadProcessor mUploadProcessor = null;

	/**
	 * The init method, called when this servlet is instantiated by the webapp.
	 */
	public void init(ServletConfig sc) throws ServletException {
		super.init(sc);
		boolean integratedContentServer = false;

		// Integrated mode is reached by either of two routes: contentServerType equal to
		// "integrated", or no servletURL init parameter at all. Both set the local flag that is
		// checked at the end of init.
		String contentServerType = sc.getInitParameter("contentServerType");
		if(CONTENT_SERVER_TYPE_INTEGRATED.equalsIgnoreCase(contentServerType)){
			integratedContentServer = true;
		}
		servletURL = sc.getInitParameter("servletURL");
		if(servletURL == null){
			//This means that there was no servletURL init param, so we default to using the direct content server
			integratedContentServer = true;
		}
		codebase = sc.getInitParameter("codebase");
		PageNotFound.init(sc.getServletContext());

		String retrievalServlet = sc.getInitParameter("retrievalServer");
		String uploadServlet = sc.getInitParameter("uploadServer");
		// Only "IDM" changes the annotation output mode; a missing parameter or any other value
		// leaves isIDMOutput false.
		String annotationOutputFormat = sc.getInitParameter("annotationOutputFormat");
		if ("IDM".equalsIgnoreCase(annotationOutputFormat))
			this.isIDMOutput = true;

		servletName = sc.getServletName();
		sessionCache = new LRUHashtable(10L);
		tileCache = new LRUHashtable(500L);
		mAjaxConfig = new AjaxConfig();
		// Each servlet name is set only when its init parameter is present, so otherwise the
		// AjaxConfig keeps whatever it holds after construction.
		if (retrievalServlet != null)
			mAjaxConfig.setRetrievalServletName(retrievalServlet);
		if (uploadServlet != null)
			mAjaxConfig.setUploadServletName(uploadServlet);
		gLogger = Logger.getInstance();
		// The processors are created last, after the logger and config exist. In non-integrated
		// mode both processor fields stay null.
		if(integratedContentServer){//Init Content Server processors unless explicitly running against text based FlexSnapSI Servlet
			initContentServerProcessors(sc);
		}
	}

	private void initContentServerProcessors(ServletConfig configuration){
		// One parameter reader over the servlet config feeds both processors, and the retrieval
		// processor is built before the upload processor.
		ContentServerParameterReader parameterReader = new ServletConfigParameterReader(configuration);
		initRetrievalProcessor(parameterReader);
		initUploadProcessor(parameterReader);
	}

	private void initRetrievalProcessor(ContentServerParameterReader parameterReader){
		RetrievalProcessorConfig rpConfig = new RetrievalProcessorConfig();
		RetrievalProcessorConfigurator configurator = new ServletRetrievalServletConfigurator();
		// The configurator copies the servlet's init parameters into rpConfig before the processor
		// is constructed with it under the fixed retrieval name.
		configurator.readParameters(parameterReader, rpConfig);
		mRetrievalProcessor = new VirtualViewerRetrievalProcessor(RETRIEVAL_PROCESSOR_NAME, rpConfig);
	}

	private void initUploadProcessor(ContentServerParameterReader parameterReader){
		//Set up upload processor
		UploadProcessorConfig upConfig = new UploadProcessorConfig();
		UploadProcessorConfigurator.readParameters(parameterReader, upConfig);

		// The name hash is a static field shared by every user of VirtualViewerUploadProcessor, so
		// it is created only if absent. put then maps this upload processor's name to its
		// retrieval processor's name, replacing any earlier entry under the same key, for example
		// one added by another instance of this servlet.
		if(VirtualViewerUploadProcessor.gRetrievalServletNameHash == null){
			VirtualViewerUploadProcessor.gRetrievalServletNameHash = new Hashtable<String, String>();
		}
		VirtualViewerUploadProcessor.gRetrievalServletNameHash.put(UPLOAD_PROCESSOR_NAME, RETRIEVAL_PROCESSOR_NAME);
		mUploadProcessor = new VirtualViewerUploadProcessor(UPLOAD_PROCESSOR_NAME, upConfig);
	}

	/**
	 * Gets the clientInstanceId from the request.  If one cannot be found, the
	 * session id is used instead.
	 * 
	 * @param request
	 * @return A String containing the clientInstanceId
	 */
	private String getClientInstanceId(HttpServletRequest request){
		String retVal = getDecodedParameter(request, "clientInstanceId");
		// A missing clientInstanceId falls back to the HTTP session id. getSession() creates a
		// session when none exists, so this never returns null.
		if(retVal == null){
			retVal = request.getSession().getId();
		}
		return retVal;
	}

	/**
	 * @return An implementation of the ContentServerRetrievalInterface based on the config settings on this
	 * servlet.
	 */
	private ContentServerRetrievalInterface getRetrievalInterface(String cookieString){
		// In integrated mode the shared processor is returned; otherwise a new protocol layer is
		// built for this request's cookies.
		if(mRetrievalProcessor == null){
			return getHttpContentServerInterface(cookieString);
		}else{
			return mRetrievalProcessor;
		}
	}

	/**
	 * Creates and configures the FlexSnapSI raw protocol implementation.
	 * 
	 * @param cookieString 
	 * @return parametrized FlexSnapSIProtocolLayer 
	 */
	private FlexSnapSIProtocolLayer getHttpContentServerInterface(String cookieString){
		// A new layer is built on every call, so one request's cookie string is never attached to
		// another request's layer.
		FlexSnapSIProtocolLayer io = new FlexSnapSIProtocolLayer(codebase,
				mAjaxConfig, getClass());
		io.setURL(servletURL);
		io.setCookieString(cookieString);
		return io;

	}

	/**
	 * @return An implementation of the ContentServerUploadInterface based on the config settings on this
	 * servlet.
	 */
	private ContentServerUploadInterface getUploadInterface(String cookieString){
		if(mUploadProcessor == null){
			return getHttpContentServerInterface(cookieString);
		}else{
			return mUploadProcessor;
		}
	}

	/**
	 * The service method, called by the webapp for each request that comes into
	 * the servlet.
	 */
	protected void service(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		// Requests with no action parameter, or with an action name not matched below, get an
		// empty response body.
		String action = getDecodedParameter(request, "action");
		// This runs before the action check, so every request, even one without an action, gets an
		// HTTP session.
		String sessionId = request.getSession().getId();
		if (action != null) {

			String requestCookie = request.getHeader("Cookie");
			ContentServerUploadInterface uploadInterface = null;
			// When the retrieval object also implements the upload interface, the same instance
			// handles both roles. A protocol layer does, so in that mode one layer per request
			// serves reads and writes.
			ContentServerRetrievalInterface csri = getRetrievalInterface(requestCookie);
			if(csri instanceof ContentServerUploadInterface){
				uploadInterface = (ContentServerUploadInterface)csri;
			} else{
				uploadInterface = getUploadInterface(requestCookie);
			}

			// Each branch sets its own content type and length. A FlexSnapSIAPIException becomes
			// the JSON error body, while other exceptions, such as NumberFormatException from bad
			// numeric parameters, reach the container.
			if (action.equals("getImage")) {

				try {
					byte[] imageBytes = getImage(request, sessionId, csri);
					response.setContentType("image/png");
					response.setContentLength(imageBytes.length);
					response.getOutputStream().write(imageBytes);
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			} else if (action.equals("getThumbnail")) {
				try {
					byte[] imageBytes = getThumbnail(request, csri);
					response.setContentType("image/jpeg");
					response.setContentLength(imageBytes.length);
					response.getOutputStream().write(imageBytes);
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			} else if (action.equals("getDocumentModel")) {
				try {
					String json = getDocumentModel(request, csri);
					response.setContentType("application/json");
					response.setContentLength(json.getBytes().length);
					response.getOutputStream().write(json.getBytes());
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			} else if (action.equals("getDocumentList")) {
				try {
					String json = getDocumentList(request, csri);
					response.setContentType("application/json");
					response.setContentLength(json.getBytes().length);
					response.getOutputStream().write(json.getBytes());
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			} else if (action.equals("exportDocument")) {
				try {
					byte[] imageBytes = exportDocument(request, csri, uploadInterface);
					// The export parameters are read again here because the headers need the
					// document id, save format and optional file name.
					String documentId = getDecodedParameter(request,
							"documentId");
					String saveFormat = getDecodedParameter(request, "saveFormat");
					String fileName = getDecodedParameter(request, "exportFileName");
					String contentType = determineContentType(saveFormat);
					String savedFileName = determineSavedFilename(documentId,
							saveFormat);
					// A virtual document exported as "Original" is sent as PDF.
					// determineSavedFilename leaves "Original" as the bare id, so ".pdf" is
					// appended to that id.
					if(documentId.indexOf("VirtualDocument") != -1 && saveFormat.equals("Original")){
						contentType = "application/pdf";
						savedFileName = savedFileName + ".pdf";
					}
					// The computed name is URL-encoded for the header. A caller-supplied
					// exportFileName replaces it and is used exactly as decoded.
					savedFileName = SnowURLEncoder.encodeURIComponent(savedFileName);
					if(fileName != null)
						savedFileName = fileName;
					response.setHeader("Content-Disposition", "attachment; filename=" + savedFileName);
					response.setContentType(contentType);
					response.setContentLength(imageBytes.length);
					response.getOutputStream().write(imageBytes);
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			} else if (action.equals("saveDocumentModel")) {
				try {
					String json = saveDocumentModel(request, csri, uploadInterface);
					response.setContentType("application/json");
					response.setContentLength(json.getBytes().length);
					response.getOutputStream().write(json.getBytes());
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			} else if (action.equals("getTiledImage")) {
				try {
					// A separate retrieval interface is obtained for tiling; in protocol mode this
					// is a new layer carrying the same cookie.
					ContentServerRetrievalInterface io = getRetrievalInterface(requestCookie);
					String xml = createTiles(request, sessionId, io);
					response.setContentType("text/xml");
					response.setContentLength(xml.getBytes().length);
					response.getOutputStream().write(xml.getBytes());
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			} else if (action.equals("getTile")) {
				// There is no exception branch for getTile: a cache miss returns a zero-length
				// array, which is sent as a zero-length image/png body.
				byte[] tileBytes = getTile(request, sessionId);
				response.setContentType("image/png");
				response.setContentLength(tileBytes.length);
				response.getOutputStream().write(tileBytes);
			} else if (action.equals("getAnnotationModel")) {
				try {
					ContentServerRetrievalInterface io = getRetrievalInterface(requestCookie);
					String xml = getAnnotationModel(request, io);
					response.setContentType("text/xml");
					response.setContentLength(xml.getBytes().length);
					response.getOutputStream().write(xml.getBytes());
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			} else if (action.equals("saveAnnotationModel")) {
				try {
					// The status replies for this action and the four that follow are written as
					// {"status":"OK"} without explicit content type or length headers.
					saveAnnotationModel(request, csri, uploadInterface);
					JSONObject json = new JSONObject();
					try {
						json.put("status", "OK");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					response.getOutputStream().write(json.toString().getBytes());
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			}else if (action.equals("getImageInfo")) {
				try {
					String json = getImageInfo(request, sessionId, csri);
					response.setContentType("application/json");
					response.setContentLength(json.getBytes().length);
					response.getOutputStream().write(json.getBytes());
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			}else if (action.equals("deleteAnnotationLayer")) {
				try {
					deleteAnnotationLayer(request, csri, uploadInterface);
					JSONObject json = new JSONObject();
					try {
						json.put("status", "OK");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					response.getOutputStream().write(json.toString().getBytes());
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			}else if (action.equals("renameAnnotationLayer")) {
				try {
					renameAnnotationLayer(request, csri, uploadInterface);
					JSONObject json = new JSONObject();
					try {
						json.put("status", "OK");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					response.getOutputStream().write(json.toString().getBytes());
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			}else if (action.equals("sendDocument")) {
				try {
					sendDocument(request, sessionId, csri, uploadInterface);
					JSONObject json = new JSONObject();
					try {
						json.put("status", "OK");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					response.getOutputStream().write(json.toString().getBytes());
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			}else if (action.equals("eventNotification")) {
				try {
					eventNotification(request, sessionId, csri);
					JSONObject json = new JSONObject();
					try {
						json.put("status", "OK");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					response.getOutputStream().write(json.toString().getBytes());
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			}else if (action.equals("searchDocument")) {
				try {
					// Search results go out as the raw JSON array text with no content headers
					// set.
					String results = searchDocument(request, sessionId, csri);
					response.getOutputStream().write(results.getBytes());
				} catch (FlexSnapSIAPIException e) {
					byte[] jsonBytes = createExceptionJSON(e).getBytes();
					response.setContentType("application/json");
					response.setContentLength(jsonBytes.length);
					response.getOutputStream().write(jsonBytes);
				}
			}
		}
	}

	/**
	 * Searches the requested page range of a document for the given text and
	 * returns the match rectangles of each page as a JSON array.
	 * 
	 * @param request
	 * @param sessionId
	 * @param io
	 * @return JSON formatted search results
	 * @throws FlexSnapSIAPIException
	 */
	private String searchDocument(HttpServletRequest request, String sessionId,
			ContentServerRetrievalInterface io) throws FlexSnapSIAPIException {
		String documentId = getDecodedParameter(request, "documentId");
		String clientInstanceId = getDecodedParameter(request,
		"clientInstanceId");
		String searchText = "";
		searchText = getDecodedParameter(request, "searchText");
		// Missing firstPage and lastPage both read as 0, so only page 0 is searched; a lastPage
		// below firstPage gives an empty array.
		int firstPage = getRequestIntValue(request, "firstPage");
		int lastPage = getRequestIntValue(request, "lastPage");
		boolean caseSensitive = getRequestBooleanValue(request, "caseSensitive");
		boolean exactMatch = getRequestBooleanValue(request, "exactMatch");
		SNBD_SEARCH_RESULT[] matches = null;
		String json = null;
		// Same fallback as getClientInstanceId: the session id stands in for a missing client
		// instance id.
		if (clientInstanceId == null) {
			clientInstanceId = request.getSession().getId();
		}
		JSONArray searchResults = new JSONArray();
		// One result object per page in the inclusive range. For example, firstPage 2 and lastPage
		// 4 give three objects with pageNumber 2, 3 and 4, each with its own matches array.
		for(int page = firstPage; page <= lastPage; page++){
			try {
				matches = io.getSearchPageResult(documentId, clientInstanceId, page, searchText,
						caseSensitive, request);
				JSONObject pageResults = new JSONObject();
				pageResults.put("pageNumber", page);
				JSONArray pageMatches = new JSONArray();
				// A null result for a page still produces that page's entry, with an empty matches
				// array.
				if (matches != null) {
					for (int x = 0; x < matches.length; x++) {
						JSONObject match = new JSONObject();
						JSONArray matchRectangles = new JSONArray();
						// Each match carries a list of rectangles, and each rectangle's left, top,
						// right and bottom edges are copied as numbers.
						for (int y = 0; y < matches[x].rc.length; y++) {
							JSONObject rectangle = new JSONObject();
							rectangle.put("left", matches[x].rc[y].left);
							rectangle.put("top", matches[x].rc[y].top);
							rectangle.put("right", matches[x].rc[y].right);
							rectangle.put("bottom", matches[x].rc[y].bottom);
							matchRectangles.put(rectangle);
						}
						match.put("rectangles", matchRectangles);
						pageMatches.put(match);
					}
				}
				pageResults.put("matches", pageMatches);
				searchResults.put(pageResults);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return searchResults.toString();
	}

	/**
	 * Called to return a DocumentModel object in JSON notation.
	 * 
	 * @param request
	 * @param io 
	 * @return String representing the given service request
	 * @throws FlexSnapSIAPIException
	 */
	private String getDocumentModel(HttpServletRequest request, ContentServerRetrievalInterface io)
	throws FlexSnapSIAPIException {
		String documentId = getDecodedParameter(request, "documentId");
		String clientInstanceId = getDecodedParameter(request,
		"clientInstanceId");
		String json = null;
		if (clientInstanceId == null)
			clientInstanceId = request.getSession().getId();
		DocumentModel documentModel = null;
		// Virtual documents skip countPages and keep pageCount 1; their pages come from
		// initializeVirtualDocument inside createDocumentModel.
		int pageCount = 1;
		if(documentId.indexOf("VirtualDocument") == -1){
			pageCount = io.countPages(documentId, clientInstanceId, request);
		}
		// Basic initialization is requested, so the model is built from the page count rather than
		// fully initialized.
		documentModel = createDocumentModel(clientInstanceId, documentId,
				pageCount, true, io, request);
		json = documentModel.toJSON();
		return json;
	}
	/**
	 * Called to return a JSON formatted array of document ID strings.
	 * 
	 * @param request
	 * @param io 
	 * @return String representing the given service request
	 * @throws FlexSnapSIAPIException
	 */
	private String getDocumentList(HttpServletRequest request, ContentServerRetrievalInterface io) throws FlexSnapSIAPIException {
		String clientInstanceId = getDecodedParameter(request,
		"clientInstanceId");
		String[] ids = null;
		if (clientInstanceId == null)
			clientInstanceId = request.getSession().getId();
		ids = io.getAvailableDocumentIds(clientInstanceId, request);
		JSONObject json = new JSONObject();
		try {
			// The id array from the retrieval interface is stored under the single key
			// documentList.
			json.put("documentList", ids);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Creates an XML formatted exception message based on the given exception.
	 * 
	 * @param e
	 * @return String representing the exception message
	 */
	private String createExceptionXML(Exception e) {
		String xml = "";
		xml += "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
		xml += "<virtualViewerAJAXException>";
		xml += "<exceptionMessage>";
		xml += e.getMessage();
		xml += "</exceptionMessage>";
		xml += "</virtualViewerAJAXException>";
		return xml;
	}

	/**
	 * Creates a JSON formatted exception message based on the given exception.
	 * 
	 * @param e
	 * @return String representing the exception message
	 */
	private String createExceptionJSON(Exception e) {
		JSONObject json = new JSONObject();

		try {
			json.put("status", "ERROR");
			// The message is URL-encoded before it is put in the JSON, so clients must decode
			// exceptionMessage to read it.
			json.put("exceptionMessage", SnowURLEncoder.encodeURIComponent(e.getMessage()));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Creates and returns a DocumentModel object based on parameters.
	 * 
	 * @param clientInstanceId
	 * @param documentId
	 * @param pageCount
	 * @param basic
	 * @param io 
	 * @return DocumentModel object
	 * @throws FlexSnapSIAPIException 
	 */
	private DocumentModel createDocumentModel(String clientInstanceId,
			String documentId, int pageCount, boolean basic, ContentServerRetrievalInterface io, HttpServletRequest request) throws FlexSnapSIAPIException {
		DocumentModel documentModel = null;
		try {
			documentModel = new DocumentModel(documentId);
			// Full initialization below always receives false for the visibility flag.
			boolean annotationsVisible = false;
			// Any id that contains "VirtualDocument" anywhere takes the virtual path, which
			// ignores both basic and pageCount.
			if (documentId.indexOf("VirtualDocument") != -1) {
				documentModel.initializeVirtualDocument(clientInstanceId, 0, io);
			} else {
				// basic=false is used only by saveAnnotationModel when isIDMOutput is set; every
				// other caller passes true along with its own pageCount.
				if (!basic) {
					documentModel.initialize(clientInstanceId, 0, io, annotationsVisible, false, true, false, request);
				} else {
					documentModel.basicInitialize(clientInstanceId, true, pageCount, io, request);
				}
			}
			return documentModel;
		} catch (Exception e) {
			// FlexSnapSIAPIException is rethrown so service can turn it into the JSON error; any
			// other failure is logged and null is returned.
			if(e instanceof FlexSnapSIAPIException){
				throw (FlexSnapSIAPIException)e;
			}
			gLogger.log("PANIC: Unable to create a document model.");
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * This should be used instead of request.getParameter(id), because of
	 * encoding issues.
	 * 
	 * @param request
	 * @return String representing the given service request
	 */
	private String getDecodedParameter(HttpServletRequest request, String id) {
		String value = request.getParameter(id);
		// Every handler reads its parameters through this method unless it calls getParameter
		// directly, as getAnnotationModel, eventNotification and the getRequest*Value helpers do.
		return SnowURLEncoder.decodeURIComponent(value);
	}

	private String getAnnotationModel(HttpServletRequest request, ContentServerRetrievalInterface io)
	throws NumberFormatException, FlexSnapSIAPIException {
		String xml = "";
		String documentId = getDecodedParameter(request, "documentId");
		// Only documentId is decoded here. clientInstanceId, annotationLayer and pageIndex are
		// read raw, and clientInstanceId gets no session fallback.
		String clientInstanceId = request.getParameter("clientInstanceId");
		String annotationLayer = request.getParameter("annotationLayer");
		String pageIndex = request.getParameter("pageIndex");
		// A missing or non-numeric pageIndex makes parseInt throw NumberFormatException, which
		// reaches the container rather than the JSON error path.
		xml = createAnnotationModelForLayer(clientInstanceId, documentId,
				annotationLayer, Integer.parseInt(pageIndex), io, request);
		return xml;
	}

	private String createAnnotationModelForLayer(String clientInstanceId,
			String documentId, String annotationLayer, int pageIndex, ContentServerRetrievalInterface io, Object request) throws FlexSnapSIAPIException {
		String xml = "";

		StringWriter newXML = new StringWriter();

		SnowXMLWriter xmlWriter = null;
		SnowAnn sann = new SnowAnn(0, 0);
		// The annotation read for the layer and page replaces the placeholder. A null result is
		// swapped for a new empty annotation, so the writer calls below always have an object.
		sann = io.getSinglePageAnnotation(clientInstanceId, documentId, annotationLayer, pageIndex, request);
		if (sann == null)
			sann = new SnowAnn(0, 0);

		// For annotations with this flag set, coordinates are rescaled against the real page
		// image. The page's data is fetched, its width, height and horizontal DPI are read, and a
		// DPI of 0 becomes 72 before SANN_recalc_size; the crop rectangle is then set to the whole
		// page.
		if (sann.isFilenet) {
			Snowbnd img = new Snowbnd();
			ImageData id = null;
			try {
				id = io.getImageData(documentId, clientInstanceId, 0, 0, pageIndex, null, null, false, request);
			} catch (FlexSnapSIAPIException e) {
				gLogger.log("PANIC: Unable to create a document model.");
				throw e;
			} catch (Exception e) {
				e.printStackTrace();
			}

			int err = img.IMGLOW_get_fileinfo(new DataInputStream(
					new ByteArrayInputStream(id.getData())), 0);
			int xDpi = img.getXdpi();
			if (xDpi == 0) {
				xDpi = 72;
			}

			sann.ann_use_exact_points = true;
			sann.SANN_recalc_size(img.getWidth(), img.getHeight(), xDpi);
			sann.SANN_set_croprect(0, 0, img.getWidth(), img.getHeight());
		}

		// The page number is set on the annotation before writing, so the written XML is tied to
		// the requested page index.
		sann.pageNumber = pageIndex;

		try {
			// Writing starts from a null writer and continues with whatever writer each call
			// returns. The document wrapper is added and the text taken only when the page step
			// returned a writer; otherwise xml stays empty, parse then throws SAXException, and
			// the method returns an empty string.
			xmlWriter = sann.SANN_write_ann_xml_page(xmlWriter);

			if (xmlWriter != null) {
				xmlWriter = sann.SANN_write_ann_xml_document(xmlWriter);
				xml = xmlWriter.toString();
			}

			DocumentBuilderFactory factory = DocumentBuilderFactory
			.newInstance();
			factory.setNamespaceAware(true);
			// External general and parameter entities and external DTD loading are turned off, so
			// parsing reads only the text in xml.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder parser = factory.newDocumentBuilder();
			org.w3c.dom.Document document = parser.parse(new InputSource(
					new StringReader(xml)));

			// Every annLayerID element gets the requested layer name as its text content, which
			// replaces its children. processNode then walks from that element through its
			// following siblings and their descendants.
			NodeList nl = document.getElementsByTagName("annLayerID");
			for (int i = 0; i < nl.getLength(); i++) {
				Node currentNode = nl.item(i);
				currentNode.setTextContent(annotationLayer);
				processNode(currentNode);
			}
			// Use a Transformer for output
			TransformerFactory xformFactory = TransformerFactory.newInstance();
			Transformer idTransform = xformFactory.newTransformer();
			Source input = new DOMSource(document);
			Result output = new StreamResult(newXML);
			idTransform.transform(input, output);

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return newXML.toString();
	}

	private String saveDocumentModel(HttpServletRequest request, ContentServerRetrievalInterface csri, ContentServerUploadInterface csui) throws FlexSnapSIAPIException {

		String clientInstanceId = getClientInstanceId(request);
		JSONObject resultJSON = new JSONObject();
		String modelJSON = null;

		modelJSON = getDecodedParameter(request, "modelJSON");

		// modelJSON carries the whole serialized model. The rebuilt model is marked modified
		// before it goes to the upload interface.
		DocumentModel documentModel = DocumentModel.createFromJSON(modelJSON);

		documentModel.setModified(true);

		ContentHandlerResult result = csui.saveDocumentModel(documentModel, clientInstanceId, request);

		// The save result may name a document to reload; only then is documentIdToReload added
		// next to status OK.
		String reloadId = (String)result.get("DOCUMENT_ID_TO_RELOAD");

		try {
			if(reloadId != null){
				resultJSON.put("documentIdToReload", reloadId);
			}
			resultJSON.put("status", "OK");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return resultJSON.toString();
	}

	/**
	 * Saves the annotation or redaction information.
	 * 
	 * @param request
	 * @param csri 
	 * @param uploadInterface 
	 * @throws FlexSnapSIAPIException
	 */
	private void saveAnnotationModel(HttpServletRequest request, ContentServerRetrievalInterface csri, ContentServerUploadInterface uploadInterface)
	throws FlexSnapSIAPIException {

		String documentId = getDecodedParameter(request, "documentId");
		String clientInstanceId = getClientInstanceId(request);
		// pageCount must be present and numeric. Otherwise parseInt throws NumberFormatException
		// outside the JSON error path.
		int pageCount = Integer.parseInt(getDecodedParameter(request, "pageCount"));
		boolean basicMode = true;

		String modelJSON = null;
		modelJSON = getDecodedParameter(request, "modelJSON");

		JSONArray json = null;
		try {
			// modelJSON must be a JSON array of layer entries. Text that cannot be parsed as one
			// becomes a FlexSnapSIAPIException carrying the parser's message.
			json = new JSONArray(modelJSON);
		} catch (JSONException e2) {
			e2.printStackTrace();
			throw new FlexSnapSIAPIException(e2.getMessage());
		}
		if(this.isIDMOutput)
			basicMode = false;

		DocumentModel documentModel = null;
		documentModel = createDocumentModel(clientInstanceId, documentId, pageCount, basicMode, csri, request);
		// Annotations are flagged as changed and bookmarks as unchanged before the model goes to
		// saveAnnotations.
		documentModel.setAnnotationsModified(true);
		documentModel.setBookmarksModified(false);

		String layerName = null;
		boolean isRedaction = false;
		String layerXML = null;
		int pageNumber = -1;

		// Each entry needs layerName, isRedaction, layerXML and pageNumber; an entry missing any
		// of them, or with a wrongly typed value, is skipped whole.
		for(int x = 0; x < json.length(); x++){

			try {
				JSONObject layerJSON = json.getJSONObject(x);
				layerName = layerJSON.getString("layerName");
				isRedaction = layerJSON.getBoolean("isRedaction");
				layerXML = layerJSON.getString("layerXML");
				pageNumber = layerJSON.getInt("pageNumber");
			} catch (JSONException e1) {
				e1.printStackTrace();
				continue;
			}
			DataInputStream dis = null;
			try {
				// The layer XML is encoded as UTF-8 bytes and read into a new annotation object
				// for the entry's page, which is then flagged modified.
				dis = new DataInputStream(new ByteArrayInputStream(layerXML.getBytes("UTF-8")));
			} catch (IOException e) {
				e.printStackTrace();
			}
			FlexSnapSISnowAnn fsann = new FlexSnapSISnowAnn();
			fsann.SANN_read_ann(dis, pageNumber);
			fsann.setModified(true);
			AnnotationPageLayer apl = new AnnotationPageLayer(fsann);
			PageData pd = documentModel.getPageData(pageNumber);
			// A layer name the layer manager doesn't know is added with PERM_DELETE permission and
			// then looked up again, so the same layer object gets the redaction flag and the page
			// data.
			AnnotationLayerInfo layer = documentModel.getLayerManager().getLayer(layerName);
			//Following block is to handle situation where the layerName we picked does not exist yet.
			if(layer == null){
				//This means that the layer is new, and it needs to be added to the layer manager.
				//TODO should permission level be more discoverable?
				documentModel.getLayerManager().addNew(layerName, false, PermissionLevels.PERM_DELETE.intValue(), documentModel);
				layer = documentModel.getLayerManager().getLayer(layerName);
			}
			layer.setRedaction(isRedaction);
			// Each entry attaches one layer's annotations to one page, and several entries may
			// target the same page or the same layer.
			pd.addAnnotationPageForLayer(layer, apl);
		}

		// Every collected layer is saved in one call after the loop; null is passed where the
		// other upload calls pass the request.
		uploadInterface.saveAnnotations(documentModel, clientInstanceId, null);
	}

	/**
	 * Retrieves the thumbnail for a given page in a document.
	 * 
	 * @param request
	 * @param io 
	 * @return byte array representation of the desired thumbnail image
	 * @throws FlexSnapSIAPIException
	 */
	private synchronized byte[] getThumbnail(HttpServletRequest request, ContentServerRetrievalInterface io)
	throws FlexSnapSIAPIException {
		int pageNumber = 0;
		String documentId = getDecodedParameter(request, "documentId");
		String clientInstanceId = getClientInstanceId(request);
		String pageString = getDecodedParameter(request, "pageNumber");
		int pageCount = getRequestIntValue(request, "pageCount");
		int thumbnailSize = getRequestIntValue(request, "thumbnailSize");
		// A missing, empty or zero thumbnailSize falls back to 125.
		if (thumbnailSize == 0)
			thumbnailSize = 125;

		// An absent or empty pageNumber keeps page 0; any other non-numeric text throws
		// NumberFormatException.
		if (pageString != null && !pageString.equals(""))
			pageNumber = Integer.parseInt(pageString);
		// For a virtual document, the requested page is mapped to the document and page it refers
		// to. If virtual page 3 points at page 0 of document B, the request and the lookup key
		// both use B and 0.
		if (documentId.indexOf("VirtualDocument") != -1) {
			try {
				DocumentModel model = createDocumentModel(clientInstanceId,
						documentId, pageCount, true, io, request);
				ServerReferencePageData pd = (ServerReferencePageData) model
				.getPageData(pageNumber);
				documentId = pd.getDocumentId();
				pageNumber = pd.getPageIndex();
			} catch (Exception e1) {
				System.err.println("getThumbnail: Unable to create Document Model!");
			}
		}
		ThumbnailResponse thumbs = null;
		ThumbnailRequest req = getThumbnailRequest(documentId, pageNumber);

		thumbs = io.processThumbnailRequest(req, thumbnailSize, clientInstanceId, false, request);

		// The thumbnail is read back with the key string for the same document id and page number
		// used to build the request, so the two must stay in step.
		String thumbKey = ThumbnailKey.getKeyString(documentId, pageNumber);
		byte[] imageBytes = thumbs.getThumbnailContents(thumbKey);
		return imageBytes;
	}

	/**
	 * Retrieves the requested tile.
	 * 
	 * @param request
	 * @param sessionId
	 * @return byte array representation of the desired tile
	 */
	private byte[] getTile(HttpServletRequest request, String sessionId) {
		byte[] tileBytes = null;
		String documentId = getDecodedParameter(request, "documentId");
		String xpos = getDecodedParameter(request, "xpos");
		String ypos = getDecodedParameter(request, "ypos");
		String zoom = getDecodedParameter(request, "zoom");
		String rotate = getDecodedParameter(request, "rotate");

		// The key must match the one built in createTiles. xpos and ypos are tile column and row
		// indices, not pixels. For example, doc1 with xpos 2, ypos 0, zoom 100 and rotate 90 gives
		// doc1.x2y0z100r90, and zoom and rotate must be the same strings that getTiledImage
		// received.
		String tileKey = documentId + ".x" + xpos + "y" + ypos + "z" + zoom
		+ "r" + rotate;

		if (tileCache.containsKey(tileKey)) {
			gLogger.log("tileCache HIT: " + tileKey);
			TiledImage requestedTile = (TiledImage) tileCache.get(tileKey);
			tileBytes = requestedTile.getTile();
		} else {
			gLogger.log("tileCache miss: " + tileKey);
			tileBytes = new byte[0];
		}

		return tileBytes;
	}

	/**
	 * Retrieves the image for the document page specified in the request.
	 * 
	 * @param request
	 * @param sessionId
	 * @param io 
	 * @return byte array representation of the document page image
	 * @throws FlexSnapSIAPIException 
	 */
	private byte[] getImage(HttpServletRequest request, String sessionId, ContentServerRetrievalInterface io)
	throws FlexSnapSIAPIException {
		double zoomPercent = 100.00;
		int rotateAngle = 0;
		int pageNumber = 0, pageCount = 0;
		boolean flipHorizontal = false, flipVertical = false, invertImage = false, antiAliasOff = false;
		int brightness = 0, contrast = 0, gamma = 100, despeckle = 0;
		int clientWidth = 0, clientHeight = 0, requestedHeight = 0, requestedWidth = 0;
		boolean grayScale = false, printSession = false;
		String[] burnLayers = null, burnTypes = null;

		String documentId = getDecodedParameter(request, "documentId");
		String clientInstanceId = getClientInstanceId(request);
		zoomPercent = getRequestIntValue(request, "zoomPercent");
		rotateAngle = getRequestIntValue(request, "rotateAngle");
		pageNumber = getRequestIntValue(request, "pageNumber");
		pageCount = getRequestIntValue(request, "pageCount");
		flipHorizontal = getRequestBooleanValue(request, "flipHorizontal");
		flipVertical = getRequestBooleanValue(request, "flipVertical");
		invertImage = getRequestBooleanValue(request, "invertImage");
		brightness = getRequestIntValue(request, "brightness");
		contrast = getRequestIntValue(request, "contrast");
		// gamma stays 100 when the parameter is absent; an empty value reads as 0 and is then
		// raised to 1.
		if (request.getParameter("gamma") != null)
			gamma = getRequestIntValue(request, "gamma");
		despeckle = getRequestIntValue(request, "despeckle");
		antiAliasOff = getRequestBooleanValue(request, "antiAliasOff");
		clientWidth = getRequestIntValue(request, "clientWidth");
		clientHeight = getRequestIntValue(request, "clientHeight");
		requestedHeight = getRequestIntValue(request, "requestedHeight");
		requestedWidth = getRequestIntValue(request, "requestedWidth");
		grayScale = getRequestBooleanValue(request, "grayScale");
		printSession = getRequestBooleanValue(request,
		"printSession");

		// Gamma 0 becomes 1 and exactly 400 becomes 399; every other value is used unchanged.
		if (gamma == 0)
			gamma = 1;
		else if (gamma == 400)
			gamma = 399;

		zoomPercent = zoomPercent / 100;

		// burnLayer and burnType may each repeat. The layer names go to the retrieval call as they
		// are, and the type names become flags through fixBurnTypes.
		burnLayers = request.getParameterValues("burnLayer");
		burnTypes = request.getParameterValues("burnType");

		boolean[] burnTypesBoolean = fixBurnTypes(burnTypes);

		Snowbnd img = getImageObject(clientInstanceId, sessionId, documentId,
				pageNumber, pageCount, burnLayers, burnTypesBoolean, io, request);

		// The orientation stored in the image is undone first by rotating the remainder to 360,
		// with degrees multiplied by 100: a stored 90 gives (360 - 90) * 100 = 27000. The client's
		// rotateAngle is applied afterwards on the same scale.
		int correctOrientation = img.IMGLOW_get_image_orientation();
		if (correctOrientation > 0 && correctOrientation < 360) {
			img.IMG_rotate_bitmap((360 - correctOrientation) * 100);
		}

		if (rotateAngle != 0)
			img.IMG_rotate_bitmap(rotateAngle * 100);

		// Print sessions skip scaling and keep the full-size page. Otherwise a non-zero
		// requestedWidth and requestedHeight together set the size exactly.
		if (!printSession) {
			Float newWidth;
			Float newHeight;

			if (requestedHeight != 0 && requestedWidth != 0) {
				newWidth = new Float(requestedWidth);
				newHeight = new Float(requestedHeight);
			} else {
				// Without both requested sizes, the page is fitted inside clientWidth by
				// clientHeight using the smaller ratio, keeping its aspect. A 2000x3000 page in an
				// 800x600 client gives ratios 0.4 and 0.2, so 0.2 is used and the page becomes
				// 400x600. With no client size given, both ratios are 0.
				Float widthRatio = new Float((float) clientWidth
						/ img.getWidth());
				Float heightRatio = new Float((float) clientHeight
						/ img.getHeight());
				Float ratio;
				if (widthRatio > heightRatio)
					ratio = heightRatio;
				else
					ratio = widthRatio;
				newWidth = new Float(img.getWidth() * ratio.floatValue());
				newHeight = new Float(img.getHeight() * ratio.floatValue());
			}
			img.IMG_create_thumbnail(newWidth.intValue(), newHeight.intValue());
		}

		// Flips, inversion and grayscale run after scaling, so they work on the smaller bitmap.
		if (flipHorizontal)
			img.IMG_flip_bitmapx();

		if (flipVertical)
			img.IMG_flip_bitmapy();

		if (invertImage)
			img.IMG_invert_bitmap();

		// The image is promoted to 24 bits before the gray conversion.
		if (grayScale) {
			img.IMG_promote_24();
			img.IMG_color_gray();
		}

		img.IMGLOW_set_brightness(brightness);
		img.IMGLOW_set_contrast(contrast);
		img.IMGLOW_set_gamma(gamma);

		// A despeckle amount above 0 is applied as such only to 1-bit images. Other depths are
		// promoted to 24 bits if needed and sharpened with the fixed value -75, ignoring the
		// amount.
		if (despeckle > 0) {
			if (img.getBitsPerPixel() == 1)
				img.IMG_despeckle_bitmap(despeckle);
			else {
				if (img.getBitsPerPixel() != 24)
					img.IMG_promote_24();
				img.IMG_sharpen_bitmap(-75);
			}
		}

		// The alias field is set to 0 when antiAliasOff is true and to 4 otherwise.
		if (antiAliasOff)
			img.alias = 0;
		else
			img.alias = 4;

		int[] error = new int[1];
		// The encoded bytes are returned with fixed size and format arguments, and service sends
		// them as image/png.
		byte[] imageBytes = img.IMG_save_bitmap(40000, 40000, 43, error);
		return imageBytes;
	}

	private boolean[] fixBurnTypes(String[] burnTypes) {
		// The indices name the 19 slots of the returned flag array. Slot 0 is set whenever any
		// known type appears, and each name also sets its own slot, so {"Line", "Circle"} sets
		// slots 0, 4 and 18.
		int BM_IDX = 0, BM_IDX_FILLED = 1, BM_IDX_HIGHLIGHT = 2, BM_IDX_RECT = 3, BM_IDX_LINE = 4, BM_IDX_ELLIPSE = 5, BM_IDX_FILLED_ELLIPSE = 6, BM_IDX_FREEHAND = 7, BM_IDX_IMAGE = 8, BM_IDX_STICKY_NOTE = 9, BM_IDX_POLYGON = 10, BM_IDX_FILLED_POLYGON = 11, BM_IDX_ARROW = 12, BM_IDX_RUBBER_STAMP = 13, BM_IDX_TRANSPARENT = 14, BM_IDX_BUBBLE = 15, BM_IDX_CLOUD = 16, BM_IDX_CUSTOM_STAMP = 17, BM_IDX_CIRCLE = 18;
		boolean[] types = new boolean[19];
		Arrays.fill(types, false);
		// A null or empty input returns all 19 flags false, the same as input made only of unknown
		// names.
		if (burnTypes == null || burnTypes.length < 1)
			return types;
		for (int x = 0; x < burnTypes.length; x++) {
			// Names are matched exactly and case-sensitively, including the spaces in "Sticky
			// Note" and "Rubber Stamp"; unknown names are skipped.
			if (burnTypes[x].equals("FilledRectangle")) {
				types[BM_IDX] = true;
				types[BM_IDX_FILLED] = true;
			} else if (burnTypes[x].equals("HighlightRectangle")) {
				types[BM_IDX] = true;
				types[BM_IDX_HIGHLIGHT] = true;
			} else if (burnTypes[x].equals("Rectangle")) {
				types[BM_IDX] = true;
				types[BM_IDX_RECT] = true;
			} else if (burnTypes[x].equals("Line")) {
				types[BM_IDX] = true;
				types[BM_IDX_LINE] = true;
			} else if (burnTypes[x].equals("Ellipse")) {
				types[BM_IDX] = true;
				types[BM_IDX_ELLIPSE] = true;
			} else if (burnTypes[x].equals("FilledEllipse")) {
				types[BM_IDX] = true;
				types[BM_IDX_FILLED_ELLIPSE] = true;
			} else if (burnTypes[x].equals("Freehand")) {
				types[BM_IDX] = true;
				types[BM_IDX_FREEHAND] = true;
			} else if (burnTypes[x].equals("Bitmap")) {
				types[BM_IDX] = true;
				types[BM_IDX_IMAGE] = true;
			} else if (burnTypes[x].equals("Sticky Note")) {
				types[BM_IDX] = true;
				types[BM_IDX_STICKY_NOTE] = true;
			} else if (burnTypes[x].equals("Polygon")) {
				types[BM_IDX] = true;
				types[BM_IDX_POLYGON] = true;
			} else if (burnTypes[x].equals("FilledPolygon")) {
				types[BM_IDX] = true;
				types[BM_IDX_FILLED_POLYGON] = true;
			} else if (burnTypes[x].equals("Arrow")) {
				types[BM_IDX] = true;
				types[BM_IDX_ARROW] = true;
			} else if (burnTypes[x].equals("Rubber Stamp")) {
				types[BM_IDX] = true;
				types[BM_IDX_RUBBER_STAMP] = true;
			} else if (burnTypes[x].equals("TransparentBitmap")) {
				types[BM_IDX] = true;
				types[BM_IDX_TRANSPARENT] = true;
			} else if (burnTypes[x].equals("Bubble")) {
				types[BM_IDX] = true;
				types[BM_IDX_BUBBLE] = true;
			} else if (burnTypes[x].equals("Cloud"))
			{
				types[BM_IDX] = true;
				types[BM_IDX_CLOUD] = true;
			}
			else if(burnTypes[x].equals("CustomStamp"))
			{
				types[BM_IDX] = true;
				types[BM_IDX_CUSTOM_STAMP] = true;
			}
			else if(burnTypes[x].equals("Circle"))
			{
				types[BM_IDX] = true;
				types[BM_IDX_CIRCLE] = true;
			}
		}
		return types;
	}

	private String getImageInfo(HttpServletRequest request, String sessionId, ContentServerRetrievalInterface io) throws FlexSnapSIAPIException {
		int pageNumber = 0;

		String documentId = getDecodedParameter(request, "documentId");
		String clientInstanceId = getClientInstanceId(request);

		pageNumber = getRequestIntValue(request, "pageNumber");

		Snowbnd img = new Snowbnd();
		ImageData id = null;

		// The raw data for pageNumber (0 when absent) is fetched without burn layers or forced
		// reload, and only its file info is read to get width, height and DPI.
		id = io.getImageData(documentId, clientInstanceId, 0, 0, pageNumber, null, null, false, request);
		int err = img.IMGLOW_get_fileinfo(new DataInputStream(
				new ByteArrayInputStream(id.getData())), 0);

		JSONObject json = new JSONObject();

		boolean searchable = io.isDocumentSearchable(documentId, clientInstanceId, request);
		try {
			json.put("imageWidth", img.getWidth());
			json.put("imageHeight", img.getHeight());
			// imageDPI is the horizontal DPI as read, and unlike createAnnotationModelForLayer no
			// 72 fallback is applied.
			json.put("imageDPI", img.getXdpi());
			json.put("displayName", id.getDocumentName());
			json.put("isSearchable", searchable);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	private int getRequestIntValue(HttpServletRequest r, String k) {
		// The value is read raw, without the decoding used elsewhere. Missing or empty gives 0,
		// and any other non-integer text throws NumberFormatException.
		String s = r.getParameter(k);
		if (s == null || s.equals(""))
			return 0;
		return Integer.parseInt(s);
	}

	private boolean getRequestBooleanValue(HttpServletRequest r, String k) {
		// Missing or empty gives false. Otherwise only "true", in any letter case, gives true, so
		// "yes" or "1" give false.
		String s = r.getParameter(k);
		if (s == null || s.equals(""))
			return false;
		return Boolean.valueOf(s).booleanValue();
	}

	private float getRequestFloatValue(HttpServletRequest r, String k) {
		// Missing or empty gives 0.0f; other text goes through Float.valueOf and throws
		// NumberFormatException if it is not a number.
		String s = r.getParameter(k);
		if (s == null || s.equals(""))
			return 0.0f;
		return Float.valueOf(s).floatValue();
	}

	/**
	 * Gets the image object for a particular page in a given document.
	 * 
	 * @param sessionId
	 * @param documentId
	 * @param pageNumber
	 * @param io 
	 * @return Snowbnd object for the given parameters
	 * @throws FlexSnapSIAPIException 
	 */
	public Snowbnd getImageObject(String clientInstanceId, String sessionId,
			String documentId, int pageNumber, int pageCount, String[] burnLayers, boolean[] burnTypes, ContentServerRetrievalInterface io, HttpServletRequest request) throws FlexSnapSIAPIException {
		Snowbnd retVal = new Snowbnd();
		ImageData id = null;
		boolean forceReload = false;
		// Every page image request first builds a basic document model so the layers can be
		// checked.
		DocumentModel model = createDocumentModel(clientInstanceId, documentId, pageCount, true, io, request);

		// forceReload is set when any layer's permission level is at or below PERM_REDACTION or
		// the layer is a redaction layer; the loop stops at the first such layer.
		for(int x = 0; x < model.getLayerCount(); x++){
			AnnotationLayerInfo info = model.getLayer(x);
			if(info.getPermissionLevel() <= PermissionLevels.PERM_REDACTION.intValue() || info.isRedaction()){
				forceReload = true;
				break;
			}
		}

		// Requesting burn layers also forces a reload, whatever the layers' permissions.
		if(burnLayers != null && burnLayers.length > 0)
			forceReload = true;

		id = io.getImageData(documentId,
				clientInstanceId, 0, 0, pageNumber, burnLayers, burnTypes, forceReload, request);
		// The whole page is decompressed into a new bitmap object, which callers then rotate,
		// scale, crop or save.
		retVal.IMG_decompress_bitmap(new DataInputStream(
				new ByteArrayInputStream(id.getData())), 0);

		return retVal;
	}

	private void sendDocument(HttpServletRequest request, String sessionId, ContentServerRetrievalInterface csri, ContentServerUploadInterface io) throws FlexSnapSIAPIException {

		String documentId = getDecodedParameter(request, "documentId");
		String clientInstanceId = getClientInstanceId(request);
		boolean withAnnotations = getRequestBooleanValue(request, "withAnnotations");
		int pageCount = getRequestIntValue(request, "pageCount");
		String stampStatus = getDecodedParameter(request, "stampStatus");

		// An empty id or the literal text "undefined" makes the call do nothing.
		if (!documentId.equals("") && !documentId.equals("undefined")) {
			DocumentModel documentModel = null;
			documentModel = createDocumentModel(clientInstanceId, documentId,
					pageCount, true, csri, request);
			// When annotations are requested, every layer of the model is made visible before the
			// model is sent.
			if (withAnnotations) {
				for (int x = 0; x < documentModel.getLayerCount(); x++) {
					AnnotationLayerInfo l = documentModel.getLayer(x);
					l.setVisible(true);
				}
			}

			io.sendDocument(documentModel, clientInstanceId, withAnnotations, null, true, 300);
		}
	}

	private void eventNotification(HttpServletRequest request, String sessionId, ContentServerRetrievalInterface io) throws FlexSnapSIAPIException {
		ContentHandlerInput input = new ContentHandlerInput();
		String clientInstanceId = request.getParameter("clientInstanceId");
		// Every request parameter except action (matched in any letter case) is decoded and put in
		// the input map. clientInstanceId is also read raw with no session fallback, and it goes
		// into the map as well.
		Enumeration paramEnum = request.getParameterNames();
		while(paramEnum.hasMoreElements()){
			String paramName = (String)paramEnum.nextElement();
			if(!paramName.equalsIgnoreCase("action")){
				String paramValue = getDecodedParameter(request, paramName);
				input.put(paramName, paramValue);
			}
		}
		io.handleEventNotification(clientInstanceId, input);
	}

	public Snowbnd getImageObject(String clientInstanceId, String sessionId,
			String documentId, int pageNumber, int pageCount, int xs, int ys,
			int xsize, int ysize, FlexSnapSIProtocolLayer io, HttpServletRequest request) throws FlexSnapSIAPIException {
		// The full page is decoded without burn-in, then the block of xsize by ysize pixels at
		// (xs, ys) is cut from it.
		Snowbnd retVal = getImageObject(clientInstanceId, sessionId, documentId,
				pageNumber, pageCount, null, null, io, request);
		return retVal.IMG_get_bitmap_block(xs, ys, xsize, ysize);
	}

	private byte[] exportDocument(HttpServletRequest request, ContentServerRetrievalInterface csri, ContentServerUploadInterface uploadInterface) throws FlexSnapSIAPIException {
		byte[] documentContents = null;

		String documentId = getDecodedParameter(request, "documentId");

		// Virtual documents are rendered page by page into one file; ordinary documents are
		// fetched in the requested format from the retrieval interface.
		if (documentId.indexOf("VirtualDocument") != -1) {
			documentContents = fetchVirtualDocumentWithFormat(request, csri);
		} else {
			documentContents = fetchDocumentWithFormat(request, csri);
		}
		return documentContents;
	}

	private byte[] fetchDocumentWithFormat(HttpServletRequest request, ContentServerRetrievalInterface io) throws FlexSnapSIAPIException {
		byte[] content = null;
		String documentId = getDecodedParameter(request, "documentId");
		String clientInstanceId = getClientInstanceId(request);
		String format = getDecodedParameter(request, "saveFormat");
		// All burnLayer values are passed through, so the server can burn those layers into the
		// export.
		String[] burnLayers = request.getParameterValues("burnLayer");

		content = io.getFullDocumentWithFormat(documentId, clientInstanceId, format, burnLayers, request);

		return content;
	}

	private byte[] fetchVirtualDocumentWithFormat(HttpServletRequest request, ContentServerRetrievalInterface io) throws FlexSnapSIAPIException {

		String sessionId = request.getSession().getId();
		String clientInstanceId = getClientInstanceId(request);

		String documentId = getDecodedParameter(request, "documentId");
		String format = getDecodedParameter(request, "saveFormat");
		// Any saveFormat other than "TIFF" keeps format code 59, and "TIFF" uses 9; the code goes
		// to every page save.
		int formatNum = 59;
		int pageCount = getRequestIntValue(request, "pageCount");
		byte[] docBytes = null;

		File f = null;
		if (format.equals("TIFF")) {
			formatNum = 9;
		}
		DocumentModel documentModel;
		try {
			// The temp file name starts with the session id. If it cannot be created, the method
			// returns null.
			f = File.createTempFile(sessionId, ".redsox");
			documentModel = null;
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		try {
			documentModel = createDocumentModel(clientInstanceId, documentId, pageCount,
					true, io, request);
			// Virtual pages 0 to pageCount - 1 are each mapped to their source document and page,
			// rendered through getImageObject without burn layers, and passed to IMG_save_bitmap
			// with the same file path.
			for (int x = 0; x < pageCount; x++) {
				String dId = documentId;
				int pNum = x;
				ServerReferencePageData pd = (ServerReferencePageData) documentModel
				.getPageData(x);
				dId = pd.getDocumentId();
				pNum = pd.getPageIndex();
				Snowbnd page = getImageObject(clientInstanceId, sessionId, dId, pNum,
						pageCount, null, null, io, request);
				page.IMG_save_bitmap(f.getAbsolutePath(), formatNum);
			}
			String tempName = f.getAbsolutePath();
			f = new File(tempName);
			// After all pages are written, the file is read whole into an array of its length and
			// then deleted.
			try (FileInputStream fIs = new FileInputStream(f)) {
				docBytes = new byte[(int) f.length()];
				new DataInputStream(fIs).readFully(docBytes);
			}
			f.delete();
			return docBytes;
		} catch (FlexSnapSIAPIException e) {
			gLogger.log("PANIC: Unable to create a document model.");
			throw e;
		} catch (Exception e) {
			gLogger.log("PANIC: Unable to create a document model.");
		}
		return null;
	}

	private String createTiles(HttpServletRequest request, String sessionId, ContentServerRetrievalInterface io) throws FlexSnapSIAPIException {
		String documentId = getDecodedParameter(request, "documentId");
		String tilePixelSize = getDecodedParameter(request, "tilePixelSize");
		// The URL built from codebase and servletName is passed to the tiling step but does not
		// appear in the returned XML.
		String newURL = codebase + "/" + servletName;
		String rotateAngle = getDecodedParameter(request, "rotateAngle");
		String zoomPercent = getDecodedParameter(request, "zoomPercent");
		String xml = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>";
		// The page is rendered with the same request parameters as getImage, then cut into tiles.
		// The reply carries status TRUE and the page's width and height.
		byte[] imageBytes = getImage(request, sessionId, io);
		xml += "<tileResult>";
		xml += "<status>TRUE</status>";
		xml += createTiles(imageBytes, tilePixelSize, newURL, documentId,
				rotateAngle, zoomPercent);
		xml += "</tileResult>";
		return xml;
	}

	private String createTiles(byte[] imageBytes, String tilePixelSize,
			String url, String documentId, String rotateAngle, String zoomPercent) {
		// tilePixelSize must be numeric; a missing value throws NumberFormatException.
		int tileSize = Integer.parseInt(tilePixelSize);
		Snowbnd img = new Snowbnd();
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
				imageBytes));
		int err = -1;
		err = img.IMG_decompress_bitmap(dis, 0);

		int height = 0;
		int width = 0;
		// Tiles are made only when decoding succeeds (err of 0 or more); otherwise no tiles are
		// cached and the reply reports width and height 0.
		if (err > -1) {
			height = img.getHeight();
			width = img.getWidth();

			Snowbnd tileImg = new Snowbnd();
			// A tileSize of 0 or less produces no tiles. Tiles run down each column before moving
			// right, and edge tiles are trimmed: a 1000x700 page with tileSize 256 has columns at
			// x 0, 256, 512 and 768, the last 232 wide, and rows at y 0, 256 and 512, the last 188
			// high.
			for (int x = 0; tileSize > 0 && x < width; x += tileSize) {
				for (int y = 0; y < height; y += tileSize) {
					byte[] tileBytes = new byte[1000];
					int[] error = new int[1];
					int xoffset = tileSize;
					int yoffset = tileSize;

					if (x + tileSize > width)
						xoffset = width - x;
					if (y + tileSize > height)
						yoffset = height - y;
					tileImg = img.IMG_get_bitmap_block(x, y, xoffset, yoffset);
					tileBytes = tileImg.IMG_save_bitmap(tileBytes, 500, 43,
							error);
					// Each tile gets its own TiledImage holding that one encoded tile at its pixel
					// origin.
					TiledImage currentTile = new TiledImage(documentId,
							tileBytes.length);
					currentTile.addTile(tileBytes, x, y);

					// Pixel offsets become indices, so x 512 with tileSize 256 gives x2, which is
					// the xpos getTile expects. Rendering the same document, zoom and rotation
					// again replaces the earlier tiles.
					String tileId = ".x" + x / tileSize + "y" + y / tileSize
							+ "z" + zoomPercent + "r" + rotateAngle;
					String tileKey = documentId + tileId;
					tileCache.put(tileKey, currentTile);
				}
			}
		}
		String returnValue = "<imageWidth>" + width + "</imageWidth>";
		returnValue += "<imageHeight>" + height + "</imageHeight>";
		return returnValue;
	}

	public static void main(String[] args) {
	}

	/**
	 * Moves comments to the end of the document and processing instructions
	 * before the root element, walking the given node, its children and its
	 * following siblings.
	 */
	private static void processNode(Node current) throws DOMException {
		// The next sibling is saved before any move, so detaching current does not cut the walk
		// short.
		Node nextSibling = current.getNextSibling();
		int nodeType = current.getNodeType();
		if (nodeType == Node.COMMENT_NODE || nodeType == Node.PROCESSING_INSTRUCTION_NODE) {
			Node document = current.getOwnerDocument();
			// The first element child of the document is the root, and processing instructions are
			// inserted before it.
			Node root = document.getFirstChild();
			while (root.getNodeType() != Node.ELEMENT_NODE) {
				root = root.getNextSibling();
			}
			Node parent = current.getParentNode();
			// Comments are detached and appended at the end of the document, while processing
			// instructions move in front of the root. Moved nodes are not searched further.
			parent.removeChild(current);
			if (nodeType == Node.COMMENT_NODE)
				document.appendChild(current);
			else if (nodeType == Node.PROCESSING_INSTRUCTION_NODE)
				document.insertBefore(current, root);
		} else {
			// Only nodes that stay in place are searched for children.
			if (current.hasChildNodes()) {
				Node firstChild = current.getFirstChild();
				processNode(firstChild);
			}
		}
		if (nextSibling != null)
			processNode(nextSibling);
	}

	/**
	 * Determines filename to save to based on the document id and save format.
	 * 
	 * @param documentId
	 * @param saveFormat
	 * @return String representing the file name
	 */
	private String determineSavedFilename(String documentId, String saveFormat) {
		// Matching ignores letter case: "report" with TIFF gives report.tif and with PDF gives
		// report.pdf, while "Original" or any other format keeps the bare id.
		String filename = documentId;
		if (saveFormat.equalsIgnoreCase("TIFF"))
			filename = documentId + ".tif";
		else if (saveFormat.equalsIgnoreCase("PDF"))
			filename = documentId + ".pdf";

		return filename;
	}

	/**
	 * Determines file content type for http header based on the intended save
	 * format of the file.
	 * 
	 * @param saveFormat
	 * @return String representing the content type
	 */
	private String determineContentType(String saveFormat) {
		// TIFF and PDF, in any letter case, get their own types; every other format is sent as
		// application/octet-stream.
		String contentType = "application/octet-stream";
		if (saveFormat.equalsIgnoreCase("TIFF"))
			contentType = "image/tif";
		else if (saveFormat.equalsIgnoreCase("PDF"))
			contentType = "application/pdf";

		return contentType;
	}

	private void deleteAnnotationLayer(HttpServletRequest request, ContentServerRetrievalInterface csri, ContentServerUploadInterface uploadInterface)
	throws FlexSnapSIAPIException {

		String documentId = getDecodedParameter(request, "documentId");
		String clientInstanceId = getClientInstanceId(request);
		String layerName = getDecodedParameter(request, "layerName");
		// pageCount must be present and numeric, since parseInt throws otherwise.
		int pageCount = Integer.parseInt(getDecodedParameter(request, "pageCount"));
		boolean serverDeleteComplete = false;

		DocumentModel documentModel = null;
		// The model is built first, and the document id it reports is the one passed to
		// deleteAnnotation.
		documentModel = createDocumentModel(clientInstanceId, documentId, pageCount, true, csri, request);

		//Delete the layer on the content server
		if(!serverDeleteComplete){
			uploadInterface.deleteAnnotation(documentModel.getDocumentId(), layerName, clientInstanceId, request);
			serverDeleteComplete = true;
		}

	}

	private void renameAnnotationLayer(HttpServletRequest request, ContentServerRetrievalInterface csri, ContentServerUploadInterface uploadInterface)
	throws FlexSnapSIAPIException {

		String documentId = getDecodedParameter(request, "documentId");
		String clientInstanceId = getClientInstanceId(request);
		String oldLayerName = getDecodedParameter(request, "oldLayerName");
		String newLayerName = getDecodedParameter(request, "newLayerName");
		// As in deleteAnnotationLayer, a missing or non-numeric pageCount throws
		// NumberFormatException.
		int pageCount = Integer.parseInt(getDecodedParameter(request, "pageCount"));
		boolean serverRenameComplete = false;

		DocumentModel documentModel = null;
		documentModel = createDocumentModel(clientInstanceId, documentId, pageCount, true, csri, request);

		//Rename the layer on the content server
		if(!serverRenameComplete){
			// The layer is renamed from oldLayerName to newLayerName for the document id reported
			// by the model.
			uploadInterface.renameAnnotation(documentModel.getDocumentId(), oldLayerName, newLayerName, clientInstanceId, request);
			serverRenameComplete = true;
		}

	}

	public ThumbnailRequest getThumbnailRequest(String documentId, int pageIndex){
		// The request holds exactly one key, and getThumbnail reads the response back with the key
		// string for the same id and page.
		ThumbnailRequest request = new ThumbnailRequest();
		ThumbnailKey key = new ThumbnailKey(documentId, pageIndex);
		request.addThumbnailKey(key);
		return request;
	}
}
