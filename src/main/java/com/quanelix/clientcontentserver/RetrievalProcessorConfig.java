package com.quanelix.clientcontentserver;

import Snow.FormatHash;
import Snow.Snowbnd;

import com.quanelix.common.utils.AsciiAttributes;
import com.quanelix.common.utils.FormatRenderProperties;
import com.quanelix.snapserv.transport.ImageData;

/**
 * This class is used to hold content handler specific configuration information for the RetrievalProcessor classes.
 */

public class RetrievalProcessorConfig
{
	
	/**
	 * False unless setConvertWordtoPDF is called.
	 */
	private boolean bConvertWordToPDF;
	
	// whether the pixel limit (scaling) is also applied to vector formats
	private boolean mApplyPixelLimitToVector = true;
	
	/**
	 * Relative or absolute path of the font map file.
	 */
	private String mFontMappingPath;
	
	/**
	 * Bit depth used for vector documents whose format has no specific render properties.
	 */
	private int mVectorDocumentBitDepth = DEFAULT_VECTOR_DOCUMENT_COLOR_DEPTH;
	
	/**
	 * DPI used for vector documents whose format has no specific render properties.
	 */
	private int mVectorDocumentDPI = DEFAULT_VECTOR_DOCUMENT_DPI;
	
	/**
	 * The default format used when converting a PDF to a raster format.
	 */
	private int mPDFConversionFormat = 43;
	
	/**
	 * This holds the path to the overlay folder or file. This could be a relative or absolute path.
	 * 
	 * @see #setOverlayPath(java.lang.String)
	 */
	private String mOverlayPath;
	/**
	 * This holds the set parameters for rendering the overlay.
	 * 
	 * @see #setOverLayParams(java.lang.String)
	 */
	private String mOverLayParams;
	
	/**
	 * Whether redactions are supported.
	 */
	private boolean mSupportRedactions = false;
	
	/**
	 * Whether multipage vector documents are handled as multipage PDF.
	 */
	private boolean mMultipageVectorPDF = true;
	
	/**
	 * Tells the toolkit to translate the compressed JPEG within the TIFF as compressed JPEG in native PDF.
	 */
	private boolean mExtractTiffJpeg = false;
	
	/**
	 * Whether TIFF data is extracted.
	 */
	private boolean mExtractTiff = true;
	
	/**
	 * Whether JPEG data is extracted.
	 */
	private boolean mExtractJpeg = true;
	
	/**
	 * Whether documents are handled as vector PDF.
	 */
	private boolean mVectorPDF = false;
	
	/**
	 * Whether scaling is configured. False by default.
	 */
	private boolean mScalingConfigured = false;
	
	/**
	 * The thumbnail byte size.
	 */
	private int mThumbBytesize = DEFAULT_THUMB_BYTE_SIZE;
	
	/**
	 * The configured capacity of the content cache.
	 */
	private long mContentCacheCapacity = DEFAULT_CONTENT_CACHE_CAPACITY;
	
	/**
	 * The JPEG quality used when transmitting JPEG images back to the client. -1 uses the default.
	 */
	private int mJpegViewQuality = USE_DEFAULT_COMPRESSION;
	
	/**
	 * The DPI used for thumbnails.
	 */
	private int mThumbnailDPI = DEFAULT_THUMBNAIL_DPI;
	
	/**
	 * The bit depth for the thumbnails for this system.
	 */
	private int mThumbnailBitDepth = DEFAULT_THUMBNAIL_COLOR_DEPTH;
	
	/**
	 * A key value used for the cache.
	 */
	private String mCacheKeyValue;
	
	/**
	 * This holds the content handler that will handle the processing for this configuration.
	 */
	private ContentHandlerBrokerInterface mContentHandler;
	
	/**
	 * These are ASCII specific attributes.
	 */
	private AsciiAttributes mAsciiAttributes;
	
	/**
	 * This holds all the settings for HTML documents.
	 */
	private FormatRenderProperties htmlRenderingProperties;
	
	/**
	 * This holds all the settings for PDF documents.
	 */
	private FormatRenderProperties pdfRenderingProperties;
	
	/**
	 * This holds all the settings for XLS documents.
	 */
	private FormatRenderProperties xlsRenderingProperties;
	
	/**
	 * This holds all the settings for XLSX documents.
	 */
	private FormatRenderProperties xlsxRenderingProperties;
	
