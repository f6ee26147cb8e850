/*
 * Copies named configuration parameters from a ContentServerParameterReader into a
 * RetrievalProcessorConfig, and also writes static fields of VirtualViewerRetrievalProcessor and
 * settings on a Snowbnd object. readParameters is the entry point: it reads flags, sizes and
 * limits inside one guarded block, then sets the annotation format, the deprecated PDF conversion
 * switches, per-format rendering properties and ASCII page layout, and last builds the content
 * handler and its broker. Most parameters leave the config's existing value alone when they are
 * absent. configureClassPathAddition is separate and is not called from readParameters, so a
 * handler class reachable only through those added paths can be loaded only if it runs first.
 * Subclasses can change the default handler class, how the handler is configured and how the
 * broker is built.
 */
package com.quanelix.clientcontentserver;

import Snow.ErrorCodes;
import Snow.Format;
import Snow.FormatHash;
import Snow.Snowbnd;

import com.quanelix.common.utils.AsciiAttributes;
import com.quanelix.common.utils.ClassPathModifier;
import com.quanelix.common.utils.Logger;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Reads the servlet parameters into a RetrievalProcessorConfig.
 */
public class RetrievalProcessorConfigurator {

	// Values for annotationOutputFormat config parameter
	public final static String STR_ANNOTATION_FORMAT_QUANELIX_XML = "Quanelix";
	public final static String STR_ANNOTATION_FORMAT_QUANELIX_BINARY = "QuanelixBinary";	
	public final static String STR_ANNOTATION_FORMAT_FILENET  = "Filenet";  
	public final static String STR_ANNOTATION_FORMAT_IDM  = "IDM";
	/**
	 * Integer codes stored by setAnnotationOutputFormat; each one matches the string constant with
	 * the same suffix above, compared without regard to case.
	 */
	public final static int ANNOTATION_FORMAT_QUANELIX_XML = 0;
	public final static int ANNOTATION_FORMAT_QUANELIX_BINARY = 1;
	public final static int ANNOTATION_FORMAT_FILENET_XML = 2;
	public final static int ANNOTATION_FORMAT_IDM = 3;
	public final static String PARAM_ANNOTATION_FORMAT = "annotationOutputFormat";
	/**
	 * Compared case-insensitively against ascii.orientation; only the landscape value changes the
	 * layout, so portrait, absent or any other value keeps the AsciiAttributes defaults.
	 */
	public final static String ASCII_ORIENTATION_LANDSCAPE = "Landscape";
	public final static String ASCII_ORIENTATION_PORTRAIT = "Portrait";

	/**
	 * Text grid preset applied together with the 11000 by 8500 landscape page size, before any
	 * explicit ascii.* values are read.
	 */
	private final static int ASCII_LANDSCAPE_CHARS_PER_LINE = 132;
	private final static int ASCII_LANDSCAPE_LINES_PER_PAGE = 60;

	// Intermediate formats used with the Aspose component for Office 2007 docs
	private final static String OFFICE_2007_INTERMEDIATE_FORMAT_PDF = "pdf";
	/**
	 * Accepted values of the two intermediate-format parameters: pdf works for both, xls only for
	 * xlsxIntermediateFormat and doc only for docxIntermediateFormat.
	 */
	private final static String OFFICE_2007_INTERMEDIATE_FORMAT_XLS = "xls";
	private final static String OFFICE_2007_INTERMEDIATE_FORMAT_DOC = "doc";

	// License paths for the Office module.
	protected static final String PARAM_DOCX_LICENSE_PATH = "docxLicensePath";
	/**
	 * Read first; docxLicensePath is consulted only when this parameter is absent.
	 */
	protected static final String PARAM_OFFICE_LICENSE_PATH = "officeLicensePath";

	protected static final String PARAM_THUMB_BYTES = "thumbByteEstimate"; // Estimate the size of thumbnails
																	// for caching
	protected static final String PARAM_PIXEL_LIMIT = "pixelLimit";
	protected static final String PARAM_PIXEL_LIMIT_VECTOR = "applyPixelLimitToVector"; // Set to false to not apply
								// the pixel limit to vector documents (i.e. PDF).

	protected static final String FALSE = "false";
	protected static final String TRUE = "true";

	/**
	 * When both are given, jpegQuality wins and jpegCompression is not read.
	 */
	protected static final String PARAM_JPEG_QUALITY = "jpegQuality";
	protected static final String PARAM_JPEG_COMPRESSION = "jpegCompression";  // Older parameter still supported

	protected static final String PARAM_FILE_PATH = "filePath";  // No longer used
	protected static final String PARAM_CLASSPATH_ADDITION = "classPathAddition"; // Paths to add to the class path
	protected static final String PARAM_CONVERT_PDF = "convertPDF"; // Deprecated.
	// Supported values are TIFF_LZW, JPEG, PNG and PDF
	
	protected static final String PARAM_OVERLAY_PARAMS = "overlayParams"; // optional overlay params
	protected static final String PARAM_FORMAT_NOT_SUPPORTED_TEMPLATE = "formatNotSupportedErrorTemplate";
	protected static final String PARAM_OVERLAY_PATH = "overlayPath"; // path to an overlay module
	protected static final String PARAM_FONT_MAPPING_PATH = "fontMappingPath";  // font mapping file
	protected static final String PARAM_CACHED_OBJECTS = "cacheContentObjects";
	protected static final String PARAM_PNG_FOR_PDF = "pngForPDF";  // Deprecated. Replaced by pdfFormat

	protected static final String PARAM_THUMBNAIL_DPI = "thumbnailDPI";
	protected static final String PARAM_THUMBNAIL_BIT_DEPTH = "thumbnailBitDepth" ;
	
