/*
 * Serves the client's save, publish, export, email, annotation, file-upload and session requests.
 * service reads action and clientInstanceId from the query. Each action either reads a serialized
 * DocumentModel from the body or uses plain parameters, calls the VirtualViewerUploadProcessor or
 * the session handler, and writes the result with sendObject. init builds the processor from the
 * servlet config and records in a static map which retrieval servlet this one is paired with. It
 * also creates the session handler by reflection and sets the static mail settings. service
 * depends on init having completed, because it uses the processor, session handler and logger that
 * init sets.
 */
package com.quanelix.snapserv.servlet;

import com.quanelix.clientcontentserver.UploadProcessorConfig;
import com.quanelix.clientcontentserver.UploadProcessorConfigurator;
import com.quanelix.clientcontentserver.VirtualViewerRetrievalProcessor;
import com.quanelix.clientcontentserver.VirtualViewerUploadProcessor;
import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.Logger;
import com.quanelix.snapserv.transport.EmailProperties;
import com.quanelix.snapserv.transport.pagedata.DocumentModel;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The upload servlet of the client protocol (FlexSnapSIProtocolLayer). The action and its
 * parameters come in the query string, a DocumentModel as the Java-serialized POST body; the reply
 * is a Java-serialized object, or a serialized ErrorResponse. It works on the content handler of
 * the retrieval servlet named by retrievalServletName, which must be started first.
 */
public class FlexSnapSIUploadServlet extends SnowHttpServlet {

    /**
     * Flags are compared to this with equalsIgnoreCase, so "TRUE" counts as true. Any other value,
     * including a missing parameter, counts as false.
     */
    protected final static String TRUE = "true";

    /**
     * The logger is static and is reassigned by every instance's init.
     */
    private static Logger gLogger;

    private String mServletName;
    private String mRetrievalServletName;
    private VirtualViewerUploadProcessor mProcessor;
    private FlexSnapSessionHandler mSessionHandler;

    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        gLogger = Logger.getInstance();
        mServletName = servletConfig.getServletName();

        ServletConfigParameterReader parameterReader = new ServletConfigParameterReader(servletConfig);
        UploadProcessorConfig upConfig = new UploadProcessorConfig();
        UploadProcessorConfigurator.readParameters(parameterReader, upConfig);

        // When retrievalServletName is not configured, the fallback is
        // FlexSnapSIRetrievalServlet.gLastServletInitted, the value left there when this servlet
        // is initialised.
        mRetrievalServletName = parameterReader.parseStringParam(FlexSnapSIRetrievalServlet.gLastServletInitted,
                UploadProcessorConfigurator.PARAM_RETRIEVAL_SERVLET_NAME);
        if (VirtualViewerUploadProcessor.gRetrievalServletNameHash == null) {
            VirtualViewerUploadProcessor.gRetrievalServletNameHash = new Hashtable<String, String>();
        }
        // The map is keyed by this servlet's name. A second upload servlet with the same name
        // replaces the earlier entry.
        VirtualViewerUploadProcessor.gRetrievalServletNameHash.put(mServletName, mRetrievalServletName);
        // The processor is built after the map entry is written, so the pairing for this servlet
        // name already exists when the processor is constructed.
        mProcessor = new VirtualViewerUploadProcessor(mServletName, upConfig);

        String sessionClassName = parameterReader.parseStringParam(DefaultFlexSnapSessionHandler.class.getName(),
                UploadProcessorConfigurator.PARAM_SESSION_CLASS);
        try {
            // Reflection calls with no arguments whichever public constructor getConstructors
            // lists first, so the class needs a public no-argument constructor. An unknown class
            // name, a class with no public constructor, or a constructor that throws all end up as
            // the ServletException below.
            mSessionHandler = (FlexSnapSessionHandler) Class.forName(sessionClassName).getConstructors()[0].newInstance();
        } catch (Exception e) {
            throw new ServletException("Unable to create session handler " + sessionClassName, e);
        }
        // init runs only after construction succeeds, so a handler that fails to build is never
        // half-initialised.
        mSessionHandler.init(servletConfig);