	/**
	 * This holds all the settings for DOCX documents.
	 */
	private FormatRenderProperties docxRenderingProperties;
	
	/**
	 * This holds all the settings for PPT documents.
	 */
	private FormatRenderProperties pptRenderingProperties;
	
	/**
	 * This holds all the settings for WORD documents.
	 */
	private FormatRenderProperties wordRenderingProperties;
	
	/**
	 * This holds all the settings for PCL documents.
	 */
	private FormatRenderProperties pclRenderingProperties;
	
	/**
	 * This holds all the settings for MODCA documents.
	 */
	private FormatRenderProperties modcaRenderingProperties;
	
	/**
	 * This holds all the settings for IOCA documents.
	 */
	private FormatRenderProperties iocaRenderingProperties;
	
	/**
	 * This is the pattern that is used to report back an unknown format for content handling. Values: %documentId -
	 * documentId of the media %errorMessage - error message The default is "%errorMessage: documentId:%documentId"
	 */
	private String mFormatNotSupportedTemplate = DEFAULT_FORMAT_NOT_SUPPORTED_TEMPLATE;
	
	/**
	 * Use this value to request the compression to the value as determined by defaults.
	 */
	public static final int USE_DEFAULT_COMPRESSION = -1;
	
	/**
	 * Output format for viewer annotations. This is given the value 0 by default.
	 */
	private int mAnnotationOutputFormat = 0;
	
	/**
	 * Splits image layers by page. By default this is false.
	 */
	private boolean mIsSplitLayersByPage;
	
	private static final int DEFAULT_VECTOR_DOCUMENT_COLOR_DEPTH = 1;
	
	private static final int DEFAULT_VECTOR_DOCUMENT_DPI = 300;
	
	private static final int DEFAULT_THUMBNAIL_DPI = 60;
	
	private static final int DEFAULT_THUMBNAIL_COLOR_DEPTH = 24;
	
	private static final int DEFAULT_THUMB_BYTE_SIZE = 6000;
	
	private static final int DEFAULT_CONTENT_CACHE_CAPACITY = 4000000;
	
	private static final String DEFAULT_FORMAT_NOT_SUPPORTED_TEMPLATE = "%errorMessage: documentId:%documentId";
	
	public ContentHandlerBrokerInterface getContentHandler()
	{
		return mContentHandler;
	}
	
	public void setContentHandlerBroker( ContentHandlerBrokerInterface pBroker )
	{
		mContentHandler = pBroker;
	}
	
	/**
	 * Read by isScalingConfigured(int), and only after the scaling flag is found true.
	 */
	public boolean isApplyPixelLimitToVector()
	{
		return mApplyPixelLimitToVector;
	}
	
	/**
	 * Sets whether the pixel limit (scaling) is also applied to vector formats.
	 * 
	 * @param pApplyPixelLimitToVector
	 *            If false, scaling is not applied to vector formats.
	 */
	public void setApplyPixelLimitToVector( boolean pApplyPixelLimitToVector )
	{
		// Has no effect while scaling is not configured, since isScalingConfigured(int) checks
		// that first.
		mApplyPixelLimitToVector = pApplyPixelLimitToVector;
	}
	
	public String getFontMappingPath()
	{
		return mFontMappingPath;
	}
	
	public AsciiAttributes getAsciiAttributes()
	{
		return mAsciiAttributes;
	}
	
	public void setAsciiAttributes( AsciiAttributes attributes )
	{
		this.mAsciiAttributes = attributes;
	}
	
	/**
	 * Set the path for the font map file.
	 * 
	 * @param pFontMappingPath
	 *            Path to the font map file.
	 */
	public void setFontMappingPath( String pFontMappingPath )
	{
		// Stored only; it reaches an image when setFontMappingPath(Snowbnd) is called.
		mFontMappingPath = pFontMappingPath;
	}
	
	public boolean convertWordToPDF()
	{
		return bConvertWordToPDF;
	}
	
	/**
	 * Whether Word documents should be converted to PDF.
	 * 
	 * @param bConvert
	 *            Convert Word to PDF
	 */
	public void setConvertWordtoPDF( boolean bConvert )
	{
		bConvertWordToPDF = bConvert;
	}
	
	public int getVectorDocumentBitDepth()
	{
		return mVectorDocumentBitDepth;
	}
	