	protected final static String PARAM_CONTENT_CLASS = "contentHandlerClass";
	protected final static String PARAM_DYNAMIC_STAMP_CLASS = "dynamicStampHandlerClass";
	
	protected final static String PARAM_DOCUMENT_CACHE_SIZE = "documentCacheSize";

	protected final static String PARAM_TIFF_JPEG_DIRECT = "extractTiffJpeg"; // Flag to tell servlet whether to pass through
	                                                                          // images of type Tiff/Jpeg. Defaults to false.
	protected final static String PARAM_TIFF_DIRECT = "extractTiff";
	protected final static String PARAM_JPEG_DIRECT = "extractJpeg";
	protected final static String PARAM_VECTOR_PDF = "vectorPDF";
	protected final static String PARAM_MULTIPAGE_VECTOR_PDF = "multipageVectorPDF";
	
	public static final String PARAM_BIT_DEPTH = "bitDepth";  // the old parameters; newer
	public static final String PARAM_DPI = "dpi";  // naming makes the param name prefix with format type.

	protected final static String PARAM_REDACTIONS = "supportRedactions"; // Flag to tell the servlet/vvps whether to allow Redactions. Defaults to false
	protected static final String PARAM_CONVERT_WORD_TO_PDF = "convertWordToPDF";
	protected static final String PARAM_DOCX_INTERMEDIATE_FORMAT = "docxIntermediateFormat";
	protected static final String PARAM_XLSX_INTERMEDIATE_FORMAT = "xlsxIntermediateFormat";
	protected static final String PARAM_CACHE_KEY_COMPONENTS = "cacheKeyComponents";
	protected static final String PARAM_TIMESTAMP = "timeStamp";

	/**
	 * The same pdfBitDepth key feeds two settings: the vector-document bit depth in readParameters
	 * and the PDF rendering properties in configureFormatProperties.
	 */
	protected static final String PARAM_PDF_DPI = "pdfDPI";
	protected static final String PARAM_PDF_BIT_DEPTH = "pdfBitDepth";
	protected static final String PARAM_PDF_FORMAT = "pdfFormat";
	
	protected static final String PARAM_MODCA_DPI = "modcaDPI";
	protected static final String PARAM_MODCA_BITDEPTH = "modcaBitDepth";
	protected static final String PARAM_MODCA_FORMAT = "modcaFormat";

	protected static final String PARAM_IOCA_DPI = "iocaDPI";
	protected static final String PARAM_IOCA_BITDEPTH = "iocaBitDepth";
	protected static final String PARAM_IOCA_FORMAT = "iocaFormat";

	protected static final String PARAM_HTML_DPI = "htmlDPI";
	protected static final String PARAM_HTML_BITDEPTH = "htmlBitDepth";
	protected static final String PARAM_HTML_FORMAT= "htmlFormat";

	protected static final String PARAM_WORD_DPI = "wordDPI";
	protected static final String PARAM_WORD_BITDEPTH = "wordBitDepth";
	protected static final String PARAM_WORD_FORMAT= "wordFormat";

	protected static final String PARAM_XLS_DPI = "xlsDPI";
	protected static final String PARAM_XLS_BITDEPTH = "xlsBitDepth";
	protected static final String PARAM_XLS_FORMAT= "xlsFormat";

	protected static final String PARAM_DOCX_DPI = "docxDPI";
	protected static final String PARAM_DOCX_BITDEPTH = "docxBitDepth";
	protected static final String PARAM_DOCX_FORMAT= "docxFormat";

	protected static final String PARAM_XLSX_DPI = "xlsxDPI";
	protected static final String PARAM_XLSX_BITDEPTH = "xlsxBitDepth";
	protected static final String PARAM_XLSX_FORMAT= "xlsxFormat";

	protected static final String PARAM_PPT_DPI = "pptDPI";
	protected static final String PARAM_PPT_BITDEPTH = "pptBitDepth";
	protected static final String PARAM_PPT_FORMAT= "pptFormat";

	protected static final String PARAM_PCL_DPI = "pclDPI";
	protected static final String PARAM_PCL_BITDEPTH = "pclBitDepth";
	protected static final String PARAM_PCL_FORMAT= "pclFormat";

	/**
	 * Parallel to VirtualViewerRetrievalProcessor.gEstimatedSizes: slot i records the name of the
	 * parameter that supplied the estimate in slot i.
	 */
	private static String [] gEstimateParameterNames = new String [102];
	
    /**
     * Keys read by configureAsciiProperties; unlike the other keys they carry a dotted ascii.
     * prefix.
     */
    protected static final String PARAM_ASCII_ORIENTATION = "ascii.orientation";
    protected static final String PARAM_ASCII_XDpi = "ascii.XDpi";
    protected static final String PARAM_ASCII_YDpi = "ascii.YDpi";
    protected static final String PARAM_ASCII_leftMargin = "ascii.leftMargin";
    protected static final String PARAM_ASCII_rightMargin = "ascii.rightMargin";
    protected static final String PARAM_ASCII_topMargin = "ascii.topMargin";
    protected static final String PARAM_ASCII_bottomMargin = "ascii.bottomMargin";
    protected static final String PARAM_ASCII_tabStop = "ascii.tabStop";
    protected static final String PARAM_ASCII_pageWidth = "ascii.pageWidth";
    protected static final String PARAM_ASCII_pageHeight = "ascii.pageHeight";
    protected static final String PARAM_ASCII_pointSize = "ascii.pointSize";
    protected static final String PARAM_ASCII_charsPerLine = "ascii.charsPerLine";
    protected static final String PARAM_ASCII_linesPerPage = "ascii.linesPerPage";
    protected static final String PARAM_ASCII_weight = "ascii.weight";
    protected static final String PARAM_ASCII_italic = "ascii.italic";
    protected static final String PARAM_ASCII_typeFace = "ascii.typeFace";
    protected static final String PARAM_ASCII_lineSpacing = "ascii.lineSpacing";
    protected static final String PARAM_ASCII_charSpacing = "ascii.charSpacing";
    protected static final String PARAM_SPLIT_LAYERS_BY_PAGE = "splitAnnotationLayersByPage";
    
