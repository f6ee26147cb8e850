/*
 * Copies string parameters from a ContentServerParameterReader onto an UploadProcessorConfig.
 * Boolean options start true and are turned off only by an explicit "false", in any case. The
 * annotation format is set in two steps: saveAnnotationsAsXml first, then annotationOutputFormat,
 * which takes precedence because it runs later. The output properties are loaded last from the
 * configured path, or from the defaults when no path is given.
 */
package com.quanelix.clientcontentserver;

import com.quanelix.common.utils.Logger;

public class UploadProcessorConfigurator {

	private static final String FALSE = "false";
	private static final String TRUE = "true";
	
	// configuration option names
	private static final String PARAM_TMP_DIR = "tmpDir";  
	private static final String PARAM_SMTP_SERVER = "smtpServer";
	public static final String PARAM_SESSION_CLASS = "sessionClass";
	public static final String PARAM_RETRIEVAL_SERVLET_NAME = "retrievalServletName";
	public static final String PARAM_OUTPUT_CONFIG_PATH = "outputConfigPath";
	public static final String PARAM_CLEAR_CACHE_ON_SAVE = "clearCacheOnSave";
	public static final String PARAM_JPEG_SAVE_QUALITY = "jpegSaveQuality";
	public static final String PARAM_SAVE_ANNOTATIONS_AS_XML = "saveAnnotationsAsXml";
	
	public static final String PARAM_EXTRACT_PDF_PAGES = "extractPDFPages";
	public static final String PARAM_EMAIL_SERVER = "emailServer";
	public static final String PARAM_EMAIL_FROM_ADDRESS = "emailFromAddress";		
	
	private static final Logger gLogger = Logger.getInstance();
	
	/**
	 * A non-numeric jpegSaveQuality throws NumberFormatException out of this method. Cache, PDF
	 * and output-properties settings read after it are then not applied.
	 */
	public static void readParameters(ContentServerParameterReader parameterReader, UploadProcessorConfig upConfig)
	{
		// pull in the base parameters
		String pTmpDir = parameterReader.getParameter(PARAM_TMP_DIR);
		if (pTmpDir != null) {
			upConfig.setTmpDir(pTmpDir);
		}
		
		// Read early but used only at the end; a null path makes loadOutputFormatProperties fall
		// back to the default properties.
		String outputConfigPath = parameterReader.getParameter(PARAM_OUTPUT_CONFIG_PATH);
			
		// Only "false" switches to the binary format; a missing value or "true" keeps the format
		// already in the config.
		if (FALSE.equalsIgnoreCase(parameterReader.getParameter(PARAM_SAVE_ANNOTATIONS_AS_XML))) {
			upConfig.setAnnotationFormat(RetrievalProcessorConfigurator.ANNOTATION_FORMAT_QUANELIX_BINARY);
		}
		
		// an explicit annotationOutputFormat overrides saveAnnotationsAsXml
		setAnnotationOutputFormat(parameterReader, upConfig);
		
		String jpegSaveQualityStr = parameterReader.getParameter(PARAM_JPEG_SAVE_QUALITY);
		if (jpegSaveQualityStr != null) {
			// Parsed with no range check, for example "75" gives 75, while "high" throws.
			upConfig.setJpegSaveQuality(Integer.parseInt(jpegSaveQualityStr));
		}
		
		// Any value other than "false", including none, leaves the default of true.
		if (FALSE.equalsIgnoreCase(parameterReader.getParameter(PARAM_CLEAR_CACHE_ON_SAVE))) {
			upConfig.setClearCacheOnSave(false);
		}
		
		if (FALSE.equalsIgnoreCase(parameterReader.getParameter(PARAM_EXTRACT_PDF_PAGES))) {
			upConfig.setExtractPDFPages(false);
		}
		
		// load the annotation output format if specified
		upConfig.loadOutputFormatProperties(outputConfigPath);		
		
		// the retrieval servlet name is read but not applied to the configuration
		parameterReader.getParameter(PARAM_RETRIEVAL_SERVLET_NAME);
	}
	
	/**
	 * Matches case-insensitively, so "quanelixbinary" selects the binary format. An unrecognised
	 * value is ignored without a log entry, leaving what saveAnnotationsAsXml set.
	 */
	private static void setAnnotationOutputFormat(ContentServerParameterReader parameterReader, UploadProcessorConfig upConfig)
	{
	    // This parameter name is a literal here rather than one of the PARAM_ constants.
	    String annotationFormatStr = parameterReader.getParameter("annotationOutputFormat");
	    
	    // use the default option, ie leave the thing alone.
	    if(annotationFormatStr == null)
	    {
	        return;
	    }
	    
	    if(annotationFormatStr.equalsIgnoreCase("Quanelix"))
	    {
	        upConfig.setAnnotationFormat(RetrievalProcessorConfigurator.ANNOTATION_FORMAT_QUANELIX_XML);
	    }
	    else if(annotationFormatStr.equalsIgnoreCase("QuanelixBinary"))
	    {
	        upConfig.setAnnotationFormat(RetrievalProcessorConfigurator.ANNOTATION_FORMAT_QUANELIX_BINARY);
	    }
	    else if(annotationFormatStr.equalsIgnoreCase("Filenet"))
	    {
	        upConfig.setAnnotationFormat(RetrievalProcessorConfigurator.ANNOTATION_FORMAT_FILENET_XML);
	    }
	    else if(annotationFormatStr.equalsIgnoreCase("IDM"))
	    {
	        upConfig.setAnnotationFormat(RetrievalProcessorConfigurator.ANNOTATION_FORMAT_IDM);
	    }	    
	}	
}