	/**
	 * Sets the bit depth used for vector documents whose format has no specific render properties. The default is 1.
	 * 
	 * @param pVectorDocumentBitDepth
	 *            The bit depth.
	 */
	public void setVectorDocumentBitDepth( int pVectorDocumentBitDepth )
	{
		// Used only for formats that getConfiguredBitDepth does not list.
		mVectorDocumentBitDepth = pVectorDocumentBitDepth;
	}
	
	public int getVectorDocumentDPI()
	{
		return mVectorDocumentDPI;
	}
	
	/**
	 * Sets the DPI used for vector documents whose format has no specific render properties.
	 * 
	 * @param pVectorDocumentDPI
	 *            Default is 300.
	 */
	public void setVectorDocumentDPI( int pVectorDocumentDPI )
	{
		// Used only for formats that getConfiguredDPI does not list.
		mVectorDocumentDPI = pVectorDocumentDPI;
	}
	
	public int getPDFConversionFormat()
	{
		return mPDFConversionFormat;
	}
	
	/**
	 * Sets the image format used when converting a PDF to a raster format.
	 * 
	 * @param pPDFConversionFormat
	 *            The output format when converting a PDF to raster image data.
	 */
	public void setPDFConversionFormat( int pPDFConversionFormat )
	{
		mPDFConversionFormat = pPDFConversionFormat;
	}
	
	public String getOverlayPath()
	{
		return mOverlayPath;
	}
	
	/**
	 * Sets the path to the overlay file or folder. If no path is set, no overlay path is passed to Quanelix.
	 * 
	 * @param pOverlayPath
	 *            Overlay path.
	 */
	public void setOverlayPath( String pOverlayPath )
	{
		// Stored only; it reaches an image when setOverlayPath(Snowbnd) is called, and null skips
		// it.
		mOverlayPath = pOverlayPath;
	}
	
	public String getOverLayParams()
	{
		return mOverLayParams;
	}
	
	/**
	 * This sets specific overlay parameters.
	 * 
	 * @param pOverLayParams
	 *            The overlay parameters.
	 */
	public void setOverLayParams( String pOverLayParams )
	{
		// Sent by setOverlayPath(Snowbnd) even when no overlay path is set; null skips it.
		mOverLayParams = pOverLayParams;
	}
	
	public boolean supportsRedactions()
	{
		return mSupportRedactions;
	}
	
	/**
	 * Sets whether redactions are supported.
	 * 
	 * @param pSupportRedactions
	 *            If true then redactions are enabled in the system.
	 */
	public void setSupportRedactions( boolean pSupportRedactions )
	{
		mSupportRedactions = pSupportRedactions;
	}
	
	public boolean isMultipageVectorPDF()
	{
		return mMultipageVectorPDF;
	}
	
	/**
	 * Sets whether multipage vector documents are handled as multipage PDF.
	 * 
	 * @param pMultipageVectorPDF
	 *            The flag value.
	 */
	public void setMultipageVectorPDF( boolean pMultipageVectorPDF )
	{
		mMultipageVectorPDF = pMultipageVectorPDF;
	}
	
	public boolean isExtractTiffJpeg()
	{
		return mExtractTiffJpeg;
	}
	
	/**
	 * Tells the toolkit to translate the compressed JPEG within the TIFF as compressed JPEG in native PDF.
	 * 
	 * @param pExtractTiffJpeg
	 *            The flag value.
	 */
	public void setExtractTiffJpeg( boolean pExtractTiffJpeg )
	{
		mExtractTiffJpeg = pExtractTiffJpeg;
	}
	
	public boolean isExtractTiff()
	{
		return mExtractTiff;
	}
	
	/**
	 * Sets whether TIFF data is extracted.
	 * 
	 * @param pExtractTiff
	 *            The flag value.
	 */
	public void setExtractTiff( boolean pExtractTiff )
	{
		this.mExtractTiff = pExtractTiff;
	}
	
	public boolean isExtractJpeg()
	{
		return mExtractJpeg;
	}
	
	/**
	 * Sets whether JPEG data is extracted.
	 * 
	 * @param pExtractJpeg
	 *            The flag value.
	 */
	public void setExtractJpeg( boolean pExtractJpeg )
	{
		this.mExtractJpeg = pExtractJpeg;
	}
	
	public boolean isVectorPDF()
	{
		return mVectorPDF;
	}
	