	/**
	 * Most steps sit inside one try block, so the first exception there, usually a
	 * NumberFormatException from a non-numeric value, skips every later step in that block; the
	 * steps after it (annotation format onward) still run.
	 */
	public void readParameters(ContentServerParameterReader parameterReader ,RetrievalProcessorConfig rpConfig )
	{
    	Logger logger = Logger.getInstance();
        logger.log(Logger.FINEST, "FlexSnapSIRetrievalServlet.readParameters()");
        
    	try {

            try {
            	// Any exception in reading or applying logLevel leaves the logger at FINEST
            	// instead of aborting the configuration.
            	String level = parameterReader.getParameter("logLevel");
            	logger.setLevel(level);
    		} catch (Exception e) {
    			// Not specified or another error, so set to FINEST
    			logger.setLevel(Logger.FINEST);
    			logger.log(Logger.FINEST, "Logger set to FINEST Level. To set to a different level, ");
    			logger.log(Logger.FINEST, "add a logLevel servlet parameter in web.xml" );
    		}
    		
        	// Each flag in this part is compared case-insensitively with a single literal, so only
        	// that spelling changes the config; absent, empty or other values keep the existing
        	// setting.
        	String tiffJpegString = parameterReader.getParameter(
        			RetrievalProcessorConfigurator.PARAM_TIFF_JPEG_DIRECT);
        	if (TRUE.equalsIgnoreCase(tiffJpegString))
        		rpConfig.setExtractTiffJpeg(true);

        	String pixelLimitVector = parameterReader.getParameter(
        			RetrievalProcessorConfigurator.PARAM_PIXEL_LIMIT_VECTOR);
        	if (FALSE.equalsIgnoreCase(pixelLimitVector))
        		rpConfig.setApplyPixelLimitToVector(false);
        	
        	String cacheKeyComponents = parameterReader.getParameter(
        			RetrievalProcessorConfigurator.PARAM_CACHE_KEY_COMPONENTS);
        	// Passed through unchanged, including null when the parameter is absent.
        	rpConfig.setCacheKeyValue(cacheKeyComponents);
        	
        	String timeStamp = parameterReader.getParameter(RetrievalProcessorConfigurator.PARAM_TIMESTAMP);
        	// Sets a static field shared by every VirtualViewerRetrievalProcessor rather than
        	// rpConfig, and nothing here ever resets it to false.
        	if (TRUE.equalsIgnoreCase(timeStamp))
        		VirtualViewerRetrievalProcessor.gTimeStamp = true;
        	
        	String thumbnailDPIString = parameterReader.getParameter(
        			RetrievalProcessorConfigurator.PARAM_THUMBNAIL_DPI);
        	if (thumbnailDPIString != null)
        	{
        		// A non-numeric value throws here into the outer catch, which skips everything
        		// after it in the block, including pixelLimit and the byte estimates.
        		rpConfig.setThumbnailDPI(Integer.parseInt(thumbnailDPIString));
        	}
        	
        	String thumbnailBitDepthString = parameterReader.getParameter(
        				RetrievalProcessorConfigurator.PARAM_THUMBNAIL_BIT_DEPTH);
        	if (thumbnailBitDepthString != null)
        	{
        		rpConfig.setThumbnailBitDepth(Integer.parseInt(thumbnailBitDepthString));
        	}
        	
        	String jpegDirectString = parameterReader.getParameter(
        			RetrievalProcessorConfigurator.PARAM_JPEG_DIRECT);
        	if (FALSE.equalsIgnoreCase(jpegDirectString))
        	{
        		rpConfig.setExtractJpeg(false);
        	}
        	
        	String tiffDirectString = parameterReader.getParameter(
        			RetrievalProcessorConfigurator.PARAM_TIFF_DIRECT);
        	if (FALSE.equalsIgnoreCase(tiffDirectString))
        		rpConfig.setExtractTiff(false);

        	String vectorPDFString = parameterReader.getParameter(
        			RetrievalProcessorConfigurator.PARAM_VECTOR_PDF);
        	if (TRUE.equalsIgnoreCase(vectorPDFString))
        		rpConfig.setVectorPDF(true);
        	
        	String supportRedactions = parameterReader.getParameter(
        			RetrievalProcessorConfigurator.PARAM_REDACTIONS);
        	if (TRUE.equalsIgnoreCase(supportRedactions))
        		rpConfig.setSupportRedactions(true);

            // the template to use when a format isn't supported
            String formatNotSupportedTemplate = parameterReader.getParameter( PARAM_FORMAT_NOT_SUPPORTED_TEMPLATE );
            if(  formatNotSupportedTemplate != null) {
                rpConfig.setFormatNotSupportedTemplate( formatNotSupportedTemplate );            	
            }
        	
        	String multipageVectorPDFString = parameterReader.getParameter(
        			RetrievalProcessorConfigurator.PARAM_MULTIPAGE_VECTOR_PDF);
        	if (FALSE.equalsIgnoreCase(multipageVectorPDFString))
        		rpConfig.setMultipageVectorPDF(false);
        	
        	 // Get the size of the cache, so we know when to start removing items
            String cachedDocString = parameterReader.getParameter( PARAM_DOCUMENT_CACHE_SIZE );
            // Parsed as a long; a non-numeric value aborts the rest of the block just like the
            // integer settings.
            if (cachedDocString != null) 
            	rpConfig.setContentCacheCapacity(Long.parseLong(cachedDocString));
        	 // Max number of pixels in converted image
            String maxImageParam = parameterReader.getParameter( PARAM_PIXEL_LIMIT );
            logger.log(Logger.FINEST,"maxImageParam: " + maxImageParam);
            if (maxImageParam != null) {
                try {
                	// Marked before parsing, so a malformed value still leaves scaling flagged as
                	// configured while gMaxImageSize keeps its prior value; the inner catch keeps
                	// that error from aborting the block.
                	rpConfig.setScalingConfigured(true);
                	// Deal with old-style or new-style (75x72) strings
                	// for this param
                	int xIndex = maxImageParam.indexOf("x");
                	// For "75x72", xIndex is 2, width 75 and height 72, giving a limit of 5400
                	// pixels; "500000" with no x is used directly. The match is case-sensitive, so
                	// "75X72" fails in parseInt and is logged. The product is an int and wraps
                	// above 2147483647.
                	if (xIndex != -1) {
                		int width = Integer.parseInt(maxImageParam.substring(0, xIndex));
                		int height = Integer.parseInt(maxImageParam.substring(xIndex + 1));
                		VirtualViewerRetrievalProcessor.gMaxImageSize = (height * width);
                	} else
                		VirtualViewerRetrievalProcessor.gMaxImageSize = Integer.parseInt(maxImageParam);
                } catch (Exception e) {
                    logger.printStackTrace(e);
                }
            }
            
            // Runs inside the outer try, so an exception from its intermediate-format calls skips
            // the settings that follow.
            configureOffice2007( parameterReader );        
            
            // If set, annotation layers are split by page as they're loaded.
            String splitLayerString = parameterReader.getParameter(PARAM_SPLIT_LAYERS_BY_PAGE);
            if (splitLayerString != null) {
            	// parseBoolean gives true only for true in any case, so unlike the flags above,
            	// any other value that is present, such as yes, actively sets the flag to false.
            	boolean flag = Boolean.parseBoolean(splitLayerString.toUpperCase());
            	rpConfig.setSplitLayersByPage(flag);
            }

            String jpegCompressionString =
                 parameterReader.getParameter( RetrievalProcessorConfigurator.PARAM_JPEG_QUALITY);
             	 // Falls back to the older parameter only when jpegQuality is absent.
             	 if (null == jpegCompressionString)
             		 jpegCompressionString = // for back compat
             	         parameterReader.getParameter( RetrievalProcessorConfigurator.PARAM_JPEG_COMPRESSION);
             	 if (null != jpegCompressionString) {
             		rpConfig.setJpegViewQuality(Integer.parseInt(jpegCompressionString));
             	 }
             String thumbByteStr = parameterReader.getParameter(RetrievalProcessorConfigurator.PARAM_THUMB_BYTES);
             if (thumbByteStr != null) {
            	 // Read back through the getter so the log shows the value the config actually
            	 // holds.
            	 rpConfig.setThumbBytesize(Integer.parseInt(thumbByteStr));
            	 logger.log(Logger.CONFIG,"thumbByteEstimate set to " + rpConfig.getThumbBytesize());
             }

             // Fallback estimate for every slot that no specific parameter sets.
             int defaultSize = 40000; // default value

             String defaultByteSizeStr = parameterReader.getParameter("defaultByteSize");
             if (defaultByteSizeStr != null)
            	 defaultSize = Integer.parseInt(defaultByteSizeStr);
             // Fills every slot of gEstimatedSizes; the name array has 102 entries, so a longer
             // size array throws here and the outer catch then skips the remaining estimates and
             // vector settings.
             for (int i = 0; i < VirtualViewerRetrievalProcessor.gEstimatedSizes.length; i++)
            	{
            	 VirtualViewerRetrievalProcessor.gEstimatedSizes[i] = defaultSize;
            	 gEstimateParameterNames[i] = "defaultByteSize";
            	}

             // default for TIFF sizes

            VirtualViewerRetrievalProcessor.gEstimatedSizes[10] = 40000;
            // Slot 10 is overwritten after the fill loop, so defaultByteSize never reaches it:
            // with defaultByteSize=50000 and no tiffByteSize, slot 10 holds 40000 while untouched
            // slots hold 50000.
            String tiffByteSizeStr = parameterReader.getParameter("tiffByteSize");
            if (tiffByteSizeStr != null)
            	VirtualViewerRetrievalProcessor.gEstimatedSizes[10] = Integer.parseInt(tiffByteSizeStr);
            gEstimateParameterNames[10] = "tiffByteSize";

             // larger default for JPEG sizes
            VirtualViewerRetrievalProcessor.gEstimatedSizes[13] = 600000;
            // Slot 13 is handled the same way with its own 600000 default, so it ignores
            // defaultByteSize unless jpegByteSize is given.
            String jpegByteSizeStr = parameterReader.getParameter("jpegByteSize");
            if (jpegByteSizeStr != null)
            	VirtualViewerRetrievalProcessor.gEstimatedSizes[13] = Integer.parseInt(jpegByteSizeStr);
            gEstimateParameterNames[13] = "jpegByteSize";

            // Configure result bit depth/dpi for vector documents (i.e., PDF, docx, etc.)
            String vectorDocumentDPIStr = parameterReader.getParameter("preferredDpi");
            // Applies to vector documents in general, independently of the per-format DPI keys
            // read later.
            if (vectorDocumentDPIStr != null) {
                rpConfig.setVectorDocumentDPI(Integer.parseInt(vectorDocumentDPIStr));
        	}
    
          String vectorDocumentColorDepthStr = parameterReader.getParameter("pdfBitDepth");
          if(vectorDocumentColorDepthStr != null) {
          	rpConfig.setVectorDocumentBitDepth(Integer.parseInt(vectorDocumentColorDepthStr));
          }
    	} catch (Exception e) {
    		// Only logs; execution continues with the steps below using whatever was set before
    		// the failure.
    		logger.printStackTrace(e);
    	}
    	
    	// From here on there is no enclosing catch, and these steps run even if the block above
    	// stopped early.
    	setAnnotationOutputFormat(parameterReader,rpConfig);
   
        String convertWordToPDFStr = parameterReader.getParameter( PARAM_CONVERT_WORD_TO_PDF );
        if ( convertWordToPDFStr != null ) {
        	// Any present value other than true, in any case, sets the conversion off.
        	rpConfig.setConvertWordtoPDF(Boolean.parseBoolean(convertWordToPDFStr));
        }
        
        // get a path to an overlay module, if one exists
        rpConfig.setOverlayPath( parameterReader.getParameter( RetrievalProcessorConfigurator.PARAM_OVERLAY_PATH ) );
        
        //get the Font Mapping Path
        rpConfig.setFontMappingPath(parameterReader.getParameter(PARAM_FONT_MAPPING_PATH));
        
        // set optional overlay params
        rpConfig.setOverLayParams( parameterReader.getParameter( RetrievalProcessorConfigurator.PARAM_OVERLAY_PARAMS ) );
        // For downward compat, if pngForPDF = true, use that
        String pngForPdfParam = parameterReader.getParameter(RetrievalProcessorConfigurator.PARAM_PNG_FOR_PDF);
        // Only a warning; the deprecated value is still applied just below.
        if (pngForPdfParam != null)
        	logger.log(Logger.INFO, "Warning, the web.xml parameter '" + PARAM_PNG_FOR_PDF +
        			"' is deprecated, please use '" + PARAM_PDF_FORMAT + "' instead, " +
        			"and specify PNG as the param-value");
        // The Boolean(String) constructor yields true only for true ignoring case, and false for
        // null, so an absent parameter leaves the PDF conversion format untouched.
        boolean pngForPdf =
             new Boolean(parameterReader.getParameter(RetrievalProcessorConfigurator.PARAM_PNG_FOR_PDF)).booleanValue();

        if (pngForPdf)
        	rpConfig.setPDFConversionFormat(43);
        // If convertPDF is set, have it override
        String pdfFormat = parameterReader.getParameter(
        		RetrievalProcessorConfigurator.PARAM_CONVERT_PDF);
        // Read after pngForPDF, so it overrides it: pngForPDF=true with convertPDF=JPEG ends with
        // code 13. Values other than the four names listed are ignored and keep any earlier
        // setting.
        if (pdfFormat != null) {
        	logger.log(Logger.INFO, "Warning, the web.xml parameter '" + PARAM_CONVERT_PDF +
        			"' is deprecated, please use '" + PARAM_PDF_FORMAT + "' with the same value");
        	if (pdfFormat.equalsIgnoreCase("TIFF_LZW"))
        		rpConfig.setPDFConversionFormat(9);
        	if (pdfFormat.equalsIgnoreCase("JPEG"))
        		rpConfig.setPDFConversionFormat(13);
        	else if (pdfFormat.equalsIgnoreCase("PNG"))
        		rpConfig.setPDFConversionFormat(43);
        	else if (pdfFormat.equalsIgnoreCase("PDF"))
        		rpConfig.setPDFConversionFormat(59);
        	// Ignore other values
        }
        
		// The content handler is built last, after every other setting has been written to
		// rpConfig.
		configureFormatProperties( parameterReader, rpConfig );
		configureAsciiProperties( parameterReader, rpConfig );
		rpConfig.setContentHandlerBroker(initContentClass( parameterReader ));
	}

