/*
 * Serves a document viewer's HTTP requests: service reads the "action" parameter, sends the
 * request to one private or protected handler, and each handler reads parameters such as
 * documentId and clientInstanceId, asks the retrieval processor for data, and writes the result
 * with the inherited send helpers as XML, a serialized object, a plain string or raw bytes. init
 * must run before service, because it sets up the shared logger, the stored config and the
 * processor that every handler relies on. Most handler exceptions reach service's catch blocks and
 * become error responses through sendError. The thumbnail and single-page-annotation handlers
 * catch Throwable themselves and only log it, so no error reply is written for them. The time each
 * call takes is recorded after dispatch.
 */
package com.quanelix.snapserv.servlet;

import Snow.SNBD_SEARCH_RESULT;

import com.quanelix.clientcontentserver.ContentServerParameterReader;
import com.quanelix.clientcontentserver.RetrievalProcessorConfig;
import com.quanelix.clientcontentserver.RetrievalProcessorConfigurator;
import com.quanelix.clientcontentserver.VirtualViewerRetrievalProcessor;
import com.quanelix.common.components.DocumentNotes;
import com.quanelix.common.transport.WordRect;
import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.Logger;
import com.quanelix.common.utils.SnowURLEncoder;
import com.quanelix.snapserv.transport.ActualAnnotationData;
import com.quanelix.snapserv.transport.ContentServerRetrievalInterface;
import com.quanelix.snapserv.transport.ImageData;
import com.quanelix.snapserv.transport.MultipageSearchResult;
import com.quanelix.snapserv.transport.PageCountResult;
import com.quanelix.snapserv.transport.ThumbnailRequest;
import com.quanelix.snapserv.transport.ThumbnailResponse;
import com.quanelix.snapserv.transport.UsersAndGroups;
import com.quanelix.snapserv.transport.XMLEncoder;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerModelData;
import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FlexSnapSIRetrievalServlet extends SnowHttpServlet {

    /**
     * String flags that request parameters are compared against. Most checks use equalsIgnoreCase,
     * but searchPage and searchDocument use exact equals, so there "TRUE" does not turn case
     * sensitivity on.
     */
    protected final static String FALSE = "false";
    protected final static String TRUE = "true";

    /**
     * Static, so all instances of this servlet share it. Each init replaces it with
     * Logger.getInstance() and may change its log writer.
     */
    private static Logger gLogger;
    /**
     * Thumbnail edge length used when the request has no thumbnailSize parameter.
     */
    private static final int DEFAULT_THUMBNAIL_SIZE = 125;

    /**
     * Logged at INFO once per init and at FINEST on each call to service.
     */
    private static final String gVersion = "@@@FlexSnapSI_Servlet_Version@@@";

    /**
     * Saved in init because init calls the no-argument super.init(); service reads the servlet
     * name from this field, not from the inherited config.
     */
    protected ServletConfig mConfig;

    /**
     * Overwritten by each init with that servlet's name, so when several instances exist it holds
     * the one initialised last.
     */
    public static String gLastServletInitted;

    /**
     * Every handler delegates to this object. It is private and only init assigns it, always as a
     * VirtualViewerRetrievalProcessor, which is why getDocumentInfo can cast it.
     */
    private ContentServerRetrievalInterface mProcessor;

    public FlexSnapSIRetrievalServlet() {
        super();
    }

    /**
     * Order matters here: the logger and its optional "logWriter" class are set before the first
     * log call, and the class path addition is configured before the configurator reads the
     * remaining parameters into rpConfig. The processor is built last, from the servlet name and
     * the filled-in config.
     */
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init();

        RetrievalProcessorConfig rpConfig = new RetrievalProcessorConfig();
        PageNotFound.init(servletConfig.getServletContext());
        mConfig = servletConfig;
        gLastServletInitted = servletConfig.getServletName();
        gLogger = Logger.getInstance();
        String logWriterClassName = servletConfig.getInitParameter("logWriter");
        if (logWriterClassName != null) {
            gLogger.setLogWriterFromClassName(logWriterClassName);
        }

        gLogger.log(Logger.INFO, "VirtualViewer version " + gVersion);

        ContentServerParameterReader parameterReader = new ServletConfigParameterReader(servletConfig);
        // Runs before configurator.readParameters and before the processor is constructed, so
        // anything the later steps load already sees the class path addition.
        RetrievalProcessorConfigurator.configureClassPathAddition(parameterReader);

        RetrievalProcessorConfigurator configurator = new ServletRetrievalServletConfigurator();


        configurator.readParameters(parameterReader, rpConfig);

        mProcessor = new VirtualViewerRetrievalProcessor(mConfig.getServletName(), rpConfig);
    }


    /**
     * Returns 0 when "bitDepth" is absent. A non-numeric value throws NumberFormatException;
     * getImage does not catch that, so it reaches service, which answers with sendError.
     */
    protected static int getBitDepth(HttpServletRequest request) {
        int bitDepth = 0;
        String bitDepthString = request.getParameter("bitDepth");
        if (bitDepthString != null) {
            bitDepth = Integer.parseInt(bitDepthString);
        }
        return bitDepth;
    }

    /**
     * Same contract as getBitDepth for the "dpi" parameter: absent gives 0 and non-numeric throws.
     */
    protected static int getDPI(HttpServletRequest request) {
        int dpi = 0;
        String dpiString = request.getParameter("dpi");
        if (dpiString != null) {
            dpi = Integer.parseInt(dpiString);
        }
        return dpi;
    }

    /**
     * Dispatches on the exact, case-sensitive action string. When action is null nothing is
     * written to the response, but the duration is still recorded. An unknown action is logged as
     * SEVERE and answered in plain text. Per branch, the catch type decides what reaches
     * sendError: the notes and bookmarks branches catch only FlexSnapSIAPIException, so other
     * runtime exceptions from them propagate out of service.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String servletName = mConfig.getServletName();
        long preCall = System.currentTimeMillis();
        String action = request.getParameter("action");

        gLogger.log(servletName + ".service(), action: " + action);
        gLogger.log(Logger.FINEST, "VirtualViewer version " + gVersion);

        if (action != null) {
            if (action.equals("eventNotification")) {
                try {
                    handleEventNotification(request);
                } catch (Exception e) {
                    // This and some other branches pass true as the third sendError argument,
                    // while others use the two-argument form. The chosen form is fixed per action,
                    // not per request.
                    sendError(response, e, true);
                }
            } else if (action.equals("getImage")) {
                try {
                    getImage(request, response);
                } catch (Exception e) {
                    sendError(response, e);
                }
            } else if (action.equals("testReflection")) {
                testDynamicMethod();

            } else if (action.equals("getClientPreferences")) {
                try {
                    getClientPreferences(request, response);
                } catch (Exception e) {
                    sendError(response, e);
                }
            } else if (action.equals("getServerConfigProperties")) {
                try {
                    getServerConfigProperties(request, response);
                } catch (Exception e) {
                    sendError(response, e, true);
                }
            } else if (action.equals("saveClientPreferences")) {
                try {
                    saveClientPreferences(request, response);
                } catch (Exception e) {
                    sendError(response, e);
                }
            } else if (action.equals("getDocumentInfo")) {
                try {
                    this.getDocumentInfo(request, response);
                } catch (Exception e) {
                    sendError(response, e, true);
                }
            } else if (action.equals("countPages")) {
                try {
                    this.countPages(request, response);
                } catch (Exception e) {
                    sendError(response, e, true);
                }
            } else if (action.equals("getAnnotationDotNet")) {
                try {
                    getAnnotationDotNet(request, response);
                } catch (Exception e) {
                    // Unlike the other branches, this one passes only the exception message to
                    // sendError, not the exception itself.
                    sendError(response, e.getMessage(), true);
                }
            } else if (action.equals("getSinglePageAnnotation")) {
                try {
                    getSinglePageAnnotation(request, response);
                } catch (Exception e) {
                    sendError(response, e);
                }
            } else if (action.equals("getAnnotationLayerModel")) {
                try {
                    getAnnotationLayerModels(request, response);
                } catch (Exception e) {
                    sendError(response, e, true);
                }
            } else if (action.equals("searchPage")) {
                try {
                    searchPage(request, response);
                } catch (Exception e) {
                    sendError(response, e);
                }
            } else if (action.equals("searchDocument")) {
                try {
                    searchDocument(request, response);
                } catch (Exception e) {
                    sendError(response, e);
                }
            } else if (action.equals("isDocumentSearchable")) {
                try {
                    isDocumentSearchable(request, response);
                } catch (Exception e) {
                    sendError(response, e);
                }
            } else if (action.equals("getTextRects")) {
                try {
                    getTextRects(request, response);
                } catch (Exception e) {
                    sendError(response, e);
                }
            } else if (action.equals("thumbnailRequest")) {
                // None of the three thumbnail branches is wrapped in try, because each handler
                // catches Throwable itself.
                handleThumbnailRequest(request, response);
            } else if (action.equals("getThumbnail")) {
                handleSingleThumbnail(request, response);
            } else if (action.equals("getThumbnailImage")) {
                handleThumbnailImage(request, response);
            } else if (action.equals("getBookmarks")) {
                try {
                    getBookmarks(request, response);
                } catch (FlexSnapSIAPIException e) {
                    sendError(response, e, true);
                }
            } else if (action.equals("getNotes")) {
                try {
                    getNotes(request, response);
                } catch (FlexSnapSIAPIException e) {
                    sendError(response, e, true);
                }
            } else if (action.equals("getNotesTemplates")) {
                try {
                    getNotesTemplates(request, response);
                } catch (FlexSnapSIAPIException e) {
                    sendError(response, e, true);
                }
            } else if (action.equals("getNotesPermission")) {
                try {
                    getNotesPermission(request, response);
                } catch (FlexSnapSIAPIException e) {
                    sendError(response, e, true);
                }

            } else if (action.equals("getPermissionsEntityNames")) {
                try {
                    getPermissionsEntityNames(request, response);
                } catch (Exception e) {
                    sendError(response, e, true);
                }
            } else if (action.equals("getPermissionsCurrentUserName")) {
                try {
                    getPermissionsUserName(request, response);
                } catch (Exception e) {
                    sendError(response, e, true);
                }

            } else if (action.equals("getAvailableDocumentIds")) {
                try {
                    getAvailableDocumentIds(request, response);
                } catch (Exception e) {
                    sendError(response, e, true);
                }
            } else if (action.equals("getAvailableDocumentIds")) {
                try {
                    getAvailableDocumentIds(request, response);
                } catch (Exception e) {
                    sendError(response, e);
                }
            } else if (action.equals("invalidateSessionCache")) {
                try {
                    invalidateSessionCache(request, response);
                } catch (Exception e) {
                    sendError(response, e, true);
                }
            } else if (action.equals("invalidateAllCaches")) {
                try {
                    invalidateAllCaches(request, response);
                } catch (Exception e) {
                    sendError(response, e, true);
                }
            } else if (action.equals("getFullDocument")) {
                try {
                    getFullDocumentWithFormat(request, response);
                } catch (Exception e) {
                    sendError(response, e);
                }
            } else {
                gLogger.log(Logger.SEVERE, "Invalid action: " + action);
                response.getWriter().print("Invalid action. See server log for details.");
            }
        }
        // Both timestamps come from System.currentTimeMillis, so the duration is in milliseconds.
        // For example, preCall 1000 and postCall 1250 record 250 under "Service::action=getImage".
        long postCall = System.currentTimeMillis();
        long duration = postCall - preCall;
        VirtualViewerRetrievalProcessor.timeStamp("Service::action=" + action, duration);
    }

    /**
     * Writes "OK" only after the processor returns. If it throws, the OK is skipped and service's
     * catch sends the error instead.
     */
    private void invalidateAllCaches(HttpServletRequest request, HttpServletResponse response) throws Exception {
        gLogger.log(Logger.FINEST, "invalidateAllCaches");
        mProcessor.invalidateAllCaches(request);
        sendString(response, "OK");
    }

    /**
     * Only the cache of the given clientInstanceId is passed for invalidation; the request goes
     * along as well.
     */
    private void invalidateSessionCache(HttpServletRequest request, HttpServletResponse response) throws Exception {
        gLogger.log(Logger.FINEST, "invalidateSessionCache");
        String clientInstanceId = request.getParameter("clientInstanceId");
        mProcessor.invalidateSessionCache(clientInstanceId, request);
        sendString(response, "OK");
    }

    /**
     * Reads the whole request body as XML and decodes it with the platform default charset. The
     * size has three levels of precedence: the default of 125, then the thumbnailSize parameter,
     * then any nonzero size inside the XML. For example, thumbnailSize=200 with an XML size of 0
     * gives 200, and an XML size of 80 gives 80. Failures are only logged, so the client gets no
     * error body.
     */
    protected void handleThumbnailRequest(HttpServletRequest request, HttpServletResponse response) {
        try {
            ServletInputStream in = request.getInputStream();
            String clientInstanceId = request.getParameter("clientInstanceId");
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            boolean extractedPageThumbnails = false;
            if (TRUE.equalsIgnoreCase(request.getParameter("extractedPageThumbnails"))) {
                extractedPageThumbnails = true;
            }
            StringBuffer sb = new StringBuffer();
            // readLine drops line terminators and the pieces are appended without separators, so
            // "<a>\n<b>" becomes "<a><b>"; the XML parser never sees the original line breaks.
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line);
            }
            String data = sb.toString();
            reader.close();

            ThumbnailRequest thumbnailRequest = ThumbnailRequest.createFromXML(data);
            int thumbnailSize = DEFAULT_THUMBNAIL_SIZE;
            String thumbnailSizeStr = request.getParameter("thumbnailSize");
            if (thumbnailSizeStr != null) {
                thumbnailSize = Integer.parseInt(thumbnailSizeStr);
            }
            if (thumbnailRequest.getSizeRequest() != 0) {
                thumbnailSize = thumbnailRequest.getSizeRequest();
            }

            ThumbnailResponse thumbnailResponse = mProcessor.processThumbnailRequest(thumbnailRequest, thumbnailSize, clientInstanceId, extractedPageThumbnails, request);
            sendXMLObject(response, thumbnailResponse);
        } catch (Throwable t) {
            gLogger.printStackTrace(t);
        }
    }

    /**
     * pageIndex is required: a missing value makes parseInt(null) throw NumberFormatException,
     * which is caught here, logged, and leaves the response empty. Unlike the batch request, there
     * is no XML size to override thumbnailSize.
     */
    protected void handleSingleThumbnail(HttpServletRequest request, HttpServletResponse response) {
        try {
            String documentId = request.getParameter("documentId");
            String pageIndexStr = request.getParameter("pageIndex");
            int pageIndex = Integer.parseInt(pageIndexStr);
            String clientInstanceId = request.getParameter("clientInstanceId");
            boolean extractedPageThumbnails = false;
            if (TRUE.equalsIgnoreCase(request.getParameter("extractedPageThumbnails"))) {
                extractedPageThumbnails = true;
            }

            int thumbnailSize = DEFAULT_THUMBNAIL_SIZE;
            String thumbnailSizeStr = request.getParameter("thumbnailSize");
            if (thumbnailSizeStr != null) {
                thumbnailSize = Integer.parseInt(thumbnailSizeStr);
            }

            ThumbnailResponse thumbnailResponse = mProcessor.handleSingleThumbnailRequest(documentId, pageIndex, clientInstanceId, thumbnailSize, extractedPageThumbnails, request);
            sendXMLObject(response, thumbnailResponse);
        } catch (Throwable t) {
            gLogger.printStackTrace(t);
        }
    }

    /**
     * Returns the thumbnail as raw image bytes instead of an XML ThumbnailResponse. The
     * thumbnailSize parameter is passed to the processor as the long dimension of the image.
     */
    protected void handleThumbnailImage(HttpServletRequest request, HttpServletResponse response) {
        try {
            String clientInstanceId = request.getParameter("clientInstanceId");
            int longDimension = DEFAULT_THUMBNAIL_SIZE;
            String thumbnailSizeStr = request.getParameter("thumbnailSize");
            if (thumbnailSizeStr != null) {
                longDimension = Integer.parseInt(thumbnailSizeStr);
            }
            String pageIndexStr = request.getParameter("pageIndex");
            int pageIndex = Integer.parseInt(pageIndexStr);
            String documentId = request.getParameter("documentId");
            boolean extractedPageThumbnails = false;
            if (TRUE.equalsIgnoreCase(request.getParameter("extractedPageThumbnails"))) {
                extractedPageThumbnails = true;
            }
            byte[] thumbnailBytes = mProcessor.getSingleThumbnailBytes(documentId, pageIndex, clientInstanceId, longDimension, extractedPageThumbnails, request);
            sendBytes(thumbnailBytes, response);
        } catch (Throwable t) {
            gLogger.printStackTrace(t);
        }
    }

    /**
     * The result array is sent with sendObject, not as XML. pageIndex is required, and a parse
     * failure here reaches service's catch.
     */
    private void searchPage(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String clientInstanceId = request.getParameter("clientInstanceId");
        String documentId = request.getParameter("documentId");
        int pageIndex = Integer.parseInt(request.getParameter("pageIndex"));
        String searchString = request.getParameter("searchString");
        String caseParam = request.getParameter("caseSensitive");
        boolean caseSensitive = false;
        if (caseParam != null && caseParam.equals(TRUE)) {
            caseSensitive = true;
        } else {
            caseSensitive = false;
        }

        SNBD_SEARCH_RESULT[] resultArray = mProcessor.getSearchPageResult(documentId, clientInstanceId, pageIndex, searchString, caseSensitive, request);
        sendObject(response, resultArray);
    }

    /**
     * Missing or non-numeric page bounds fall back to firstPage 0 and lastPage -1, because
     * parseInt(null) also throws NumberFormatException and lands in the same catch. For example,
     * only firstPage=3 gives the range 3 to -1, and the processor interprets those bounds.
     */
    private void searchDocument(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String documentId = request.getParameter("documentId");
        String searchString = request.getParameter("searchString");
        String caseParam = request.getParameter("caseSensitive");

        String firstPageParam = request.getParameter("firstPage");
        String lastPageParam = request.getParameter("lastPage");
        String clientInstanceId = request.getParameter("clientInstanceId");

        int firstPage;
        try {
            firstPage = Integer.parseInt(firstPageParam);
        } catch (NumberFormatException nfe) {
            firstPage = 0;
        }
        int lastPage;
        try {
            lastPage = Integer.parseInt(lastPageParam);
        } catch (NumberFormatException nfe) {
            lastPage = -1;
        }

        boolean caseSensitive = false;
        if (caseParam != null && caseParam.equals(TRUE)) {
            caseSensitive = true;
        } else {
            caseSensitive = false;
        }

        MultipageSearchResult multiResult = mProcessor.getMultipageSearchResult(searchString, documentId, clientInstanceId, firstPage, lastPage, caseSensitive, request);

        sendObject(response, multiResult);
    }

    /**
     * Processor failures are handled here, not in service: the stack trace is logged, the message
     * is sent with the flag false, and the method returns before sendObject. A bad pageIndex still
     * throws before the try and reaches service.
     */
    private void getTextRects(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String documentId = request.getParameter("documentId");
        String pageIndexParam = request.getParameter("pageIndex");
        int pageIndex = Integer.parseInt(pageIndexParam);
        String clientInstanceId = request.getParameter("clientInstanceId");

        WordRect[] wordRectArray = null;
        try {
            wordRectArray = mProcessor.getTextRects(documentId, clientInstanceId, pageIndex, request);
        } catch (Exception e) {
            gLogger.printStackTrace(e);
            sendError(response, e.getMessage(), false);
            return;
        }

        sendObject(response, wordRectArray);

    }

    /**
     * The primitive result is boxed into a Boolean so it can be written through sendObject.
     */
    protected void isDocumentSearchable(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String documentId = request.getParameter("documentId");
        String clientInstanceId = request.getParameter("clientInstanceId");
        boolean searchable = mProcessor.isDocumentSearchable(documentId, clientInstanceId, request);

        sendObject(response, new Boolean(searchable));
    }

    /**
     * A FlexSnapSIAPIException from the processor propagates to service, which sends the error.
     * Only failures while writing the reply are swallowed and logged here.
     */
    protected void getBookmarks(HttpServletRequest request, HttpServletResponse response) throws FlexSnapSIAPIException {

        String documentId = request.getParameter("documentId");
        String clientInstanceId = request.getParameter("clientInstanceId");
        String bookmarksXML = mProcessor.getBookmarksXml(documentId, clientInstanceId, request);

        try {
            sendXML(response, bookmarksXML);
        } catch (Exception e) {
            gLogger.printStackTrace(e);
        }
    }

    /**
     * Unlike bookmarks, the notes XML is written with sendString, not sendXML.
     */
    protected void getNotes(HttpServletRequest request, HttpServletResponse response) throws FlexSnapSIAPIException {
        String documentId = request.getParameter("documentId");
        String clientInstanceId = request.getParameter("clientInstanceId");
        String notesXML = mProcessor.getNotesXml(documentId, clientInstanceId, request);
        try {
            sendString(response, notesXML);
        } catch (Exception e) {
            gLogger.printStackTrace(e);
        }
    }

    /**
     * The processor returns the templates as a Vector, and DocumentNotes.writeTemplatesAsXML turns
     * them into the XML that is sent as a string.
     */
    protected void getNotesTemplates(HttpServletRequest request, HttpServletResponse response) throws FlexSnapSIAPIException {
        String documentId = request.getParameter("documentId");
        String clientInstanceId = request.getParameter("clientInstanceId");
        Vector vTemplates = mProcessor.getNotesTemplates(documentId, clientInstanceId, request);
        String templateXML = DocumentNotes.writeTemplatesAsXML(vTemplates);
        try {
            sendString(response, templateXML);
        } catch (Exception e) {
            gLogger.printStackTrace(e);
        }
    }

    protected void getNotesPermission(HttpServletRequest request, HttpServletResponse response) throws FlexSnapSIAPIException {
        String documentId = request.getParameter("documentId");
        String clientInstanceId = request.getParameter("clientInstanceId");
        String permissionString = mProcessor.getNotesPermissionString(documentId, clientInstanceId, request);
        try {
            sendString(response, permissionString);
        } catch (Exception e) {
            gLogger.printStackTrace(e);
        }

    }

    /**
     * The page count from the processor is wrapped in a PageCountResult so that it can be sent as
     * an XML object.
     */
    public void countPages(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String documentId = request.getParameter("documentId");
        String clientInstanceId = request.getParameter("clientInstanceId");
        PageCountResult result = new PageCountResult(mProcessor.countPages(documentId, clientInstanceId, request));

        sendXMLObject(response, result);

    }

    /**
     * The cast holds only because init always assigns a VirtualViewerRetrievalProcessor;
     * getDocumentInfo is not reached through the interface type.
     */
    public void getDocumentInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String documentId = request.getParameter("documentId");
        String clientInstanceId = request.getParameter("clientInstanceId");

        sendXMLObject(response, ((VirtualViewerRetrievalProcessor) mProcessor).getDocumentInfo(documentId, clientInstanceId, request));
    }

    /**
     * Has two reply modes chosen by xml=true (any case): either the whole ImageData is serialized
     * as XML, or the document fields and metadata go into headers and the image bytes become the
     * body. All headers must be set before getOutputStream is written, since headers added after
     * the body starts are not sent. Only FlexSnapSIAPIException is caught here; other exceptions
     * go to service.
     */
    protected void getImage(HttpServletRequest request, HttpServletResponse response) throws Exception {
        boolean responseHandled = false;
        ImageData iData = null;
        boolean sendXML = false;

        String xml = request.getParameter("xml");
        if (TRUE.equalsIgnoreCase(xml)) {
            sendXML = true;
        }

        try {
            iData = getImageData(request, response);
        } catch (FlexSnapSIAPIException fsapie) {
            gLogger.log(Logger.SEVERE, fsapie.getMessage());
            response.setHeader("errorMessage", fsapie.getMessage());
            // The error reply uses the same xml flag as a successful reply, and the message is
            // also copied into the errorMessage header.
            sendError(response, fsapie.getMessage(), sendXML);
            return;
        }

        if (sendXML) {
            if (sendXMLObject(response, iData)) {
                responseHandled = true;
            }
        } else {
            response.setHeader("objectId", iData.getObjectId());
            response.setHeader("documentName", iData.getDocumentName());
            response.setHeader("totalPages", String.valueOf(iData.getTotalPages()));
            response.setHeader("fileType", String.valueOf(iData.getImageType()));

            // Each metadata key and value is URL-encoded as UTF-8, and the key gets the "METADATA"
            // prefix. The metadataKeys header lists all of them, each followed by a comma. For
            // example, {author="A B"} yields the header METADATAauthor: A+B and metadataKeys
            // "METADATAauthor,". The order follows the Hashtable's enumeration.
            Hashtable metadataHash = iData.getMetadata();
            if (metadataHash != null) {
                StringBuffer metadataKeys = new StringBuffer();
                Enumeration metaEnum = metadataHash.keys();
                Logger logger = Logger.getInstance();
                logger.log("Setting metadata properties in the response header: ");
                while (metaEnum.hasMoreElements()) {
                    Object metaKeyObject = metaEnum.nextElement();
                    Object metaValueObject = metadataHash.get(metaKeyObject);
                    String metaKeyString = URLEncoder.encode(metaKeyObject.toString(), "UTF-8");
                    String metaValueString = URLEncoder.encode(metaValueObject.toString(), "UTF-8");
                    String headerKey = "METADATA" + metaKeyString;
                    response.setHeader(headerKey, metaValueString);
                    logger.log("key: " + headerKey + ", value: " + metaValueString);
                    metadataKeys.append(headerKey);
                    metadataKeys.append(",");
                }
                response.setHeader("metadataKeys", metadataKeys.toString());
                logger.log("Final metadataKeys header: " + metadataKeys.toString());
            }

            ServletOutputStream out = response.getOutputStream();
            out.write(iData.getData());
            out.flush();

            responseHandled = true;
        }

        // Reached with responseHandled false only in XML mode, when sendXMLObject reports failure;
        // the byte path always sets it to true.
        if (!responseHandled) {
            sendError(response, sendXML);
        }
    }

    /**
     * Reads the body the same way as handleThumbnailRequest, with line breaks dropped, and replies
     * with an empty XML body as acknowledgement. Only IOException is caught; a
     * FlexSnapSIAPIException from the processor reaches service, which sends the error.
     */
    protected void saveClientPreferences(HttpServletRequest request, HttpServletResponse response) throws FlexSnapSIAPIException {
        try {
            String clientInstanceId = request.getParameter("clientInstanceId");
            ServletInputStream in = request.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuffer sb = new StringBuffer();
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line);
            }
            String xmlInputData = sb.toString();
            reader.close();
            mProcessor.saveClientPreferences(xmlInputData, clientInstanceId, request);
            sendXML(response, "");
        } catch (IOException e) {
            gLogger.printStackTrace(e);
        }
    }

    /**
     * A null result from the processor means no preferences were stored and is answered with
     * sendNoContent, not an error. An error is sent only when sendXML reports failure.
     */
    protected void getClientPreferences(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String clientInstanceId = request.getParameter("clientInstanceId");
        String cpXML = mProcessor.getClientPreferences(clientInstanceId, request);

        boolean success = false;
        if (cpXML == null) {
            gLogger.log("Result is null, so send 'NO_CONTENT'");
            sendNoContent(response);
        } else {
            if (sendXML(response, cpXML)) {
                success = true;
            }
            if (!success) {
                sendError(response, true);
            }
        }
    }

    /**
     * A null Properties result is answered with sendNoContent; otherwise the properties are
     * converted to XML and sent as a string.
     */
    protected void getServerConfigProperties(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String clientInstanceId = request.getParameter("clientInstanceId");
        Properties configProps = mProcessor.getServerConfigProperties(clientInstanceId, request);

        boolean success = false;
        if (configProps == null) {
            gLogger.log("Result is null, so send 'NO_CONTENT'");
            sendNoContent(response);
        } else {
            sendString(response, convertPropsToXML(configProps));
        }
    }

    /**
     * Builds the java.util.Properties XML format (the properties.dtd doctype with entry elements),
     * and each key and value is passed through ClientServerIO.makeXssSafe. keys() lists only the
     * table's own entries, not defaults, in Hashtable order. A non-String key would throw
     * ClassCastException at the cast.
     */
    public static String convertPropsToXML(Properties props) {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sbuf.append("<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n");
        sbuf.append("<properties>\n");
        sbuf.append("<comment/>\n");

        Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String value = props.getProperty(key);
            sbuf.append("<entry key=\"" + ClientServerIO.makeXssSafe(key) + "\">" + ClientServerIO.makeXssSafe(value) + "</entry>\n");
        }
        sbuf.append("</properties>\n");

        return sbuf.toString();
    }

    /**
     * pageIndex comes from getPageToLoad, so a missing or invalid value becomes -1. burnLayer may
     * repeat, and getParameterValues returns null when it is absent.
     */
    protected ImageData getImageData(HttpServletRequest request, HttpServletResponse response) throws Exception {

        int dpi = getDPI(request);
        int bitDepth = getBitDepth(request);
        String documentKey = request.getParameter("documentId");
        String clientInstanceId = request.getParameter("clientInstanceId");

        int pageIndex = getPageToLoad(request);
        String[] burnLayers = request.getParameterValues("burnLayer");
        return mProcessor.getImageData(documentKey, clientInstanceId, dpi, bitDepth, pageIndex, burnLayers, null, false, request);
    }

    /**
     * Copies every request parameter except clientInstanceId and action (matched
     * case-insensitively) into the event table. For a parameter with several values, getParameter
     * keeps only the first. For example,
     * action=eventNotification&clientInstanceId=c1&event=close&page=3 gives {event=close, page=3}.
     */
    private void handleEventNotification(HttpServletRequest request) throws FlexSnapSIAPIException {

        String clientInstanceId = request.getParameter("clientInstanceId");

        Hashtable eventDataHashtable = new Hashtable();

        Enumeration requestParamEnum = request.getParameterNames();
        while (requestParamEnum.hasMoreElements()) {
            String paramName = (String) requestParamEnum.nextElement();
            if (!paramName.equalsIgnoreCase("clientInstanceId") && !paramName.equalsIgnoreCase("action")) {
                String paramValue = request.getParameter(paramName);
                eventDataHashtable.put(paramName, paramValue);
            }
        }

        mProcessor.handleEventNotification(clientInstanceId, eventDataHashtable);
    }

    private void testDynamicMethod() {

    }


    /**
     * Catches any exception, including parseInt on a missing parameter, prints the trace to
     * standard error and returns -1.
     */
    protected static int getPageToLoad(HttpServletRequest request) {
        int retVal;

        try {
            retVal = Integer.parseInt(request.getParameter("pageIndex"));
        } catch (Exception e) {
            e.printStackTrace();
            retVal = -1;
        }

        return retVal;
    }

    /**
     * Doubles the size, so 1024 gives 2048. Inputs above Integer.MAX_VALUE / 2 overflow to a
     * negative int.
     */
    protected static int increaseByteSize(int bytesize) {
        return bytesize * 2;
    }

    /**
     * The page count comes from the pageCount parameter, and a parse failure is rethrown as a
     * NumberFormatException for service to report. Filtering happens only when the processor
     * supports redactions: a redaction layer is kept when its permission level is strictly above
     * PERM_REDACTION, and any other layer is kept unless its level equals PERM_HIDDEN. The kept
     * layers stay in their original order.
     */
    protected void getAnnotationLayerModels(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String documentId = request.getParameter("documentId");
        String clientInstanceId = request.getParameter("clientInstanceId");
        String pagesParam = request.getParameter("pageCount");
        gLogger.log(Logger.FINEST, "getAnnotationLayerModels:" + documentId);

        int totalPages = 0;
        try {
            totalPages = Integer.parseInt(pagesParam);
        } catch (NumberFormatException nfe) {
            throw new NumberFormatException("invalid pageIndex");
        }
        AnnotationLayerModelData[] arrayAnnModels = mProcessor.getAnnotationLayerModels(documentId, clientInstanceId, totalPages, request);

        if (mProcessor.supportsRedactions()) {
            Vector v = new Vector(arrayAnnModels.length);
            for (int x = 0; x < arrayAnnModels.length; x++) {
                boolean redactionFlag = arrayAnnModels[x].isRedaction();
                int permissionLevel = arrayAnnModels[x].getPermissionLevel();
                if (redactionFlag && permissionLevel > FlexSnapSIContentHandlerInterface.PERM_REDACTION.intValue()) {
                    v.addElement(arrayAnnModels[x]);
                } else
                {
                    if (!redactionFlag && permissionLevel != FlexSnapSIContentHandlerInterface.PERM_HIDDEN.intValue()) {
                        v.addElement(arrayAnnModels[x]);
                    }
                }
            }
            // The kept layers are copied back into an array of exactly the right size, because
            // sendXMLObject receives an AnnotationLayerModelData array.
            arrayAnnModels = new AnnotationLayerModelData[v.size()];
            for (int x = 0; x < arrayAnnModels.length; x++) {
                arrayAnnModels[x] = (AnnotationLayerModelData) v.elementAt(x);
            }
        }

        sendXMLObject(response, arrayAnnModels);
    }

    /**
     * The layer name arrives URL-encoded and is decoded with SnowURLEncoder before lookup. Every
     * Throwable is caught and only logged, so a failure leaves the response empty and service's
     * catch for this action never runs.
     */
    protected void getSinglePageAnnotation(HttpServletRequest request, HttpServletResponse response) {
        try {
            gLogger.log(Logger.FINEST, "getSinglePageAnnotation:");
            String documentId = request.getParameter("documentId");
            String layerName = SnowURLEncoder.decode(request.getParameter("annotationLayer"));
            String pageParam = request.getParameter("pageIndex");
            int pageIndex = Integer.parseInt(pageParam);
            String clientInstanceId = request.getParameter("clientInstanceId");
            FlexSnapSISnowAnn ann = mProcessor.getSinglePageAnnotation(clientInstanceId, documentId, layerName, pageIndex, request);
            sendXMLObject(response, ann);
        } catch (Throwable t) {
            gLogger.printStackTrace(t);
        }
    }


    /**
     * A null list from the processor is replaced by an empty array, so the XML encoder always gets
     * an array and the client gets an empty list instead of an error.
     */
    protected void getAvailableDocumentIds(HttpServletRequest request, HttpServletResponse response) throws Exception {
        gLogger.log(Logger.FINEST, "getAvailableDocumentIds");

        String clientInstanceId = request.getParameter("clientInstanceId");
        String[] documentArray = this.mProcessor.getAvailableDocumentIds(clientInstanceId, request);

        if (documentArray == null) {
            documentArray = new String[0];
        }

        String xml = XMLEncoder.StringArrayToXML(documentArray);
        sendXML(response, xml);
    }

    /**
     * If the processor returned null, uag.toXML() throws NullPointerException, which service's
     * catch turns into an error reply.
     */
    protected void getPermissionsEntityNames(HttpServletRequest request, HttpServletResponse response) throws FlexSnapSIAPIException, IOException {
        gLogger.log(Logger.FINEST, "getPermissionsEntityNames");

        String clientInstanceId = request.getParameter("clientInstanceId");
        String documentId = request.getParameter("documentId");
        UsersAndGroups uag = this.mProcessor.getPermissionsEntityNames(documentId, clientInstanceId, request);
        sendXML(response, uag.toXML());
    }

    /**
     * The user name is written as a plain string, not wrapped in XML.
     */
    protected void getPermissionsUserName(HttpServletRequest request, HttpServletResponse response) throws Exception {
        gLogger.log(Logger.FINEST, "getPermissionsUserName");

        String clientInstanceId = request.getParameter("clientInstanceId");
        String documentId = request.getParameter("documentId");
        String userName = this.mProcessor.getPermissionsUserName(documentId, clientInstanceId, request);
        sendString(response, userName);
    }


    /**
     * The same annotation array is sent as XML only when xml equals "true" in any case; otherwise
     * it is serialized with sendObject.
     */
    protected void getAnnotationDotNet(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String documentId = request.getParameter("documentId");
        String clientInstanceId = request.getParameter("clientInstanceId");

        String xml = request.getParameter("xml");
        ActualAnnotationData[] arrayAnnData = mProcessor.getAnnotationDotNet(documentId, clientInstanceId, request);
        if (xml != null && xml.equalsIgnoreCase(TRUE)) {
            sendXMLObject(response, arrayAnnData);
        } else {
            sendObject(response, arrayAnnData);
        }
    }

    /**
     * XML is the default reply, and only xml=false (any case) sends a file download instead. When
     * documentId is null, the processor is not called, the content stays null, and String.valueOf
     * turns the null file name into the text "null".
     */
    private void getFullDocumentWithFormat(HttpServletRequest request, HttpServletResponse response) throws Exception {

        String xmlParam = request.getParameter("xml");
        boolean sendAsXml = true;
        if (FALSE.equalsIgnoreCase(xmlParam)) {
            sendAsXml = false;
        }

        String documentId = request.getParameter("documentId");
        String responseFileName = documentId;
        String responseContentType = "";

        String format = request.getParameter("saveFormat");
        String clientInstanceId = request.getParameter("clientInstanceId");

        String[] burnLayers = request.getParameterValues("burnLayer");

        byte[] contentBytes = null;
        if (documentId != null) {
            contentBytes = mProcessor.getFullDocumentWithFormat(documentId, clientInstanceId, format, burnLayers, request);

            // The extension check is a case-insensitive substring test: "report" with pdf becomes
            // "report.pdf", while "scan.TIF" with tiff stays unchanged. Any format other than pdf
            // or tiff leaves the name unchanged and the content type empty.
            if (contentBytes != null) {
                if (format.equalsIgnoreCase("pdf")) {
                    if (documentId.toUpperCase().indexOf(".PDF") == -1) {
                        responseFileName += ".pdf";
                    }
                    responseContentType = "image/pdf";
                } else if (format.equalsIgnoreCase("tiff")) {
                    if (documentId.toUpperCase().indexOf(".TIF") == -1) {
                        responseFileName += ".tif";
                    }
                    responseContentType = "image/tiff";
                }
            }
        }

        if (sendAsXml) {
            ImageData idata = new ImageData();
            idata.setDocumentName(documentId);
            idata.setData(contentBytes);
            sendXMLObject(response, idata);
        } else {
            response.setContentType(responseContentType);
            // The file name is quoted and cleaned by quoteHeaderFileName before it goes into the
            // Content-disposition header.
            response.setHeader("Content-disposition", "attachment;filename=" + quoteHeaderFileName(String.valueOf(responseFileName)));

            this.sendBytes(contentBytes, response);
        }
    }

    /**
     * Wraps the name in double quotes, drops control characters (below 0x20, plus 0x7f), and
     * replaces embedded quotes and backslashes with underscores, so the value cannot end the
     * header or the quoted string early. For example, he"llo followed by a newline becomes
     * "he_llo".
     */
    private static String quoteHeaderFileName(String fileName) {
        StringBuffer sb = new StringBuffer(fileName.length() + 2);
        sb.append('"');
        for (int i = 0; i < fileName.length(); i++) {
            char c = fileName.charAt(i);
            if (c < 0x20 || c == 0x7f) {
                continue;
            }
            if (c == '"' || c == '\\') {
                sb.append('_');
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

}