	/**
	 * Sets whether documents are handled as vector PDF.
	 * 
	 * @param pVectorPDF
	 *            The flag value.
	 */
	public void setVectorPDF( boolean pVectorPDF )
	{
		mVectorPDF = pVectorPDF;
	}
	
	/**
	 * This returns the raw flag; isScalingConfigured(int) also applies the vector rule.
	 */
	public boolean isScalingConfigured()
	{
		return mScalingConfigured;
	}
	
	/**
	 * Sets whether scaling is configured.
	 * 
	 * @param pScalingConfigured
	 *            If false, no scaling is configured.
	 */
	public void setScalingConfigured( boolean pScalingConfigured )
	{
		// When false, isScalingConfigured(int) returns false for every image type.
		this.mScalingConfigured = pScalingConfigured;
	}
	
	public int getThumbBytesize()
	{
		return mThumbBytesize;
	}
	
	/**
	 * Sets the thumbnail byte size. The default value is 6000 bytes.
	 * 
	 * @param pThumbBytesize
	 *            The thumbnail byte size.
	 */
	public void setThumbBytesize( int pThumbBytesize )
	{
		this.mThumbBytesize = pThumbBytesize;
	}
	
	public long getContentCacheCapacity()
	{
		return mContentCacheCapacity;
	}
	
	/**
	 * Set the capacity of the content cache.
	 * 
	 * @param pContentCacheCapacity
	 *            The cache capacity.
	 */
	public void setContentCacheCapacity( long pContentCacheCapacity )
	{
		this.mContentCacheCapacity = pContentCacheCapacity;
	}
	
	public int getJpegViewQuality()
	{
		return mJpegViewQuality;
	}
	
	/**
	 * Sets the quality for JPEGs returned by a view request.
	 * 
	 * @param jpegViewQuality
	 *            The default is -1 (use the default quality).
	 */
	public void setJpegViewQuality( int jpegViewQuality )
	{
		mJpegViewQuality = jpegViewQuality;
	}
	
	public int getThumbnailDPI()
	{
		return mThumbnailDPI;
	}
	
	/**
	 * Sets the DPI for thumbnails.
	 * 
	 * @param pThumbnailDPI
	 *            Default is 60.
	 */
	public void setThumbnailDPI( int pThumbnailDPI )
	{
		this.mThumbnailDPI = pThumbnailDPI;
	}
	
	public int getThumbnailBitDepth()
	{
		return mThumbnailBitDepth;
	}
	
	/**
	 * This controls the bit depth of returned thumbnails.
	 * 
	 * @param pThumbnailBitDepth
	 *            Default is 24-bit. Can be 1 for smaller thumbnail images.
	 */
	public void setThumbnailBitDepth( int pThumbnailBitDepth )
	{
		this.mThumbnailBitDepth = pThumbnailBitDepth;
	}
	
	public String getCacheKeyValue()
	{
		return mCacheKeyValue;
	}
	
	/**
	 * Set the key value used for caching.
	 * 
	 * @param cacheKeyValue
	 *            The cache key value.
	 */
	public void setCacheKeyValue( String cacheKeyValue )
	{
		this.mCacheKeyValue = cacheKeyValue;
	}
	
	/**
	 * Get render properties for docx documents.
	 * 
	 * @return Render properties for docx documents.
	 */
	public FormatRenderProperties getDocxRenderingProperties()
	{
		// Null until set; a DOCX document then makes getConfiguredBitDepth and
		// getTransmissionFormat throw.
		return docxRenderingProperties;
	}
	
	/**
	 * Set properties for rendering docx documents.
	 * 
	 * @param docxRenderingProperties
	 *            Render properties for docx documents.
	 */
	public void setDocxRenderingProperties( FormatRenderProperties docxRenderingProperties )
	{
		this.docxRenderingProperties = docxRenderingProperties;
	}
	
	/**
	 * Get render properties for pdf documents.
	 * 
	 * @return Render properties for pdf documents.
	 */
	public FormatRenderProperties getPdfRenderingProperties()
	{
		// Null until set; a PDF document (format 59) then makes the format-based lookups throw.
		return pdfRenderingProperties;
	}
	
	/**
	 * Get render properties for html documents.
	 * 
	 * @return Render properties for html documents.
	 */
	public FormatRenderProperties getHtmlRenderingProperties()
	{
		return htmlRenderingProperties;
	}
	