	/**
	 * Matches the parameter case-insensitively against the four annotation format names; an absent
	 * or unrecognised value leaves the config's annotation format unchanged.
	 */
	private static void setAnnotationOutputFormat(ContentServerParameterReader parameterReader, 
			RetrievalProcessorConfig rpConfig) {

		String annotationFormatStr = parameterReader.getParameter(RetrievalProcessorConfigurator.PARAM_ANNOTATION_FORMAT);
		if (annotationFormatStr == null)
			return;
		if (annotationFormatStr.equalsIgnoreCase(RetrievalProcessorConfigurator.STR_ANNOTATION_FORMAT_QUANELIX_XML))
			rpConfig.setAnnotationFormat(ANNOTATION_FORMAT_QUANELIX_XML);
		else if (annotationFormatStr.equalsIgnoreCase(RetrievalProcessorConfigurator.STR_ANNOTATION_FORMAT_QUANELIX_BINARY))
			rpConfig.setAnnotationFormat(ANNOTATION_FORMAT_QUANELIX_BINARY);
		else if (annotationFormatStr.equalsIgnoreCase(RetrievalProcessorConfigurator.STR_ANNOTATION_FORMAT_FILENET))
			rpConfig.setAnnotationFormat(ANNOTATION_FORMAT_FILENET_XML);
		else if (annotationFormatStr.equalsIgnoreCase(RetrievalProcessorConfigurator.STR_ANNOTATION_FORMAT_IDM))
			rpConfig.setAnnotationFormat(ANNOTATION_FORMAT_IDM);
	}


