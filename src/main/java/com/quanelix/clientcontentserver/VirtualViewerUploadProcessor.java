/*
 * Saves, publishes, sends, emails and exports documents that a client has edited. It turns a
 * DocumentModel's pages and annotation layers into bytes and hands them, inside a
 * BasicContentHandlerInput, to the content handler of the paired retrieval processor. Pages are
 * rebuilt with a Snowbnd imaging object along one of three paths that assembleDocument chooses:
 * per-page PDF export, TIFF extract-and-append, or decompress-edit-save; getDocumentFile is a
 * separate page builder that the save and export calls use. Annotation layers are serialized per
 * layer, or per page and layer, in one of four configured formats. Every handler, config and cache
 * lookup goes through the static gRetrievalServletNameHash keyed by mServletName, so it must be
 * filled before the save, send or publish calls.
 */
package com.quanelix.clientcontentserver;

import Snow.ANN_GRAPHIC_STRUCT;
import Snow.ExportInterface;
import Snow.Format;
import Snow.FormatHash;
import Snow.SANN_RECT;
import Snow.SnowAnn;
import Snow.SnowXMLParser;
import Snow.SnowXMLWriter;
import Snow.Snowbnd;
import Snow.XMLNode;

import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.ImageUtils;
import com.quanelix.common.utils.Logger;
import com.quanelix.snapserv.servlet.AnnotationLayer;
import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.ActualAnnotationData;
import com.quanelix.snapserv.transport.ContentServerRetrievalInterface;
import com.quanelix.snapserv.transport.ContentServerUploadInterface;
import com.quanelix.snapserv.transport.EmailProperties;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerInfo;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerManager;
import com.quanelix.snapserv.transport.pagedata.AnnotationPageLayer;
import com.quanelix.snapserv.transport.pagedata.ByteArrayPageData;
import com.quanelix.snapserv.transport.pagedata.ClientFilePageData;
import com.quanelix.snapserv.transport.pagedata.DocumentModel;
import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;
import com.quanelix.snapserv.transport.pagedata.PageData;
import com.quanelix.snapserv.transport.pagedata.PermissionsEntities;
import com.quanelix.snapserv.transport.pagedata.ServerReferencePageData;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class VirtualViewerUploadProcessor implements ContentServerUploadInterface
{	
	/**
	 * Maps an upload servlet name to the name of the retrieval servlet it works with.
	 */
 	public static Hashtable gRetrievalServletNameHash;	
    
    /**
     * Sentinel output format meaning that no format was forced. The save and assembly methods then
     * derive the format from the input pages and the output format properties. They test for this
     * value before calling getOutputFormat, and once a real code replaces it that choice is kept
     * for the remaining pages.
     */
    protected static final int DOCUMENT_FORMAT = -1;
    private static final Logger gLogger = Logger.getInstance();

	/**
	 * Upload servlet name. It is the key into gRetrievalServletNameHash for every lookup of the
	 * paired retrieval processor, its config, its content handler and its cache.
	 */
	private String mServletName;
	/**
	 * Upload settings used throughout: temp directory, JPEG save quality, annotation format code,
	 * whether PDF pages may be extracted, output format properties and cache clearing on save.
	 */
	private UploadProcessorConfig mConfig;
	
    public VirtualViewerUploadProcessor(String servletName,UploadProcessorConfig upConfig)
    {
    	mServletName = servletName;
    	mConfig = upConfig;
    }
	
    public String getServletName()
    {
    	return(mServletName);
    }
    
    public UploadProcessorConfig getConfig()
    {
    	return(mConfig);
    }
		
    private ExportInterface getExporter()
    {
        try 
        {
	        // Loads Snow.Exporter by reflection and builds it with its first public constructor,
	        // so each call yields a new exporter; assembleUsingExport asks for one per page. Any
	        // failure, including the class being absent, is logged and turned into a null return.
	        Class exporterClass = Class.forName("Snow.Exporter");
	        Object exporterObj = exporterClass.getConstructors()[0].newInstance();
	        ExportInterface retVal = (ExportInterface) exporterObj;
	    return retVal;
        }
        catch (Exception e)
        {
            gLogger.printStackTrace(e);
            return null;
        }
    }


    /**
     * Saves the document model.
     * @param documentModel the document model retrieved from the client
     * @param clientInstanceId the client instance ID to use
     * @param request the HttpServletRequest
     * @return the ContentHandlerResult
     * @throws FlexSnapSIAPIException
     */
    public ContentHandlerResult saveDocumentModel(DocumentModel documentModel,String clientInstanceId,Object request) throws FlexSnapSIAPIException
    {
        // Full save: annotationsOnly and saveDocumentAs are both false, so changed pages, layers,
        // bookmarks and notes go to saveDocumentComponents, and the cache entry may be dropped
        // afterwards.
        return saveDocumentModel(documentModel, clientInstanceId, false, false, request);
    }

    /**
     * Saves the document model as a new document.
     * @param documentModel the document model retrieved from the client
     * @param clientInstanceId the client instance ID to use
     * @param request the HttpServletRequest
     * @return the ContentHandlerResult
     * @throws FlexSnapSIAPIException
     */
    public ContentHandlerResult saveDocumentAs(DocumentModel documentModel,String clientInstanceId, Object request) throws FlexSnapSIAPIException
    {
        // Same path as a full save, except that the handler's saveDocumentComponentsAs is called
        // instead of saveDocumentComponents.
        return saveDocumentModel(documentModel, clientInstanceId, false, true, request);
    }

    /**
     * Saves only the annotations of the document model.
     * @param documentModel the document model retrieved from the client
     * @param clientInstanceId the client instance ID to use
     * @param request the HttpServletRequest
     * @return null
     * @throws FlexSnapSIAPIException
     */
    public ContentHandlerResult saveAnnotations(DocumentModel documentModel,String clientInstanceId, Object request) throws FlexSnapSIAPIException
    {
        // annotationsOnly is true: no pages are assembled, the layers are sent with the file,
        // content and bookmarks cleared, and null is returned whatever the handler replies.
        return saveDocumentModel(documentModel, clientInstanceId, true, false, request);
    }
        

    /**
     * private implementation of the "save" method.
     * <p>Has internal boolean switches to perform differing actions for each of the
     * publicly available "save" methods.</p>
     * @param documentModel the document model retrieved from the client
     * @param clientInstanceId the client instance ID to use.
     * @param annotationsOnly true/false to save the annotations only
     * @param saveDocumentAs true/false to save as a new document
     * @param request the HttpServletRequest
     * @return the ContentHandlerResult
     * @throws FlexSnapSIAPIException a "FlexSnap Imaging" error
     */
    private ContentHandlerResult saveDocumentModel(DocumentModel documentModel,String clientInstanceId, boolean annotationsOnly, boolean saveDocumentAs, Object request) throws FlexSnapSIAPIException
    {
    	gLogger.log(Logger.FINEST,"saveDocumentModel");
        boolean passFileParameter = false;
        ContentHandlerResult result = null;
        
        // declare attributes used to fill in the content handler input
        byte[] bookmarkBytes = null;
        byte[] notesBytes = null;
        AnnotationLayer[] layers = null;
        byte[] documentBytes = null;
        File documentFile = null;
        
        // The saver belongs to the retrieval processor paired with this upload servlet, so
        // gRetrievalServletNameHash must already hold mServletName or the lookup fails.
        ContentHandlerBrokerInterface contentSaver = getContentSaver(mServletName);

        // Stays DOCUMENT_FORMAT unless pages are reassembled below. It is still passed to the
        // handler as the document format when no content is sent.
        int outputFormat = DOCUMENT_FORMAT;
        // obtain file and associated format based on whether or not the file needs to be saved
        if (documentModel.arePagesModified() && !annotationsOnly)
        {
            if (passFileParameter)
            {
        		AssembledDocumentFile assembledDocumentFile = getDocumentFile(documentModel, clientInstanceId, request, null, DOCUMENT_FORMAT);
        		documentFile = assembledDocumentFile.getFile();
        		outputFormat = assembledDocumentFile.getFormat();
            }
            else
            {
                // Get the (byte[])documentBytes to pass into the ContentHandlerInput.
                AssembledDocumentBytes assembledDocumentBytes = getDocumentBytes(documentModel, clientInstanceId, request);
                // getDocumentBytes assembles every page through getDocumentFile with no forced
                // format. The format chosen there, from the output properties or from the first
                // page, is the one reported to the handler.
                documentBytes = assembledDocumentBytes.getContent();
                outputFormat = assembledDocumentBytes.getFormat();
                // the bytes are in hand, so the assembled temp file is released
                assembledDocumentBytes.cleanUp();
            }
        }
        else {
        	gLogger.log(Logger.FINEST,"Document content not changed.");
        }
  	
        // When the retrieval config splits layers by page, each layer is cut into one
        // AnnotationLayer per page. The format passed down matters only for annotation format 3,
        // where a value of 59 adds a subpage number. Without reassembly, the first page's file
        // type is used.
        if (getRetrievalProcessorConfig().isSplitLayersByPage())
        {
            int documentFormat;
            if (outputFormat != DOCUMENT_FORMAT)
            {
                documentFormat = outputFormat;
            }
            else
            {
                documentFormat = documentModel.getFiletypeOfFirstPage();
            }
            // Split layers are null when neither annotations nor pages changed, and the input then
            // carries null layers.
            layers = getSplitPageAnnotationLayers(documentModel, clientInstanceId, request, documentFormat);
        }
        else {
            layers = getAnnotationLayers(documentModel, clientInstanceId, request);
        }
        
        // Bookmarks are skipped only when they are unchanged on a full save. An annotations-only
        // call always serializes them, although that path later sets the bookmark content it sends
        // to null.
        if (!documentModel.areBookmarksModified() && !annotationsOnly) {
        	gLogger.log(Logger.FINEST,"Bookmarks were not modified, skipping");
        }
        else {
        	try {bookmarkBytes = BookmarkXMLConverter .getDocumentModelXMLBytes(documentModel);}
        	catch (IOException e) {e.printStackTrace();}
        	gLogger.log(Logger.FINEST,"Bookmark Bytes to be saved:" + new String(bookmarkBytes));
        }
        
        // Notes follow the same rule. A null notes XML leaves notesBytes null even when the notes
        // are marked as changed.
        if (!documentModel.areNotesModified() && !annotationsOnly) {
        	gLogger.log(Logger.FINEST,"Notes were not modified, skipping");
        }
        else {
	        String notesXML = documentModel.getNotesXML();
	        if (notesXML != null) {
	            // String.getBytes() with no argument encodes with the platform default charset.
	            notesBytes = notesXML.getBytes();
	            gLogger.log(Logger.FINEST,"Document notes will be saved");
	        }
        }
        
        if (!annotationsOnly)
        {
            // pass in documentBytes, documentId, display name, annotations, bookmarks, notes, format
            BasicContentHandlerInput input = new BasicContentHandlerInput();

            // Full save: every collected part goes into one input. Parts that were not produced,
            // such as unchanged pages, bookmarks or notes, are passed as null.
            input.setHttpServletRequest(request);

            input.setClientInstanceId(clientInstanceId);
            input.setDocumentId(documentModel.getDocumentId());
            gLogger.log(Logger.FINEST,"setting documentBytes to "+documentBytes);
            input.setDocumentDisplayName(documentModel.getDisplayName());
            input.setDocumentContent(documentBytes);
            input.setDocumentFormat(outputFormat);
            input.setDocumentFile(documentFile);
            input.setAnnotationLayers(layers);
            input.setBookmarkContent(bookmarkBytes);
            input.setNotesContent(notesBytes);
            // Every custom property of the model is copied into the input under its own key, after
            // the standard fields are set.
            Hashtable customProperties = documentModel.getCustomProperties();
            if (customProperties != null)
            {
                Enumeration propEnum = customProperties.keys();
                while (propEnum.hasMoreElements())
                {
                    Object key = propEnum.nextElement();
                    Object value = customProperties.get(key);
                    input.put(key, value);
                }
            }

            long preCall;
            long postCall;
            long duration;        	

            // saveDocumentAs picks saveDocumentComponentsAs. Both branches time the handler call
            // through timeStamp under different labels.
            if (saveDocumentAs) {
                preCall = System.currentTimeMillis();
                result = contentSaver.saveDocumentComponentsAs(input);
                postCall = System.currentTimeMillis();
                duration = postCall - preCall;
                timeStamp("ContentHandler saveDocumentComponentsAs()", duration);
            } else {
                preCall = System.currentTimeMillis();
                result = contentSaver.saveDocumentComponents(input);
                postCall = System.currentTimeMillis();
                duration = postCall - preCall;
                timeStamp("ContentHandler saveDocumentComponents()", duration);
            }

            // Runs only after a full save. postSaveDocument may drop the cached copy of the
            // document so that later retrievals see the saved content.
            postSaveDocument(documentModel, clientInstanceId, request, result);
            return result;
        }
        else {
        	// annotations only: document file, content and bookmarks are cleared
        	BasicContentHandlerInput input = new BasicContentHandlerInput();
        	
        	input.setHttpServletRequest(request);
        	
        	input.setClientInstanceId(clientInstanceId);
        	input.setDocumentId(documentModel.getDocumentId());
        	gLogger.log(Logger.FINEST, "setting documentBytes to " + documentBytes);
        	input.setDocumentFile(null);
        	input.setDocumentContent(null);
        	input.setBookmarkContent(null);
        	// Only the IDs, the request and the layers carry values here. Format, notes, display
        	// name and custom properties are left unset, and file, content and bookmarks are set
        	// to null.
        	input.setAnnotationLayers(layers);
        	
    		long preCall = System.currentTimeMillis();
			// The handler's result is not kept. Control falls through to the final return null,
			// which matches the saveAnnotations contract.
			result = contentSaver.saveDocumentComponents(input);
    		long postCall = System.currentTimeMillis();
    		long duration = postCall - preCall;
    		timeStamp("ContentHandler saveDocumentComponents()", duration);


    	}

        return null;
    }

    /**
     * Rebuilds every page as a bitmap. Each page is decompressed, gets its rotation, inversion,
     * brightness, contrast, gamma and despeckle, is promoted to 24-bit, optionally has visible and
     * redaction layers burned in, and is saved with IMG_save_bitmap to one temp path. The format
     * is the forced one or, for DOCUMENT_FORMAT, the one getOutputFormat picks on page 0. The temp
     * file's bytes come back with that format.
     */
    private AssembledDocumentBytes assembleUsingDecompressSave(DocumentModel documentModel, Snowbnd snow, String clientInstanceId, boolean burnAnnotations, ContentHandlerBrokerInterface contentHandler, int outputFormat, Hashtable contentHash, Object request, int dpi) throws FlexSnapSIAPIException {

    	long preAssemble = System.currentTimeMillis();
    	
    	RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();

        // PDF input is rendered at the passed dpi with 24-bit depth. The same dpi converts pixel
        // sizes back to points further down, so the two scales agree.
        snow.IMGLOW_set_pdf_input(dpi, 24);
        

        byte[] savedDocumentBytes = null;
    	

    	// One temp file receives every page. Its .tif suffix is fixed even when another format is
    	// written into it.
    	File tempFile = getTempFile("documentModel", ".tif");
    	String outputFile = tempFile.getAbsolutePath();
    	
    	// keep the first page's format separately so a forced outputFormat is not undermined.
    	int firstPageFormat = outputFormat;
    	for (int pageIndex = 0; pageIndex < documentModel.size(); pageIndex++) {
    		PageData pageData = documentModel.getPageData(pageIndex);
    		int inputPageFormat = 0;
    		
    		// Client-side pages hold their own bytes and are read as page 0. Server references are
    		// resolved through getDocumentStruct and mapped to a stored element and a page inside
    		// it.
    		if (pageData instanceof ByteArrayPageData  || pageData instanceof ClientFilePageData) {
    			DataInputStream imageInputStream = new DataInputStream(new ByteArrayInputStream(pageData.getPageContent(clientInstanceId, null, 0, 0)));
    			inputPageFormat = snow.IMGLOW_get_filetype(imageInputStream);
                long preCall;
                long postCall;
                long duration;
    			preCall = System.currentTimeMillis();
    			snow.IMG_decompress_bitmap(imageInputStream, 0);
    			postCall = System.currentTimeMillis();
    			duration = postCall - preCall;
    			VirtualViewerRetrievalProcessor.timeStampDecompress("InputStream", 0, duration);
    		}
    		else if (pageData instanceof ServerReferencePageData) {
    			ServerReferencePageData serverData = (ServerReferencePageData) pageData;
    			// getDocumentStruct caches by document ID in contentHash, so several pages from
    			// one server document fetch its content from the handler only once per assembly.
    			DocumentIdAndContent documentStruct = getDocumentStruct(contentHandler, clientInstanceId, contentHash, serverData, rpConfig, request);
    			int elementIndex = documentStruct.getElementIndexForPageIndex(serverData.getPageIndex());
    			// The model's page index counts across the whole server document.
    			// translatePageIndexWithinElement turns it into the index inside the element that
    			// getElementIndexForPageIndex selected, and that element's stream is the one read.
    			int translatedPageIndex = documentStruct.translatePageIndexWithinElement(serverData.getPageIndex());
    			DataInputStream documentInputStream = documentStruct.getDataInputStream(elementIndex);
    			inputPageFormat = PageUtilities.getPageFormat(snow, documentInputStream, translatedPageIndex);
    			
    			long preCall;
    			long postCall;
    			long duration;
    			preCall = System.currentTimeMillis();
    			snow.IMG_decompress_bitmap(documentInputStream, translatedPageIndex);
    			postCall = System.currentTimeMillis();
    			duration = postCall - preCall;
    			VirtualViewerRetrievalProcessor.timeStampDecompress(serverData.getDocumentId(), translatedPageIndex, duration);
    		}


    		// Edits are applied in a fixed order to the decoded bitmap: rotation, then inversion,
    		// then the brightness, contrast and gamma settings.
    		if (pageData.getRotateAngle() != 0)
    			snow.IMG_rotate_bitmap(pageData.getRotateAngle());

    		if (pageData.getInvertImage())
    			snow.IMG_invert_bitmap();
    		
    		snow.IMGLOW_set_brightness(pageData.getBrightness());
    		snow.IMGLOW_set_contrast(pageData.getContrast());
    		snow.IMGLOW_set_gamma(pageData.getGamma());
    		
    		// In this path promotion to 24-bit is unconditional, unlike the append path, so the
    		// sharpen and merge steps below always get a promoted bitmap.
    		snow.IMG_promote_24();
    		
    		// Any positive despeckle value sharpens with -75 here. The despeckle amount itself is
    		// not passed on, and 1-bit despeckling is not used in this path.
    		if (pageData.getDespeckle() > 0) {
    			snow.IMG_sharpen_bitmap(-75);
    		}
    		
    		// The alias field is set to 0 when anti-aliasing is off and to 4 otherwise, before any
    		// annotation merge reads it.
    		if (pageData.getAntiAliasOff()){
    			snow.alias = 0;
    		} else {
    			snow.alias = 4;
    		}

    		
    		
    		// A layer is burned if it is visible or marked as a redaction layer, so a hidden
    		// redaction layer is still merged into the pixels. A page with no entry for the layer,
    		// or whose getActualAnn gives null, is skipped for that layer.
    		if (burnAnnotations) {
            	AnnotationLayerManager layerManager = documentModel.getLayerManager();
            		for (int layerIndex = 0; layerIndex < layerManager.getLayerCount(); layerIndex++) {
            			AnnotationLayerInfo layer = layerManager.getLayer(layerIndex);
            			if (layer.isVisible() || layer.isRedaction()) {
	            			FlexSnapSISnowAnn ann = null;
	            			AnnotationPageLayer apl = pageData.getAnnotationLayer(layer);
	            			if (apl != null) {
	            				ann = (FlexSnapSISnowAnn)apl.getActualAnn(clientInstanceId, getContentServerRetrievalInterface(), request);
	            			}
	            			if (ann != null) {
	            				
				                    try
				                    {
				                        // adjust the ann crop points for a single-page PDF
				                        // when vector PDF processing is used.
				                        if (firstPageFormat == 59 && rpConfig.isVectorPDF() && documentModel.size() == 1)
				                        {
											// The display crop box, in pixels at dpi, is scaled to
											// points for a single-page vector PDF. For example, a
											// dis_crop_xs of 600 at 300 dpi gives 600/300*72 =
											// 144.
											int ann_crop_xs = (int)((double)snow.dis_crop_xs/(double)dpi * (double)72);
											int ann_crop_ys = (int)((double)snow.dis_crop_ys/(double)dpi * (double)72);
											int ann_crop_xe = (int)((double)snow.dis_crop_xe/(double)dpi * (double)72);
											int ann_crop_ye = (int)((double)snow.dis_crop_ye/(double)dpi * (double)72);
											
											ann.SANN_set_croprect(ann_crop_xs,ann_crop_ys,ann_crop_xe,ann_crop_ye);
				                        }
				                        // filenet logic
				                        if (ann.isFilenet && (ann.ann_width==2550 && ann.ann_height==3300))
				                        {
				                        	// For annotations flagged isFilenet whose stored size
				                        	// is exactly 2550 by 3300, exact points are on only
				                        	// during the resize. The x dpi defaults to 72 when the
				                        	// image reports 0, and the crop is then the whole
				                        	// image.
				                        	ann.ann_use_exact_points = true;
				                        	int xDpi = snow.getXdpi();
				                        	if (0 == xDpi)
				                        		xDpi = 72;
				                        	ann.SANN_recalc_size(snow.getWidth(), snow.getHeight(), xDpi);
				                        	ann.SANN_set_croprect(0, 0, snow.getWidth(), snow.getHeight());
				                        	ann.ann_use_exact_points = false;
				                        }
				                        
				                        // idm points
				                        else if (ann.isIdm && (ann.ann_width==10000 && ann.ann_height==10000)){
				                			// For isIdm annotations stored at exactly 10000 by
				                			// 10000, the size is recalculated to the image without
				                			// a dpi. ann_use_exact_points is set true and stays
				                			// true through the merge.
				                			int xDpi = snow.getXdpi();
				                			if (0 == xDpi)
				                				xDpi = 72;
    										ann.ann_use_exact_points = true;
				                    		ann.SANN_recalc_size(snow.getWidth(), snow.getHeight());
	                                        ann.SANN_set_croprect(0, 0, snow.getWidth(), snow.getHeight());
				
				                        }
				                        // Daeja annotations: no double-byte text and no exact points;
										// set the size when none is stored, otherwise recalculate it.
										else if (ann.isDaeja) 
										{
											// A stored width and height of both 0 means the
											// annotation has no size, so the image size is set
											// directly; any other stored size is rescaled to the
											// image.
											ann.double_byte  = false;
											ann.ann_use_exact_points = false;
											if ((ann.ann_width == 0) && (ann.ann_height == 0))
												ann.SANN_set_size(snow.getWidth(),snow.getHeight());
											else
												ann.SANN_recalc_size(snow.getWidth(),snow.getHeight());
											ann.SANN_set_croprect(0, 0, snow.getWidth(), snow.getHeight());
										}
				                        // Non-IDM, Non-Daeja scenarios.
				                        else
				                        {
											// All remaining annotations are rescaled with the
											// image's reported x dpi, cropped to the whole image,
											// and merged without exact points.
											ann.SANN_recalc_size(snow.getWidth(), snow.getHeight(), snow.getXdpi());
				                        	ann.SANN_set_croprect(0, 0, snow.getWidth(), snow.getHeight());
				                        	ann.ann_use_exact_points = false;
				                        }
				                    }
				                    catch (Exception e)
				                    {
				                        // A failure while fitting the annotation is only printed.
				                        // The merge below still runs with whatever size the
				                        // annotation was left at.
				                        e.printStackTrace(System.out);
				                    }
							            gLogger.log("Merging Annotations - ");
							            try
							            {
							                // Merging draws the annotation into the current
							                // bitmap. Any Throwable here ends the whole assembly
							                // as a FlexSnapSIAPIException carrying its message.
							                ann.SANN_merge_annotations(snow, null);
							            }
							            catch (Throwable t)
							            {
							            	gLogger.printStackTrace(t);
							            	throw new FlexSnapSIAPIException(t.getMessage());
							            }

							       }
            	       }
            	}
            	
            }
    		
    		if (outputFormat == DOCUMENT_FORMAT) {
    			// No output format was forced: pick one from the output format properties,
    			// falling back to the input format.
    			outputFormat = getOutputFormat(inputPageFormat, firstPageFormat, pageIndex, documentModel.size());

    			// Only page 0 records firstPageFormat. After page 0, outputFormat is no longer
    			// DOCUMENT_FORMAT, so this branch runs once and every later page reuses that code.
    			if (pageIndex == 0) {
        			firstPageFormat = outputFormat;
    			}
    		}
        	
        	
    		gLogger.log("Output format is " + outputFormat + ", " +FormatHash.getInstance().getFormatName(outputFormat));
        	
            long preCall;
            long postCall;
            long duration;
            preCall = System.currentTimeMillis();
            // The configured JPEG quality is set again before each page is saved.
            snow.IMGLOW_set_comp_quality(mConfig.getJpegSaveQuality());
			// The pixel size at dpi becomes points; for example, 2550 pixels at 300 dpi gives
			// 2550*72/300 = 612. The PDF output size is set for every format, but it is logged
			// only for 59.
			int outputWidth = (int)((snow.getWidth() * 72f)/(float)dpi); // PDF is in "points".
			int outputHeight = (int)((snow.getHeight() * 72f)/(float)dpi);
			
    		if (outputFormat == 59)
    		{	
    			gLogger.log(Logger.INFO,"Setting PDF output to " + outputWidth + " x " +outputHeight);
    		}
    		snow.IMGLOW_set_pdf_output(outputWidth, outputHeight);
    		// Each page is saved to the same outputFile path with the chosen format.
    		snow.IMG_save_bitmap(outputFile, outputFormat);
            postCall = System.currentTimeMillis();
            duration = postCall - preCall;
            timeStamp("IMG_save_bitmap", duration);

    	}
    	
    	// The finished temp file is read whole. The AssembledDocumentBytes keeps a reference to
    	// the file so that the caller can delete it with cleanUp.
    	try { savedDocumentBytes = ClientServerIO.getFileBytes(tempFile); }
        catch (IOException ie) { throw new FlexSnapSIAPIException(ie.getMessage());}

        long postAssemble = System.currentTimeMillis();
    	long durationAssemble = postAssemble - preAssemble;
    	timeStamp("Assemble Document", durationAssemble);
    	AssembledDocumentBytes assembledDocument = new AssembledDocumentBytes(tempFile, savedDocumentBytes, outputFormat, documentModel.getDocumentId());
    	
    	return assembledDocument;
    	
    }
    
    /**
     * Builds a multipage file by appending one TIFF page at a time with format code 9. A TIFF
     * input page with no edits is copied as raw bytes: the whole client byte array, or
     * IMGLOW_extract_page for a server page. Any other page is decompressed, edited and, if
     * needed, gets annotations burned in before forceTif turns it into TIFF data. The returned
     * format is 9 unless a format was forced.
     */
    private AssembledDocumentBytes assembleUsingAppend(DocumentModel documentModel, Snowbnd snow, String clientInstanceId, boolean burnAnnotations, ContentHandlerBrokerInterface contentHandler, int outputFormat, Hashtable contentHash, Object request, int dpi) throws FlexSnapSIAPIException {

    	gLogger.log(Logger.FINEST,"Assemble Using \"Extract -> Append\" /  \"Decompress -> Save -> Append\"");
    	FormatHash formatHash = FormatHash.getInstance();
    	long preAssemble = System.currentTimeMillis();
    	
    	RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();

        snow.IMGLOW_set_pdf_input(dpi, 24);

        byte[] savedDocumentBytes = null;
    	

    	File tempFile = getTempFile("documentModel", ".tif");
    	String tempFileName = tempFile.getAbsolutePath();
    	
    	// keep the first page's format separately so a forced outputFormat is not undermined.
    	int firstPageFormat = outputFormat;
    	for (int pageIndex = 0; pageIndex < documentModel.size(); pageIndex++) {
    		// The page holds either raw TIFF bytes or the Quanelix bitmap. forceTif at the end
    		// turns whichever it holds into TIFF data for appending.
    		AssembledTiffPage tifpage = new AssembledTiffPage();
    		PageData pageData = documentModel.getPageData(pageIndex);
    		int inputPageFormat = 0;
    			
    		if (pageData instanceof ByteArrayPageData  || pageData instanceof ClientFilePageData) {
       			byte[] pageContent = pageData.getPageContent(clientInstanceId, null, 0, 0);

    			DataInputStream imageInputStream = new DataInputStream(new ByteArrayInputStream(pageContent));
    			inputPageFormat = snow.IMGLOW_get_filetype(imageInputStream);
    			// The raw copy needs a TIFF input with every edit at its neutral value: rotation,
    			// brightness, contrast, gamma and despeckle all 0, no inversion, and anti-aliasing
    			// left on. Raw bytes bypass the bitmap, so any edit would otherwise not reach the
    			// output.
    			if (formatHash.getFormat(inputPageFormat).isTiff()
    					
    					&& (pageData.getRotateAngle() == 0) && (!pageData.getInvertImage()) && (pageData.getBrightness() == 0)
    					&& (pageData.getContrast() == 0)
    					&& (pageData.getGamma() == 0)
    					&& (pageData.getDespeckle() == 0)
    					&& (!pageData.getAntiAliasOff()) 
    					){
    				tifpage.setTifData(pageContent);
    			} else {
	    			long preCall;
	                long postCall;
	                long duration;
	                preCall = System.currentTimeMillis();
	    			snow.IMG_decompress_bitmap(imageInputStream, 0);
	                postCall = System.currentTimeMillis();
	                duration = postCall - preCall;
	                VirtualViewerRetrievalProcessor.timeStampDecompress("InputStream", 0, duration);

	    			// The tifpage keeps the Snowbnd object itself, so the edits applied later in
	    			// this iteration change the bitmap it refers to.
	    			tifpage.setQuanelixObject(snow);
    			}
    		}
    		else if (pageData instanceof ServerReferencePageData) {
    			
    			ServerReferencePageData serverData = (ServerReferencePageData) pageData;
    			DocumentIdAndContent documentStruct = getDocumentStruct(contentHandler, clientInstanceId, contentHash, serverData, rpConfig, request);
    			int elementIndex = documentStruct.getElementIndexForPageIndex(serverData.getPageIndex());
    			int translatedPageIndex = documentStruct.translatePageIndexWithinElement(serverData.getPageIndex());
    			DataInputStream documentInputStream = documentStruct.getDataInputStream(elementIndex);
    			inputPageFormat = PageUtilities.getPageFormat(snow, documentInputStream, translatedPageIndex);
    			
    			// A TIFF page with no image operations is extracted as is;
    			// otherwise it is decompressed into a bitmap.
    			if (
    					formatHash.getFormat(inputPageFormat).isTiff()

    					&& (pageData.getRotateAngle() == 0) && (!pageData.getInvertImage()) 
    					&& (pageData.getBrightness() == 0) && (pageData.getContrast() == 0)
    					&& (pageData.getGamma() == 0) && (pageData.getDespeckle() == 0)
    					&& (!pageData.getAntiAliasOff()) 
    					)
    			{
    				
    				int stat[] = new int[1];
    				{
    					// IMGLOW_extract_page copies the single page out of the server document's
    					// stream without decoding it into the bitmap.
    					byte[] tifData = snow.IMGLOW_extract_page(documentInputStream, translatedPageIndex, stat);
    					tifpage.setTifData(tifData);

    				}
    			}
    			else {
    				long preCall;
    				long postCall;
    				long duration;
    				preCall = System.currentTimeMillis();
    				snow.IMG_decompress_bitmap(documentInputStream, translatedPageIndex);
    				postCall = System.currentTimeMillis();
    				duration = postCall - preCall;
    				VirtualViewerRetrievalProcessor.timeStampDecompress(serverData.getDocumentId(), translatedPageIndex, duration);
    				tifpage.setQuanelixObject(snow);

    			}
    		}


    		// For raw-copied pages the check above guarantees zero rotation and no inversion, so
    		// these two branches act only on decompressed pages.
    		if (pageData.getRotateAngle() != 0)
    			snow.IMG_rotate_bitmap(pageData.getRotateAngle());

    		if (pageData.getInvertImage())
    			snow.IMG_invert_bitmap();

    		snow.IMGLOW_set_brightness(pageData.getBrightness());
    		snow.IMGLOW_set_contrast(pageData.getContrast());
    		snow.IMGLOW_set_gamma(pageData.getGamma());
    		// Records whether despeckle already promoted the bitmap, so that the burn step does
    		// not promote a second time.
    		boolean alreadyPromoted24 = false;
    		
    		// Despeckle depends on bit depth. A 1-bit bitmap gets IMG_despeckle_bitmap with the
    		// page's value; any other depth is promoted to 24-bit when it is not already 24 and is
    		// then sharpened with -75.
    		if (pageData.getDespeckle() > 0) {
        		if (snow.getBitsPerPixel() == 1) {
        			snow.IMG_despeckle_bitmap(pageData.getDespeckle());
        		} else {
        			if (snow.getBitsPerPixel() != 24) {
        				snow.IMG_promote_24();
        				alreadyPromoted24 = true;
            		}
        			snow.IMG_sharpen_bitmap(-75);        			
        		}
    		}

    		if (pageData.getAntiAliasOff()){
    			snow.alias = 0;
    		} else {
    			snow.alias = 4;
    		}

    		if (burnAnnotations) {
            	AnnotationLayerManager layerManager = documentModel.getLayerManager();
            		for (int layerIndex = 0; layerIndex < layerManager.getLayerCount(); layerIndex++) {
            			AnnotationLayerInfo layer = layerManager.getLayer(layerIndex);
            			if (layer.isVisible() || layer.isRedaction()) {
	            			FlexSnapSISnowAnn ann = null;
	            			AnnotationPageLayer apl = pageData.getAnnotationLayer(layer);
	            			if (apl != null) {
	            				ann = (FlexSnapSISnowAnn)apl.getActualAnn(clientInstanceId, getContentServerRetrievalInterface(), request);
	            			}
	            			if (ann != null) {
	            				// Merging needs a bitmap, so a page held as raw TIFF bytes is
	            				// switched to the Quanelix object first.
	            				tifpage.forceQuanelix(snow);
	            				if (!alreadyPromoted24) { // no need to promote to 24-bit twice.
	            					snow.IMG_promote_24();
	            					alreadyPromoted24 = true;
	            				}
				                try
				                {
				                	// adjust the ann crop points for a single-page PDF
				                    // when vector PDF processing is used.
				                    if (firstPageFormat == 59 && rpConfig.isVectorPDF() && documentModel.size() == 1)
				                    {
										int ann_crop_xs = (int)((double)snow.dis_crop_xs/(double)dpi * (double)72);
										int ann_crop_ys = (int)((double)snow.dis_crop_ys/(double)dpi * (double)72);
										int ann_crop_xe = (int)((double)snow.dis_crop_xe/(double)dpi * (double)72);
										int ann_crop_ye = (int)((double)snow.dis_crop_ye/(double)dpi * (double)72);
										ann.SANN_set_croprect(ann_crop_xs,ann_crop_ys,ann_crop_xe,ann_crop_ye);
				                    }
				                	// filenet logic
				                    if (ann.isFilenet && (ann.ann_width==2550 && ann.ann_height==3300))
				                    {
				                    	ann.ann_use_exact_points = true;
				                    	int xDpi = snow.getXdpi();
				                    	if (0 == xDpi)
				                    		xDpi = 72;
				                    	ann.SANN_recalc_size(snow.getWidth(), snow.getHeight(), xDpi);
				                    	ann.SANN_set_croprect(0, 0, snow.getWidth(), snow.getHeight());
				                    	ann.ann_use_exact_points = false;
				                    }
				                    
				                    // idm points
				                    else if (ann.isIdm && (ann.ann_width==10000 && ann.ann_height==10000)){
				            			int xDpi = snow.getXdpi();
				            			if (0 == xDpi)
				            				xDpi = 72;
										ann.ann_use_exact_points = true;
				                		ann.SANN_recalc_size(snow.getWidth(), snow.getHeight());
                                        ann.SANN_set_croprect(0, 0, snow.getWidth(), snow.getHeight());
				
				                    }
				                    // Daeja annotations: no double-byte text and no exact points;
									// set the size when none is stored, otherwise recalculate it.
									else if (ann.isDaeja) 
									{
										ann.double_byte = false;
										ann.ann_use_exact_points = false;
										if ((ann.ann_width == 0) && (ann.ann_height == 0))
											ann.SANN_set_size(snow.getWidth(),snow.getHeight());
										else
											ann.SANN_recalc_size(snow.getWidth(), snow.getHeight());
                                        ann.SANN_set_croprect(0, 0, snow.getWidth(), snow.getHeight());
									}
				                    // Non-IDM, Non-Daeja scenarios.
				                    else
				                    {
				                    	// recalculate only when the annotation size differs from the image
										if((ann.ann_width != snow.getWidth() || ann.ann_height != snow.getHeight())){
											// Unlike the decompress-save path, other annotations
											// are rescaled only when their stored size differs
											// from the bitmap. For example, a 2550 by 3300
											// annotation on a 2550 by 3300 bitmap keeps its
											// points.
											ann.SANN_recalc_size(snow.getWidth(), snow.getHeight(), snow.getXdpi());
										}
				                    	ann.SANN_set_croprect(0, 0, snow.getWidth(), snow.getHeight());
				                    	ann.ann_use_exact_points = false;
				                    }
				                }
				                catch (Exception e)
				                {
				                    e.printStackTrace(System.out);
				                }
							            gLogger.log("Merging Annotations - ");
							            try
							            {
							                ann.SANN_merge_annotations(snow, null);
							            }
							            catch (Throwable t)
							            {
							            	gLogger.printStackTrace(t);
							            	throw new FlexSnapSIAPIException(t.getMessage());
							            }

							       }
            	       }
            	}
            	
            }

    		
    		// forceTif converts the page to TIFF bytes if it is held as a bitmap. The page is then
    		// appended to the temp file with code 9, whatever outputFormat is.
    		tifpage.forceTif();
    		snow.IMGLOW_append_page(tempFileName, tifpage.getTiffData(), 9);
    	}
    	
    	
    	
    	
    	try { savedDocumentBytes = ClientServerIO.getFileBytes(tempFile); }
        catch (IOException ie) { throw new FlexSnapSIAPIException(ie.getMessage());}

        long postAssemble = System.currentTimeMillis();
    	long durationAssemble = postAssemble - preAssemble;
    	timeStamp("Assemble Document", durationAssemble);
    	// With no forced format the document is the TIFF the pages were appended to with code 9.
    	AssembledDocumentBytes assembledDocument = new AssembledDocumentBytes(tempFile, savedDocumentBytes, outputFormat == DOCUMENT_FORMAT ? 9 : outputFormat, documentModel.getDocumentId());
    	
    	return assembledDocument;
    	
    }
    
    
    // Chooses between assembling via Export (vector PDF), TIFF extract/append,
    // or decompress/save, based on the first page and the requested output format.
    private AssembledDocumentBytes assembleDocument(DocumentModel documentModel, String clientInstanceId, boolean burnAnnotations, ContentHandlerBrokerInterface contentHandler, int outputFormat, Object request, boolean clientUsedVectorPDF, int clientDPI) throws FlexSnapSIAPIException {
    	
    	// Holds the first page's format, which alone decides the assembly path. It stays 0 for a
    	// page type that neither branch below handles.
    	int firstInputPageFormat = 0;
    	
        // One Snowbnd is created here and passed to whichever path runs, so any state set here,
        // such as a first client page decoded below, carries into that path.
        Snowbnd snow = new Snowbnd();
    	
    	PageData firstPageData = documentModel.getPageData(0);
    	RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();
    	Hashtable contentHash = new Hashtable();
        // Only the first page is probed. Client bytes are decoded as page 0, and a server
        // reference is read through getDocumentStruct, whose contentHash entry the chosen path
        // then reuses.
        if (firstPageData instanceof ByteArrayPageData  || firstPageData instanceof ClientFilePageData) {
           	byte[] pageContent = firstPageData.getPageContent(clientInstanceId, null, 0, 0);
        	DataInputStream imageInputStream = new DataInputStream(new ByteArrayInputStream(pageContent));
        	firstInputPageFormat = snow.IMGLOW_get_filetype(imageInputStream);
            long preCall;
            long postCall;
            long duration;
        	preCall = System.currentTimeMillis();
        	snow.IMG_decompress_bitmap(imageInputStream, 0);
        	postCall = System.currentTimeMillis();
        	duration = postCall - preCall;
        	VirtualViewerRetrievalProcessor.timeStampDecompress("InputStream", 0, duration);

        }
        else if (firstPageData instanceof ServerReferencePageData) {
			ServerReferencePageData serverData = (ServerReferencePageData) firstPageData;
			DocumentIdAndContent documentStruct = getDocumentStruct(contentHandler, clientInstanceId, contentHash, serverData, rpConfig, request);
			int elementIndex = documentStruct.getElementIndexForPageIndex(serverData.getPageIndex());
			int translatedPageIndex = documentStruct.translatePageIndexWithinElement(serverData.getPageIndex());
			DataInputStream documentInputStream = documentStruct.getDataInputStream(elementIndex);
			firstInputPageFormat = PageUtilities.getPageFormat(snow, documentInputStream, translatedPageIndex);

    	}
    	       	
    	// Export needs all of the following: the client used vector PDF, export is enabled
    	// (extract PDF pages or vector PDF in the config), the first page is format 59, and the
    	// target is unforced, 59 or 88. For example, a vector client with vector config, a first
    	// page of 59 and DOCUMENT_FORMAT takes the export path.
    	boolean exportPDF = (clientUsedVectorPDF && useExportToAssemblePDF() && 
    			firstInputPageFormat == 59 && 
    			(outputFormat == DOCUMENT_FORMAT || outputFormat == 59 || outputFormat == 88));
        
    	FormatHash formatHash = FormatHash.getInstance();
        // Extract-append applies when an unforced output meets a TIFF first page, or when the
        // forced output is itself a TIFF format. In the second case the first page's format does
        // not matter.
        boolean extractAppendTif = ((formatHash.getFormat(firstInputPageFormat).isTiff() && outputFormat == DOCUMENT_FORMAT) 
				|| (outputFormat != DOCUMENT_FORMAT && formatHash.getFormat(outputFormat).isTiff()));

        if (outputFormat != DOCUMENT_FORMAT) gLogger.log(Logger.INFO, "Output Format is " + FormatHash.getInstance().getFormatName(outputFormat));
        else gLogger.log(Logger.INFO, "Output Format is the same as the original format which is  " +FormatHash.getInstance().getFormatName(firstInputPageFormat));

    	// use the "export" class for vector PDF input.
    	if (exportPDF) 
    	{
    		return assembleUsingExport(snow, request, clientInstanceId, documentModel, burnAnnotations, contentHandler, outputFormat); 
    	} 
        // otherwise use decompress/save or extract/append.
    	else {
            int dpi = rpConfig.getConfiguredDPI(59);
            // when the server renders vector PDF but the client did not, use the client's dpi
            if (rpConfig.isVectorPDF() && (!clientUsedVectorPDF)){
            	// Both bitmap paths use the dpi configured for format 59, except when the server
            	// renders vector PDF and the client did not; the dpi the client reported is then
            	// used instead.
            	dpi = clientDPI;
            }
    		if (extractAppendTif) {
    			return assembleUsingAppend(documentModel, snow, clientInstanceId, burnAnnotations, contentHandler, outputFormat , contentHash, request, dpi);

    		} 
    		else {
    			return assembleUsingDecompressSave(documentModel, snow, clientInstanceId, burnAnnotations, contentHandler, outputFormat , contentHash, request, dpi);

    		}
    		
    	}
    	
    }

    /**
     * Builds a redacted PDF page by page. Each page must be a server reference; it is extracted as
     * a single PDF page, measured, and passed with the rectangles of the **Redactions** layer to
     * IMGLOW_redact_page. Pages with no annotation in that layer are copied unchanged. Page 0
     * becomes the temp file and later pages are appended with code 59. A client-side page makes
     * the call return null.
     */
    private AssembledDocumentBytes applyPDFRedactions(DocumentModel documentModel, String clientInstanceId, ContentHandlerBrokerInterface contentHandler, Object request) throws FlexSnapSIAPIException{
    	
    	Snowbnd snow = new Snowbnd();
    	long preMethod = System.currentTimeMillis();
    	gLogger.log(Logger.FINEST,"Apply PDF Redactions");
    	File tempFile = getTempFile("tempApplyRedactions", ".pdf");
    	String tempName = tempFile.getAbsolutePath();
    	Hashtable contentHash = new Hashtable();
    	PageData pageData;
    	ServerReferencePageData pageRef;
        AnnotationPageLayer apl;
    	RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();
    	// The dpi configured for 59 is both the render dpi of the single page and the scale that
    	// turns annotation pixels into points, so the rectangles line up with the page size read
    	// below.
    	int dpi = rpConfig.getConfiguredDPI(59);
		AnnotationLayerManager layerManager = documentModel.getLayerManager();
    	AnnotationLayerInfo redactionLayer = layerManager.getLayer("**Redactions**");

    	try {
	    	for (int pageIndex = 0; pageIndex < documentModel.size(); pageIndex++) {
	    		pageData =  documentModel.getPageData(pageIndex);
	    		// Redaction works on the stored PDF pages, so any page that is not a reference to
	    		// an existing server page stops the whole operation.
	    		if (!(pageData instanceof ServerReferencePageData)){
	    			gLogger.log(Logger.SEVERE, "Not able to apply pdf redactions to this document. Page info does not represent an existing document page");
	    			return null;
	    		}
	    		pageRef = (ServerReferencePageData) pageData;
	    		
				DocumentIdAndContent documentStruct = getDocumentStruct(contentHandler, clientInstanceId, contentHash, pageRef, getRetrievalProcessorConfig(), request);
				int elementIndex = documentStruct.getElementIndexForPageIndex(pageRef.getPageIndex());
    			int translatedPageIndex = documentStruct.translatePageIndexWithinElement(pageRef.getPageIndex());
    			DataInputStream documentInputStream = documentStruct.getDataInputStream(elementIndex);
				int stat[] = new int[1];
                byte[] extractedBytes = null;
                // A thrown error during extraction, a negative status and null bytes are all
                // treated as failure and raise the same exception.
                try {
    			 extractedBytes = snow.IMGLOW_extract_page(documentInputStream, translatedPageIndex, stat);
                } catch (Throwable t) {
				System.out.println("I get here");
				throw new FlexSnapSIAPIException("Error extracting pdf page during redacting of redactions.The file may be encrypted");
				}
    			if (stat[0] <0 ) {
    				throw new FlexSnapSIAPIException("Error extracting pdf page during redacting of redactions.The file may be encrypted");
    			}
    			if (extractedBytes == null) {
    				throw new FlexSnapSIAPIException("Error extracting pdf page during redacting of redactions.The file may be encrypted");
    			}
    			DataInputStream singlePageStream = new DataInputStream(new ByteArrayInputStream(extractedBytes));
               // The single page is opened as format 59 at the configured dpi with depth 1 only to
               // read its width and height. The height is needed to flip the Y axis of each
               // rectangle.
               snow.IMGLOW_set_document_input(dpi,1,59);
               snow.IMGLOW_get_fileinfo(singlePageStream,0);
               int imageHeight = snow.getHeight();
               int imageWidth = snow.getWidth();
               int redactionColor =0;
               FlexSnapSISnowAnn ann = null;
               
               // Only the layer named **Redactions** is read. Its annotation on this page supplies
               // the areas to remove.
               apl = pageData.getAnnotationLayer(redactionLayer);
               if (apl != null) {
                 ann = (FlexSnapSISnowAnn)apl.getActualAnn(clientInstanceId, getContentServerRetrievalInterface(), request);
               }
               Rectangle2D.Double[] redactionRects = null;
               if (ann != null) {
                   Vector vRects = new Vector();
                   // Each graphic object in the ann_fcs linked list adds its bounding rc,
                   // converted to PDF points. The Vector is then copied into a typed array for the
                   // library call.
                   for (ANN_GRAPHIC_STRUCT fcs = ann.ann_fcs;fcs != null; fcs =fcs.next){
                        Rectangle2D.Double rect = getRectangleFromSannRect(fcs.rc, imageWidth, imageHeight, dpi);
                        vRects.add(rect);
                   }
                   redactionRects = new Rectangle2D.Double[vRects.size()];
                   for (int rectIndex =0; rectIndex < redactionRects.length; rectIndex++){
                       redactionRects[rectIndex] = (Rectangle2D.Double) vRects.elementAt(rectIndex);
                   }
               }
               byte[] appliedPageBytes = null;
               // redactionRects is null only when the page has no annotation in the redaction
               // layer. An annotation with an empty object list still goes through
               // IMGLOW_redact_page, with zero rectangles.
               if (redactionRects == null) {
                 appliedPageBytes = extractedBytes;
               } else {
                 // The redaction colour passed is always 0. stat reuses the array from the extract
                 // call.
                 appliedPageBytes = snow.IMGLOW_redact_page(singlePageStream, redactionRects, 0, redactionColor, stat);
               }
               // Page 0 overwrites the empty temp file, and every later page is appended to it
               // with code 59.
               if (pageIndex == 0) {
	               ClientServerIO.saveFileBytes(appliedPageBytes, tempFile);
               } else {
               	snow.IMGLOW_append_page(tempName, appliedPageBytes, 59);
               }
               
	    	}
			    	
    	} catch (FlexSnapSIAPIException fsapi) {
    		// API exceptions propagate; any other Throwable is printed and rethrown as one, so a
    		// partly written file is never returned; it is deleted instead.
    		throw fsapi;
    	} catch (Throwable t) {
    		t.printStackTrace();
    		tempFile.delete();
    		throw new FlexSnapSIAPIException(t.getMessage());
    	}
		long postMethod = System.currentTimeMillis();
		long durationMethod = postMethod - preMethod;
		timeStamp("Assemble (via Export)", durationMethod);

        // The whole file is read back and returned with format 59. The temp file stays on disk
        // until the caller runs cleanUp.
        try { 
    		byte[] content = ClientServerIO.getFileBytes(tempFile); 
    		AssembledDocumentBytes assembledDocument = new AssembledDocumentBytes(tempFile, content, 59, documentModel.getDocumentId());

    		return assembledDocument;
        }
        catch (IOException ie) { throw new FlexSnapSIAPIException(ie.getMessage());}


    }

    /**
     * Converts a pixel rectangle with a top-left origin into PDF points with a bottom-left origin.
     * Example at dpi 144 (0.5 points per pixel), image height 1000, and rc left 100, top 200,
     * right 300, bottom 400: x = 50, width = 100, height = 100, y = 500 - 200 = 300. Each part is
     * truncated to an int separately.
     */
    private Rectangle2D.Double getRectangleFromSannRect(SANN_RECT rc, int imageWidth, int imageHeight, int dpi){
        float pixelsToPts = (float)72/dpi;
        int rectX = (int) (rc.left * pixelsToPts);
        int rectWidth = (int)((rc.right - rc.left) * pixelsToPts);
        int rectHeight = (int)( (rc.bottom - rc.top) * pixelsToPts);
        int rectY = (int)(imageHeight * pixelsToPts) - (int)(rc.bottom * pixelsToPts);
        return new Rectangle2D.Double(rectX, rectY, rectWidth, rectHeight);
    }
    
    /**
     * Writes the pages listed in pageIndices into one temp file and returns it with the output
     * format. A DOCUMENT_FORMAT outputFileType is resolved on the first processed page through
     * getOutputFormat and then kept. TIFF-to-TIFF pages, and PDF-to-PDF pages when enabled, are
     * copied by extraction when they have no edits; all other pages are decompressed, edited and
     * saved. A promotion to 24-bit can still change code 10 to 9, and the final value is returned.
     */
    private AssembledDocumentFile getDocumentFile(DocumentModel documentModel, String clientInstanceId, Object request, int[] pageIndices, int outputFileType) throws FlexSnapSIAPIException {
    	gLogger.log(Logger.FINEST,"getDocumentFile");
    	File outputFile = null;
    	String outputFileName = null;
    	String uploadServletName = mServletName;
    	ContentHandlerBrokerInterface contentHandler = getContentHandler(uploadServletName);
    	PageData pageData;
    	ServerReferencePageData serverData;
		Snowbnd snow = new Snowbnd();
		outputFile = getTempFile("documentModel", ".tmp");
		outputFileName = outputFile.getAbsolutePath();
		gLogger.log(Logger.FINEST,"Creating temp file at " + outputFileName);
    	Hashtable contentHash = new Hashtable();
    	int firstPageOutputFileType = DOCUMENT_FORMAT;
    	
    	// A null pageIndices means every page in order. A given array can pick or reorder pages,
    	// and pageSetIndex, not pageIndex, decides which page starts the file.
    	if (pageIndices == null) {
    		pageIndices = new int[documentModel.size()];
    		for (int i = 0; i < pageIndices.length; i++) {
    			pageIndices[i] = i;
    		}
    	}

    	for (int pageSetIndex = 0; pageSetIndex < pageIndices.length; pageSetIndex++) {
    		
        	int pageIndex = pageIndices[pageSetIndex];
        	
        	long pageStartTime = System.currentTimeMillis();
        	
	    	gLogger.log(Logger.FINEST,"Processing pageIndex: " + pageIndex);
		    pageData = documentModel.getPageData(pageIndex);
		    if (pageData instanceof ByteArrayPageData  || pageData instanceof ClientFilePageData) {
	        	gLogger.log(Logger.FINEST,"Processing ByteArray / ClientFile...");
		    	DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(pageData.getPageContent(clientInstanceId, getContentServerRetrievalInterface(), 0, 0)));
                long preCall;
                long postCall;
                long duration;
                preCall = System.currentTimeMillis();
		    	snow.IMG_decompress_bitmap(inputStream, 0);
                postCall = System.currentTimeMillis();
                duration = postCall - preCall;
                VirtualViewerRetrievalProcessor.timeStampDecompress(documentModel.getDocumentId() + " byte array ", pageIndex, duration);
                // The format is resolved only while it is still DOCUMENT_FORMAT, so the first
                // processed page fixes it for every later page.
                if (outputFileType == DOCUMENT_FORMAT) {
                	outputFileType = getOutputFormat(PageUtilities.getPageFormat(snow, inputStream, 0), firstPageOutputFileType, pageIndex, documentModel.size());
                }
                if (pageSetIndex == 0) {
                	firstPageOutputFileType = outputFileType;
                }
		    } else if (pageData instanceof ServerReferencePageData) {
		    	serverData = (ServerReferencePageData) pageData;
    			DocumentIdAndContent documentStruct = getDocumentStruct(contentHandler, clientInstanceId, contentHash, serverData, getRetrievalProcessorConfig(), request);
    			int elementIndex = documentStruct.getElementIndexForPageIndex(serverData.getPageIndex());
    			int translatedPageIndex = documentStruct.translatePageIndexWithinElement(serverData.getPageIndex());
    			DataInputStream documentInputStream = documentStruct.getDataInputStream(elementIndex);
    			// inputFileType comes from the element stream's header, while getPageFormat reads
    			// the specific page. The copy shortcuts below test inputFileType.
    			int inputFileType = snow.IMGLOW_get_filetype(documentInputStream);
    			if (outputFileType == DOCUMENT_FORMAT) {
    				outputFileType = getOutputFormat(PageUtilities.getPageFormat(snow, documentInputStream, translatedPageIndex), firstPageOutputFileType, pageIndex, documentModel.size());
    			}
                if (pageSetIndex == 0) {
                	firstPageOutputFileType = outputFileType;
                }
    			Format inputFormat = FormatHash.getInstance().getFormat(inputFileType);
    			Format outputFormat = FormatHash.getInstance().getFormat(outputFileType);
    			
    			// If we are doing a TIF >TIF with no special operations ...
    			if (inputFormat.isTiff() && outputFormat.isTiff()
    					&& (pageData.getRotateAngle() == 0) && (!pageData.getInvertImage())
    					&& (pageData.getBrightness() == 0)
    					&& (pageData.getContrast() == 0)
    					&& (pageData.getGamma() == 0) && (pageData.getDespeckle() == 0)
    					&& (!pageData.getAntiAliasOff()) 
    					){
    				// Then we will do an Extract / Append to composite the TIF pages together.
    				int stat[] = new int[1];
    				// Extracted TIFF pages are appended with code 10, and continue then skips the
    				// edit and save steps, which such pages do not need. If the extract returns
    				// null, nothing is appended for that page.
    				byte buff[] = snow.IMGLOW_extract_page(documentInputStream, translatedPageIndex, stat);

    				if (buff != null) {
    					stat[0] = snow.IMGLOW_append_page(outputFileName, buff, 10);
    				}
    				continue;

    			}
    			// PDF pages are extracted only when mConfig allows it. Missing PDF classes, or
    			// null or empty bytes, fall through to decompress and save.
    			if (inputFileType==59 && outputFileType== 59
    					&& (pageData.getRotateAngle() == 0) && (!pageData.getInvertImage())
    					&& (pageData.getBrightness() == 0)
    					&& (pageData.getContrast() == 0)
    					&& (pageData.getGamma() == 0) && (pageData.getDespeckle() == 0)
    					&& (!pageData.getAntiAliasOff()) 
    					&& (mConfig.isExtractPDFPages())
    					) {
    				boolean extractPDFError = false;
    				int[] error = new int[1];
					byte buff[] = null;
    				try {
    					buff = snow.IMGLOW_extract_page(documentInputStream, translatedPageIndex, error);
    				} 
    				catch (NoClassDefFoundError classError) {
    					// the PDF classes are not available
    					gLogger.log(Logger.FINEST,"Classes not found for PDF extraction. Will resort to decompress / save");
    					extractPDFError= true;
    				}

    				if (!extractPDFError && buff != null && buff.length != 0) {
    					// The first page in the set that is written this way becomes the file's
    					// bytes, and later ones are appended as 59.
    					if (pageSetIndex == 0) {
    						
    						ClientServerIO.saveFileBytes(buff, outputFile);
    					} else {
    						snow.IMGLOW_append_page(outputFileName, buff, 59);
    					}
    					continue;
    				}
    				// if the extract failed, fall through to decompress / save.
    			}

	            // in decompressing vector format, we need to set the configured dpi and bit depth
	            if (inputFormat.isVectorFormat()) {
	                // Vector inputs are rasterized at the dpi and bit depth configured for their
	                // own format code before decompressing.
	                RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();
	                int bitDepth = rpConfig.getConfiguredBitDepth(inputFormat.getFormatCode());
	                int dpi = rpConfig.getConfiguredDPI(inputFormat.getFormatCode());
	                snow.IMGLOW_set_document_input(dpi,bitDepth,inputFormat.getFormatCode());
	                gLogger.log(Logger.FINEST,"Decompressing vector format, " + inputFormat.getFormatName() + ", at " + dpi + " dpi and " + bitDepth + "-bit color.");
	            }
	            
		    	long preCall;
		        long postCall;
		        long duration;
		        preCall = System.currentTimeMillis();
	    		snow.IMG_decompress_bitmap(documentInputStream, translatedPageIndex);
		        postCall = System.currentTimeMillis();
		        duration = postCall - preCall;
		        VirtualViewerRetrievalProcessor.timeStampDecompress(serverData.getDocumentId(), translatedPageIndex, duration);

            }
    		
		    if (pageData.getRotateAngle() != 0)
		    	snow.IMG_rotate_bitmap(pageData.getRotateAngle());
        
		    if (pageData.getInvertImage())
		    	snow.IMG_invert_bitmap();
        
		    // A 1-bit bitmap is promoted when brightness or contrast is non-zero or gamma is not
		    // 100. At that point a format of 10 becomes 9, and because outputFileType is shared
		    // across pages, the change holds for every later page too.
		    if ((pageData.getBrightness() != 0 || pageData.getContrast() != 0 || pageData.getGamma() != 100) && snow.getBitsPerPixel() ==1){
		    	// a 24-bit bitmap cannot be written as raw TIFF, so switch the output format
		    	if (outputFileType == 10) {
		    		outputFileType = 9;
		    	}
		    	snow.IMG_promote_24();
		    }

		    snow.IMGLOW_set_brightness(pageData.getBrightness());
		    snow.IMGLOW_set_contrast(pageData.getContrast());
		    snow.IMGLOW_set_gamma(pageData.getGamma());
		    
		    // Despeckle follows the same depth rule as in the append path, and here the 10-to-9
		    // switch also applies when a non-24-bit bitmap is promoted.
		    if (pageData.getDespeckle() > 0){
		    	if (snow.getBitsPerPixel() == 1){
		    		snow.IMG_despeckle_bitmap(pageData.getDespeckle());
		    	} else {
		    		if (snow.getBitsPerPixel() != 24) {
		    			// a 24-bit bitmap cannot be written as raw TIFF, so switch the output format
		    			if (outputFileType == 10) {
		    				outputFileType = 9;
		    			}
		    			snow.IMG_promote_24();
		    		}
		    		snow.IMG_sharpen_bitmap(-75);        			
		    	}
	    		
	    	}
	    		
	    	
		    if (pageData.getAntiAliasOff()){
			    snow.alias = 0;
		    } else {
			    snow.alias = 4;
		    }
		    
		    // For format 40, a bitmap with fewer than 24 bits per pixel is promoted before saving.
		    if (outputFileType == 40 && snow.getBitsPerPixel() < 24) {
		    	snow.IMG_promote_24();
		    }

		    long saveStart = System.currentTimeMillis();
		    
		    boolean appendPDFSuccess = false;
		    // PDF pages are not saved straight into the output. Each one goes to its own
		    // single-page temp PDF, is extracted from there, and is then written (for the first
		    // page in the set) or appended. If extraction yields nothing, the page is saved
		    // directly below instead.
		    if (outputFileType == 59) {
		    	// create a temporary pdf file
		    	File specialPDFPageFile = getTempFile("pdfPage", ".pdf");
		    	String specialPDFFileName = specialPDFPageFile.getAbsolutePath();
		    	gLogger.log(Logger.FINEST,"Creating temp file, " + specialPDFFileName);

	    		RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();
	            int dpi = rpConfig.getConfiguredDPI(59);
	            // The page size in points uses the dpi configured for 59. For example, 3300 pixels
	            // at 300 dpi gives 792.
	            int outputWidth = (int)((snow.getWidth() * 72f)/(float)dpi); // PDF is in "points".
	            int outputHeight = (int)((snow.getHeight() * 72f)/(float)dpi);
				gLogger.log(Logger.INFO,"dpi: " + dpi + " Setting PDF output to " + outputWidth + " x " +outputHeight);
	            
	            snow.IMGLOW_set_pdf_output(outputWidth, outputHeight);
	           long preCall;
	           long postCall;
	           long duration;
	           preCall = System.currentTimeMillis();

	           snow.IMG_save_bitmap(specialPDFFileName, outputFileType);
	           
	           postCall = System.currentTimeMillis();
	           duration = postCall - preCall;
	           timeStamp("IMG_save_bitmap", duration);

	            int[] error = new int[1];
				byte buff[] = null;
                try {
			    	// NoClassDefFoundError is caught here so that missing PDF classes leave buff
			    	// null and lead to the plain save.
			    	buff = snow.IMGLOW_extract_page(specialPDFFileName, 0, error);
			    }
			    catch (NoClassDefFoundError classError) {
			    	// the PDF classes are not available; fall back to a plain save below
			    }
			    finally {
		    		// delete the temporary single-page PDF
		    		gLogger.log(Logger.FINEST,"Deleting temp file, " + specialPDFFileName);
			    	// The single-page file is deleted in finally, whether or not extraction
			    	// worked.
			    	specialPDFPageFile.delete();
			    }

			    if (buff != null) {
	                if (pageSetIndex == 0) {
	                	ClientServerIO.saveFileBytes(buff, outputFile);
	                } else {
	                	snow.IMGLOW_append_page(outputFileName, buff, outputFileType);
	                }	
	                appendPDFSuccess = true;
			    }

		    }
		    
		    // Save used for non-PDF pages and for the PDF fallback: writes the bitmap to the
		    // shared output path with the current format, after setting the JPEG quality and the
		    // PDF output size.
		    if (!appendPDFSuccess) {
			    
		    	long preCall = System.currentTimeMillis();
		    	snow.IMGLOW_set_comp_quality(mConfig.getJpegSaveQuality());
		        RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();
		        int dpi = rpConfig.getConfiguredDPI(59);
		    	int outputWidth = (int)((snow.getWidth() * 72f)/(float)dpi);
		    	int outputHeight = (int)((snow.getHeight() * 72f)/(float)dpi);
				if (outputFileType == 59) {
					gLogger.log(Logger.INFO,"dpi: " + dpi + " Setting PDF output to " + outputWidth + " x " +outputHeight);
				}
			    snow.IMGLOW_set_pdf_output(outputWidth, outputHeight);
		    	snow.IMG_save_bitmap( outputFileName, outputFileType);
	            long postCall = System.currentTimeMillis();
	            long duration = postCall - preCall;
	            timeStamp("IMG_save_bitmap", duration);

		    }
		    
		    long saveEnd = System.currentTimeMillis();
		    gLogger.log(Logger.FINEST,"page writing took " + (saveEnd - saveStart));
		    
		    long pageEndTime = System.currentTimeMillis();
		    gLogger.log(Logger.FINEST,"page processing took " + (pageEndTime - pageStartTime));
    	}

    	return new AssembledDocumentFile(outputFile, outputFileType, documentModel.getDocumentId());

    	
    }
    
    /**
     * Assembles all pages with getDocumentFile and no forced format, reads the file into memory,
     * and keeps the file in the result so that cleanUp can remove it. Any read failure becomes a
     * FlexSnapSIAPIException.
     */
    private AssembledDocumentBytes getDocumentBytes(DocumentModel documentModel, String clientInstanceId, Object request) throws FlexSnapSIAPIException {
    	byte[] savedBytes = null;
    	
    	AssembledDocumentFile assembledDocumentFile = getDocumentFile(documentModel, clientInstanceId, request, null, DOCUMENT_FORMAT);
    	File myFile = assembledDocumentFile.getFile();
    	
        try { savedBytes = ClientServerIO.getFileBytes(myFile); }
        catch (Throwable t) { throw new FlexSnapSIAPIException(t.getMessage());}
        
        return new AssembledDocumentBytes(myFile, savedBytes, assembledDocumentFile.getFormat(), assembledDocumentFile.getDocumentId());
    	
    }
    
	/**
	 * Serializes each layer separately for each page. It returns null when neither annotations nor
	 * pages changed; otherwise the array holds layerCount × pageCount entries, each tagged with
	 * its page by setPageSpecificIndex. The index is page-major: with 3 layers, page 2 layer 1
	 * sits at 2*3+1 = 7.
	 */
	private AnnotationLayer[] getSplitPageAnnotationLayers(DocumentModel documentModel, String clientInstanceId, Object request, int imageFormat) throws FlexSnapSIAPIException {
		AnnotationLayer[] layers = null;
		
		int pageCount = documentModel.size();
		if (documentModel.areAnnotationsModified() || documentModel.arePagesModified())  {
			AnnotationLayerManager layerManager = documentModel.getLayerManager();
			layers = new AnnotationLayer[layerManager.getLayerCount() * pageCount];
			for (int layerIndex = 0; layerIndex < layerManager.getLayerCount(); layerIndex++)
			{
				AnnotationLayerInfo layerInfo = layerManager.getLayer(layerIndex);
				for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
					int arrayIndex = pageIndex * layerManager.getLayerCount() + layerIndex;
					layers[arrayIndex] = new AnnotationLayer();
					layers[arrayIndex].setPageSpecificIndex(pageIndex);
					layers[arrayIndex].setNew(layerInfo.isNew());
					// A page change marks every entry as modified, so each one is rewritten even
					// if its annotations did not change.
					layers[arrayIndex].setModified(layerInfo.isModified(documentModel) || documentModel.arePagesModified());
					layers[arrayIndex].setDocumentId(documentModel.getDocumentId());
					layers[arrayIndex].setLayerName(layerInfo.getAnnotationId());
					
					// the redaction flag and permissions go into the layer properties
					Hashtable props = new Hashtable();
					// The redaction flag always goes into the layer properties; the permissions
					// entities go in only when they are present.
					Boolean isRedaction = new Boolean(layerInfo.isRedaction());
					props.put(AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG, isRedaction);
					PermissionsEntities entities = layerInfo.getPermissionsEntities();
					if (entities != null) {
						props.put(AnnotationLayer.PROPERTIES_KEY_PERMISSIONS_ENTITIES, layerInfo.getPermissionsEntities());
					}
					layers[arrayIndex].setProperties(props);
					
					layers[arrayIndex].setLayerObjectId(layerInfo.getAnnotationId());
					
		            // Serialization state is per entry in this method. The 50000-byte buffer, the
		            // xml writer and the first ann are all reset for each page.
		            int actualByteCount = 0;
		        	SnowXMLWriter xmlwriter = null;
		        	FlexSnapSISnowAnn firstPageAnn = null;
	        		int initialArraySize = 50000; 
		        	byte[] byteAnnOut = new byte[initialArraySize];
		        	
		        	// For each page, either obtain the client annotation, the saved server annotation,
		        	// or no annotation for three potential outputs
			    	AnnotationPageLayer apl = documentModel.getPageData(pageIndex).getAnnotationLayer(layerInfo);
			    	FlexSnapSISnowAnn ann = null;
			    	if (apl != null) {
			    		ann = (FlexSnapSISnowAnn)apl.getActualAnn(clientInstanceId, getContentServerRetrievalInterface(), request);
			    	}
			    	// A page without this layer, or whose getActualAnn gives null, gets an empty
			    	// FlexSnapSISnowAnn, so every entry is still written.
			    	if (ann == null) {
			    		ann = new FlexSnapSISnowAnn();
			    	}
		        	if (firstPageAnn == null) {
		        		firstPageAnn = ann;
		        	}
		        	boolean annSaved = false;
		        	// The loop retries until the configured format has written. Format 1 writes
		        	// into the buffer; on overflow, or a count of 0 or less, the buffer grows with
		        	// ImageUtils.increaseBytes and the write is tried again. Formats 0, 2 and 3
		        	// finish in one pass.
		        	while (!annSaved) {
		        		if (mConfig.getAnnotationFormat() == 1) {
			        		try { 
			        			actualByteCount = writeAnnPages(ann, byteAnnOut);
			        			if (actualByteCount > 0) {
				        			annSaved = true;
			        			}
			        		}
			        		catch (ArrayIndexOutOfBoundsException aoobe) {}
			        		if (!annSaved) {
			        			byteAnnOut = ImageUtils.increaseBytes(byteAnnOut);
			        		}
		        		}
		        		else if (mConfig.getAnnotationFormat() == 0) {
				        	// cannot write the xmlheader when writing out the ANN pages
				        	ann.pageNumber = pageIndex;
				        	try {
				        		// Format 0 only adds this page to the xml writer. The document
				        		// wrapper and the bytes are produced after the loop.
				        		xmlwriter = ann.SANN_write_ann_xml_page(xmlwriter);
			        			annSaved = true;
				        	}
			        		// the page writer takes no buffer, so the same call would fail again
			        		catch (ArrayIndexOutOfBoundsException aoobe) {throw new FlexSnapSIAPIException(aoobe.getMessage());}
				        	catch(IOException e) {e.printStackTrace(); throw new FlexSnapSIAPIException(e.getMessage());}
		        		}
		        		else if (mConfig.getAnnotationFormat() == 2) {
		        			// Formats 2 and 3 write only an annotation that exists. The returned
		        			// array is the exact output, marked by actualByteCount -1 so that it
		        			// is not trimmed. An empty ann leaves the 50000-byte buffer and a
		        			// count of 0.
		        			if (ann.hasAnnotation()) {
		        				int stat[] = new int[1];
		        				ann.pageNumber = pageIndex;
		        				// Auto-detect is turned off for a modified annotation before it is
		        				// written.
		        				if (ann.isModified()) {
		        					ann.setAutoDetect(false);
		        				}
		        				byteAnnOut = ann.SANN_write_ann_fnx(FILENET_ANN_ID_PLACEHOLDER, stat);
		        				actualByteCount = -1;
		        			}
		        			annSaved = true;
		        		}
		        		else if (mConfig.getAnnotationFormat() == 3) {
		        			if (ann.hasAnnotation()) {
		        				String userName = "VirtualViewer", groupName = "VirtualViewer";
		        				int[] stat = new int[1];
	                			ann.pageNumber = pageIndex;
		        				// With an image format of 59, the one-based page number goes into
		        				// ann_idmSubpage_Number; for example, pageIndex 0 gives 1.
		        				if (imageFormat == 59){

		        					int pageNumber = pageIndex + 1;
		        					ann.ann_idmSubpage_Number = pageNumber;
		                        }
		        				int idm_annotation_status;

		        				// Status passed to the writer: 1 for a new layer, 2 for an
		        				// existing modified layer, 0 otherwise. A new layer gets 1 even
		        				// when it is also modified.
		        				idm_annotation_status = 0;
		        				if (layers[arrayIndex].isNew()) { idm_annotation_status = 1; }
		        				else { 
  		        					if (layers[arrayIndex].isModified()) {
		        						idm_annotation_status = 2; 
			        				}
		        				}
		        				byteAnnOut = ann.SANN_write_ann_idm(userName, groupName, idm_annotation_status, pageIndex, stat);
		        				actualByteCount = -1;
		        			}
		        			
		        			annSaved = true;

		        		}
		        	}
		        	// Format 0 only: the first ann wraps the collected page into a document and
		        	// writes it into the buffer. The buffer grows and the write is retried on
		        	// overflow; an IOException aborts the call.
		        	if (xmlwriter != null) {
		        		boolean xmlWritten = false;
		        		while (!xmlWritten) {
				           	try { 
				        	xmlwriter = firstPageAnn.SANN_write_ann_xml_document(xmlwriter);
				        	actualByteCount = firstPageAnn.SANN_write_ann_xml(byteAnnOut,xmlwriter);
			        		xmlWritten = true;
				           	}
				           	catch (ArrayIndexOutOfBoundsException aoobe) {}
				        	catch(IOException e) {e.printStackTrace(); throw new FlexSnapSIAPIException(e.getMessage());}
				        	if (!xmlWritten) {
				        		byteAnnOut = ImageUtils.increaseBytes(byteAnnOut);
				        	}
		        		}
		        	}
		        	byte[] realBytes;
		        	// A count of -1 means the array is already exact. Otherwise only the first
		        	// actualByteCount bytes are kept.
		        	if (actualByteCount != -1) {
		        		realBytes = ImageUtils.trimBytes(byteAnnOut, actualByteCount);
		        	}
		        	else {
		        		realBytes = byteAnnOut;
		        	}
			        	
			        layers[arrayIndex].setData(realBytes);
				}
			}
		}
		
		return layers;
	}

	
	/**
	 * Serializes each layer once for the whole document, giving one AnnotationLayer per layer,
	 * with every page's annotation fed into the same buffer or xml writer. Returns null when
	 * neither annotations nor pages changed.
	 */
	private AnnotationLayer[] getAnnotationLayers(DocumentModel documentModel, String clientInstanceId, Object request) throws FlexSnapSIAPIException {
		AnnotationLayer[] layers = null;
		
		int pageCount = documentModel.size();
		if (documentModel.areAnnotationsModified() || documentModel.arePagesModified())  {
			AnnotationLayerManager layerManager = documentModel.getLayerManager();
			layers = new AnnotationLayer[layerManager.getLayerCount()];
			for (int layerIndex = 0; layerIndex < layerManager.getLayerCount(); layerIndex++)
			{
				AnnotationLayerInfo layerInfo = layerManager.getLayer(layerIndex);
				layers[layerIndex] = new AnnotationLayer();
				layers[layerIndex].setNew(layerInfo.isNew());
				layers[layerIndex].setModified(layerInfo.isModified(documentModel) || documentModel.arePagesModified());
				layers[layerIndex].setDocumentId(documentModel.getDocumentId());
				layers[layerIndex].setLayerName(layerInfo.getAnnotationId());

				// the redaction flag and permissions go into the layer properties
				Hashtable props = new Hashtable();
				Boolean isRedaction = new Boolean(layerInfo.isRedaction());
				props.put(AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG, isRedaction);
				PermissionsEntities entities = layerInfo.getPermissionsEntities();
				if (entities != null) {
					props.put(AnnotationLayer.PROPERTIES_KEY_PERMISSIONS_ENTITIES, layerInfo.getPermissionsEntities());
				}
				layers[layerIndex].setProperties(props);

				layers[layerIndex].setLayerObjectId(layerInfo.getAnnotationId());

				// Unlike the split version, the buffer, xml writer and firstPageAnn live across
				// all pages. Format 0 therefore collects every page into one writer, and the first
				// page's ann writes the document after the page loop.
				int actualByteCount = 0;
		        SnowXMLWriter xmlwriter = null;
		        FlexSnapSISnowAnn firstPageAnn = null;
	        	int initialArraySize = 50000; 
		        byte[] byteAnnOut = new byte[initialArraySize];
				for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {

		        	// For each page, either obtain the client annotation, the saved server annotation,
		        	// or no annotation for three potential outputs
			    	AnnotationPageLayer apl = documentModel.getPageData(pageIndex).getAnnotationLayer(layerInfo);
			    	FlexSnapSISnowAnn ann = null;
			    	if (apl != null) {
			    		ann = (FlexSnapSISnowAnn)apl.getActualAnn(clientInstanceId, getContentServerRetrievalInterface(), request);
			    	}
			    	if (ann == null) {
			    		ann = new FlexSnapSISnowAnn();
			    	}
		        	if (firstPageAnn == null) {
		        		firstPageAnn = ann;
		        	}
		        	boolean annSaved = false;
		        	while (!annSaved) {
		        		if (mConfig.getAnnotationFormat() == 1) {
			        		try { 
			        			actualByteCount = writeAnnPages(ann, byteAnnOut);
			        			if (actualByteCount > 0) {
				        			annSaved = true;
			        			}
			        		}
			        		catch (ArrayIndexOutOfBoundsException aoobe) {}
			        		if (!annSaved) {
			        			byteAnnOut = ImageUtils.increaseBytes(byteAnnOut);
			        		}
		        		}
		        		else if (mConfig.getAnnotationFormat() == 0) {
				        	// cannot write the xmlheader when writing out the ANN pages
				        	ann.pageNumber = pageIndex;
				        	try {
				        		xmlwriter = ann.SANN_write_ann_xml_page(xmlwriter);
			        			annSaved = true;
				        	}
			        		// the page writer takes no buffer, so the same call would fail again
			        		catch (ArrayIndexOutOfBoundsException aoobe) {throw new FlexSnapSIAPIException(aoobe.getMessage());}
				        	catch(IOException e) {e.printStackTrace(); throw new FlexSnapSIAPIException(e.getMessage());}
		        		}
		        		else if (mConfig.getAnnotationFormat() == 2) {
		        			if (ann.hasAnnotation()) {
		        				int stat[] = new int[1];
		        				ann.pageNumber = pageIndex;
		        				if (ann.isModified()) {
		        					ann.setAutoDetect(false);
		        				}
		        				// Formats 2 and 3 replace byteAnnOut on each page that has an
		        				// annotation, so the data set after the loop is what the last such
		        				// page returned.
		        				byteAnnOut = ann.SANN_write_ann_fnx(FILENET_ANN_ID_PLACEHOLDER, stat);
		        				actualByteCount = -1;
		        			}
		        			annSaved = true;
		        		}
		        		else if (mConfig.getAnnotationFormat() == 3) {
							System.out.println("IDM output");
		        			if (ann.hasAnnotation()) {
		        				String userName = "VirtualViewer", groupName = "VirtualViewer";
		        				int[] stat = new int[1];
	                			ann.pageNumber = pageIndex;

		        				int idm_annotation_status;
		        				
		        				idm_annotation_status = 0;
		        				// Same status rule as the split version: 1 for new, else 2 for
		        				// modified, else 0.
		        				if (layers[layerIndex].isNew()) { idm_annotation_status = 1; }
		        				else { 
  		        					if (layers[layerIndex].isModified()) {
		        						idm_annotation_status = 2; 
			        				}
		        				}
		        				byteAnnOut = ann.SANN_write_ann_idm(userName, groupName, idm_annotation_status, pageIndex, stat);
			        			System.out.println("byteAnnOut length is " + byteAnnOut.length);
		        				actualByteCount = -1;
		        			}
		        			
		        			annSaved = true;

		        		}
		        	}

				}
	        	// Runs only for format 0, since only that branch assigns the xml writer.
	        	if (xmlwriter != null) {
	        		boolean xmlWritten = false;
	        		while (!xmlWritten) {
			           	try { 
			        	xmlwriter = firstPageAnn.SANN_write_ann_xml_document(xmlwriter);
			        	actualByteCount = firstPageAnn.SANN_write_ann_xml(byteAnnOut,xmlwriter);
		        		xmlWritten = true;
			           	}
			           	catch (ArrayIndexOutOfBoundsException aoobe) {}
			        	catch(IOException e) {e.printStackTrace(); throw new FlexSnapSIAPIException(e.getMessage());}
			        	if (!xmlWritten) {
			        		byteAnnOut = ImageUtils.increaseBytes(byteAnnOut);
			        	}
	        		}
	        	}
	        	byte[] realBytes;
	        	if (actualByteCount != -1) {
	        		realBytes = ImageUtils.trimBytes(byteAnnOut, actualByteCount);
	        	}
	        	else {
	        		realBytes = byteAnnOut;
	        	}
		         
	        	layers[layerIndex].setData(realBytes);		        
			}
		}
    	
		
		return layers;
	}

    /**
     * After a full save, removes the document's cache entry from the paired retrieval processor,
     * but only when the config asks for it and pages or metadata changed. Changes to annotations,
     * bookmarks or notes alone keep the entry. The key comes from generateCacheKey with the
     * document ID, the client instance and the request.
     */
    private void postSaveDocument(DocumentModel documentModel, String clientInstanceId, Object request, ContentHandlerResult result) throws FlexSnapSIAPIException {
    	// clear out the cache after a save has been made
        String uploadServletName = mServletName;
        String retrievalServletName = (String)gRetrievalServletNameHash.get(uploadServletName);
    	if (mConfig.isClearCacheOnSave() && (documentModel.arePagesModified() || documentModel.isMetadataModifield())) {
    		VirtualViewerRetrievalProcessor.removeDocumentFromCache(retrievalServletName, VirtualViewerRetrievalProcessor.generateCacheKey(documentModel.getDocumentId(), clientInstanceId, request));
    	} else {
    		gLogger.log(Logger.FINEST,"Keeping the cache entry the same per web.xml");
    	}
    }
    
    /**
     * Builds a PDF page by page through an exporter. Each server page is decoded to learn its
     * rotation and size, extracted as a single PDF page and opened in the exporter. When burning,
     * the annotation drawings are added as PDF content instead of pixels. Page 0 becomes the temp
     * file and later pages are appended with 59. It returns null for a client page, a failed
     * extract or a failed open.
     */
    private AssembledDocumentBytes assembleUsingExport(Snowbnd snow, Object request, String clientInstanceId, DocumentModel documentModel, boolean burnAnnotations, ContentHandlerBrokerInterface contentHandler, int outputFormat) throws FlexSnapSIAPIException {
    	long preMethod = System.currentTimeMillis();
    	gLogger.log(Logger.FINEST,"Assembling Using Export");
    	File tempFile = getTempFile("tempExport", ".pdf");
    	String tempName = tempFile.getAbsolutePath();
    	Hashtable contentHash = new Hashtable();
    	PageData pageData;
    	ServerReferencePageData pageRef;
    	try {
	    	for (int pageIndex = 0; pageIndex < documentModel.size(); pageIndex++) {
	    		pageData =  documentModel.getPageData(pageIndex);
	    		// Export works only on stored pages, so a page uploaded by the client makes the
	    		// whole assembly return null.
	    		if (!(pageData instanceof ServerReferencePageData)){
	    			gLogger.log(Logger.SEVERE, "Not able to publish this document using Export");
	    			return null;
	    		}
	    		pageRef = (ServerReferencePageData) pageData;
	    		
				DocumentIdAndContent documentStruct = getDocumentStruct(contentHandler, clientInstanceId, contentHash, pageRef, getRetrievalProcessorConfig(), request);
				int elementIndex = documentStruct.getElementIndexForPageIndex(pageRef.getPageIndex());
    			int translatedPageIndex = documentStruct.translatePageIndexWithinElement(pageRef.getPageIndex());
    			DataInputStream documentInputStream = documentStruct.getDataInputStream(elementIndex);
    			ExportInterface pExporter = getExporter();
    			// decomp_vect is set before decompressing. The decoded bitmap supplies dis_rotate,
    			// plus the width and height used to fit annotations.
    			snow.decomp_vect = true;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
    			
    			int stat [] = new int[1];
		        long preCall = System.currentTimeMillis();
    			snow.IMG_decompress_bitmap(documentInputStream, translatedPageIndex);
	            long postCall = System.currentTimeMillis();
	            long duration = postCall - preCall;
	            VirtualViewerRetrievalProcessor.timeStampDecompress(pageRef.getDocumentId(), translatedPageIndex, duration);

    			int rotateAngle = snow.dis_rotate;

    			// The original page is extracted and opened in the exporter, which writes to baos.
    			// A negative extract status, or a negative result from open, makes the whole call
    			// return null.
    			byte[] extractedBytes = snow.IMGLOW_extract_page(documentInputStream, translatedPageIndex, stat);
    			if (stat[0] <0 ) {
    				return null;
    			}
    			DataInputStream singlePageStream = new DataInputStream(new ByteArrayInputStream(extractedBytes));
    			if (pExporter.open(singlePageStream, 1, baos) < 0) {
    				return null;
    			}

	            
            	if (burnAnnotations) {
	            	AnnotationLayerManager layerManager = documentModel.getLayerManager();
            		for (int layerIndex = 0; layerIndex < layerManager.getLayerCount(); layerIndex++) {
            			AnnotationLayerInfo layer = layerManager.getLayer(layerIndex);
            			if (layer.isVisible() || layer.isRedaction()) {
	            			FlexSnapSISnowAnn ann = null;
	            			AnnotationPageLayer apl = pageData.getAnnotationLayer(layer);
	            			if (apl != null) {
	            				ann = (FlexSnapSISnowAnn)apl.getActualAnn(clientInstanceId, getContentServerRetrievalInterface(), request);
	            			}
	            			if (ann != null) {
	            				
				                        // The dpi configured for 59 converts annotation pixel
				                        // sizes to points when neither vector config nor isIdm
				                        // applies.
				                        RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();
				                        int dpi = rpConfig.getConfiguredDPI(59);
				                        try
				                        {
				                            // Only isIdm and isDaeja get special sizing here.
				                            // Other annotations keep their stored size and just
				                            // get a full-image crop.
				                            if (ann.isIdm && (ann.ann_width==10000 && ann.ann_height==10000)) {
				                    			int xDpi = snow.getXdpi();
				                    			if (0 == xDpi)
				                    				xDpi = 72;
				                    			ann.ann_use_exact_points = true;
				                        		ann.SANN_recalc_size(snow.getWidth(), snow.getHeight());
	                                            ann.SANN_set_croprect(0, 0, snow.getWidth(), snow.getHeight());
				    
				                            }
				                            // Daeja annotations: no double-byte text and no exact points;
											// set the size when none is stored, otherwise recalculate it.
											else if (ann.isDaeja) 
											{
												ann.double_byte = false;
												ann.ann_use_exact_points = false;
												if ((ann.ann_width == 0) && (ann.ann_height == 0))
													ann.SANN_set_size(snow.getWidth(), snow.getHeight());
												else
													ann.SANN_recalc_size(snow.getWidth(), snow.getHeight());
                                                ann.SANN_set_croprect(0, 0, snow.getWidth(), snow.getHeight());
											}
											else
											{
												ann.SANN_set_croprect(0, 0, snow.getWidth(), snow.getHeight());
												ann.ann_use_exact_points = false;
											}
				                        }
				                        catch (Exception e)
				                        {
				                            e.printStackTrace(System.out);
				                        }
						                  
						                // add the annotations as PDF content only when there are graphic objects
						                if ((ann != null) && (ann.ann_fcs != null)) {
						                	// Content is added only when the annotation has
						                	// graphic objects.
						                	int annOutputWidth;
						                	int annOutputHeight;
						                    // The output size is the stored size as is for a
						                    // vector PDF config or an isIdm annotation. Otherwise
						                    // pixels become points; for example, 2550 at 300 dpi
						                    // gives 612.
						                    if (rpConfig.isVectorPDF()){
						                    	annOutputWidth = ann.ann_width;
						                    	annOutputHeight = ann.ann_height;
						                    }
						                    else if (ann.isIdm){
												annOutputWidth = ann.ann_width;
												annOutputHeight = ann.ann_height;
						                    }
						                    else {
						                    	// convert pixels to PDF points
						                    	annOutputWidth = (int)(((double)ann.ann_width/(double)dpi)*(double)72);
						                        annOutputHeight = (int)(((double)ann.ann_height/(double)dpi)*(double)72); 
						                    }
						                	// SANN_output_pdf builds PDF drawing content at that
						                	// size with the page's rotation, and addContent adds
						                	// it to the exported page.
						                	byte[] cont_buff = ann.SANN_output_pdf(annOutputWidth,annOutputHeight,0.0,0.0, rotateAngle, stat);
						               		pExporter.addContent(cont_buff);
			                            }	
            			            }
            				   }
            			
            		
            		}

            	}
	
    			// Closing the exporter finishes the page into baos before its bytes are taken.
    			pExporter.close();
    			byte[] extractedPage = baos.toByteArray();
           
    			
                // The first page's bytes become the temp file, and each later page is appended
                // with code 59.
                if (pageIndex == 0) {
                	ClientServerIO.saveFileBytes(extractedPage, tempFile);
                } else {
                	snow.IMGLOW_append_page(tempName, extractedPage, 59);
                }
                baos.close();
	    	}
	    			
    	} catch (Throwable t) {
    		// Any Throwable in the page loop is printed and rethrown, so an incomplete temp file
    		// is never returned as the assembled document; it is deleted instead.
    		t.printStackTrace();
    		tempFile.delete();
    		throw new FlexSnapSIAPIException(t.getMessage());
    	}
		long postMethod = System.currentTimeMillis();
		long durationMethod = postMethod - preMethod;
		timeStamp("Assemble (via Export)", durationMethod);

        try { 
    		byte[] content = ClientServerIO.getFileBytes(tempFile); 
    		AssembledDocumentBytes assembledDocument = new AssembledDocumentBytes(tempFile, content, 59, documentModel.getDocumentId());

    		return assembledDocument;
        }
        catch (IOException ie) { throw new FlexSnapSIAPIException(ie.getMessage());}
        
    }
    
    /**
     * 
     * @param uploadServletName the name of the Upload Processor Servlet
     * as defined in the web.xml
     * @return the content handler of the matching retrieval processor
     */
	public static ContentHandlerBrokerInterface getContentSaver(String uploadServletName) {
  		// Looks up the retrieval servlet paired with the upload servlet and returns that
  		// processor's content handler. It is public and static, so callers can reach it by servlet
  		// name alone.
  		String retrievalServletName = (String)gRetrievalServletNameHash.get(uploadServletName);
  		VirtualViewerRetrievalProcessor rp = VirtualViewerRetrievalProcessor.getRetrievalProcessor(retrievalServletName);
    	return rp.getContentHandler();
    }

    /**
     * 
     * @param uploadServletName the name of the Upload Processor Servlet
     * as defined in the web.xml
     * @return the content handler of the matching retrieval processor
     */
	private static ContentHandlerBrokerInterface getContentHandler(String uploadServletName) {
		// Same lookup as getContentSaver, so both return the handler of the same paired retrieval
		// processor.
		String retrievalServletName = (String)gRetrievalServletNameHash.get(uploadServletName);
  		VirtualViewerRetrievalProcessor rp = VirtualViewerRetrievalProcessor.getRetrievalProcessor(retrievalServletName);
    	return rp.getContentHandler();
    }

	private RetrievalProcessorConfig getRetrievalProcessorConfig() {
        // The retrieval config is keyed by the paired retrieval servlet's name in
        // ContentServerConfigHash, not by this servlet's name.
        String retrievalServletName = (String)gRetrievalServletNameHash.get(mServletName);
		return ContentServerConfigHash.getConfig(retrievalServletName);
	}

    /**
     * Creates an empty temp file with the given prefix and suffix in the configured tmpDir, or in
     * the OS default directory when none is configured or the directory does not exist; both cases
     * are logged as SEVERE. A creation failure becomes a FlexSnapSIAPIException, and the
     * configured directory is named in the message only when it was used.
     */
    private File getTempFile(String prefix, String extension) throws FlexSnapSIAPIException {
        File tempFile = null;
        File tempDir = null;
        if (mConfig.getTmpDir() != null){
        	tempDir = new File(mConfig.getTmpDir());
			if (!tempDir.exists()){
				gLogger.log(Logger.SEVERE,"The directory configured by the 'tmpDir' param, '" + mConfig.getTmpDir() + "', does not exist. The server will use the default temp directory as assigned by the OS.");
	    	}
        } else {
        	gLogger.log(Logger.SEVERE,"There is no temp directory configured in web.xml under the init-param 'tmpDir'. The server will use the default temp directory as assigned by the OS.");
        }
	    
        if (tempDir != null && tempDir.exists()) {
			try {tempFile = File.createTempFile(prefix, extension, tempDir);}
			catch(IOException ioe) { throw new FlexSnapSIAPIException("Configuration: Unable to create temp file at " +  tempDir + " : " + ioe.getMessage());}
        } else {
	        try {tempFile = File.createTempFile(prefix, extension);}
			catch(IOException ioe) { throw new FlexSnapSIAPIException("Configuration: Unable to create temp file.");}
        }
    	return tempFile;
    }
	
	private static int writeAnnPages(SnowAnn ann, byte[] outputBytes) {
		// The returned count is treated by callers as the number of bytes written; 0 or less makes
		// them grow the buffer and retry.
		return ann.SANN_write_ann_pages(outputBytes, 0, null);
	}

	private static String generateAnnotationFileName(String fileName, String paramTmpDir) {
		// Plain concatenation with no separator added: a paramTmpDir of "/tmp/" and a fileName of
		// "doc1" give "/tmp/doc1.ann".
		String tempPath = paramTmpDir + fileName + ".ann";
		return tempPath;
	}
	
	public static void timeStamp(String message, long duration) {
		// Delegates to the retrieval processor's timing log, so upload and retrieval timings share
		// one output.
		VirtualViewerRetrievalProcessor.timeStamp(message, duration);
	}
		
	private boolean useExportToAssemblePDF() {
		RetrievalProcessorConfig rpConfig = getRetrievalProcessorConfig();
		// Export assembly is allowed when either PDF page extraction is enabled or the retrieval
		// side renders vector PDF.
		return (mConfig.isExtractPDFPages() || rpConfig.isVectorPDF());
	}
	private static boolean multipageFormatsCompatible(int firstPageFormat, int outputFormat) {
		// Pages fit together when the first page has no format yet, when both are TIFF or both are
		// PDF, or when the codes are equal.
		if (firstPageFormat == DOCUMENT_FORMAT) {
			return true;
		}
		else if (PageUtilities.isTif(firstPageFormat) && PageUtilities.isTif(outputFormat)) {
			return true;
		}
		else if (PageUtilities.isPDF(firstPageFormat) && PageUtilities.isPDF(outputFormat)) {
			return true;
		}
		return (firstPageFormat == outputFormat);
	}

    public ContentHandlerResult sendDocument(DocumentModel documentModel,String clientInstanceId, boolean withAnnotations,  Object request, boolean clientUsedVectorPDF, int clientDPI) throws FlexSnapSIAPIException {
    	ContentHandlerResult result = null;
        ContentHandlerBrokerInterface contentHandler = getContentHandler(mServletName);
    	// The document is assembled with no forced format, with annotations burned only when
    	// withAnnotations is set.
    	AssembledDocumentBytes assembledDocument = assembleDocument(documentModel, clientInstanceId, withAnnotations, contentHandler, DOCUMENT_FORMAT, request, clientUsedVectorPDF, clientDPI);  
    	// Export assembly gives null for a page it cannot take, such as an uploaded one.
    	if (assembledDocument == null) {
    		// Export assembly returns null for pages it cannot take, and that is reported here as
    		// an exception instead of sending nothing.
    		throw new FlexSnapSIAPIException("Not able to send this document");
    	}
    	  	
    	BasicContentHandlerInput input = new BasicContentHandlerInput();
    	
    	input.setHttpServletRequest(request);
    	
    	input.setClientInstanceId(clientInstanceId);
    	input.setDocumentId(documentModel.getDocumentId());
    	input.setMergeAnnotations(withAnnotations);
    	input.setDocumentContent(assembledDocument.getContent());
    	input.setDocumentFormat(assembledDocument.getFormat());
    	
		long preCall = System.currentTimeMillis();
		// Only the assembled bytes and their format are sent; the display name and custom
		// properties are not set on this input.
		result = contentHandler.sendDocumentContent(input);
		long postCall = System.currentTimeMillis();
		long duration = postCall - preCall;
		timeStamp("ContentHandler sendDocument()", duration);
    	// The temp file is removed only after the handler call has returned normally.
    	assembledDocument.cleanUp();
    	return result;
    }


    public ContentHandlerResult publishDocumentModel(DocumentModel documentModel,String clientInstanceId,String stampStatus, Object request) throws FlexSnapSIAPIException
    {
        // Code 88 is always the requested format here. Annotations are always burned, the client
        // is treated as vector PDF, and 300 is passed as the client dpi.
        int publishFormat = 88;
    	ContentHandlerResult result = null;
        String uploadServletName = mServletName;
        ContentHandlerBrokerInterface contentHandler = getContentHandler(uploadServletName);
        ContentHandlerBrokerInterface contentSaver = getContentSaver(uploadServletName);

        try
        {   
    		// The content handler supplies the source pages, and the saver receives the published
    		// result; both resolve through the same servlet pairing.
    		AssembledDocumentBytes assembledDocument = assembleDocument(documentModel, clientInstanceId, true, contentHandler, publishFormat, request, true, 300);        	 
    		
            byte[] savedBytes = assembledDocument.getContent();
            
            // The bytes are already in memory, so the temp file is removed before the handler
            // call.
            assembledDocument.cleanUp();
            if (savedBytes == null) {
            	result = getPublishErrorResult();
            }
            else {
	            BasicContentHandlerInput input = new BasicContentHandlerInput();

	            input.setHttpServletRequest(request);
	            
	            input.setClientInstanceId(clientInstanceId);
	            input.setDocumentId(documentModel.getDocumentId());
	            input.setDocumentContent(savedBytes);
	            input.setDocumentFormat(assembledDocument.getFormat());
	            
	            input.setStampStatus(stampStatus); 
	            
	    		long preCall = System.currentTimeMillis();
				result = contentSaver.publishDocument(input);
	    		long postCall = System.currentTimeMillis();
	    		long duration = postCall - preCall;
	    		timeStamp("ContentHandler publishDocument()", duration);
            	
            }
        }
        catch (Exception e) {
        	// Any Exception, including FlexSnapSIAPIException from assembly, is logged and turned
        	// into the publish error result instead of being thrown.
        	gLogger.printStackTrace(e);
        	result = getPublishErrorResult();
        }
        
        return result;
    }

    public ContentHandlerResult publishPDFRedactions(DocumentModel documentModel, String clientInstanceId, Object request) throws FlexSnapSIAPIException {
    	ContentHandlerResult result = null;
        String uploadServletName = mServletName;
        ContentHandlerBrokerInterface contentHandler = getContentHandler(uploadServletName);
        ContentHandlerBrokerInterface contentSaver = getContentSaver(uploadServletName);

        try
        {   
        	
    		// applyPDFRedactions returns null when any page is not a server reference.
    		AssembledDocumentBytes assembledDocument = applyPDFRedactions(documentModel, clientInstanceId, contentHandler, request);
            byte[] savedBytes = assembledDocument.getContent();
            assembledDocument.cleanUp();
            if (savedBytes == null) {
            	result = getPublishErrorResult();
            }
            else {
	            BasicContentHandlerInput input = new BasicContentHandlerInput();

	            input.setHttpServletRequest(request);
	            
	            input.setClientInstanceId(clientInstanceId);
	            input.setDocumentId(documentModel.getDocumentId());
	            input.setDocumentContent(savedBytes);
	            input.setDocumentFormat(59);
	            
	    		long preCall = System.currentTimeMillis();
	            // The saver gets the redacted content only if it declares a redaction interface;
	            // otherwise result stays null.
	            if (contentSaver.isRedactionInterface()) {
	            	result = contentSaver.saveRedactionContent(input);
	            }
	    		long postCall = System.currentTimeMillis();
	    		long duration = postCall - preCall;
	    		timeStamp("ContentHandler publishDocument()", duration);
            	
            }
        }
        catch (FlexSnapSIAPIException fsapie) {
        	// Errors from applyPDFRedactions propagate; other exceptions become the publish error
        	// result.
        	throw fsapie;        	
        }
        catch (Exception e) {
        	gLogger.printStackTrace(e);
        	result = getPublishErrorResult();
        }
		return result;

    	
    }

	public void deleteAnnotation(String documentId, String layerId, String clientInstanceId, Object request) throws FlexSnapSIAPIException {
        String uploadServletName = mServletName;
        ContentHandlerBrokerInterface contentRetriever =  getContentHandler(uploadServletName);
    	BasicContentHandlerInput input = new BasicContentHandlerInput();

    	input.setClientInstanceId(clientInstanceId);
    	input.setDocumentId(documentId);
    	input.setAnnotationId(layerId);

    	input.setHttpServletRequest(request);
		long preCall = System.currentTimeMillis();
		// Deletion is delegated entirely to the handler, which identifies the layer by the
		// document ID and the annotation ID.
		contentRetriever.deleteAnnotation(input);
		long postCall = System.currentTimeMillis();
		long duration = postCall - preCall;
		timeStamp("ContentHandler deleteAnnotation()", duration);
		
		return;  	
    }
    
    public void renameAnnotation(String documentId, String oldLayerId, String newLayerId, String clientInstanceId, Object request) throws FlexSnapSIAPIException {
        String uploadServletName = mServletName;
        ContentHandlerBrokerInterface contentRetriever =  getContentHandler(uploadServletName);
		long preCall = System.currentTimeMillis();
        
    	BasicContentHandlerInput oldInput = new BasicContentHandlerInput();
    	//Save the old annotation content and properties
    	oldInput.setClientInstanceId(clientInstanceId);
    	oldInput.setDocumentId(documentId);
    	oldInput.setAnnotationId(oldLayerId);
    	oldInput.setHttpServletRequest(request);
    	byte[] annBytes = null;
    	Hashtable props = null;
    	// A rename is done as copy, delete and save: the old layer's content and properties are
    	// read first, so nothing is lost when the delete runs.
    	ContentHandlerResult result = contentRetriever.getAnnotationContent(oldInput);
    	if (result != null) {
        	annBytes = result.getAnnotationContent();
        	props = result.getAnnotationProperties();
        	
        	// Now delete the old annotation
        	deleteAnnotation(documentId, oldLayerId, clientInstanceId, request);
	        // The bytes and properties read above are saved under the new layer ID. The time
	        // logged covers the read, the delete and the save.
	        ContentHandlerBrokerInterface contentSaver = getContentHandler(mServletName);

	        BasicContentHandlerInput newInput = new BasicContentHandlerInput();
	        newInput.setHttpServletRequest(request);
	
	        newInput.setClientInstanceId(clientInstanceId);
	        newInput.setDocumentId(documentId);
	        newInput.setAnnotationId(newLayerId);
	        newInput.setAnnotationContent(annBytes);
	        newInput.setAnnotationProperties(props);
	        contentSaver.saveAnnotationContent(newInput);
	      
	 		long postCall = System.currentTimeMillis();
			long duration = postCall - preCall;
			timeStamp("ContentHandler renameAnnotation()", duration);
			return;
    	}
    	// A null result means the handler has no such layer, so nothing is deleted or saved.
    	gLogger.log(Logger.INFO, "Layer does not exist on server, nothing to rename");
		long postCall = System.currentTimeMillis();
		long duration = postCall - preCall;
		timeStamp("ContentHandler renameAnnotation()", duration);

		return;
    }
    
	public ContentHandlerResult uploadBookmarks(DocumentModel documentModel, String clientInstanceId, Object request) throws FlexSnapSIAPIException {
    	ContentHandlerResult result = null;
    	byte[] bookmarkBytes = null;
    	if (!documentModel.areBookmarksModified()) {
    		gLogger.log(Logger.FINEST,"Bookmarks were not modified, skipping");
    	}
    	else {
    		// Unlike the full save, a serialization failure here is thrown as a
    		// FlexSnapSIAPIException instead of being printed.
    		try {bookmarkBytes = BookmarkXMLConverter .getDocumentModelXMLBytes(documentModel);}
    		catch (IOException e) {throw new FlexSnapSIAPIException(e.getMessage());}
    		gLogger.log(Logger.FINEST,"Bookmark Bytes to be saved:" + new String(bookmarkBytes));
	        ContentHandlerBrokerInterface contentRetriever =  getContentHandler(mServletName);
	    	BasicContentHandlerInput input = new BasicContentHandlerInput();
	
	    	input.setClientInstanceId(clientInstanceId);
	    	input.setDocumentId(documentModel.getDocumentId());
	    	input.setBookmarkContent(bookmarkBytes);
	
	    	input.setHttpServletRequest(request);
			long preCall = System.currentTimeMillis();
			result = contentRetriever.saveBookmarkContent(input);
			long postCall = System.currentTimeMillis();
			long duration = postCall - preCall;
			timeStamp("ContentHandler saveBookmarkContent()", duration);
	
    	}
       	// Null when bookmarks were unchanged, since no handler call is made.
       	return result;    	
    }
    

    public void uploadAnnotationDotNet(String xmlString, String clientInstanceId, Object request) throws Exception
    {
        ActualAnnotationData[] annotations = null;
        
        gLogger.log(Logger.FINEST,"uploadAnnotationDotNet: " + xmlString);
            // Each "array" tag in the XML becomes one ActualAnnotationData built from its child
            // XML. With no such tag, the later annotations[0] read throws
            // ArrayIndexOutOfBoundsException.
            Vector annotationsXML = SnowXMLParser.getXMLTagValue(xmlString, "array");
            annotations = new ActualAnnotationData[annotationsXML.size()];
            
            for (int annotationIndex = 0; annotationIndex < annotationsXML.size(); annotationIndex++)
            {
                 annotations[annotationIndex] = ActualAnnotationData.createAADFromXML(  ((XMLNode)annotationsXML.elementAt(annotationIndex)).getChildXML() );
            }

        BasicContentHandlerInput input = new BasicContentHandlerInput();

        input.setHttpServletRequest(request);

        input.setClientInstanceId(clientInstanceId);
        // only the first annotation is saved
        input.setDocumentId(annotations[0].getImageDocumentId());
        input.setAnnotationId(annotations[0].getAnnotationId());
        input.setAnnotationContent(annotations[0].getData());

        Hashtable permissions = new Hashtable();
        // the redaction flag is always saved as false here
        permissions.put(AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG, new Boolean(false));
        input.setAnnotationProperties(permissions);


        ContentHandlerBrokerInterface contentSaver = getContentHandler(mServletName);
        // Only the first parsed annotation's document ID, layer ID and data reach the handler.
        contentSaver.saveAnnotationContent(input);
    }

    public byte[] getExportedDocument(String clientInstanceId, DocumentModel documentModel, int outputFormat, int[] pageIndices, Object request) throws FlexSnapSIAPIException {
    	// A null pageIndices exports every page; outputFormat may be DOCUMENT_FORMAT to let
    	// getDocumentFile choose the format.
    	AssembledDocumentFile assembledDocumentFile = getDocumentFile(documentModel, clientInstanceId, request, pageIndices, outputFormat);
    	File exportedFile = assembledDocumentFile.getFile();
    	
    	
    	byte[] retVal = null;
    	// The file is deleted in finally on every outcome, so the result lives only in memory.
    	try { retVal = ClientServerIO.getFileBytes(exportedFile); }
        catch (IOException ie) {
        	gLogger.log(Logger.FINEST,"Deleting temp file :: " + exportedFile.getAbsolutePath());
        	exportedFile.delete();
        	throw new FlexSnapSIAPIException(ie.getMessage());
        }
        finally {
        	gLogger.log(Logger.FINEST,"Deleting temp file :: " + exportedFile.getAbsolutePath());
        	exportedFile.delete();
        }
    	return retVal;
    }
    

	private DocumentIdAndContent getDocumentStruct(
			ContentHandlerBrokerInterface contentHandler,
			String clientInstanceId, Hashtable contentHash,
			ServerReferencePageData serverData,
			RetrievalProcessorConfig config, Object request) throws FlexSnapSIAPIException {
		DocumentIdAndContent documentStruct = null;
		// Pages of the same server document share one fetched content, keyed by document ID; a
		// null contentHash disables that reuse.
		if (contentHash != null) {
			documentStruct = (DocumentIdAndContent)contentHash.get(serverData.getDocumentId());
		}
		if (documentStruct == null) {
			Logger.getInstance().log("Need to get the content from the contentHandler");
			BasicContentHandlerInput input = new BasicContentHandlerInput();

	        input.setHttpServletRequest(request);

			
			ContentHandlerResult result = null;
			input.setClientInstanceId(clientInstanceId);
			input.setDocumentId(serverData.getDocumentId());
			
			
			long preCall = System.currentTimeMillis();
			// The handler is asked for the whole document, and DocumentIdAndContent splits it into
			// elements using the retrieval config.
			result = contentHandler.getDocumentContent(input);
			long postCall = System.currentTimeMillis();
			long duration = postCall - preCall;
			timeStamp("ContentHandler getDocumentContent()", duration);
			if (result != null) {
				documentStruct = DocumentIdAndContent.createFromContentHandlerResult(serverData.getDocumentId(), result, config);
			}
			if (contentHash != null) {
				contentHash.put(serverData.getDocumentId(), documentStruct);
			}
		}
		return documentStruct;
	}
	
	private int getOutputFormat(int inputPageFormat, int firstPageFormat, int pageIndex, int totalPages) {
		// Without output format properties, every page keeps its input format.
		if (mConfig.getOutputFormatProperties() == null) {
			return inputPageFormat;
		}
		String inputFormatName = FormatHash.getInstance().getFormatName(inputPageFormat);
		// The lookup key is the input format's name followed by ".format", with "default.format"
		// as the fallback. If neither is defined, a SEVERE log is written and the null name is
		// passed on to getFormatCode.
		String outputFormatName = mConfig.getOutputFormatProperties().getProperty(inputFormatName + ".format");
		if (outputFormatName == null) {
			outputFormatName = mConfig.getOutputFormatProperties().getProperty("default.format");
			if (outputFormatName == null) {
				gLogger.log(Logger.SEVERE,"No output format is defined for input format: " + inputFormatName);
			}
		}
		int outputFormat = FormatHash.getInstance().getFormatCode(outputFormatName);
		// Rules in order. A multipage document with a single-page-only target gets the default
		// multipage code 9. A target compatible with the first page's format is kept. Otherwise
		// the first page's format wins. For example, if the first page resolved to 59 and a later
		// page's properties name a TIFF format, the result is 59.
		if (totalPages > 1 && !(formatSupportsMultipage(outputFormat))) {
			return getDefaultMultipageFormat();
		}
		else if (multipageFormatsCompatible(firstPageFormat, outputFormat)) {
			return outputFormat;
		}
		else {
			return firstPageFormat;
		}
	}
	
	private static boolean formatSupportsMultipage(int formatValue) {
		// The Format object for the code decides whether the format can hold several pages.
		Format myFormat = FormatHash.getInstance().getFormat(formatValue);
		if (myFormat.isMultipage()) {
			return true;
		}
		return false;
	}
	
	private static int getDefaultMultipageFormat() {
		// Code 9 is used whenever a multipage document needs a format that supports several pages.
		return 9;
	}
	
	/**
	 * Placeholder annotation ID passed to SANN_write_ann_fnx whenever annotation format 2 is
	 * configured.
	 */
	public static final String FILENET_ANN_ID_PLACEHOLDER = "ANN_ID_PLACEHOLDER";
	
	/**
	 * Class name of the mail handler, loaded by reflection only on first use.
	 */
	private static final String MAIL_HANDLER_CLASS_NAME = "com.quanelix.snapserv.servlet.MailHandler";
	
	/**
	 * Cached mail handler. It is created lazily once per processor and reused afterwards.
	 */
	private MailInterface mMailInterface;
	
	/**
	 * Assembles the document and sends it through the configured mail handler.
	 */
	public ContentHandlerResult handleEmailDocument(DocumentModel documentModel,String clientInstanceId,EmailProperties emailProperties, boolean withAnnotations, Object request) throws FlexSnapSIAPIException
	{
		// Assembly follows the same path choice as sendDocument, but always treats the client as
		// vector PDF with 300 dpi.
		ContentHandlerBrokerInterface contentHandler = getContentHandler(mServletName);
    	AssembledDocumentBytes assembledDocument = assembleDocument(documentModel, clientInstanceId, withAnnotations, contentHandler, DOCUMENT_FORMAT, request, true, 300);  
    	// The assembled object, temp file included, is passed to the mail handler as is; no
    	// cleanUp is called here.
    	return getMailInterface().emailDocument(assembledDocument, documentModel.getDisplayName(), emailProperties);
	}
	
	private MailInterface getMailInterface()
    {
        try 
        {
        	// The first public constructor of the handler class is used. Any reflection failure is
        	// logged and gives null, and a later call tries again because the field stays null.
        	if (mMailInterface == null) {
		        Class mailClass = Class.forName(MAIL_HANDLER_CLASS_NAME);
		        Object mailObj = mailClass.getConstructors()[0].newInstance();
		        mMailInterface = (MailInterface) mailObj;
        	}
	        return mMailInterface;
        }
        catch (Exception e)
        {
            Logger.getInstance().printStackTrace(e);
            return null;
        }
    }
	
	private static ContentHandlerResult getPublishErrorResult() {
		// Error result marking a failed publish with the "KEY_PUBLISH_STATUS" key.
		ContentHandlerResult result = new ContentHandlerResult();
		result.put("KEY_PUBLISH_STATUS", "Publish Error");
		return result;
	}
	
	private ContentServerRetrievalInterface getContentServerRetrievalInterface() {
        // The retrieval processor of the paired servlet serves as the retrieval interface that
        // getActualAnn uses to load saved annotations.
        String retrievalServletName = (String)gRetrievalServletNameHash.get(mServletName);
        return VirtualViewerRetrievalProcessor.getRetrievalProcessor(retrievalServletName);

	}

}