	/**
	 * Set properties for rendering pdf documents.
	 * 
	 * @param pdfRenderingProperties
	 *            Render properties for pdf documents.
	 */
	public void setPdfRenderingProperties( FormatRenderProperties pdfRenderingProperties )
	{
		this.pdfRenderingProperties = pdfRenderingProperties;
	}
	
	/**
	 * Set properties for rendering html documents.
	 * 
	 * @param htmlRenderingProperties
	 *            Render properties for html documents.
	 */
	public void setHtmlRenderingProperties( FormatRenderProperties htmlRenderingProperties )
	{
		this.htmlRenderingProperties = htmlRenderingProperties;
	}
	
	/**
	 * Get render properties for xls documents.
	 * 
	 * @return Render properties for xls documents.
	 */
	public FormatRenderProperties getXlsRenderingProperties()
	{
		return xlsRenderingProperties;
	}
	
	/**
	 * Set properties for rendering xls documents.
	 * 
	 * @param xlsRenderingProperties
	 *            Render properties for xls documents.
	 */
	public void setXlsRenderingProperties( FormatRenderProperties xlsRenderingProperties )
	{
		this.xlsRenderingProperties = xlsRenderingProperties;
	}
	
	/**
	 * Get render properties for xlsx documents.
	 * 
	 * @return Render properties for xlsx documents.
	 */
	public FormatRenderProperties getXlsxRenderingProperties()
	{
		return xlsxRenderingProperties;
	}
	
	/**
	 * Set properties for rendering xlsx documents.
	 * 
	 * @param xlsxRenderingProperties
	 *            Render properties for xlsx documents.
	 */
	public void setXlsxRenderingProperties( FormatRenderProperties xlsxRenderingProperties )
	{
		this.xlsxRenderingProperties = xlsxRenderingProperties;
	}
	
	/**
	 * Get render properties for ppt documents.
	 * 
	 * @return Render properties for ppt documents.
	 */
	public FormatRenderProperties getPptRenderingProperties()
	{
		return pptRenderingProperties;
	}
	
	/**
	 * Set properties for rendering ppt documents.
	 * 
	 * @param pptRenderingProperties
	 *            Render properties for ppt documents.
	 */
	public void setPptRenderingProperties( FormatRenderProperties pptRenderingProperties )
	{
		this.pptRenderingProperties = pptRenderingProperties;
	}
	
	/**
	 * Get render properties for doc documents.
	 * 
	 * @return Render properties for doc documents.
	 */
	public FormatRenderProperties getWordRenderingProperties()
	{
		return wordRenderingProperties;
	}
	
	/**
	 * Set properties for rendering doc documents.
	 * 
	 * @param wordRenderingProperties
	 *            Render properties for doc documents.
	 */
	public void setWordRenderingProperties( FormatRenderProperties wordRenderingProperties )
	{
		this.wordRenderingProperties = wordRenderingProperties;
	}
	
	/**
	 * Get render properties for pcl documents.
	 * 
	 * @return Render properties for pcl documents.
	 */
	public FormatRenderProperties getPclRenderingProperties()
	{
		return pclRenderingProperties;
	}
	
	/**
	 * Set properties for rendering pcl documents.
	 * 
	 * @param pclRenderingProperties
	 *            Render properties for pcl documents.
	 */
	public void setPclRenderingProperties( FormatRenderProperties pclRenderingProperties )
	{
		this.pclRenderingProperties = pclRenderingProperties;
	}
	
	/**
	 * Get render properties for modca documents.
	 * 
	 * @return Render properties for modca documents.
	 */
	public FormatRenderProperties getModcaRenderingProperties()
	{
		return modcaRenderingProperties;
	}
	
	/**
	 * Set properties for rendering modca documents.
	 * 
	 * @param modcaRenderingProperties
	 *            Render properties for modca documents.
	 */
	public void setModcaRenderingProperties( FormatRenderProperties modcaRenderingProperties )
	{
		this.modcaRenderingProperties = modcaRenderingProperties;
	}
	
	/**
	 * Get render properties for ioca documents.
	 * 
	 * @return Render properties for ioca documents.
	 */
	public FormatRenderProperties getIocaRenderingProperties()
	{
		return iocaRenderingProperties;
	}
	
	/**
	 * Set properties for rendering ioca documents.
	 * 
	 * @param iocaRenderingProperties
	 *            Render properties for ioca documents.
	 */
	public void setIocaRenderingProperties( FormatRenderProperties iocaRenderingProperties )
	{
		this.iocaRenderingProperties = iocaRenderingProperties;
	}
	