	/**
	 * Pushes license streams and intermediate formats into a Snowbnd object created on demand; it
	 * reads parameters but writes nothing to RetrievalProcessorConfig.
	 */
	private static void configureOffice2007(ContentServerParameterReader parameterReader)
	{
		Logger logger = Logger.getInstance();

		Snowbnd configuringSnow = null;

		
		// Tracks which parameter actually supplied the paths so the error message names the one
		// the operator set.
		String parameterToFixIfError = PARAM_OFFICE_LICENSE_PATH;
		
        String officeLicensePath = parameterReader.getParameter(PARAM_OFFICE_LICENSE_PATH);
        if (officeLicensePath == null)
        {
            // for backward compatibility, allow docx license path parameter
        	officeLicensePath = parameterReader.getParameter(PARAM_DOCX_LICENSE_PATH);
        	parameterToFixIfError = PARAM_DOCX_LICENSE_PATH;
        }
 
        if (officeLicensePath != null)
        {
        	// Created only when some setting needs it; the object is local and not returned.
        	if ( null == configuringSnow)
        		configuringSnow = new Snowbnd();
        
        	// Allow multiple licenses to be specified, separated by commas
        	String[] licenses = officeLicensePath.split(",");
        	// Each comma-separated entry is trimmed and tried on its own, so "a.lic, b.lic" loads
        	// b.lic even if a.lic fails; per-entry errors are caught and logged without stopping
        	// the loop.
        	for (int i = 0; i < licenses.length; i++)
        	{
        		try {
        			int licenseStat = 0;
        			String licensePath = licenses[i].trim();
        			try {
        				// A local file path is tried first; only FileNotFoundException triggers
        				// the fallback to a resource of the same path.
        				InputStream officeLicenseStream = new FileInputStream(licensePath);
        				licenseStat = configuringSnow.IMGLOW_set_ooxml_license_input_stream(officeLicenseStream);
        			}
        			catch(FileNotFoundException fnfe)
        			{
        				// Fall back to reading the license as a servlet resource
        				logger.log(5, "Attempt to read office license from a servlet resource");
        				InputStream licenseIS = parameterReader.getResourceAsStream(licensePath);
        				// A missing resource becomes an exception so the catch below reports it
        				// against the parameter name.
        				if (licenseIS == null)
        					throw new Exception("Error reading docx license as a resource");
        				licenseStat = configuringSnow.IMGLOW_set_ooxml_license_input_stream(licenseIS);
        			}
        			// Only negative statuses other than -24 are logged with their ErrorCodes
        			// message; zero, positive and -24 pass silently.
        			if (licenseStat != -24 && (licenseStat < 0))
        			{
        				String errorMessage = ErrorCodes.getErrorMessage(licenseStat);
        				logger.log(7, "Error calling IMGLOW_set_ooxml_license: " + errorMessage);
        			}
        		} catch (Exception e)
        		{
        			logger.log(7, "Error processing the web.xml parameter, " + parameterToFixIfError + ". Multiple licenses should be separated by a comma.");
        		}
        	}
        }

        // Now do intermediate formats
        String xlsIntermediateFormat = parameterReader.getParameter(PARAM_XLSX_INTERMEDIATE_FORMAT);

        // Any present value other than pdf or xls keeps this default, so "xls" gives 84 while
        // "csv" gives 59; the setter is called whenever the parameter is present.
        int xlsxInterFormat = 59;
        if ( xlsIntermediateFormat != null )
        {
        	if ( null == configuringSnow)
        		configuringSnow = new Snowbnd();

            if ( xlsIntermediateFormat.equalsIgnoreCase(OFFICE_2007_INTERMEDIATE_FORMAT_PDF) ) {
            	xlsxInterFormat = 59;
            } else if ( xlsIntermediateFormat.equalsIgnoreCase(OFFICE_2007_INTERMEDIATE_FORMAT_XLS) ) {
            	xlsxInterFormat = 84;
            }
            // Called only when xlsxIntermediateFormat is given; the first argument is the only
            // difference from the docx call below.
            configuringSnow.IMGLOW_set_ooxml_intermediate_format(95, xlsxInterFormat);
        }

        String docxIntermediateFormat = parameterReader.getParameter(PARAM_DOCX_INTERMEDIATE_FORMAT);

        // Same scheme as the xlsx case: "doc" gives 86 and any other present value, including pdf,
        // gives 59.
        int docxInterFormat = 59;
        if ( docxIntermediateFormat != null )
        {
        	if ( null == configuringSnow)
        		configuringSnow = new Snowbnd();

            if ( docxIntermediateFormat.equalsIgnoreCase(OFFICE_2007_INTERMEDIATE_FORMAT_PDF) ) {
            	docxInterFormat = 59;
            } else if ( docxIntermediateFormat.equalsIgnoreCase(OFFICE_2007_INTERMEDIATE_FORMAT_DOC) ) {
            	docxInterFormat = 86;
            }
            configuringSnow.IMGLOW_set_ooxml_intermediate_format(93, docxInterFormat);
        }
		
	}
	