        // These fields are static, so with several upload servlets the values from the last one
        // initialised apply to all of them.
        MailHandler.gEmailServer = parameterReader.getParameter(UploadProcessorConfigurator.PARAM_EMAIL_SERVER);
        MailHandler.gEmailFromAddress = parameterReader.getParameter(UploadProcessorConfigurator.PARAM_EMAIL_FROM_ADDRESS);
    }

    /**
     * Dispatches on the action parameter. Any failure is answered with sendError.
     */
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String action = request.getParameter("action");
        String clientInstanceId = request.getParameter("clientInstanceId");
        gLogger.log(mServletName + ".service(), action: " + action);
        // With no action, nothing is written, and the client receives an empty body.
        if (action == null) {
            return;
        }
        try {
            if (action.equals("saveDocumentModel")) {
                // Each save-style action reads the body once as a DocumentModel and sends back
                // whatever object the processor returns.
                sendObject(response, mProcessor.saveDocumentModel(readDocumentModel(request), clientInstanceId, request));
            } else if (action.equals("saveDocumentAs")) {
                sendObject(response, mProcessor.saveDocumentAs(readDocumentModel(request), clientInstanceId, request));
            } else if (action.equals("saveAnnotations")) {
                sendObject(response, mProcessor.saveAnnotations(readDocumentModel(request), clientInstanceId, request));
            } else if (action.equals("saveBookmarks")) {
                sendObject(response, mProcessor.uploadBookmarks(readDocumentModel(request), clientInstanceId, request));
            } else if (action.equals("sendDocument")) {
                boolean clientUsedVectorPDF = TRUE.equalsIgnoreCase(request.getParameter("clientUsedVectorPDF"));
                // A missing or non-numeric clientDPI throws NumberFormatException. The catch below
                // answers it with sendError before the body is read.
                int clientDPI = Integer.parseInt(request.getParameter("clientDPI"));
                boolean withAnnotations = TRUE.equalsIgnoreCase(request.getParameter("withAnnotations"));
                sendObject(response, mProcessor.sendDocument(readDocumentModel(request), clientInstanceId, withAnnotations,
                        request, clientUsedVectorPDF, clientDPI));
            } else if (action.equals("publishDocument")) {
                sendObject(response, mProcessor.publishDocumentModel(readDocumentModel(request), clientInstanceId,
                        request.getParameter("stampStatus"), request));
            } else if (action.equals("publishPDFRedactions")) {
                sendObject(response, mProcessor.publishPDFRedactions(readDocumentModel(request), clientInstanceId, request));
            } else if (action.equals("getExportedDocument")) {
                // formatCode is parsed before the body is read, so a bad value fails without
                // consuming the DocumentModel.
                int formatCode = Integer.parseInt(request.getParameter("formatCode"));
                sendObject(response, mProcessor.getExportedDocument(clientInstanceId, readDocumentModel(request), formatCode,
                        getPageIndices(request.getParameter("pageIndices")), request));
            } else if (action.equals("emailDocument")) {
                EmailProperties emailProperties = new EmailProperties(request.getParameter("emailTo"),
                        request.getParameter("emailCC"), request.getParameter("emailBCC"),
                        request.getParameter("emailSubject"), request.getParameter("emailBody"),
                        request.getParameter("emailServer"), request.getParameter("emailFromAddress"));
                boolean withAnnotations = TRUE.equalsIgnoreCase(request.getParameter("withAnnotations"));
                sendObject(response, mProcessor.handleEmailDocument(readDocumentModel(request), clientInstanceId,
                        emailProperties, withAnnotations, request));
            } else if (action.equals("deleteAnnotation")) {
                mProcessor.deleteAnnotation(request.getParameter("documentId"), request.getParameter("annotationLayer"),
                        clientInstanceId, request);
                // Actions that produce no result answer with the string "OK".
                sendObject(response, "OK");
            } else if (action.equals("renameAnnotation")) {
                mProcessor.renameAnnotation(request.getParameter("documentId"), request.getParameter("annotationLayer"),
                        request.getParameter("newAnnotationLayer"), clientInstanceId, request);
                sendObject(response, "OK");
            } else if (action.equals("uploadClientFile")) {
                // The upload goes to the per-client folder of the paired retrieval servlet's
                // processor, found by the name recorded in init.
                String directory = VirtualViewerRetrievalProcessor.getRetrievalProcessor(mRetrievalServletName)
                        .getClientFileDirectory(clientInstanceId);
                // A missing clientFileName makes new File(directory, null) throw
                // NullPointerException, which is sent back through sendError.
                File clientFile = new File(directory, request.getParameter("clientFileName"));
                // The whole body is held in memory and then written, replacing any existing file
                // of that name.
                ClientServerIO.saveFileBytes(ClientServerIO.getBytes(request.getInputStream()), clientFile);
                sendObject(response, "OK");
            } else if (action.equals("logoff")) {
                mSessionHandler.logOff(clientInstanceId);
                sendObject(response, "OK");
            } else if (action.equals("keepSessionAlive")) {
                mSessionHandler.keepAlive(clientInstanceId);
                sendObject(response, "OK");
            } else if (action.equals("cancelDocument")) {
                mSessionHandler.removeImage(clientInstanceId, request.getParameter("documentId"));
                sendObject(response, "OK");
            } else {
                // For an unknown action, a plain text message is written rather than a serialized
                // object.
                gLogger.log(Logger.SEVERE, "Invalid action: " + action);
                response.getWriter().print("Invalid action. See server log for details.");
            }
        } catch (Exception e) {
            // Only Exceptions are caught here; an Error propagates to the container.
            sendError(response, e);
        }
    }

    private static DocumentModel readDocumentModel(HttpServletRequest request) throws IOException, ClassNotFoundException {
        // Closing the object stream also closes the request stream, so this can be called at most
        // once per request, as each branch does. A body holding a different class fails the cast
        // with ClassCastException.
        ObjectInputStream in = new ObjectInputStream(request.getInputStream());
        DocumentModel documentModel = (DocumentModel) in.readObject();
        in.close();
        return documentModel;
    }

    /**
     * "1,2,5" as the client layer sends it; no value means every page (null).
     */
    private static int[] getPageIndices(String pageIndicesParam) {
        // Both null and "" mean no indices, which callers treat as every page.
        if (pageIndicesParam == null || pageIndicesParam.length() == 0) {
            return null;
        }
        String[] parts = pageIndicesParam.split(",");
        int[] pageIndices = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // trim lets the list contain spaces: "3, 7" gives {3, 7}. A non-number throws
            // NumberFormatException, which service answers with sendError.
            pageIndices[i] = Integer.parseInt(parts[i].trim());
        }
        return pageIndices;
    }
}