	/**
	 * Return the bit depth configured for a specified format.
	 * 
	 * @param format
	 *            Quanelix format id i.e. 24,49,57,76,93 etc.
	 * @return The configured bit depth of the format.
	 */
	public int getConfiguredBitDepth( int format )
	{
		// Each listed format needs its render properties set before this call, or it throws
		// NullPointerException. Example: format 76 reads the PCL properties; format 55 returns
		// mVectorDocumentBitDepth, which is 1 unless changed.
		switch( format )
		{
			case 24: // IOCA
				return iocaRenderingProperties.getBitDepth();
			case 49: // MODCA
				return modcaRenderingProperties.getBitDepth();
			case 57: // PCL
			// 76 falls through to 57, so both formats share the PCL properties.
			case 76:
				return pclRenderingProperties.getBitDepth();
			case 59: // PDF
				return pdfRenderingProperties.getBitDepth();
			case 82: // HTML
				return htmlRenderingProperties.getBitDepth();
			case 84: // XLS
				return xlsRenderingProperties.getBitDepth();
			case 86: // DOC
				return wordRenderingProperties.getBitDepth();
			case 93: // DOCX
				return docxRenderingProperties.getBitDepth();
			case 95: // XLSX
				return xlsxRenderingProperties.getBitDepth();
			default:
				// Any format not listed, raster formats included, gets the single vector document
				// bit depth.
				return mVectorDocumentBitDepth;
		}
	}
	
	/**
	 * Return the configured DPI for the passed format.
	 * 
	 * @param format
	 *            Quanelix format id i.e. 24,49,57,76,93 etc.
	 * 
	 * @return The configured DPI value.
	 */
	public int getConfiguredDPI( int format )
	{
		// As with bit depth, a listed format with unset render properties throws
		// NullPointerException. Example: format 59 returns the PDF properties' DPI; format 55
		// returns mVectorDocumentDPI, 300 unless changed.
		switch( format )
		{
			case 24: // IOCA
				return iocaRenderingProperties.getDpi();
			case 49: // MODCA
				return modcaRenderingProperties.getDpi();
			case 57: // PCL
			case 76:
				// 57 and 76 share the PCL DPI.
				return pclRenderingProperties.getDpi();
			case 59: // PDF
				return pdfRenderingProperties.getDpi();
			case 82: // HTML
				return htmlRenderingProperties.getDpi();
			case 84: // XLS
				return xlsRenderingProperties.getDpi();
			case 86: // DOC
				return wordRenderingProperties.getDpi();
			case 93: // DOCX
				return docxRenderingProperties.getDpi();
			case 95: // XLSX
				return xlsxRenderingProperties.getDpi();
			default:
				// Any unlisted format falls back to the vector document DPI.
				return mVectorDocumentDPI;
		}
	}
	
	/**
	 * Returns the format used to transmit the image from the server to the client. Formats with configured render
	 * properties use their render format; otherwise the format is chosen from the image's bit depth and type.
	 * 
	 * @param image
	 *            The image; only used for formats without configured render properties.
	 * @param idata
	 *            Class to retrieve data from.
	 * @return Format used for transfer from the server to the client.
	 */
	public int getTransmissionFormat( Snowbnd image, ImageData idata )
	{
		int retVal;
		// The choice goes by idata's image type, not by the image; the image is read only in the
		// default branch. Each listed type needs its render properties set first, or this throws
		// NullPointerException.
		switch( idata.getImageType() )
		{
			case 24: // IOCA
				// A listed type always gets its render properties' format, even at 1 bit per
				// pixel; the bit-depth test below never applies to these types.
				retVal = iocaRenderingProperties.getRenderFormat();
				break;
			case 49: // MODCA
				retVal = modcaRenderingProperties.getRenderFormat();
				break;
			case 57: // PCL
			case 76:
				retVal = pclRenderingProperties.getRenderFormat();
				break;
			case 59: // PDF
				retVal = pdfRenderingProperties.getRenderFormat();
				break;
			case 82: // HTML
				retVal = htmlRenderingProperties.getRenderFormat();
				break;
			case 84: // XLS
				retVal = xlsRenderingProperties.getRenderFormat();
				break;
			case 86: // DOC
				retVal = wordRenderingProperties.getRenderFormat();
				break;
			case 93: // DOCX
				retVal = docxRenderingProperties.getRenderFormat();
				break;
			case 95: // XLSX
				retVal = xlsxRenderingProperties.getRenderFormat();
				break;
			default:
				// A 1-bit image takes format 10 before any type test, so the type checks that
				// follow only decide for images deeper than 1 bit.
				if( image.getBitsPerPixel() == 1 )
				{
					retVal = 10;
				}
				else if( idata.getImageType() == 59 )
				{
					retVal = mPDFConversionFormat;
				}
				else if( idata.getImageType() == 55 )
				{
					// Type 55 deeper than 1 bit is sent as format 9.
					retVal = 9;
				}
				else
				{
					// Every other unlisted type deeper than 1 bit is sent as format 13.
					retVal = 13;
				}
				break;
		}
		return retVal;
	}
	