	/**
	 * Builds a fresh AsciiAttributes, applies the landscape preset if requested, then lets each
	 * ascii.* parameter override one field, so an explicit ascii.pageWidth wins over the landscape
	 * width.
	 */
	private static void configureAsciiProperties(ContentServerParameterReader servletConfig, RetrievalProcessorConfig rpConfig)
	{
		AsciiAttributes attributes = new AsciiAttributes();
        if ( ASCII_ORIENTATION_LANDSCAPE.equalsIgnoreCase( servletConfig.getParameter( PARAM_ASCII_ORIENTATION ) ) ) {
            attributes.pageWidth = 11000;
            attributes.pageHeight = 8500;
            attributes.charsPerLine = ASCII_LANDSCAPE_CHARS_PER_LINE;
            attributes.linesPerPage = ASCII_LANDSCAPE_LINES_PER_PAGE;
        }

        // Each call is given the current field value together with the key, so defaults and
        // landscape presets are the starting values for these reads.
        attributes.XDpi = servletConfig.parseIntParam( attributes.XDpi, PARAM_ASCII_XDpi );
        attributes.YDpi = servletConfig.parseIntParam( attributes.YDpi, PARAM_ASCII_YDpi );
        attributes.leftMargin = servletConfig.parseIntParam( attributes.leftMargin, PARAM_ASCII_leftMargin );
        attributes.rightMargin = servletConfig.parseIntParam( attributes.rightMargin, PARAM_ASCII_rightMargin );
        attributes.topMargin = servletConfig.parseIntParam( attributes.topMargin, PARAM_ASCII_topMargin );
        attributes.bottomMargin = servletConfig.parseIntParam( attributes.bottomMargin, PARAM_ASCII_bottomMargin );
        attributes.tabStop = servletConfig.parseIntParam( attributes.tabStop, PARAM_ASCII_tabStop );
        attributes.pageWidth = servletConfig.parseIntParam( attributes.pageWidth, PARAM_ASCII_pageWidth );
        attributes.pageHeight = servletConfig.parseIntParam( attributes.pageHeight, PARAM_ASCII_pageHeight );
        attributes.pointSize = servletConfig.parseIntParam( attributes.pointSize, PARAM_ASCII_pointSize );
        attributes.charsPerLine = servletConfig.parseIntParam( attributes.charsPerLine, PARAM_ASCII_charsPerLine );
        attributes.linesPerPage = servletConfig.parseIntParam( attributes.linesPerPage, PARAM_ASCII_linesPerPage );
        attributes.weight = servletConfig.parseBooleanParam( attributes.weight, PARAM_ASCII_weight );
        attributes.italic = servletConfig.parseBooleanParam( attributes.italic, PARAM_ASCII_italic );
        attributes.typeFace = servletConfig.parseStringParam( attributes.typeFace, PARAM_ASCII_typeFace );
        attributes.lineSpacing = servletConfig.parseIntParam( attributes.lineSpacing, PARAM_ASCII_lineSpacing );
        // Character spacing is the only attribute read as a double.
        attributes.charSpacing = servletConfig.parseDoubleParam( attributes.charSpacing, PARAM_ASCII_charSpacing );
        rpConfig.setAsciiAttributes( attributes );
	}

	/**
	 * Each setter receives a new FormatRenderProperties built from that format's own bit depth,
	 * DPI and format keys, so settings for one format never leak into another.
	 */
	private static void configureFormatProperties(ContentServerParameterReader servletConfig, RetrievalProcessorConfig rpConfig)
	{
		rpConfig.setHtmlRenderingProperties( getFormatProperties( servletConfig, PARAM_HTML_BITDEPTH, PARAM_HTML_DPI, PARAM_HTML_FORMAT ));
		rpConfig.setPdfRenderingProperties( getFormatProperties( servletConfig, PARAM_PDF_BIT_DEPTH, PARAM_PDF_DPI, PARAM_PDF_FORMAT ));
		rpConfig.setXlsRenderingProperties( getFormatProperties( servletConfig, PARAM_XLS_BITDEPTH, PARAM_XLS_DPI, PARAM_XLS_FORMAT ));
		rpConfig.setXlsxRenderingProperties( getFormatProperties( servletConfig, PARAM_XLSX_BITDEPTH, PARAM_XLSX_DPI, PARAM_XLSX_FORMAT ));
		rpConfig.setDocxRenderingProperties( getFormatProperties( servletConfig, PARAM_DOCX_BITDEPTH, PARAM_DOCX_DPI, PARAM_DOCX_FORMAT ) );
		rpConfig.setPptRenderingProperties( getFormatProperties( servletConfig, PARAM_PPT_BITDEPTH, PARAM_PPT_DPI, PARAM_PPT_FORMAT ));
		rpConfig.setWordRenderingProperties( getFormatProperties( servletConfig, PARAM_WORD_BITDEPTH, PARAM_WORD_DPI, PARAM_WORD_FORMAT ));
		rpConfig.setPclRenderingProperties( getFormatProperties( servletConfig, PARAM_PCL_BITDEPTH, PARAM_PCL_DPI, PARAM_PCL_FORMAT ));
		rpConfig.setModcaRenderingProperties( getFormatProperties( servletConfig, PARAM_MODCA_BITDEPTH, PARAM_MODCA_DPI, PARAM_MODCA_FORMAT ));
		rpConfig.setIocaRenderingProperties( getFormatProperties( servletConfig, PARAM_IOCA_BITDEPTH, PARAM_IOCA_DPI, PARAM_IOCA_FORMAT ));
		rpConfig.setHtmlRenderingProperties( getFormatProperties( servletConfig, PARAM_HTML_BITDEPTH, PARAM_HTML_DPI, PARAM_HTML_FORMAT ));
	}