	/**
	 * Tells whether scaling applies to the given image type. If mScalingConfigured is false, no scaling applies. If
	 * mApplyPixelLimitToVector is set to false, then scaling does not apply to vector formats.
	 * 
	 * @param imageType
	 *            Format ID of the image.
	 * @return true if scaling applies to the image type, false if it does not.
	 */
	public boolean isScalingConfigured( int imageType )
	{
		// Scaling is off for every type while this flag is false, whatever
		// mApplyPixelLimitToVector holds.
		if( !mScalingConfigured )
		{
			return false;
		}
		// Vector types scale only when mApplyPixelLimitToVector is true. Example: scaling
		// configured, flag false, a vector type gives false and a raster type gives true.
		return !FormatHash.getInstance().isVectorFormat( imageType ) || mApplyPixelLimitToVector;
	}
	
	/**
	 * Used to set overlay path on Quanelix if the user has specified one.
	 * 
	 * @param image
	 *            The Quanelix image to configure.
	 */
	public void setOverlayPath( Snowbnd image )
	{
		// If not set, won't actually do anything.
		if( mOverlayPath != null )
		{
			// Path and parameters are applied independently, so parameters are still sent when no
			// path is set.
			image.IMGLOW_set_overlay_path( mOverlayPath );
		}
		// A null value leaves the image as it is rather than clearing anything on it.
		if( mOverLayParams != null )
		{
			image.IMGLOW_set_overlay_parameters( mOverLayParams );
		}
	}
	
	/**
	 * Used to set fontmap path on Quanelix if the user has specified one.
	 * 
	 * @param image
	 *            The Quanelix image to configure.
	 */
	public void setFontMappingPath( Snowbnd image )
	{
		// A null path leaves the image as it is; nothing is sent.
		if( mFontMappingPath != null )
		{
			image.IMGLOW_set_fontmap_path( mFontMappingPath );
		}
	}
	
	public String getFormatNotSupportedTemplate()
	{
		return mFormatNotSupportedTemplate;
	}
	
	/**
	 * Sets the template used to report a format that is not supported.
	 * 
	 * @param pFormatNotSupportedTemplate
	 *            The template of the error message.
	 */
	public void setFormatNotSupportedTemplate( String pFormatNotSupportedTemplate )
	{
		// This class only stores the template; the placeholders are not replaced here.
		this.mFormatNotSupportedTemplate = pFormatNotSupportedTemplate;
	}
	
	/**
	 * Output format for exported annotations.
	 * 
	 * @param pAnnotationOutputFormat
	 *            The format constant of the annotation output format.
	 */
	public void setAnnotationFormat( int pAnnotationOutputFormat )
	{
		mAnnotationOutputFormat = pAnnotationOutputFormat;
	}
	
	/**
	 * Get the output format for exported annotations.
	 * 
	 * @return The format constant of the configured annotation output.
	 */
	public int getAnnotationOutputFormat()
	{
		// Returns 0 unless setAnnotationFormat has been called.
		return mAnnotationOutputFormat;
	}
	
	/**
	 * Indicate whether to split image layers by page or not.
	 * 
	 * @param pFlag
	 *            Flag indicator whether to split or not.
	 */
	public void setSplitLayersByPage( boolean pFlag )
	{
		mIsSplitLayersByPage = pFlag;
	}
	
	/**
	 * Get the value of the flag used to indicate layer splitting by pages.
	 * 
	 * @return True if Layers should be split by page false if not.
	 */
	public boolean isSplitLayersByPage()
	{
		// False unless setSplitLayersByPage has been called.
		return mIsSplitLayersByPage;
	}
}