   /**
    * Starts from fixed constructor defaults and overrides bit depth, DPI and format code in that
    * order as each parameter is found. Any parse error stops at that point and returns what was
    * set so far: with bitDepth "24" and dpi "abc", bit depth is 24 while DPI and format keep their
    * defaults.
    */
   public static com.quanelix.common.utils.FormatRenderProperties getFormatProperties( ContentServerParameterReader config, String bitDepthParam, String dpiParam, String formatParam )
   {
	   Logger logger = Logger.getInstance();
       com.quanelix.common.utils.FormatRenderProperties retval = new com.quanelix.common.utils.FormatRenderProperties( 1, 300, 43);
       try
       {
         String bitDepthStr = config.getParameter( bitDepthParam );

         if(  bitDepthStr != null)
         {
           int bitDepth = Integer.parseInt( bitDepthStr );
           logger.log( bitDepthParam + ": Setting bit Depth to " +  bitDepth );
           retval.setBitDepth( bitDepth );
         }

         String dpiStr = config.getParameter( dpiParam );

         if(  dpiStr != null) {
             int dpi = Integer.parseInt( dpiStr );
             logger.log(  dpiParam + ": Setting dpi to " + dpi );
             retval.setDpi( dpi );
         }

        String formatStr = config.getParameter( formatParam );
		if ( formatStr != null ) {
		    // The old JPG spelling, in any case, is renamed to JPEG before the lookup.
		    if (formatStr.equalsIgnoreCase("JPG")) { // map the old JPG name to JPEG
		    	logger.log(Logger.FINEST,"Format String: " + formatStr);
		    	formatStr = "JPEG";
		    }
		    // The name is trimmed before lookup; an unknown name is logged as SEVERE and the
		    // default format code stays.
		    Format format = FormatHash.getInstance().getFormat( formatStr.trim() );
		    if ( format == null ) {
		    	logger.log( Logger.SEVERE, "Format " + formatStr + " not recognized");
		    }
		    else {
		        int formatCode = format.getFormatCode();
		        logger.log( "Setting format to " + formatStr + ", " + formatCode );
		        retval.setFormat( formatCode );
		    }
		}
       }
       catch ( Exception e ) {
           logger.printStackTrace( e );
       }

        return retval;
   }
  
   
    /**
     * Adds extra entries to the class path, one per path-separated item, each trimmed before use.
     */
    public static void configureClassPathAddition( ContentServerParameterReader config )
    {
    	Logger logger = Logger.getInstance();
        // A way to dynamically modify the classpath for a servlet

        String classPathAddition = config.getParameter( RetrievalProcessorConfigurator.PARAM_CLASSPATH_ADDITION );
        if( classPathAddition != null ) {
            System.getProperty( "java.class.path" );
            // Splits on the platform path separator, colon on Unix and semicolon on Windows, so
            // "lib/a.jar:lib/b.jar" gives two entries on Unix.
            String[] pathsToAdd = classPathAddition.split( File.pathSeparator );
            for ( int i = 0; i < pathsToAdd.length; i++ ) {
              String pathToAdd = pathsToAdd[ i ].trim();

              try
            {
                  // If possible, use local file, otherwise use resource
                  File classPathFile = new File(pathToAdd);
                  // An entry that exists as a local file is added directly; otherwise it is looked
                  // up through the reader as a resource and its URL added.
                  if (classPathFile.exists())
                      ClassPathModifier.addFile(classPathFile);
                  else
                  {
                      logger.log(Logger.INFO,"Loading the classPathAddition as a resource " + pathToAdd);
                      URL resourceURL = config.getResource(pathToAdd);
                      logger.log(Logger.INFO,"URL: " + resourceURL);
                      ClassPathModifier.addURL(resourceURL);
                  }
            }
            catch ( IOException e ) {
            	// An IOException only skips that entry; the loop goes on with the rest.
            	logger.log( Logger.SEVERE, "Unable to append class path with " +  pathToAdd );
            }
            }
        }
    }
	/**
	 * Used when contentHandlerClass is not set; subclasses override it to change the default
	 * handler.
	 */
	protected String getDefaultContentClassName()
    {
    	return LocalFileContentHandler.class.getName();
    }

    /**
     * Loads the handler class by name, creates it, hands it the parameters through
     * configureContentClass and wraps it with createContentHandlerBroker.
     */
    protected ContentHandlerBrokerInterface initContentClass( ContentServerParameterReader parameterReader )
    {
        Object contentHandlerInterface = null;

        String contentClassName = getDefaultContentClassName();

    	try
    	{
    		String paramClassName = parameterReader.getParameter( RetrievalProcessorConfigurator.PARAM_CONTENT_CLASS );

    		if(paramClassName != null)
    		{
    			contentClassName = paramClassName;
    		}

	    	// The named class must be loadable by Class.forName from this class's loader, which is
	    	// why class path additions must already be in place.
	    	Class contentClass = Class.forName(contentClassName);
    		Logger.getInstance().log( Logger.INFO,"Using class " + contentClassName + " for content retrieval.");
	    	// Invokes the first public constructor with no arguments; getConstructors returns them
	    	// in no set order, so the class needs a single public no-argument constructor.
	    	contentHandlerInterface = contentClass.getConstructors()[0].newInstance();

	    	configureContentClass( contentHandlerInterface, parameterReader );

    	}
    	catch ( Exception e ) {
    		// Any failure is printed to System.out and contentHandlerInterface stays null, so the
    		// broker below is built around null.
    		e.printStackTrace( System.out );
    	}

        return createContentHandlerBroker(contentHandlerInterface);
    }

    /**
     * Hook for subclasses; here it hands the parameters to a LocalFileContentHandler's init. It runs
     * after the handler is constructed and before the broker wraps it.
     */
    public void configureContentClass(Object myContentHandlerInterface, ContentServerParameterReader parameterReader) throws FlexSnapSIAPIException {
    	// Other handler types get no parameters here unless a subclass overrides this method.
    	if (myContentHandlerInterface instanceof LocalFileContentHandler)
    		((LocalFileContentHandler) myContentHandlerInterface).init(parameterReader);
    }
   
    /**
     * Overridable factory; it can receive null when handler creation failed.
     */
    public  ContentHandlerBrokerInterface createContentHandlerBroker( Object chInterface )
    {
        return new BasicContentHandlerBroker( chInterface );
    }


}
