/*
 * Serves document pages, thumbnails, search results, annotation layers and client settings to a
 * viewer by pairing a content handler broker with the Snowbnd imaging library. getDocumentBytes
 * fetches document bytes from the handler and keeps them in a per-servlet cache keyed by the
 * components in gCacheKeyVector; getImageData and the thumbnail, search and conversion methods all
 * fetch through it. Page rendering tries two tiff extraction paths, then a passthrough for file
 * type 59, then raw single-page sending, and finally a full decode; any need to burn redactions or
 * named layers forces the full decode. Annotation layer models come from one of three handler
 * styles and record per-page presence, which drives redaction merging, layer burning and the
 * removal of search hits that fall under redactions. Processors register by servlet name in a
 * static table, and the static caches, size estimates and cache-key components are shared by every
 * instance in the JVM.
 */
package com.quanelix.clientcontentserver;

import Snow.ANN_GRAPHIC_STRUCT;
import Snow.ErrorCodes;
import Snow.Format;
import Snow.FormatHash;
import Snow.IMG_RECT;
import Snow.PageCounter;
import Snow.SANN_RECT;
import Snow.SNBD_SEARCH_RESULT;
import Snow.Snowbnd;

import com.quanelix.common.transport.DocumentInfo;
import com.quanelix.common.transport.PermissionLevels;
import com.quanelix.common.utils.AsciiAttributes;
import com.quanelix.common.utils.ClientServerIO;
import com.quanelix.common.utils.ImageUtils;
import com.quanelix.common.utils.LRUHashtable;
import com.quanelix.common.utils.Logger;
import com.quanelix.snapserv.servlet.AnnotationLayer;
import com.quanelix.snapserv.servlet.ContentElement;
import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.ActualAnnotationData;
import com.quanelix.snapserv.transport.ContentServerRetrievalInterface;
import com.quanelix.snapserv.transport.ImageData;
import com.quanelix.snapserv.transport.MultipageSearchResult;
import com.quanelix.snapserv.transport.SearchHit;
import com.quanelix.snapserv.transport.ThumbnailError;
import com.quanelix.snapserv.transport.ThumbnailKey;
import com.quanelix.snapserv.transport.ThumbnailRequest;
import com.quanelix.snapserv.transport.ThumbnailResponse;
import com.quanelix.snapserv.transport.UsersAndGroups;
import com.quanelix.snapserv.transport.pagedata.AnnotationLayerModelData;
import com.quanelix.snapserv.transport.pagedata.AnnotationPresence;
import com.quanelix.snapserv.transport.pagedata.FlexSnapSISnowAnn;
import com.quanelix.snapserv.transport.pagedata.LocalFilePageData;
import com.quanelix.snapserv.transport.pagedata.PermissionsEntities;
import com.quanelix.snapserv.transport.pagedata.SnowAnnAnnotationPresence;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * One instance exists per servlet name. It holds a RetrievalProcessorConfig and a content handler
 * broker, and its constructor must have run before getRetrievalProcessor or getServerSnowAnn can
 * find it.
 */
public class VirtualViewerRetrievalProcessor implements ContentServerRetrievalInterface {
	public static final int DEFAULT_TIFF_BYTE_SIZE = 40000;
	public static final int DEFAULT_JPEG_BYTE_SIZE = 600000;
	/**
	 * Starting size of the buffer that convertToFormat hands to the first IMG_save_bitmap call
	 * when no earlier bytes exist.
	 */
	public static final int DEFAULT_BYTE_SIZE = 40000;
	/**
	 * Document ids that begin with this prefix at index 0 get no annotation layers.
	 * getAnnotationLayerModels, both name-based builders and getAnnotationDotNet each check for
	 * it.
	 */
	protected static final String VIRTUAL_DOCUMENT_PREFIX = "VirtualDocument:";
	/**
	 * Maps a servlet name to its DocumentContentHashtable of cached DocumentIdAndContent entries.
	 * getDocumentBytes creates it lazily, and updateCache relies on that having happened first.
	 */
	private static Hashtable gCacheHash;
	/**
	 * Per-format size estimate indexed by format code, so a transmission format code must be below
	 * 102. Entries start at 0, and saveFileForSend raises an entry to 110 percent of any larger
	 * save it sees.
	 */
	public static int[] gEstimatedSizes = new int[102];
	private static Logger gLogger = Logger.getInstance();
	/**
	 * Pixel-count ceiling (width times height) above which getPageImage asks the library to
	 * decompress at a reduced size; it stays 0 until assigned.
	 */
	public static long gMaxImageSize = 0;
	/**
	 * These component names are matched ignoring case in generateCacheKey; any other configured
	 * name is written with an empty value.
	 */
	private static final String CACHE_KEY_COMPONENT_DOCUMENTID = "documentId";
	private static final String CACHE_KEY_COMPONENT_CLIENTINSTANCEID = "clientInstanceId";
	/**
	 * Ordered cache-key component names parsed from the configuration. The field is static, so the
	 * most recently constructed processor's setting applies to every instance and to the static
	 * generateCacheKey.
	 */
	private static java.util.Vector gCacheKeyVector;
	/**
	 * Registry from servlet name to processor, filled by the constructor and read by
	 * getRetrievalProcessor.
	 */
	private static Hashtable gContentProcessorHash;
	/**
	 * Turns on the timing logs written by timeStamp and timeStampDecompress; it is off by default.
	 */
	public static boolean gTimeStamp = false;
	private RetrievalProcessorConfig mConfig;
	/**
	 * Key into gCacheHash and gContentProcessorHash. It is also passed to getServerSnowAnn so that
	 * the static lookup finds this instance again.
	 */
	String mServletName = "";
	private ContentHandlerBrokerInterface mContentHandler;
	/**
	 * LRUHashtable of raw annotation layer bytes keyed by getAnnotationCacheKey and filled by
	 * getAnnotationModelViaAllAnnotations. It is created on first use with a capacity of 50.
	 */
	private static LRUHashtable gLocalAnnotationCache;
	/**
	 * Adds the processor under its servlet name and creates the registry on first use. A second
	 * processor registered under the same name replaces the first.
	 */
	@SuppressWarnings("unchecked")

	private static void registerRetrievalProcessor(String name,
			VirtualViewerRetrievalProcessor processor) {
		if (gContentProcessorHash == null)
			gContentProcessorHash = new Hashtable();

		gContentProcessorHash.put(name, processor);
	}

	/**
	 * Comes straight from the config. getImageData and the thumbnail methods pass the same flag to
	 * decide whether redaction layers are loaded at all.
	 */
	public boolean supportsRedactions() {
		return mConfig.supportsRedactions();
	}

	/**
	 * Loads the class Snow.itext by reflection and builds it through its first public constructor
	 * with no arguments. Any failure (absent class, constructor mismatch, failed cast) is logged
	 * and yields null, and callers then keep their earlier page count.
	 */
	private PageCounter getItextPageCounter() {
		try {
			Class itextFilterClass = Class.forName("Snow.itext");
			@SuppressWarnings("unchecked")
			PageCounter retVal = (PageCounter) itextFilterClass
					.getConstructors()[0].newInstance();
			return retVal;
		} catch (Exception e) {
			gLogger.printStackTrace(e);
			return null;
		}
	}

	/**
	 * Looks the processor up by servlet name. If the name is unknown but exactly one processor is
	 * registered, that one is returned. With two or more processors and no match, it logs a
	 * Throwable for its stack trace and returns null; before any registration it also returns
	 * null.
	 */
	public static VirtualViewerRetrievalProcessor getRetrievalProcessor(
			String servletName) {
		if (gContentProcessorHash == null)
			return null;

		VirtualViewerRetrievalProcessor retVal = (VirtualViewerRetrievalProcessor) gContentProcessorHash
				.get(servletName);
		if (retVal == null) {
			Collection cValues = gContentProcessorHash.values();
			if (cValues.size() == 1) {
				System.out
						.println("Returning the only contentHandler in this JVM");
				retVal = (VirtualViewerRetrievalProcessor) cValues.iterator()
						.next();
			} else {
				gLogger.printStackTrace(new Throwable(
						"No VirtualViewerRetrievalProcessor defined for servlet: "
								+ servletName));
			}

		}

		return retVal;
	}

	public ContentHandlerBrokerInterface getContentHandler() {
		return this.mContentHandler;
	}

	public void setContentHandler(BasicContentHandlerBroker contentHandler) {
		this.mContentHandler = contentHandler;
	}

	/**
	 * Registers itself before storing the config, publishes the config under the same servlet
	 * name, and rebuilds the shared cache-key components from the config's cache key value.
	 */
	public VirtualViewerRetrievalProcessor(String servletName,
			RetrievalProcessorConfig rpConfig) {
		this.mServletName = servletName;
		registerRetrievalProcessor(servletName, this);
		this.mContentHandler = rpConfig.getContentHandler();
		ContentServerConfigHash.addRetrievalConfig(servletName, rpConfig);

		this.mConfig = rpConfig;
		initCacheKeyVector(rpConfig.getCacheKeyValue());
	}

	/**
	 * Searches pages firstPage through lastPage of the first content element and drops each hit
	 * that overlaps a redaction the caller may not see past. A lastPage of -1 means the last page:
	 * with 5 pages it becomes 4, so pages firstPage to 4 are searched. A document that cannot be
	 * fetched surfaces as the Page Not Found exception from getDocumentStruct.
	 */
	public MultipageSearchResult getMultipageSearchResult(String searchString,
			String documentId, String clientInstanceId, int firstPage,
			int lastPage, boolean caseSensitive, Object request)
			throws FlexSnapSIAPIException {
		Snowbnd reqSnowbnd = new Snowbnd();
		gLogger.log(Logger.FINEST, "searchDocument: " + searchString + " on Document "
				+ documentId);
		DocumentIdAndContent documentStruct = getDocumentStruct(
				clientInstanceId, documentId, request);
		DataInputStream imageInputStream = documentStruct
				.getDataInputStream(0);
		int sourceFormat = reqSnowbnd
				.IMGLOW_get_filetype(imageInputStream);

		// The dpi is computed once and used for every page's word lookup; the input settings below
		// repeat the same config lookup.
		int dpi = this.mConfig.getConfiguredDPI(sourceFormat);
		reqSnowbnd.IMGLOW_set_document_input(this.mConfig.getConfiguredDPI(sourceFormat),
				this.mConfig.getConfiguredBitDepth(sourceFormat), sourceFormat);
		// File type 38 is given the configured AsciiAttributes before page counting and text
		// lookup; populateImageData has the same block.
		if (sourceFormat == 38) {
			AsciiAttributes asciiAttr = this.mConfig.getAsciiAttributes();
			reqSnowbnd.IMGLOW_set_ascii_attributes(asciiAttr.XDpi,
					asciiAttr.YDpi, asciiAttr.leftMargin,
					asciiAttr.rightMargin, asciiAttr.topMargin,
					asciiAttr.bottomMargin, asciiAttr.tabStop,
					asciiAttr.pageWidth, asciiAttr.pageHeight,
					asciiAttr.pointSize, asciiAttr.charsPerLine,
					asciiAttr.linesPerPage, asciiAttr.weight,
					asciiAttr.italic, asciiAttr.typeFace,
					asciiAttr.lineSpacing, asciiAttr.charSpacing);
		}
		int pageCount = reqSnowbnd.IMGLOW_get_pages(imageInputStream);
		if (lastPage == -1)
			lastPage = pageCount - 1;

		gLogger.log(Logger.FINEST, "pageCount: " + pageCount);
		MultipageSearchResult multiResult = new MultipageSearchResult(
				searchString);
		for (int pageIndex = firstPage; pageIndex < lastPage + 1; pageIndex++) {
			gLogger.log(Logger.FINEST, "pageIndex: " + pageIndex);
			SNBD_SEARCH_RESULT[] pageArray = SearchRoutines.getWordLocations(
					reqSnowbnd, documentId, searchString, caseSensitive,
					pageIndex, imageInputStream, dpi, sourceFormat);
			// Layer models are built only for pages that returned hits, and they are rebuilt for
			// each such page. They are sized to the whole document so annPresenceArray can be
			// indexed by pageIndex.
			if (pageArray != null) {
				AnnotationLayerModelData[] models = getAnnotationLayerModels(
						documentId, clientInstanceId, pageCount,
						request);

				for (int resultIndex = 0; resultIndex < pageArray.length; resultIndex++) {
					SearchHit hit = new SearchHit(pageArray[resultIndex],
							pageIndex);
					gLogger.log(Logger.FINEST, "Search hit on pageIndex=" + pageIndex);
					boolean redactedHit = false;

					for (int layerIndex = 0; layerIndex < models.length; layerIndex++) {
						// A layer hides hits only when it is a redaction, its permission level is
						// below PERM_VIEW, and its presence entry says this page carries an
						// annotation.
						if ((models[layerIndex].isRedaction())
								&& (models[layerIndex].getPermissionLevel() < BasicContentHandlerInterface.PERM_VIEW.intValue())
								&& (models[layerIndex].annPresenceArray[pageIndex]
										.pageHasAnnotation())) {
							FlexSnapSISnowAnn ann = getSinglePageAnnotation(
									clientInstanceId, documentId,
									models[layerIndex].getAnnotationId(),
									pageIndex, request);
							// ann is null when the fetch throws or the page's layer parses to no
							// graphic objects; this layer then removes no hit.
							if (ann != null) {
								ANN_GRAPHIC_STRUCT fcs = ann.ann_fcs;
								// Walks the graphic objects through fcs.next and stops at the
								// first one whose rectangle meets any rectangle of the hit.
								// Example: a box with left 100, right 200, top 50, bottom 80 and a
								// word with left 190, right 240, top 60, bottom 70 overlap, so the
								// hit is marked redacted.
								while (!redactedHit) {
									SANN_RECT rcTemp = fcs.rc;
									// Copies the annotation's SANN_RECT into an IMG_RECT so that
									// rectangleIntersection compares values of the same type.
									IMG_RECT rc1 = new IMG_RECT();
									rc1.left = rcTemp.left;
									rc1.right = rcTemp.right;
									rc1.top = rcTemp.top;
									rc1.bottom = rcTemp.bottom;
									SNBD_SEARCH_RESULT res = hit.getResult();
									for (int x = 0; x < res.rc.length; x++) {
										IMG_RECT rc2 = res.rc[x];
										if (rectangleIntersection(rc1, rc2)) {
											redactedHit = true;
											break;
										}

									}

									if (fcs.next == null)
										break;
									fcs = fcs.next;
								}

							}

						}

					}

					// Hits under a redaction are logged and left out. All other hits are added in
					// page order, then in result order.
					if (!redactedHit)
						multiResult.addHit(hit);
					else {
						gLogger.log("Omitting redacted search hit: " + hit
								+ " for page " + pageIndex);
					}
				}
			}

		}

		return multiResult;
	}

	/**
	 * Fetches the document, fills in display name, object id and metadata, and then lets
	 * populateImageData choose how the page bytes are produced. A null fetch result yields null
	 * rather than an exception. Redaction merging is requested whenever the config supports
	 * redactions.
	 */
	public ImageData getImageData(String documentId, String clientInstanceId,
			int dpi, int bitDepth, int pageIndex, String[] burnLayers,
			boolean[] burnTypes, boolean forceReload, Object request)
			throws FlexSnapSIAPIException {
		ImageData idata = new ImageData();
		gLogger.log(Logger.FINEST, "getImage: " + documentId + ", page index="
				+ pageIndex);

		DocumentIdAndContent documentStruct = getDocumentBytes(
				clientInstanceId, documentId, request);
		if (documentStruct == null) {
			return null;
		}

		idata.setDocumentName(documentStruct.getDisplayName());
		idata.setObjectId(documentStruct.getDocumentId());
		idata.setMetadata(documentStruct.getMetadata());

		populateImageData(documentStruct.getDocumentId(),
				documentStruct.getDisplayName(), documentStruct, idata,
				pageIndex, clientInstanceId, dpi, bitDepth, request,
				burnLayers, burnTypes, this.mConfig.supportsRedactions());

		return idata;
	}

	/**
	 * Converts the whole stream with output code 59, the code that getFullDocumentWithFormat uses
	 * for "pdf". The converted bytes replace the cached entry and a fresh stream over them is
	 * returned, so later requests under the same key get the converted bytes when caching is
	 * allowed.
	 */
	private DataInputStream getConvertedInputStream(String clientInstanceId,
			DataInputStream origStream, String documentId, String displayName,
			Object request) throws FlexSnapSIAPIException {
		long before = System.currentTimeMillis();
		Snowbnd snow = new Snowbnd();
		ByteArrayOutputStream pdfOutputStream = new ByteArrayOutputStream();
		snow.IMG_convert_document(origStream, pdfOutputStream, 59);

		byte[] pdfBytes = pdfOutputStream.toByteArray();

		updateCache(clientInstanceId, documentId, displayName, pdfBytes,
				request);
		DataInputStream retVal = new DataInputStream(
				new java.io.ByteArrayInputStream(pdfBytes));

		long after = System.currentTimeMillis();
		long duration = after - before;
		timeStamp("getConvertedInputStream()", duration);

		return retVal;
	}

	/**
	 * Replaces the cached entry under this request's cache key with the given bytes and carries
	 * over the old entry's metadata if one existed. The put happens only for non-null bytes, a
	 * nonzero cache capacity, a non-null id and the handler's consent; otherwise the cache is left
	 * as it was.
	 */
	private void updateCache(String clientInstanceId, String documentId,
			String displayName, byte[] updatedBytes, Object request)
			throws FlexSnapSIAPIException {
		DocumentContentHashtable contentHash = (DocumentContentHashtable) gCacheHash
				.get(this.mServletName);
		String cacheKey = generateCacheKey(documentId, clientInstanceId,
				request);

		ContentElement contentElement = new ByteArrayContentElement(
				updatedBytes);
		Hashtable existingMetadata = null;
		DocumentIdAndContent existingCacheEntry = (DocumentIdAndContent) contentHash
				.get(cacheKey);
		if (existingCacheEntry != null) {
			existingMetadata = existingCacheEntry.getMetadata();
		}

		DocumentIdAndContent content = new DocumentIdAndContent(
				contentElement, documentId, displayName, this.mConfig,
				existingMetadata);
		if ((updatedBytes != null)
				&& (this.mConfig.getContentCacheCapacity() != 0)
				&& (documentId != null)
				&& (cacheIsAllowedByContentHandler(clientInstanceId, documentId,
						BasicContentHandlerInput.VALUE_CACHE_ACTION_PUT)))
			contentHash.put(cacheKey, content);
	}

	/**
	 * Fills idata with one page by trying cheaper paths before a full decode: handleTiffJPEG, tiff
	 * page extraction, the type-59 passthrough, raw single-page sending, and finally getPageImage
	 * with saveFileForSend. Each cheaper path is skipped once redactions or burn layers must be
	 * drawn, because only the decoded bitmap has layers merged into it. passedInPageIndex counts
	 * pages across the document; translatedPageIndex counts them inside the content element.
	 */
	private void populateImageData(String documentId, String displayName,
			DocumentIdAndContent documentStruct, ImageData idata,
			int passedInPageIndex, String clientInstanceId, int dpi,
			int bitDepth, Object request, String[] burnLayers,
			boolean[] burnTypes, boolean pMergeRedactions)
			throws FlexSnapSIAPIException {
		boolean requestHandled = false;
		Snowbnd snowImage = new Snowbnd();
		this.mConfig.setOverlayPath(snowImage);
		this.mConfig.setFontMappingPath(snowImage);

		// Library stack printing follows the logger: it is on at level CONFIG and below.
		if (gLogger.getLevel() <= Logger.CONFIG) {
			snowImage.PrintStack = true;
		} else {
			snowImage.PrintStack = false;
		}
		DataInputStream imageInputStream = documentStruct
				.getDocumentStreamForPageIndex(passedInPageIndex);
		File imageFile = documentStruct
				.getFileForPageIndex(passedInPageIndex);
		int translatedPageIndex = documentStruct
				.translatePageIndexWithinElement(passedInPageIndex);

		// -38 is kept when there is neither a stream nor a file. Like any negative type, it ends
		// in the format-not-supported exception below.
		int filetype = -38;
		if (imageInputStream != null) {
			filetype = snowImage.IMGLOW_get_filetype(imageInputStream);
		} else if (imageFile != null) {
			filetype = snowImage.IMGLOW_get_filetype(imageFile
					.getAbsolutePath());
		}

		// Type 86 goes through getConvertedInputStream only when that conversion is configured and
		// the content is a stream; file-backed content is read as it is.
		if ((filetype == 86)
				&& (this.mConfig.convertWordToPDF())
				&& (imageInputStream != null)) {
			imageInputStream = getConvertedInputStream(clientInstanceId,
					imageInputStream, documentId, displayName, request);
		}

		// parseErrorTemplate fills the configured template with the library's message for the
		// negative code, the document id and the client instance id.
		if (filetype < 0) {
			String template = this.mConfig.getFormatNotSupportedTemplate();
			String errorMessage = ErrorCodes.getErrorMessage(filetype);
			String exceptionText = parseErrorTemplate(template, errorMessage,
					documentId, clientInstanceId);
			throw new FlexSnapSIAPIException(exceptionText);
		}

		snowImage.IMGLOW_set_document_input(this.mConfig.getConfiguredDPI(filetype),
				this.mConfig.getConfiguredBitDepth(filetype), filetype);
		if (filetype == 38) {
			AsciiAttributes asciiAttr = this.mConfig.getAsciiAttributes();
			snowImage.IMGLOW_set_ascii_attributes(asciiAttr.XDpi,
					asciiAttr.YDpi, asciiAttr.leftMargin,
					asciiAttr.rightMargin, asciiAttr.topMargin,
					asciiAttr.bottomMargin, asciiAttr.tabStop,
					asciiAttr.pageWidth, asciiAttr.pageHeight,
					asciiAttr.pointSize, asciiAttr.charsPerLine,
					asciiAttr.linesPerPage, asciiAttr.weight,
					asciiAttr.italic, asciiAttr.typeFace,
					asciiAttr.lineSpacing, asciiAttr.charSpacing);
		}

		int totalPages = documentStruct.getPageCount();
		// When the content reports fewer than one page for type 59, the reflective page counter is
		// tried. If the counter is absent or the content is file-backed, the reported count stays.
		if ((filetype == 59) && (totalPages < 1)) {
			PageCounter itextPageCounter = getItextPageCounter();
			if ((itextPageCounter != null) && (imageInputStream != null)) {
				totalPages = itextPageCounter.count_pages(imageInputStream);
			}
		}

		idata.setTotalPages(totalPages);

		AnnotationLayerModelData[] annModel = null;

		// Models are loaded only when redactions are supported. Otherwise annModel stays null, and
		// the && below keeps it away from annModelHasRedactions.
		if (pMergeRedactions) {
			annModel = getAnnotationLayerModels(documentId, clientInstanceId,
					totalPages, request);
		}

		// True only if some layer is a redaction with a permission level of exactly
		// PERM_REDACTION, so a document without such a layer still takes the cheaper paths.
		boolean mergeRedactions = (pMergeRedactions)
				&& (annModelHasRedactions(annModel));

		Format format = FormatHash.getInstance().getFormat(filetype);
		if ((format != null) && (format.isTiff()) && (this.mConfig.isExtractTiffJpeg())
				&& (!needToBurnRedactions(mergeRedactions, burnLayers))) {
			// Tag 259 is read for this page from the stream or the file into length. Only a value
			// of 6 with stream input sends the page to handleTiffJPEG.
			int[] length = new int[2];
			if (imageInputStream != null) {
				snowImage.IMGLOW_get_tiff_tag(259, 10, length,
						imageInputStream, null, translatedPageIndex);
			} else if (imageFile != null) {
				snowImage.IMGLOW_get_tiff_tag(259, 10, length,
						imageFile.getAbsolutePath(), null,
						translatedPageIndex);
			}
			if ((length[0] == 6) && (imageInputStream != null))
				requestHandled = handleTiffJPEG(snowImage, imageInputStream,
						idata, translatedPageIndex, totalPages);
		}
		// Reached when the previous path was not taken or returned false. A status of zero or more
		// counts as handled; a library exception is logged and the request falls through to
		// decoding.
		if ((!requestHandled) && (format != null) && (format.isTiff())
				&& (this.mConfig.isExtractTiff())
				&& (!needToBurnRedactions(mergeRedactions, burnLayers))) {
			try {
				int stat = -38;
				if (imageInputStream != null) {
					stat = handleTiffExtract(snowImage, imageInputStream,
							idata, translatedPageIndex, filetype, totalPages);
				} else if (imageFile != null) {
					stat = handleTiffExtract(snowImage, imageFile, idata,
							translatedPageIndex, filetype, totalPages);
				}
				requestHandled = stat > -1;
			} catch (Exception e) {
				gLogger.log("Had the following problem with extracting a tiff, will try to decompress instead.");

				gLogger.printStackTrace(e);
			}
		}

		// For type 59 with vector output configured, handleVectorPDF may send the page's own
		// bytes. If it declines, the stream is reset so the decoder below does not start where
		// extraction stopped.
		if ((!requestHandled) && (filetype == 59)
				&& (this.mConfig.isVectorPDF())
				&& (!needToBurnRedactions(mergeRedactions, burnLayers))) {
			if (imageInputStream != null) {
				requestHandled = handleVectorPDF(snowImage, imageInputStream,
						idata, translatedPageIndex, totalPages);
			}

			if ((!requestHandled) && (imageInputStream != null))
				try {
					imageInputStream.reset();
				} catch (IOException e) {
					throw new FlexSnapSIAPIException(
							"IOException on InputStream.reset()");
				}
		}

		if (!requestHandled) {
			// Single-page documents in the formats chosen by sendRawSinglePageImageForFormat are
			// sent as their original bytes with no decoding. Everything else is decoded,
			// optionally merged with layers, and re-encoded.
			if ((totalPages == 1) && (sendRawSinglePageImageForFormat(filetype))
					&& (!needToBurnRedactions(mergeRedactions, burnLayers))) {
				if (imageInputStream != null)
					handleSinglePageDocument(snowImage, imageInputStream,
							idata, filetype);
				else if (imageFile != null) {
					handleSinglePageDocument(snowImage, imageFile, idata,
							filetype);
				}
			} else {
				snowImage = getPageImage(clientInstanceId, documentId,
						request, imageInputStream, imageFile,
						translatedPageIndex, passedInPageIndex, snowImage, idata, bitDepth,
						dpi, mergeRedactions, annModel, totalPages,
						filetype, burnLayers, burnTypes);

				if (snowImage == null) {
					gLogger.log(Logger.SEVERE, "Problem with Image. Sending Error");
					throw new FlexSnapSIAPIException("Problem With Image");
				}

				// A 16-bit image of type 55 is window-levelled and promoted to 8 bits before
				// saving; the thumbnail path does the same.
				if ((filetype == 55)
						&& (snowImage.getBitsPerPixel() == 16)) {
					snowImage.IMG_window_level(0, 0, 1);
					snowImage.IMG_promote_8();
				}

				idata.setDataObject(saveFileForSend(snowImage, idata));
			}
		}
	}

	/**
	 * Substitutes %errorMessage, %documentId and %clientInstanceId in the template. replaceAll
	 * treats its second argument as a replacement string, so a dollar sign or backslash inside a
	 * value is read as a group reference or an escape, not copied.
	 */
	private String parseErrorTemplate(String template, String errorMessage,
			String documentId, String clientInstanceId) {
		String retVal = template;

		retVal = retVal.replaceAll("%errorMessage", errorMessage);
		retVal = retVal.replaceAll("%documentId", documentId);
		retVal = retVal.replaceAll("%clientInstanceId", clientInstanceId);
		return retVal;
	}

	/**
	 * Copies the page data straight out of the stream, using the byte count from tag 279 and the
	 * offset from tag 513, and labels it type 13. A zero byte count returns false so that
	 * populateImageData falls back. The stream must sit at the file start for skipBytes(offset) to
	 * land on the data, and it is reset afterwards. The buffer is 100 bytes longer than the data
	 * and is sent whole.
	 */
	private static boolean handleTiffJPEG(Snowbnd simage,
			DataInputStream imageStream, ImageData idata, int pageIndex,
			int totalPages) {
		gLogger.log(Logger.FINEST, "handleTiffJpegCode");
		int[] length = new int[2];
		simage.IMGLOW_get_tiff_tag(279, 10, length, imageStream, null,
				pageIndex);
		int[] offset = new int[2];
		simage.IMGLOW_get_tiff_tag(513, 10, offset, imageStream, null,
				pageIndex);

		if (length[0] == 0) {
			gLogger.log(Logger.SEVERE, "Unable to directly extract JPG from "
					+ idata.getDocumentName());
			return false;
		}

		byte[] buff = new byte[length[0] + 100];
		// An IOException while skipping or reading is only logged; only a zero byte count makes
		// the method report failure.
		try {
			imageStream.skipBytes(offset[0]);
			imageStream.read(buff, 0, length[0]);
		} catch (IOException ioe) {
			gLogger.printStackTrace(ioe);
		}

		try {
			imageStream.reset();
			idata.setImageType(13);
			idata.setDataObject(buff);
			idata.setTotalPages(totalPages);

		} catch (Exception e) {
			gLogger.printStackTrace(e);
		}
		gLogger.log(Logger.FINEST, "handleTiffJpeg Success");
		return true;
	}

	/**
	 * Asks the library for the page as a separate image, stores it with the source type, and
	 * returns the library status. Callers treat zero or more as success. A negative status is
	 * logged, but the buffer is still placed in idata.
	 */
	private static int handleTiffExtract(Snowbnd simage,
			DataInputStream imageStream, ImageData idata, int pageIndex,
			int format, int totalPages) throws FlexSnapSIAPIException {
		// mark(0) followed by reset() returns to the current position. A stream that cannot reset
		// turns into FlexSnapSIAPIException.
		imageStream.mark(0);
		try {
			imageStream.reset();
		} catch (IOException e) {
			throw new FlexSnapSIAPIException(
					"IOException on InputStream.reset()");
		}
		gLogger.log(Logger.FINEST, "Extracting a page from a tiff document.");
		int[] stat = new int[1];
		byte[] buff = simage.IMGLOW_extract_page(imageStream, pageIndex,
				stat);
		idata.setImageType(format);
		idata.setDataObject(buff);
		idata.setTotalPages(totalPages);

		if (stat[0] < 0) {
			gLogger.log(Logger.SEVERE, "Error extracting a page from tiff document: "
					+ ErrorCodes.getErrorMessage(stat[0]));
		}
		return stat[0];
	}

	/**
	 * Same as the stream overload, but the page is read by file path, with no mark or reset.
	 */
	private static int handleTiffExtract(Snowbnd simage,
			File imageFile, ImageData idata, int pageIndex, int format,
			int totalPages) throws FlexSnapSIAPIException {
		gLogger.log(Logger.FINEST, "Extracting a page from a tiff document.");
		int[] stat = new int[1];
		byte[] buff = simage.IMGLOW_extract_page(
				imageFile.getAbsolutePath(), pageIndex, stat);
		idata.setImageType(format);
		idata.setDataObject(buff);
		idata.setTotalPages(totalPages);

		if (stat[0] < 0) {
			gLogger.log(Logger.SEVERE, "Error extracting a page from tiff document: "
					+ ErrorCodes.getErrorMessage(stat[0]));
		}
		return stat[0];
	}

	/**
	 * Reads the rest of the stream as the page bytes, then resets the stream for later readers.
	 * Exceptions from the reset or the setters are only logged. totalPages is set to 1 because
	 * populateImageData only calls this for single-page documents.
	 */
	private static void handleSinglePageDocument(Snowbnd simage,
			DataInputStream imageStream, ImageData idata, int imageType) {
		gLogger.log(Logger.FINEST, "handleSinglePage for format "
				+ FormatHash.getInstance().getFormatName(imageType));

		byte[] buff = ClientServerIO.getBytes(imageStream);
		try {
			imageStream.reset();
			idata.setImageType(imageType);
			idata.setDataObject(buff);
			idata.setTotalPages(1);
		} catch (Exception e) {
			gLogger.printStackTrace(e);
		}
	}

	/**
	 * File-backed counterpart: the whole file becomes the page bytes, and any read failure is only
	 * logged.
	 */
	private static void handleSinglePageDocument(Snowbnd simage,
			File imageFile, ImageData idata, int imageType) {
		gLogger.log(Logger.FINEST, "handleSinglePage for format "
				+ FormatHash.getInstance().getFormatName(imageType));

		try {
			idata.setImageType(imageType);
			idata.setDataObject(ClientServerIO.getFileBytes(imageFile));
			idata.setTotalPages(1);
		} catch (Exception e) {
			gLogger.printStackTrace(e);
		}
	}

	/**
	 * A one-page document is sent as its full bytes. A longer document needs multipage vector
	 * output enabled, and then the single page is extracted through the library. A negative
	 * extraction status, a null buffer or any Throwable returns false, and populateImageData then
	 * decodes the page instead.
	 */
	private boolean handleVectorPDF(Snowbnd simage,
			DataInputStream imageStream, ImageData idata, int pageIndex,
			int totalPages) {
		gLogger.log(Logger.FINEST, "handleVectorPDF");
		if (totalPages == 1) {
			try {
				byte[] buff = ClientServerIO.getBytes(imageStream);
				imageStream.reset();
				idata.setImageType(59);
				idata.setDataObject(buff);
				idata.setTotalPages(1);
				return true;
			} catch (Exception e) {
				gLogger.printStackTrace(e);
				return false;
			}

		}

		if (!this.mConfig.isMultipageVectorPDF())
			return false;

		try {
			int[] stat = new int[1];
			byte[] buff = simage.IMGLOW_extract_page(imageStream,
					pageIndex, stat);
			if (stat[0] < 0) {
				gLogger.log(Logger.SEVERE, "Error from extract_page "
						+ ErrorCodes.getErrorMessage(stat[0]));
				gLogger.log(Logger.SEVERE,
						"Unable to perform multipage PDF extraction. The server will decompress a page from the file.");

				return false;
			}

			if (buff != null) {
				idata.setImageType(59);
				idata.setDataObject(buff);

				// A negative page count is recounted with the reflective counter. If it is still
				// negative, the exception thrown here is caught by the Throwable handler below, so
				// the method returns false instead of throwing.
				if (totalPages < 0) {
					PageCounter itextPageCounter = getItextPageCounter();
					if (itextPageCounter != null) {
						totalPages = itextPageCounter
								.count_pages(imageStream);
					}
					if (totalPages < 0) {
						FlexSnapSIAPIException fse = new FlexSnapSIAPIException(
								ErrorCodes.getErrorMessage(totalPages));
						throw fse;
					}
				}
				idata.setTotalPages(totalPages);
				return true;
			}

			gLogger.log(Logger.SEVERE,
					"Extracted page buffer is null. Unable to extract a pdf");
		} catch (Throwable e) {
			gLogger.log(Logger.SEVERE,
					"Unable to perform multipage PDF extraction. The server will decompress a page from the file.");

			gLogger.printStackTrace(e);
			return false;
		}

		return false;
	}

	/**
	 * Decodes one page into simage, shrinking large raster pages, turning decode errors into
	 * exceptions, and then drawing redaction and burn layers. pageIndex addresses the page inside
	 * the content element for decoding, while documentPageIndex addresses it in the layer models.
	 * It returns simage on success; each failure ends in FlexSnapSIAPIException.
	 */
	private Snowbnd getPageImage(String clientInstanceId,
			String documentKey, Object request,
			DataInputStream imageStream, File imageFile, int pageIndex,
			int documentPageIndex, Snowbnd simage, ImageData idata, int bitDepth, int dpi,
			boolean mergeRedactions, AnnotationLayerModelData[] annModel,
			int totalPages, int sourceFormat, String[] burnLayers,
			boolean[] burnTypes) throws FlexSnapSIAPIException {
		int scaleWidth = 0;
		int scaleHeight = 0;

		this.mConfig.setOverlayPath(simage);
		this.mConfig.setFontMappingPath(simage);

		if (sourceFormat < 0) {
			gLogger.log(Logger.SEVERE, "Image Format for " + imageStream + " : "
					+ ErrorCodes.getErrorMessage(sourceFormat));

			FlexSnapSIAPIException fse = new FlexSnapSIAPIException(
					ErrorCodes.getErrorMessage(sourceFormat)
							+ " document Id=" + documentKey
							+ ", clientInstnceId=" + clientInstanceId);
			throw fse;
		}

		idata.setImageType(sourceFormat);
		gLogger.log(Logger.FINEST, "Format of Image is "
				+ FormatHash.getInstance().getFormatName(sourceFormat)
				+ " (" + sourceFormat + ")");

		Format format = FormatHash.getInstance().getFormat(sourceFormat);

		// Vector formats render at the requested dpi and bit depth; 0 for either means the
		// configured value for the format.
		if ((format != null) && (format.isVectorFormat())) {
			if (bitDepth == 0) {
				bitDepth = this.mConfig.getConfiguredBitDepth(sourceFormat);
			}
			if (dpi == 0) {
				dpi = this.mConfig.getConfiguredDPI(sourceFormat);
			}
			simage.IMGLOW_set_document_input(dpi, bitDepth, sourceFormat);

			gLogger.log(Logger.FINEST, "Decompressing vector format, "
					+ format.getFormatName() + ", at " + dpi + " dpi and "
					+ bitDepth + "-bit color.");
		}

		// Reading the file info gives the page's full dimensions. decompsize is then cleared to 0
		// by 0 and set again only if scaling is needed.
		if (this.mConfig.isScalingConfigured(sourceFormat)) {
			if (imageStream != null) {
				simage.IMGLOW_get_fileinfo(imageStream, pageIndex);
			} else if (imageFile != null) {
				simage.IMGLOW_get_fileinfo(imageFile.getAbsolutePath(),
						pageIndex);
			}
			scaleWidth = simage.getWidth();
			scaleHeight = simage.getHeight();
			int width = simage.getWidth();
			int height = simage.getHeight();
			simage.IMGLOW_set_decompsize(0, 0);
			gLogger.log(Logger.FINEST, "Image dimensions: " + width + " x " + height);

			// Only images deeper than 1 bit are scaled. The ratio grows by 1 until the divided
			// area fits: 4000 by 3000 with a ceiling of 5,000,000 tries ratio 2, which gives 2000
			// by 1500, or 3,000,000 pixels, so decompsize becomes 2000 by 1500.
			if (width * height > gMaxImageSize) {
				if (simage.getBitsPerPixel() > 1) {
					gLogger.log(Logger.FINEST, "scaling necessary");

					int scalingRatio = 1;
					scaleWidth = width;
					scaleHeight = height;
					while (scaleWidth * scaleHeight > gMaxImageSize) {
						scalingRatio++;
						scaleWidth = width / scalingRatio;
						scaleHeight = height / scalingRatio;
					}
					simage.IMGLOW_set_decompsize(scaleWidth, scaleHeight);
				}
			}

		}

		long preCall = System.currentTimeMillis();
		int result = -38;

		if (imageStream != null) {
			result = simage.IMG_decompress_bitmap(imageStream, pageIndex);
		} else if (imageFile != null) {
			result = simage.IMG_decompress_bitmap(
					imageFile.getAbsolutePath(), pageIndex);
		}

		// Codes -44 and -11 end the request at once, and the -11 message also names the page
		// index. Both throws happen before the timing log.
		if ((result == -44)) {
			FlexSnapSIAPIException fse = new FlexSnapSIAPIException("Error : "
					+ ErrorCodes.getErrorMessage(result));
			throw fse;
		}

		if (result == -11) {
			FlexSnapSIAPIException fse = new FlexSnapSIAPIException("Error : "
					+ ErrorCodes.getErrorMessage(result) + " pageIndex: "
					+ pageIndex);
			throw fse;
		}

		long postCall = System.currentTimeMillis();
		long duration = postCall - preCall;
		timeStampDecompress(documentKey, pageIndex, duration);

		// Type 93 failures get their own message. Type 59 failures are retried by extracting the
		// page into its own buffer and decoding page 0 of that buffer with decompsize cleared.
		if ((result < 0) && (sourceFormat == 93)) {
			FlexSnapSIAPIException fse = new FlexSnapSIAPIException(
					"Error processing DOCX (Word 2007+) image. Possibly a plug-in issue. document Id="
							+ documentKey);
			throw fse;
		}

		if ((result < 0) && (sourceFormat == 59)) {
			int[] stat = new int[1];
			byte[] buff = null;
			if (imageStream != null) {
				buff = simage.IMGLOW_extract_page(imageStream, pageIndex,
						stat);
			} else if (imageFile != null) {
				buff = simage.IMGLOW_extract_page(imageFile.getAbsolutePath(),
						pageIndex, stat);
			}
			DataInputStream extractedStream = new DataInputStream(
					new java.io.ByteArrayInputStream(buff));
			simage.IMGLOW_set_decompsize(0, 0);
			result = simage.IMG_decompress_bitmap(extractedStream, 0);
			gLogger.log(Logger.INFO, "result: " + result);
			if (result < 0) {
				FlexSnapSIAPIException fse = new FlexSnapSIAPIException(
						ErrorCodes.getErrorMessage(result)
								+ " document Id=" + documentKey);
				throw fse;
			}

		}

		// Any other negative result becomes an exception carrying the library's message.
		if (result < 0) {
			FlexSnapSIAPIException fse = new FlexSnapSIAPIException(
					ErrorCodes.getErrorMessage(result) + " document Id="
							+ documentKey);

			throw fse;
		}

		// Redactions are merged before any requested burn layers, each with a freshly built model.
		// Burn layers are therefore drawn after redactions. Layers are kept by document-wide page
		// index, while pageIndex is the page within its content element.
		if (mergeRedactions) {
			AnnotationLayerModelData[] model = getAnnotationLayerModels(
					documentKey, clientInstanceId, totalPages, request);

			mergeRedactionLayers(simage, documentKey, clientInstanceId,
					documentPageIndex, request, model);
		}

		if ((burnLayers != null) && (burnLayers.length > 0)) {
			AnnotationLayerModelData[] model = getAnnotationLayerModels(
					documentKey, clientInstanceId, totalPages, request);
			mergeBurnLayers(simage, documentKey, clientInstanceId, documentPageIndex,
					burnLayers, burnTypes, request, model);
		}
		return simage;
	}

	/**
	 * Logs the document id and returns -38, the value this class also starts from for an
	 * undetermined file type.
	 */
	private int logException(Exception e, String documentId) {
		gLogger.log(Logger.SEVERE, "e.getMessage thrown in decompress_bitmap. Document Id: "
				+ documentId);

		return -38;
	}

	/**
	 * Encodes the decoded image in the configured transmission format and trims the output to the
	 * size the library reports in stat[0]. A positive orientation is undone first: 90 degrees
	 * gives IMG_rotate_bitmap(27000). The estimate passed to IMG_save_bitmap grows when a save
	 * exceeds it: an estimate of 40000 and a 50000-byte save set it to 55000 for the next call.
	 */
	private byte[] saveFileForSend(Snowbnd image, ImageData idata) {
		byte[] tmp = null;
		byte[] real_save = null;

		int saveFormat = this.mConfig.getTransmissionFormat(image, idata);
		gLogger.log(Logger.FINEST, "Transmission format type is "
				+ FormatHash.getInstance().getFormatName(saveFormat));
		int[] stat = new int[1];

		int degrees = image.IMGLOW_get_image_orientation();
		if (degrees > 0) {
			Logger.getInstance().log(Logger.INFO,
					"This image has an orientation of " + degrees
							+ " degrees. The server will rotate this image before sending it to the client");

			image.IMG_rotate_bitmap((360 - degrees) * 100);
		}

		long preCall = System.currentTimeMillis();
		tmp = image.IMG_save_bitmap(gEstimatedSizes[saveFormat],
				gEstimatedSizes[saveFormat], saveFormat, stat);
		long postCall = System.currentTimeMillis();
		long duration = postCall - preCall;
		timeStamp("IMG_save_bitmap", duration);

		int savesize = stat[0];
		real_save = ImageUtils.trimBytes(tmp, savesize);

		if (savesize > gEstimatedSizes[saveFormat])
			gEstimatedSizes[saveFormat] = (int) (savesize * 1.1D);
		return real_save;
	}

	/**
	 * Builds one thumbnail for a document-wide page index and stores it under that key's string
	 * with no display name. Fetch or thumbnail failures propagate, so the Snowbnd is finalized
	 * only on success.
	 */
	public ThumbnailResponse handleSingleThumbnailRequest(String documentId,
			int pageIndex, String clientInstanceId, int thumbnailSize,
			boolean extractedPageThumbnails, Object request)
			throws FlexSnapSIAPIException {
		ThumbnailResponse thumbnailResponse = new ThumbnailResponse();
		Snowbnd simage = getSnowbnd();
		DocumentIdAndContent documentStruct = getDocumentStruct(
				clientInstanceId, documentId, request);
		DataInputStream documentStream = documentStruct
				.getDocumentStreamForPageIndex(pageIndex);
		File documentFile = documentStruct.getFileForPageIndex(pageIndex);
		int translatedPageIndex = documentStruct
				.translatePageIndexWithinElement(pageIndex);
		byte[] thumbnailBytes = getThumbnailBytes(simage, documentId,
				clientInstanceId, documentStream, documentFile,
				translatedPageIndex, pageIndex, thumbnailSize, request,
				this.mConfig.supportsRedactions(), extractedPageThumbnails);

		ThumbnailKey thumbKey = new ThumbnailKey(documentId, pageIndex);
		thumbnailResponse.addThumbnail(thumbKey.getKeyString(), null,
				thumbnailBytes);
		simage.finalize();
		simage = null;
		return thumbnailResponse;
	}

	/**
	 * Builds thumbnails for every key in the request with one shared Snowbnd. If the fetch for a
	 * key fails, it is retried with the not-found id, which always throws, so the whole request
	 * ends. If the thumbnail step for a key fails, the error is logged and that key is answered
	 * with null bytes.
	 */
	public ThumbnailResponse processThumbnailRequest(
			ThumbnailRequest thumbnailRequest, int thumbnailSize,
			String clientInstanceId, boolean extractedPageThumbnails,
			Object request) throws FlexSnapSIAPIException {
		ThumbnailResponse thumbnailResponse = new ThumbnailResponse();
		Snowbnd simage = getSnowbnd();

		for (int requestIndex = 0; requestIndex < thumbnailRequest.size(); requestIndex++) {
			ThumbnailKey thumbKey = thumbnailRequest
					.getThumbnailKey(requestIndex);
			int pageIndex = thumbKey.getPageIndex();
			DocumentIdAndContent documentStruct = null;
			try {
				documentStruct = getDocumentBytes(clientInstanceId,
						thumbKey.getDocumentId(), request);
			} catch (Exception e) {
				documentStruct = getDocumentBytes(clientInstanceId,
						"QUANELIX_DOCUMENT_ID_PAGE_NOT_FOUND", request);
			}
			DataInputStream documentStream = documentStruct
					.getDocumentStreamForPageIndex(pageIndex);
			File documentFile = documentStruct.getFileForPageIndex(pageIndex);

			int translatedPageIndex = documentStruct
					.translatePageIndexWithinElement(pageIndex);
			byte[] thumbnailBytes = null;
			try {
				thumbnailBytes = getThumbnailBytes(simage,
						thumbKey.getDocumentId(), clientInstanceId,
						documentStream, documentFile, translatedPageIndex,
						pageIndex, thumbnailSize, request,
						this.mConfig.supportsRedactions(),
						extractedPageThumbnails);
			} catch (FlexSnapSIAPIException e) {
				gLogger.printStackMessage(e);
			}

			thumbnailResponse.addThumbnail(thumbKey.getKeyString(),
					documentStruct.getDisplayName(), thumbnailBytes);
		}

		simage.finalize();
		simage = null;
		return thumbnailResponse;
	}

	/**
	 * Returns encoded thumbnail bytes for one page; pageIndex is the page within the content
	 * element and documentPageIndex the same page across the document. Raster pages that are
	 * neither 1-bit nor 16-bit and carry no annotation are decoded straight to thumbnail size.
	 * Other pages are decoded at full size, redacted and then shrunk. Vector pages render at the
	 * thumbnail dpi and are shrunk once their rendered size is known.
	 */
	private byte[] getThumbnailBytes(Snowbnd simage, String documentId,
			String clientInstanceId, DataInputStream documentStream,
			File documentFile, int pageIndex, int documentPageIndex, int maxDimension,
			Object request, boolean supportRedactions,
			boolean extractedPageThumbnails) throws FlexSnapSIAPIException {
		int thumbnailDPI = this.mConfig.getThumbnailDPI();
		int thumbnailBitDepth = this.mConfig.getThumbnailBitDepth();

		int truesize = 0;
		byte[] tempBytes = null;
		int format = 13;
		int filetype = -38;
		if (documentStream != null) {
			filetype = simage.IMGLOW_get_filetype(documentStream);
		} else if (documentFile != null) {
			filetype = simage.IMGLOW_get_filetype(documentFile
					.getAbsolutePath());
		}

		// Type 95 takes its dpi from the Xlsx rendering properties and is always rendered at 1
		// bit.
		if (filetype == 95) {
			thumbnailDPI = this.mConfig.getXlsxRenderingProperties()
					.getDpi();
			thumbnailBitDepth = 1;
		}

		// When extracted page thumbnails are requested, a type-59 page is answered with the
		// library's extracted page bytes instead of a bitmap thumbnail. A negative status falls
		// through to the normal path.
		if ((filetype == 59) && (extractedPageThumbnails)) {
			int[] stat = new int[1];
			byte[] retval = null;
			if (documentStream != null) {
				retval = simage.IMGLOW_extract_page(documentStream,
						pageIndex, stat);
			} else if (documentFile != null) {
				retval = simage.IMGLOW_extract_page(
						documentFile.getAbsolutePath(), pageIndex, stat);
			}

			if (stat[0] >= 0) {
				return retval;
			}

		}

		this.mConfig.setOverlayPath(simage);
		this.mConfig.setFontMappingPath(simage);

		// Thumbnails always print library stack traces, unlike page rendering, which follows the
		// logger level.
		simage.PrintStack = true;
		int thumbWidth = 0;
		int thumbHeight = 0;

		Format fileFormat = FormatHash.getInstance().getFormat(filetype);
		boolean isVectorDocument = (fileFormat != null)
				&& (fileFormat.isVectorFormat());

		// Raster thumbnails are sized from the file info before decoding:
		// ImageUtils.getThumbnailSize fits the page into maxDimension using the page's own x and y
		// dpi.
		if (!isVectorDocument) {
			if (documentStream != null) {
				simage.IMGLOW_get_fileinfo(documentStream, pageIndex);
			} else if (documentFile != null) {
				simage.IMGLOW_get_fileinfo(
						documentFile.getAbsolutePath(), pageIndex);
			}
			int imageHeight = simage.getHeight();
			int imageWidth = simage.getWidth();

			int xDPI = simage.getXdpi();
			int yDPI = simage.getYdpi();

			Dimension thumbSize = ImageUtils.getThumbnailSize(maxDimension,
					imageWidth, imageHeight, xDPI, yDPI);

			thumbWidth = thumbSize.width;
			thumbHeight = thumbSize.height;
		}

		int result = 0;

		boolean hasAnnotationOnPage = false;

		AnnotationLayerModelData[] model = null;
		simage.IMGLOW_set_document_input(thumbnailDPI, thumbnailBitDepth,
				filetype);

		// Only with redaction support is the page checked for annotations. The model count adds
		// the pages that come before this element: an element of 3 pages holding document page 5
		// as its page 1 needs 3 + 5 - 1 = 7 entries, covering indexes 0 to 6.
		if (supportRedactions) {
			model = null;
			try {
				int totalPages = -38;
				if (documentStream != null) {
					totalPages = simage.IMGLOW_get_pages(documentStream);
				} else if (documentFile != null) {
					totalPages = simage.IMGLOW_get_pages(documentFile
							.getAbsolutePath());
				}
				// Layers are kept by document-wide page index. This content element's pages
				// follow the documentPageIndex - pageIndex pages of the elements before it.
				model = getAnnotationLayerModels(documentId, clientInstanceId,
						totalPages + documentPageIndex - pageIndex, request);
			} catch (Exception e) {
				// Any failure while counting pages or building models becomes one generic
				// exception.
				gLogger.log(Logger.SEVERE, "Failed to create Layer Models");
				throw new FlexSnapSIAPIException("Failed to create Layer Models");
			}

			if (model != null) {
				for (int layerIndex = 0; layerIndex < model.length; layerIndex++) {
					if (model[layerIndex].hasAnnotationOnPage(documentPageIndex)) {
						hasAnnotationOnPage = true;
						break;
					}
				}
			}
		}

		// The direct-to-size path needs a bit depth other than 1 or 16 and no annotation on the
		// page; for raster pages the depth comes from the file info read above.
		if ((simage.getBitsPerPixel() != 1)
				&& (simage.getBitsPerPixel() != 16)
				&& (!hasAnnotationOnPage)) {
			if (!isVectorDocument) {
				simage.IMGLOW_set_decompsize(thumbWidth, thumbHeight);
			}
			long preCall = System.currentTimeMillis();
			if (documentStream != null) {
				result = simage.IMG_decompress_bitmap(documentStream,
						pageIndex);
			} else if (documentFile != null) {
				result = simage.IMG_decompress_bitmap(
						documentFile.getAbsolutePath(), pageIndex);
			}
			// For type 59, a failed decode is retried on the extracted page with decompsize
			// cleared. A second failure returns ThumbnailError.getEmptyThumbData() instead of
			// throwing; other types throw.
			if (result < 0) {
				if (filetype == 59) {
					int[] stat = new int[1];
					byte[] buff = null;
					if (documentStream != null) {
						buff = simage.IMGLOW_extract_page(documentStream,
								pageIndex, stat);
					} else if (documentFile != null) {
						buff = simage.IMGLOW_extract_page(
								documentFile.getAbsolutePath(), pageIndex,
								stat);
					}
					DataInputStream extractedStream = new DataInputStream(
							new java.io.ByteArrayInputStream(buff));
					simage.IMGLOW_set_decompsize(0, 0);
					result = simage.IMG_decompress_bitmap(extractedStream,
							0);
					if (result < 0)
						return ThumbnailError.getEmptyThumbData();

				} else {
					FlexSnapSIAPIException fse = new FlexSnapSIAPIException(
							ErrorCodes.getErrorMessage(result));
					throw fse;
				}

			}

			long postCall = System.currentTimeMillis();
			long duration = postCall - preCall;
			timeStampDecompress(documentId, pageIndex, duration);
		} else {
			// decompsize is cleared to 0 by 0 before decoding, redactions are merged onto that
			// bitmap, and IMG_create_thumbnail then shrinks it. mergeRedactionLayers itself keeps
			// only PERM_REDACTION redaction layers.
			simage.IMGLOW_set_decompsize(0, 0);
			long preCall = System.currentTimeMillis();
			if (documentStream != null) {
				result = simage.IMG_decompress_bitmap(documentStream,
						pageIndex);
			} else if (documentFile != null) {
				result = simage.IMG_decompress_bitmap(
						documentFile.getAbsolutePath(), pageIndex);
			}
			long postCall = System.currentTimeMillis();
			long duration = postCall - preCall;
			timeStampDecompress(documentId, pageIndex, duration);
			if (hasAnnotationOnPage) {
				mergeRedactionLayers(simage, documentId, clientInstanceId,
						documentPageIndex, request, model);
			}

			if ((filetype == 55) && (simage.getBitsPerPixel() == 16)) {
				simage.IMG_window_level(0, 0, 1);
				simage.IMG_promote_8();
			}

			simage.IMG_create_thumbnail(thumbWidth, thumbHeight);
			simage.setYdpi(simage.getXdpi());
		}

		// Vector thumbnails are fitted after rendering, from the rendered width and height, with
		// thumbnailDPI used for both axes.
		if (isVectorDocument) {
			int imageWidth = simage.getWidth();
			int imageHeight = simage.getHeight();
			Dimension thumbSize = ImageUtils.getThumbnailSize(maxDimension,
					imageWidth, imageHeight, thumbnailDPI,
					thumbnailDPI);

			simage.IMG_create_thumbnail(thumbSize.width, thumbSize.height);
		}

		// A negative decode result here is only logged; rotation is applied only after a
		// successful decode.
		if (result < 0) {
			gLogger.log(Logger.SEVERE, "Decompressing thumbnail: "
					+ ErrorCodes.getErrorMessage(result) + " document Id="
					+ documentId + ", clientInstnceId=" + clientInstanceId);
		} else {
			int degrees = simage.IMGLOW_get_image_orientation();
			if (degrees > 0) {
				simage.IMG_rotate_bitmap((360 - degrees) * 100);
			}
		}

		if (simage.getBitsPerPixel() != 16)
			if (simage.getBitsPerPixel() == 1)
				format = 13;
			else
				format = 13;
		// The thumbnail is saved into a buffer of the configured thumbnail byte size, and only the
		// number of bytes the library reports is copied out.
		try {
			int[] sizeArray = new int[1];
			long preCall = System.currentTimeMillis();
			tempBytes = simage.IMG_save_bitmap(
					this.mConfig.getThumbBytesize(),
					this.mConfig.getThumbBytesize(), format, sizeArray);
			long postCall = System.currentTimeMillis();
			long duration = postCall - preCall;
			timeStamp("IMG_save_bitmap", duration);
			truesize = sizeArray[0];

		} catch (Exception e) {
			gLogger.printStackTrace(e);
		}
		byte[] finalBytes = new byte[truesize];
		System.arraycopy(tempBytes, 0, finalBytes, 0, truesize);
		return finalBytes;
	}

	/**
	 * Each call creates a new library instance; none is pooled or reused across requests.
	 */
	private static Snowbnd getSnowbnd() {
		return new Snowbnd();
	}

	/**
	 * Same as handleSingleThumbnailRequest, but it returns the raw bytes and does not finalize the
	 * Snowbnd.
	 */
	public byte[] getSingleThumbnailBytes(String documentId, int pageIndex,
			String clientInstanceId, int longDimension,
			boolean extractedPageThumbnails, Object request)
			throws FlexSnapSIAPIException {
		Snowbnd simage = getSnowbnd();
		DocumentIdAndContent documentStruct = getDocumentStruct(
				clientInstanceId, documentId, request);

		DataInputStream documentStream = documentStruct
				.getDocumentStreamForPageIndex(pageIndex);
		File documentFile = documentStruct.getFileForPageIndex(pageIndex);
		int translatedPageIndex = documentStruct
				.translatePageIndexWithinElement(pageIndex);
		byte[] thumbnailBytes = getThumbnailBytes(simage, documentId,
				clientInstanceId, documentStream, documentFile,
				translatedPageIndex, pageIndex, longDimension, request,
				this.mConfig.supportsRedactions(), extractedPageThumbnails);

		return thumbnailBytes;
	}

	/**
	 * Any exception from the first fetch leads to a second fetch with the not-found id, which
	 * getDocumentBytes always rejects, so each failure surfaces as the Page Not Found
	 * FlexSnapSIAPIException. A null result from the first fetch is returned as it is.
	 */
	private DocumentIdAndContent getDocumentStruct(String clientInstanceId,
			String documentId, Object request) throws FlexSnapSIAPIException {
		DocumentIdAndContent documentStruct = null;
		try {
			documentStruct = getDocumentBytes(clientInstanceId, documentId,
					request);
		} catch (Exception e) {
			documentStruct = getDocumentBytes(clientInstanceId,
					"QUANELIX_DOCUMENT_ID_PAGE_NOT_FOUND", request);
		}

		return documentStruct;
	}

	/**
	 * True when some layer is a redaction with a permission level of exactly PERM_REDACTION.
	 * mergeRedactionLayers uses the same test to choose which layers to draw.
	 */
	private boolean annModelHasRedactions(AnnotationLayerModelData[] annModel) {
		for (int i = 0; i < annModel.length; i++) {
			AnnotationLayerModelData m = annModel[i];
			if (m.isRedaction()) {
				if (m.getPermissionLevel() == BasicContentHandlerInterface.PERM_REDACTION.intValue())
					return true;
			}
		}
		return false;
	}

	/**
	 * Types 4, 12, 1 and 43 are always sent raw and type 13 only when raw extraction is
	 * configured; 55 and every other type are never sent raw.
	 */
	private boolean sendRawSinglePageImageForFormat(int fileType) {
		if ((fileType == 13) && (this.mConfig.isExtractJpeg())) {
			return true;
		}
		if (fileType == 55)
			return false;
		if (fileType == 4)
			return true;
		if (fileType == 12) {
			return true;
		}
		if (fileType == 1)
			return true;
		if (fileType == 43) {
			return true;
		}

		return false;
	}
	/**
	 * Returns the document's content from this servlet's cache when allowed, and otherwise from
	 * the content handler, caching the fresh result when allowed. The not-found id throws at once,
	 * which getDocumentStruct relies on. The handler's result may convert to null, and null is
	 * then returned.
	 */
	private DocumentIdAndContent getDocumentBytes(String clientInstanceId,
			String documentId, Object request) throws FlexSnapSIAPIException {
		if ((documentId != null)
				&& (documentId.equalsIgnoreCase("QUANELIX_DOCUMENT_ID_PAGE_NOT_FOUND"))) {
			throw new FlexSnapSIAPIException("Page Not Found");
		}

		DocumentIdAndContent content = null;

		if (gCacheHash == null) {
			gCacheHash = new Hashtable();
		}

		DocumentContentHashtable contentHash = (DocumentContentHashtable) gCacheHash
				.get(this.mServletName);

		if (contentHash == null) {
			contentHash = new DocumentContentHashtable(
					this.mConfig.getContentCacheCapacity());
			gCacheHash.put(this.mServletName, contentHash);
		}

		String cacheKey = generateCacheKey(documentId, clientInstanceId,
				request);
		// Reads need a capacity above 0, while puts below need only a nonzero capacity; both need
		// a non-null id and the handler's consent for that action.
		if ((this.mConfig.getContentCacheCapacity() > 0)
				&& (documentId != null)
				&& (cacheIsAllowedByContentHandler(clientInstanceId,
						documentId, BasicContentHandlerInput.VALUE_CACHE_ACTION_GET)))
			content = (DocumentIdAndContent) contentHash.get(cacheKey);

		// On a cache hit the handler is told through notifyCacheRetrieval, and the handler's
		// getDocumentContent is skipped.
		if (content != null) {
			notifyCacheRetrieval(clientInstanceId, documentId);
			return content;
		}

		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setClientInstanceId(clientInstanceId);
		input.setDocumentId(documentId);
		input.setHttpServletRequest(request);

		long preCall = System.currentTimeMillis();
		ContentHandlerBrokerInterface contentHandler = getContentHandler();
		ContentHandlerResult result = contentHandler
				.getDocumentContent(input);
		long postCall = System.currentTimeMillis();
		long duration = postCall - preCall;
		timeStamp("ContentHandler getDocumentContent()", duration);

		content = DocumentIdAndContent.createFromContentHandlerResult(
				documentId, result, this.mConfig);

		if ((content != null) && (this.mConfig.getContentCacheCapacity() != 0)
				&& (documentId != null)
				&& (cacheIsAllowedByContentHandler(clientInstanceId,
						documentId, BasicContentHandlerInput.VALUE_CACHE_ACTION_PUT)))
			contentHash.put(cacheKey, content);

		return content;
	}

	/**
	 * Sends the handler an event notification with KEY_EVENT set to the cache-retrieval value,
	 * naming the client and the document.
	 */
	private void notifyCacheRetrieval(String clientInstanceId,
			String documentId) throws FlexSnapSIAPIException {
		BasicContentHandlerInput handleInput = new BasicContentHandlerInput();
		handleInput.setClientInstanceId(clientInstanceId);
		handleInput.setDocumentId(documentId);
		handleInput.put("KEY_EVENT",
				"VALUE_EVENT_DOCUMENT_RETRIEVED_FROM_CACHE");
		this.mContentHandler.eventNotification(handleInput);
	}

	/**
	 * Without a cache validator every action is allowed. With one, the action, client id and
	 * document id go to validateCache, and only an explicit Boolean true under
	 * KEY_USE_OF_CACHE_ALLOWED allows the action; a missing value denies it.
	 */
	private boolean cacheIsAllowedByContentHandler(String clientInstanceId,
			String documentId, Object cacheAction) {
		if (this.mContentHandler.isCacheValidator()) {
			BasicContentHandlerInput input = new BasicContentHandlerInput();
			input.put(BasicContentHandlerInput.KEY_CACHE_ACTION, cacheAction);
			input.put(BasicContentHandlerInput.KEY_CLIENT_INSTANCE_ID, clientInstanceId);
			input.put(BasicContentHandlerInput.KEY_DOCUMENT_ID, documentId);

			ContentHandlerResult validationResult = this.mContentHandler
					.validateCache(input);
			Boolean validationValue = (Boolean) validationResult
					.get("KEY_USE_OF_CACHE_ALLOWED");
			if ((validationValue != null) && (validationValue.booleanValue())) {
				return true;
			}
			return false;
		}

		return true;
	}

	/**
	 * Converts each content element to "pdf" (code 59) or "tiff" (code 10), feeding each element's
	 * output into the next conversion. A single-element document already in the target format and
	 * without burn layers is returned unconverted. Any other format string returns each element's
	 * raw bytes in turn, so the last readable element's bytes come back. A null id gives null.
	 */
	public byte[] getFullDocumentWithFormat(String documentId,
			String clientInstanceId, String format, String[] burnLayers,
			Object request) throws FlexSnapSIAPIException {
		DataInputStream documentStream = null;
		byte[] convertedBytes = null;

		if (documentId != null) {
			DocumentIdAndContent documentStruct = getDocumentBytes(
					clientInstanceId, documentId, request);
			int numContentElements = documentStruct.getNumContentElements();
			boolean abortIfAlreadyInFormat = numContentElements < 2;
			for (int elementIndex = 0; elementIndex < numContentElements; elementIndex++) {
				documentStream = documentStruct.getDataInputStream(elementIndex);
				if (documentStream != null)
					try {
						if (format.equalsIgnoreCase("pdf")) {
							convertedBytes = convertToFormat(convertedBytes,
									documentStream, 59, documentId,
									clientInstanceId, request, burnLayers,
									abortIfAlreadyInFormat);
						} else if (format.equalsIgnoreCase("tiff")) {
							convertedBytes = convertToFormat(convertedBytes,
									documentStream, 10, documentId,
									clientInstanceId, request, burnLayers,
									abortIfAlreadyInFormat);
						} else {
							throw new SourceAlreadyinFormatException();
						}
					} catch (SourceAlreadyinFormatException saife) {
						gLogger.log("Source is already in the requested Format, so simply returning the requested document unconverted.");

						convertedBytes = documentStruct.getBytes(elementIndex);
					}

			}

		}

		return convertedBytes;
	}

	/**
	 * Joins each configured component as name=value, in order, with no separator. With components
	 * documentId,clientInstanceId, document A and client c1 give documentId=AclientInstanceId=c1;
	 * with no configuration the key is documentId=A. Unmatched names, including ones with stray
	 * spaces, add only name=. The request argument is not read.
	 */
	public static String generateCacheKey(String documentId,
			String clientInstanceId, Object request) {
		StringBuffer strbuf = new StringBuffer();
		for (int vectorIndex = 0; vectorIndex < gCacheKeyVector.size(); vectorIndex++) {
			String cacheComponent = (String) gCacheKeyVector.elementAt(vectorIndex);
			strbuf.append(cacheComponent);
			strbuf.append("=");
			if (cacheComponent.equalsIgnoreCase(CACHE_KEY_COMPONENT_DOCUMENTID)) {
				strbuf.append(documentId);
			} else if (cacheComponent
					.equalsIgnoreCase(CACHE_KEY_COMPONENT_CLIENTINSTANCEID)) {
				strbuf.append(clientInstanceId);
			}
		}

		return strbuf.toString();
	}

	/**
	 * Rebuilds the shared component list. A null configuration means documentId only; otherwise
	 * the value is split on commas without trimming.
	 */
	@SuppressWarnings("unused")
	private void initCacheKeyVector(String cacheKeyValue) {
		gCacheKeyVector = new java.util.Vector();
		if (cacheKeyValue == null) {
			gCacheKeyVector.add(CACHE_KEY_COMPONENT_DOCUMENTID);
		} else {
			String[] elements = cacheKeyValue.split(",");
			for (int index = 0; index < elements.length; index++)
				gCacheKeyVector.addElement(elements[index]);
		}
	}

	/**
	 * Removes each cached key that equals cacheKey, ignoring case, from the named servlet's table.
	 * An unknown servlet or a cache not yet created does nothing.
	 */
	public static void removeDocumentFromCache(String servletName,
			String cacheKey) {
		if (gCacheHash != null) {
			DocumentContentHashtable contentHash = (DocumentContentHashtable) gCacheHash
					.get(servletName);
			if (contentHash != null) {
				Enumeration keysEnum = contentHash.keys();
				while (keysEnum.hasMoreElements()) {
					String existingKey = (String) keysEnum.nextElement();
					if (existingKey.equalsIgnoreCase(cacheKey)) {
						gLogger.log(Logger.FINE,
								"Found a cache match: " + existingKey);
						contentHash.remove(existingKey);
					}
				}
			}
		}
	}

	/**
	 * Chooses where layer models come from: the all-annotations interface first, then per-page
	 * split layers if configured, then lookup by name. Ids starting with "VirtualDocument:" get
	 * an empty array. A failed all-annotations fetch is thrown.
	 */
	public AnnotationLayerModelData[] getAnnotationLayerModels(
			String documentKey, String clientInstanceId, int totalPages,
			Object request) throws FlexSnapSIAPIException {
		if (documentKey.indexOf(VIRTUAL_DOCUMENT_PREFIX) == 0) {
			gLogger.log(Logger.INFO,
					"Annotations not supported for Virtual Documents. Returning an empty AnnotationData[] array");

		} else {
			ContentHandlerBrokerInterface contentHandler = getContentHandler();
			// The handler's interface is checked first, so the split-layer setting matters only
			// when the handler is not an all-annotations handler.
			if (contentHandler.isAllAnnotationsInterface()) {
				return getAnnotationModelViaAllAnnotations(documentKey,
						clientInstanceId, totalPages, request,
						contentHandler);
			}
			if (this.mConfig.isSplitLayersByPage()) {
				return getAnnotationModelViaNamesSplit(documentKey,
						clientInstanceId, totalPages, request,
						contentHandler);
			}
			return getAnnotationModelViaNames(documentKey, clientInstanceId,
					totalPages, request, contentHandler);
		}

		return new AnnotationLayerModelData[0];
	}

	/**
	 * Builds one model per layer from a single all-annotations call and stores each layer's raw
	 * bytes in gLocalAnnotationCache. Layer order follows the Hashtable's enumeration. If building
	 * a model throws, the slot index does not advance, so unfilled slots are left null at the end
	 * of the array.
	 */
	private AnnotationLayerModelData[] getAnnotationModelViaAllAnnotations(
			String documentId, String clientInstanceId, int totalPages,
			Object request, ContentHandlerBrokerInterface contentHandler)
			throws FlexSnapSIAPIException {
		Logger.getInstance().log(Logger.FINEST,
				"getAnnotationModelViaallAnnotations");

		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setDocumentId(documentId);
		input.setClientInstanceId(clientInstanceId);
		input.setHttpServletRequest(request);

		ContentHandlerResult result = null;
		try {
			result = contentHandler.getAllAnnotationsForDocument(input);
		} catch (FlexSnapSIAPIException fsae) {
			gLogger.printStackTrace(fsae);
			// Handler failures are logged and rethrown to the caller unchanged.
			throw fsae;
		}
		Hashtable allAnnotationHash = (Hashtable) result
				.get("KEY_ALL_ANNOTATIONS_HASH");
		Enumeration hashkeys = allAnnotationHash.keys();
		int numAnnLayers = allAnnotationHash.size();
		AnnotationLayerModelData[] arrayAnnModels = new AnnotationLayerModelData[numAnnLayers];

		int layerIndex = 0;
		while (hashkeys.hasMoreElements()) {
			String annotationId = (String) hashkeys.nextElement();
			AnnotationLayer layer = (AnnotationLayer) allAnnotationHash
					.get(annotationId);
			Hashtable props = layer.getProperties();

			Boolean tmpRedactionFlag = (Boolean) props
					.get(AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG);
			Integer tmpPermissionLevel = (Integer) props
					.get(AnnotationLayer.PROPERTIES_KEY_PERMISSION_LEVEL);

			PermissionsEntities permissionsEntities = (PermissionsEntities) props
					.get(AnnotationLayer.PROPERTIES_KEY_PERMISSIONS_ENTITIES);

			// A missing redaction flag means false and a missing permission level means
			// PERM_DELETE; the other two builders use the same defaults.
			boolean redactionFlag = false;
			int permissionLevel = BasicContentHandlerInterface.PERM_DELETE;
			if (tmpRedactionFlag != null) {
				redactionFlag = tmpRedactionFlag.booleanValue();
			}
			if (tmpPermissionLevel != null) {
				permissionLevel = tmpPermissionLevel.intValue();
			}
			byte[] annBytes = layer.getData();
			createLocalAnnotationCache();
			String cacheKey = getAnnotationCacheKey(clientInstanceId,
					documentId, annotationId);
			gLocalAnnotationCache.put(cacheKey, annBytes);
			
			try {
				AnnotationLayerModelData annLayerModel = new AnnotationLayerModelData();
				annLayerModel.setAnnotationId(annotationId);
				// The session id and deletable flag come from the call result and are the same for
				// all layers. Date, owner and display name come from each layer's own properties,
				// and a created value that is not a Date is ignored.
				annLayerModel.setSessionId((String) result
						.get("KEY_ANNOTATION_SESSION_ID"));
				Object date = props.get("KEY_ANNOTATION_CREATED_DATE");
				if (date instanceof java.util.Date)
					annLayerModel.setCreatedDate((java.util.Date) date);
				annLayerModel.setOwner(
						(String) props.get("KEY_ANNOTATION_OWNER"));
				annLayerModel.setDisplayName(
						(String) props.get("KEY_ANNOTATION_DISPLAY_NAME"));

				Boolean deletable = (Boolean) result
						.get("KEY_ANNOTATION_DELETABLE");
				if (deletable != null) {
					annLayerModel.setDeletable(deletable.booleanValue());
				}
				annLayerModel.setRedaction(redactionFlag);
				annLayerModel.setPermissionsEntities(permissionsEntities);
				annLayerModel.setPermissionLevel(permissionLevel);
				AnnotationPresence[] annPresenceArray = new AnnotationPresence[totalPages];
				// Each page is parsed by page index from the layer's full bytes. readPageLayerAnn
				// returns null for a page without objects, and the presence wrapper receives that
				// null.
				for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
					FlexSnapSISnowAnn snowAnn = readPageLayerAnn(annBytes,
							pageIndex);
					annPresenceArray[pageIndex] = new SnowAnnAnnotationPresence(
							snowAnn);
				}

				annLayerModel.annPresenceArray = annPresenceArray;
				arrayAnnModels[layerIndex] = annLayerModel;
				layerIndex++;
			} catch (Exception e) {
				gLogger.printStackTrace(e);
			}
		}

		return arrayAnnModels;
	}

	/**
	 * Lists layer names from the handler, then builds a model for each from its properties and
	 * content. TIFF_TAG_LAYER is special: its pages come from a tag in the document's first
	 * content element, not from the handler. A failure while building a regular layer's model
	 * leaves its slot null.
	 */
	private AnnotationLayerModelData[] getAnnotationModelViaNames(
			String documentKey, String clientInstanceId, int totalPages,
			Object request, ContentHandlerBrokerInterface contentHandler)
			throws FlexSnapSIAPIException {
		String[] annotationIds = null;
		if (documentKey.indexOf(VIRTUAL_DOCUMENT_PREFIX) == 0) {
			gLogger.log(Logger.INFO,
					"Annotations not supported for Virtual Documents. Returning an empty AnnotationData[] array");

		} else {
			BasicContentHandlerInput input = new BasicContentHandlerInput();
			input.setClientInstanceId(clientInstanceId);
			input.setDocumentId(documentKey);
			input.setHttpServletRequest(request);

			long preCall = System.currentTimeMillis();
			ContentHandlerResult result = contentHandler
					.getAnnotationNames(input);
			long postCall = System.currentTimeMillis();
			long duration = postCall - preCall;
			timeStamp("ContentHandler getAnnotationNames()", duration);
			if (result != null)
				annotationIds = result.getAnnotationNames();
		}
		if (annotationIds == null) {
			annotationIds = new String[0];
		}
		for (int i = 0; i < annotationIds.length; i++) {
			gLogger.log(Logger.FINEST, "Annotation Layer[" + i + "] :"
					+ annotationIds[i]);
		}
		int layerCount = annotationIds.length;
		AnnotationLayerModelData[] arrayAnnModels = new AnnotationLayerModelData[layerCount];
		for (int layerIndex = 0; layerIndex < layerCount; layerIndex++) {
			String annotationId = annotationIds[layerIndex];
			if (annotationId.equals("TIFF_TAG_LAYER")) {
				AnnotationLayerModelData annLayerModel = new AnnotationLayerModelData();
				annLayerModel.setAnnotationId(annotationId);
				annLayerModel.setDeletable(false);
				annLayerModel.setPermissionLevel(PermissionLevels.PERM_PRINT);
				annLayerModel.setRedaction(false);

				AnnotationPresence[] annPresenceArray = new AnnotationPresence[totalPages];
				Snowbnd snow = new Snowbnd();
				DocumentIdAndContent documentStruct = getDocumentBytes(
						clientInstanceId, documentKey, request);

				for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
					// A new stream over the first element's bytes is opened for each page, so each
					// tag read starts at the file start. A negative status means no annotation on
					// that page; otherwise the 40000-byte buffer holds the tag data, which is read
					// as page 0.
					DataInputStream dis = new DataInputStream(
							new java.io.ByteArrayInputStream(
									documentStruct.getBytes(0)));

					int[] value = new int[1];
					byte[] buff = new byte[40000];
					int WANG_ANNOTATION_TAG_ID = 32932;
					int stat = snow.IMGLOW_get_tiff_tag(WANG_ANNOTATION_TAG_ID,
							40000, value, dis, buff, pageIndex);
					byte[] annBytes = null;
					if (stat < 0) {
						annBytes = null;
					} else
						annBytes = buff;

					FlexSnapSISnowAnn snowAnn = readPageLayerAnn(annBytes, 0);

					annPresenceArray[pageIndex] = new SnowAnnAnnotationPresence(
							snowAnn);
				}

				annLayerModel.annPresenceArray = annPresenceArray;
				arrayAnnModels[layerIndex] = annLayerModel;
			} else {
				BasicContentHandlerInput input = new BasicContentHandlerInput();
				input.setClientInstanceId(clientInstanceId);
				input.setDocumentId(documentKey);
				input.setAnnotationId(annotationId);
				input.setHttpServletRequest(request);

				Hashtable props = null;
				long preCall = System.currentTimeMillis();
				ContentHandlerResult propsResult = contentHandler
						.getAnnotationProperties(input);
				long postCall = System.currentTimeMillis();
				long duration = postCall - preCall;
				timeStamp("ContentHandler getAnnotationProperties()", duration);
				if (propsResult != null)
					props = propsResult.getAnnotationProperties();
				Boolean tmpRedactionFlag = (Boolean) props
						.get(AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG);
				Integer tmpPermissionLevel = (Integer) props
						.get(AnnotationLayer.PROPERTIES_KEY_PERMISSION_LEVEL);

				PermissionsEntities permissionsEntities = (PermissionsEntities) props
						.get(AnnotationLayer.PROPERTIES_KEY_PERMISSIONS_ENTITIES);

				boolean redactionFlag = false;
				int permissionLevel = BasicContentHandlerInterface.PERM_DELETE;
				if (tmpRedactionFlag != null) {
					redactionFlag = tmpRedactionFlag.booleanValue();
				}
				if (tmpPermissionLevel != null) {
					permissionLevel = tmpPermissionLevel.intValue();
				}
				BasicContentHandlerInput cInput = new BasicContentHandlerInput();
				cInput.setClientInstanceId(clientInstanceId);
				cInput.setDocumentId(documentKey);
				cInput.setAnnotationId(annotationId);
				cInput.setHttpServletRequest(request);
				byte[] annBytes = null;
				// Content is fetched separately from properties; a null result leaves annBytes
				// null, which readPageLayerAnn turns into an empty annotation for every page.
				preCall = System.currentTimeMillis();
				ContentHandlerResult result = contentHandler
						.getAnnotationContent(cInput);
				postCall = System.currentTimeMillis();
				duration = postCall - preCall;
				timeStamp("ContentHandler getAnnotationContent()", duration);
				if (result != null) {
					annBytes = result.getAnnotationContent();
				}
				try {
					AnnotationLayerModelData annLayerModel = new AnnotationLayerModelData();
					annLayerModel.setAnnotationId(annotationId);
					annLayerModel.setSessionId((String) result
							.get("KEY_ANNOTATION_SESSION_ID"));
					annLayerModel.setCreatedDate((java.util.Date) result
							.get("KEY_ANNOTATION_CREATED_DATE"));
					annLayerModel.setOwner((String) result
							.get("KEY_ANNOTATION_OWNER"));
					Boolean deletable = (Boolean) result
							.get("KEY_ANNOTATION_DELETABLE");
					if (deletable != null) {
						annLayerModel.setDeletable(deletable.booleanValue());
					}
					annLayerModel.setRedaction(redactionFlag);
					annLayerModel.setPermissionsEntities(permissionsEntities);
					annLayerModel.setPermissionLevel(permissionLevel);
					AnnotationPresence[] annPresenceArray = new AnnotationPresence[totalPages];
					for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
						FlexSnapSISnowAnn snowAnn = readPageLayerAnn(annBytes,
								pageIndex);
						annPresenceArray[pageIndex] = new SnowAnnAnnotationPresence(
								snowAnn);
					}

					annLayerModel.annPresenceArray = annPresenceArray;
					arrayAnnModels[layerIndex] = annLayerModel;
				} catch (Throwable t) {
					gLogger.printStackTrace(t);
				}
			}
		}
		return arrayAnnModels;
	}

	/**
	 * Handles layers stored one per page under names like stem-pageN. It collects the stems, then
	 * fetches each page's content as stem, -page and the index. Properties come from the stem
	 * itself. Session, date, owner and deletable come from the first page with non-empty bytes, so
	 * a stem without such a page keeps only its id and presence array. Order follows the
	 * Hashtable.
	 */
	private AnnotationLayerModelData[] getAnnotationModelViaNamesSplit(
			String documentKey, String clientInstanceId, int totalPages,
			Object request, ContentHandlerBrokerInterface contentHandler)
			throws FlexSnapSIAPIException {
		String[] annotationIds = null;
		if (documentKey.indexOf(VIRTUAL_DOCUMENT_PREFIX) == 0) {
			gLogger.log(Logger.INFO,
					"Annotations not supported for Virtual Documents. Returning an empty AnnotationData[] array");

		} else {

			BasicContentHandlerInput input = new BasicContentHandlerInput();
			input.setClientInstanceId(clientInstanceId);
			input.setDocumentId(documentKey);
			input.setHttpServletRequest(request);

			long preCall = System.currentTimeMillis();
			ContentHandlerResult result = contentHandler
					.getAnnotationNames(input);
			long postCall = System.currentTimeMillis();
			long duration = postCall - preCall;
			timeStamp("ContentHandler getAnnotationNames()", duration);
			if (result != null)
				annotationIds = result.getAnnotationNames();
		}
		if (annotationIds == null) {
			annotationIds = new String[0];
		}
		for (int i = 0; i < annotationIds.length; i++) {
			gLogger.log(Logger.FINEST, "Annotation Layer[" + i + "] :"
					+ annotationIds[i]);
		}
		Hashtable stemHash = getSplitLayerStems(annotationIds);

		int layerCount = stemHash.size();

		AnnotationLayerModelData[] arrayAnnModels = new AnnotationLayerModelData[layerCount];
		Enumeration layerEnum = stemHash.elements();

		int layerIndex = 0;
		while (layerEnum.hasMoreElements()) {
			String baseLayerName = (String) layerEnum.nextElement();

			BasicContentHandlerInput input = new BasicContentHandlerInput();
			input.setClientInstanceId(clientInstanceId);
			input.setDocumentId(documentKey);
			input.setAnnotationId(baseLayerName);
			input.setHttpServletRequest(request);

			Hashtable props = null;
			long preCall = System.currentTimeMillis();
			ContentHandlerResult propsResult = contentHandler
					.getAnnotationProperties(input);
			long postCall = System.currentTimeMillis();
			long duration = postCall - preCall;
			timeStamp("ContentHandler getAnnotationProperties()", duration);
			if (propsResult != null) {
				props = propsResult.getAnnotationProperties();
			}
			Boolean tmpRedactionFlag = (Boolean) props
					.get(AnnotationLayer.PROPERTIES_KEY_REDACTION_FLAG);
			Integer tmpPermissionLevel = (Integer) props
					.get(AnnotationLayer.PROPERTIES_KEY_PERMISSION_LEVEL);

			PermissionsEntities permissionsEntities = (PermissionsEntities) props
					.get(AnnotationLayer.PROPERTIES_KEY_PERMISSIONS_ENTITIES);

			boolean redactionFlag = false;
			int permissionLevel = BasicContentHandlerInterface.PERM_DELETE;
			if (tmpRedactionFlag != null) {
				redactionFlag = tmpRedactionFlag.booleanValue();
			}
			if (tmpPermissionLevel != null) {
				permissionLevel = tmpPermissionLevel.intValue();
			}
			String annotationId = baseLayerName;
			AnnotationLayerModelData annLayerModel = new AnnotationLayerModelData();
			annLayerModel.setAnnotationId(annotationId);

			AnnotationPresence[] annPresenceArray = new AnnotationPresence[totalPages];
			boolean modelPropertiesSet = false;
			for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
				BasicContentHandlerInput cInput = new BasicContentHandlerInput();
				cInput.setClientInstanceId(clientInstanceId);
				cInput.setDocumentId(documentKey);
				cInput.setAnnotationId(baseLayerName + "-page" + pageIndex);
				cInput.setHttpServletRequest(request);
				byte[] annBytes = null;
				ContentHandlerResult result = contentHandler
						.getAnnotationContent(cInput);
				if (result != null) {
					annBytes = result.getAnnotationContent();
				}
				if ((!modelPropertiesSet)
						&& (annBytes != null)
						&& (annBytes.length != 0)) {
					annLayerModel.setSessionId((String) result
							.get("KEY_ANNOTATION_SESSION_ID"));
					annLayerModel.setCreatedDate((java.util.Date) result
							.get("KEY_ANNOTATION_CREATED_DATE"));
					annLayerModel.setOwner((String) result
							.get("KEY_ANNOTATION_OWNER"));
					Boolean deletable = (Boolean) result
							.get("KEY_ANNOTATION_DELETABLE");
					if (deletable != null) {
						annLayerModel.setDeletable(deletable.booleanValue());
					}

					annLayerModel.setRedaction(redactionFlag);
					annLayerModel.setPermissionsEntities(permissionsEntities);
					annLayerModel.setPermissionLevel(permissionLevel);
					modelPropertiesSet = true;
				}
				try {
					FlexSnapSISnowAnn snowAnn = readPageLayerAnn(annBytes,
							pageIndex);

					annPresenceArray[pageIndex] = new SnowAnnAnnotationPresence(
							snowAnn);
				} catch (Throwable t) {
					gLogger.printStackTrace(t);
				}
			}
			annLayerModel.annPresenceArray = annPresenceArray;
			arrayAnnModels[layerIndex] = annLayerModel;
			layerIndex++;
		}
		return arrayAnnModels;
	}

	/**
	 * Keeps the text before the first -page marker: notes-page0, notes-page1 and redact-page2 give
	 * notes and redact. An id without the marker makes substring throw, and that id is skipped.
	 */
	private Hashtable getSplitLayerStems(String[] annotationIds) {
		Hashtable stemHash = new Hashtable();
		for (int idIndex = 0; idIndex < annotationIds.length; idIndex++)
			try {
				String fullId = annotationIds[idIndex];
				int pageMarkerIndex = fullId.indexOf("-page");
				String stem = annotationIds[idIndex].substring(0,
						pageMarkerIndex);
				stemHash.put(stem, stem);
			} catch (StringIndexOutOfBoundsException sioob) {
			}
		return stemHash;
	}

	/**
	 * Parses one page of layer bytes. Null bytes give an empty annotation that is not null, while
	 * bytes that parse to no graphic objects give null. Properties and text editing are switched
	 * on before that check.
	 */
	protected static FlexSnapSISnowAnn readPageLayerAnn(byte[] layerbytes, int pageIndex) {
		FlexSnapSISnowAnn pageLayerAnn = new FlexSnapSISnowAnn();
		if (layerbytes == null) {
			return pageLayerAnn;
		}
		pageLayerAnn.SANN_read_ann(new DataInputStream(new java.io.ByteArrayInputStream(layerbytes)), pageIndex);

		pageLayerAnn.EnableProperties = true;
		pageLayerAnn.EnableEditText = true;
		if (pageLayerAnn.ann_fcs != null) {
			return pageLayerAnn;
		}

		return null;
	}

	public static void timeStamp(String message, long duration) {
		if (gTimeStamp) {
			TimeStamp.logTimeStamp(message, duration);
		}
	}

	/**
	 * Ids that are null or start with a dot return null without fetching. Otherwise the fetched
	 * content's document id fills both DocumentInfo fields.
	 */
	public DocumentInfo getDocumentInfo(String documentId,
			String clientInstanceId, Object request)
			throws FlexSnapSIAPIException {
		gLogger.log(Logger.FINEST, "getDocumentInfo: " + documentId);
		DocumentInfo result = null;
		DocumentIdAndContent documentStruct = null;

		if ((documentId != null) && (!documentId.startsWith("."))) {
			documentStruct = getDocumentBytes(clientInstanceId, documentId,
					request);
			result = new DocumentInfo(documentStruct.getDocumentId(),
					documentStruct.getDocumentId());
		}

		return result;
	}

	/**
	 * The count comes from the fetched content's own page count; a null id or one starting with a
	 * dot gives 0. Fetch failures become Page Not Found.
	 */
	public int countPages(String documentId, String clientInstanceId,
			Object request) throws FlexSnapSIAPIException {
		gLogger.log(Logger.FINEST, "getPageCount: " + documentId);
		Snowbnd image = null;

		if ((documentId != null) && (!documentId.startsWith("."))) {
			image = getSnowbnd();
			if (gLogger.getLevel() <= Logger.CONFIG) {
				image.PrintStack = true;
			} else {
				image.PrintStack = false;
			}
			DocumentIdAndContent documentStruct = getDocumentStruct(
					clientInstanceId, documentId, request);

			return documentStruct.getPageCount();
		}

		return 0;
	}

	/**
	 * Checks searchability on the first content element only, at the configured dpi for its type.
	 */
	public boolean isDocumentSearchable(String documentId,
			String clientInstanceId, Object request)
			throws FlexSnapSIAPIException {
		Snowbnd reqSnowbnd = getSnowbnd();
		DataInputStream documentStream = getDocumentBytes(clientInstanceId,
				documentId, request).getDataInputStream(0);
		int sourceFormat = reqSnowbnd
				.IMGLOW_get_filetype(documentStream);
		int dpi = this.mConfig.getConfiguredDPI(sourceFormat);
		boolean searchable = SearchRoutines.isDocumentSearchable(reqSnowbnd,
				documentId, documentStream, dpi, sourceFormat);
		return searchable;
	}

	/**
	 * Word locations for one page of the first content element; unlike getMultipageSearchResult,
	 * no redaction filtering is applied.
	 */
	public SNBD_SEARCH_RESULT[] getSearchPageResult(String documentId,
			String clientInstanceId, int pageIndex, String searchString,
			boolean caseSensitive, Object request)
			throws FlexSnapSIAPIException {
		Snowbnd reqSnowbnd = new Snowbnd();
		gLogger.log(Logger.FINEST, "searchPage: " + searchString + " on Document "
				+ documentId);

		DocumentIdAndContent documentStruct = getDocumentStruct(
				clientInstanceId, documentId, request);
		DataInputStream imageInputStream = documentStruct
				.getDataInputStream(0);

		int sourceFormat = reqSnowbnd
				.IMGLOW_get_filetype(imageInputStream);
		int dpi = this.mConfig.getConfiguredDPI(sourceFormat);
		SNBD_SEARCH_RESULT[] resultArray = SearchRoutines.getWordLocations(
				reqSnowbnd, documentId, searchString, caseSensitive,
				pageIndex, imageInputStream, dpi, sourceFormat);
		return resultArray;
	}

	/**
	 * Text rectangles for one page of the first content element, read at the configured dpi with
	 * 1-bit input.
	 */
	public com.quanelix.common.transport.WordRect[] getTextRects(
			String documentId, String clientInstanceId, int pageIndex, Object request)
			throws FlexSnapSIAPIException {
		DataInputStream documentStream = getDocumentBytes(clientInstanceId,
				documentId, request).getDataInputStream(0);

		Snowbnd snowImage = new Snowbnd();
		int sourceFormat = snowImage
				.IMGLOW_get_filetype(documentStream);
		int dpi = this.mConfig.getConfiguredDPI(sourceFormat);
		snowImage.IMGLOW_set_document_input(dpi, 1, sourceFormat);
		com.quanelix.common.transport.WordRect[] finalResult = null;
		finalResult = SearchRoutines.getTextRects(snowImage, documentId,
				pageIndex, clientInstanceId, dpi, documentStream, sourceFormat);
		return finalResult;
	}

	/**
	 * Decodes every page of one stream, burns the requested layers, and saves each page in the
	 * output format. Each save receives the bytes of the previous one, and the result is trimmed
	 * to the length in error[0]. For the first element with abortIfAlreadyInFormat and no burn
	 * layers, it throws SourceAlreadyinFormatException when both formats are tiff or the codes
	 * match, so the caller returns the source bytes.
	 */
	private byte[] convertToFormat(byte[] existingBytes,
			DataInputStream documentStream, int outputFormatCode,
			String documentId, String clientInstanceId, Object request, String[] burnLayers,
			boolean abortIfAlreadyInFormat) throws FlexSnapSIAPIException,
			SourceAlreadyinFormatException {
		FormatHash formatHash = FormatHash.getInstance();
		byte[] retData = existingBytes;

		if (retData == null) {
			// A fresh conversion starts from a buffer of DEFAULT_BYTE_SIZE bytes.
			retData = new byte[DEFAULT_BYTE_SIZE];
		}
		Snowbnd s = getSnowbnd();

		int sourceFormatCode = s.IMGLOW_get_filetype(documentStream);
		Format sourceFormat = formatHash.getFormat(sourceFormatCode);

		Format outputFormat = formatHash.getFormat(outputFormatCode);
		AnnotationLayerModelData[] model = null;

		if ((abortIfAlreadyInFormat) && (existingBytes == null)
				&& (sourceFormat.isTiff()) && (outputFormat.isTiff())
				&& ((burnLayers == null) || (burnLayers.length < 1))) {
			throw new SourceAlreadyinFormatException();
		}

		if ((abortIfAlreadyInFormat) && (existingBytes == null)
				&& (sourceFormatCode == outputFormatCode)
				&& ((burnLayers == null) || (burnLayers.length < 1))) {
			throw new SourceAlreadyinFormatException();
		}

		int totalPages = -1;
		int[] error = new int[1];
		s.IMGLOW_set_document_input(this.mConfig.getConfiguredDPI(sourceFormatCode),
				this.mConfig.getConfiguredBitDepth(sourceFormatCode), sourceFormatCode);
		totalPages = s.IMGLOW_get_pages(documentStream);

		gLogger.log("About to convert " + totalPages + " page(s) into "
				+ outputFormat.getFormatName());

		// Burn models are sized to this stream's page count and read with this stream's page
		// indexes.
		if ((burnLayers != null) && (burnLayers.length > 0)) {
			model = getAnnotationLayerModels(documentId, clientInstanceId,
					totalPages, request);
		}
		for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
			long preCall = System.currentTimeMillis();
			s.IMG_decompress_bitmap(documentStream, pageIndex);
			long postCall = System.currentTimeMillis();
			long duration = postCall - preCall;
			timeStampDecompress("Byte Array", pageIndex, duration);
			if ((burnLayers != null) && (burnLayers.length > 0)
					&& (model != null)) {
				mergeBurnLayers(s, documentId, clientInstanceId, pageIndex,
						burnLayers, null, request, model);
			}
			preCall = System.currentTimeMillis();
			retData = s.IMG_save_bitmap(retData, 13333, outputFormatCode, error);
			retData = ImageUtils.trimBytes(retData, error[0]);
			postCall = System.currentTimeMillis();
			duration = postCall - preCall;
			timeStamp("IMG_save_bitmap", duration);
		}

		gLogger.log(totalPages + " pages(s) converted into "
				+ outputFormat.getFormatName() + " contain " + retData.length
				+ " total bytes");
		s.finalize();
		return retData;
	}

	/**
	 * With split-layer storage the page's own layer, named stem-pageN, is fetched; otherwise the
	 * whole layer is fetched and the page is read from it.
	 */
	public FlexSnapSISnowAnn getSinglePageAnnotation(String clientInstanceId, String documentId,
			String layerId, int pageIndex, Object request) {
		if (this.mConfig.isSplitLayersByPage()) {
			String pageSpecificLayerId = layerId + "-page" + pageIndex;
			return getServerSnowAnn(this.mServletName, clientInstanceId, documentId, pageSpecificLayerId,
					pageIndex, request);
		}

		return getServerSnowAnn(this.mServletName, clientInstanceId, documentId, layerId, pageIndex,
				request);
	}

	/**
	 * Concatenates the three ids with no separator between them.
	 */
	private static String getAnnotationCacheKey(String clientInstanceId, String documentId,
			String annotationId) {
		return clientInstanceId + documentId + annotationId;
	}

	private static void createLocalAnnotationCache() {
		if (gLocalAnnotationCache == null) {
			int LRU_ANN_CACHE_CAPACITY = 50;

			gLocalAnnotationCache = new LRUHashtable(LRU_ANN_CACHE_CAPACITY);
		}
	}

	/**
	 * Static so that it can be reached by servlet name. It resolves the processor through
	 * getRetrievalProcessor, fetches the layer's bytes from that processor's content handler, and
	 * parses the requested page. Any Throwable, including an unresolved processor, is logged and
	 * gives null.
	 */
	public static FlexSnapSISnowAnn getServerSnowAnn(String servletName,
			String clientInstanceId, String documentId, String layerId,
			int pageIndex, Object request) {
		try {
			BasicContentHandlerInput input = new BasicContentHandlerInput();
			input.setClientInstanceId(clientInstanceId);
			input.setDocumentId(documentId);
			input.setAnnotationId(layerId);
			input.setHttpServletRequest(request);
			byte[] annBytes = null;
			long preCall = System.currentTimeMillis();
			VirtualViewerRetrievalProcessor rp = getRetrievalProcessor(servletName);
			ContentHandlerBrokerInterface contentHandler = rp.getContentHandler();
			ContentHandlerResult result = contentHandler
					.getAnnotationContent(input);
			long postCall = System.currentTimeMillis();
			long duration = postCall - preCall;
			timeStamp("ContentHandler getAnnotationContent()", duration);
			if (result != null) {
				annBytes = result.getAnnotationContent();
			}

			FlexSnapSISnowAnn ann = readPageLayerAnn(annBytes, pageIndex);

			return ann;
		} catch (Throwable t) {
			gLogger.printStackTrace(t);
		}
		return null;
	}

	/**
	 * Burns into simage each layer that has an annotation on pageIndex, is a redaction, and has a
	 * permission level of exactly PERM_REDACTION. Each is cropped to the image size and has its
	 * objects deactivated before merging. pageIndex must be the document-wide index the models
	 * were built with.
	 */
	private void mergeRedactionLayers(Snowbnd simage, String documentId,
			String clientInstanceId, int pageIndex, Object request, AnnotationLayerModelData[] model) {
		for (int i = 0; i < model.length; i++) {
			AnnotationLayerModelData m = model[i];
			if (m.hasAnnotationOnPage(pageIndex))
				if (m.isRedaction()) {
					if (m.getPermissionLevel() == BasicContentHandlerInterface.PERM_REDACTION.intValue()) {
						FlexSnapSISnowAnn ann = getSinglePageAnnotation(
								clientInstanceId, documentId,
								m.getAnnotationId(), pageIndex, request);

						ann.SANN_set_croprect(
								0,
								0,
								simage.getWidth(),
								simage.getHeight());

						ann.SANN_deactivate_all_objects();

						ann.SANN_merge_annotations(simage, null);
					}
				}
		}
	}

	/**
	 * Burns each layer whose id matches an entry of burnLayers, ignoring case, when it has an
	 * annotation on pageIndex. Before merging, the annotation's coordinates are fitted to the
	 * image by flavour, the image is promoted to 24 bits if shallower, and burnTypes, when given,
	 * sets which object types show. A layer named twice in burnLayers is merged twice.
	 */
	private void mergeBurnLayers(Snowbnd simage, String documentId,
			String clientInstanceId, int pageIndex, String[] burnLayers,
			boolean[] burnTypes, Object request, AnnotationLayerModelData[] model) {
		for (int i = 0; i < model.length; i++) {
			AnnotationLayerModelData m = model[i];
			if (m.hasAnnotationOnPage(pageIndex)) {
				for (int x = 0; x < burnLayers.length; x++) {
					if (m.getAnnotationId().equalsIgnoreCase(
							burnLayers[x])) {
						FlexSnapSISnowAnn ann = getSinglePageAnnotation(
								clientInstanceId, documentId,
								m.getAnnotationId(), pageIndex, request);

						// A layer that matches this first branch is adjusted here only; the
						// branches below are skipped, so its size is not recalculated again with
						// the image's raw x dpi.
						if ((ann.isFilenet)
								&& (ann.ann_width == 2550)
								&& (ann.ann_height == 3300)) {
							ann.ann_use_exact_points = true;

							int xDpi = simage.getXdpi();
							// A zero x dpi is replaced with 72 before the size is recalculated.
							if (xDpi == 0) {
								xDpi = 72;
							}
							ann.SANN_recalc_size(simage.getWidth(),
									simage.getHeight(), xDpi);

							ann.SANN_set_croprect(
									0,
									0,
									simage.getWidth(),
									simage.getHeight());
							ann.ann_use_exact_points = false;
						} else if ((ann.isIdm)
								&& (ann.ann_width == 10000)
								&& (ann.ann_height == 10000)) {
							int xDpi = simage.getXdpi();
							if (xDpi == 0) {
								xDpi = 72;
							}
							ann.ann_use_exact_points = true;
							ann.SANN_recalc_size(simage.getWidth(),
									simage.getHeight());
							ann.SANN_set_croprect(
									0,
									0,
									simage.getWidth(),
									simage.getHeight());
						} else if (ann.isDaeja) {
							ann.double_byte = false;
							ann.ann_use_exact_points = false;
							// A size of 0 by 0 means the annotation has no size of its own, so it
							// takes the image size; otherwise its coordinates are rescaled to the
							// image.
							if ((ann.ann_width == 0)
									&& (ann.ann_height == 0))
								ann.SANN_set_size(simage.getWidth(),
										simage.getHeight());
							else {
								ann.SANN_recalc_size(simage.getWidth(),
										simage.getHeight());
							}
							ann.SANN_set_croprect(
									0,
									0,
									simage.getWidth(),
									simage.getHeight());
						} else {
							// Other annotations are rescaled with the image's x dpi as read, with
							// no fallback to 72.
							ann.SANN_recalc_size(simage.getWidth(),
									simage.getHeight(),
									simage.getXdpi());

							ann.SANN_set_croprect(
									0,
									0,
									simage.getWidth(),
									simage.getHeight());
							ann.ann_use_exact_points = false;
						}

						// Images shallower than 24 bits are promoted before merging, so the burned
						// objects are drawn into a 24-bit bitmap.
						if (simage.getBitsPerPixel() < 24) {
							simage.IMG_promote_24();
						}
						if (burnTypes != null) {
							ann.setVisibilityFlags(burnTypes);
						}
						ann.SANN_merge_annotations(simage, null);
					}
				}
			}
		}
	}

	/**
	 * Evaluated as mergeRedactions || (burnLayers non-null and non-empty); either one rules out
	 * every passthrough path.
	 */
	private static boolean needToBurnRedactions(boolean mergeRedactions,
			String[] burnLayers) {
		if ((mergeRedactions) || (burnLayers != null) && (burnLayers.length != 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Edges are inclusive, so shared edges count: spans 0 to 10 and 10 to 20 at the same height
	 * intersect.
	 */
	private static boolean rectangleIntersection(IMG_RECT r1, IMG_RECT r2) {
		return (r2.left <= r1.right) && (r2.right >= r1.left) && (r2.top <= r1.bottom)
				&& (r2.bottom >= r1.top);
	}

	/**
	 * The message string is built only when timing is on.
	 */
	public static void timeStampDecompress(String documentId, int pageIndex, long duration) {
		if (gTimeStamp) {
			String message = "Decompress " + documentId + " pg idx=" + pageIndex;

			timeStamp(message, duration);
		}
	}

	/**
	 * Hands the preferences XML and the request to the handler and logs how long the call took.
	 */
	public void saveClientPreferences(String xmlInputData, String clientInstanceId, Object request)
			throws FlexSnapSIAPIException {
		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setClientInstanceId(clientInstanceId);
		input.setClientPreferencesXML(xmlInputData);
		input.setHttpServletRequest(request);

		long preCall = System.currentTimeMillis();
		ContentHandlerBrokerInterface contentHandler = getContentHandler();
		contentHandler.saveClientPreferencesXML(input);
		long postCall = System.currentTimeMillis();
		long duration = postCall - preCall;
		timeStamp("ContentHandler saveClientPreferencesXML()", duration);
	}

	/**
	 * Sets oneAnnotationObjectPerLayer to true when the annotation output format is 2 or 3;
	 * otherwise the properties are empty.
	 */
	public Properties getServerConfigProperties(String clientInstanceId, Object request)
			throws FlexSnapSIAPIException {
		Properties retVal = new Properties();

		if (this.mConfig.getAnnotationOutputFormat() == 2) {
			retVal.setProperty("oneAnnotationObjectPerLayer", "true");
		}

		if (this.mConfig.getAnnotationOutputFormat() == 3) {
			retVal.setProperty("oneAnnotationObjectPerLayer", "true");
		}

		return retVal;
	}

	/**
	 * Returns the handler's preferences XML, or null when there is no result or no XML.
	 */
	public String getClientPreferences(String clientInstanceId, Object request)
			throws FlexSnapSIAPIException {
		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setClientInstanceId(clientInstanceId);
		input.setHttpServletRequest(request);

		long preCall = System.currentTimeMillis();
		ContentHandlerBrokerInterface contentHandler = getContentHandler();
		ContentHandlerResult result = contentHandler
				.getClientPreferencesXML(input);
		long postCall = System.currentTimeMillis();
		long duration = postCall - preCall;
		timeStamp("ContentHandler getClientPreferencesXML()", duration);
		if ((result != null) && (result.getClientPreferencesXML() != null)) {
			return result.getClientPreferencesXML();
		}

		return null;
	}

	/**
	 * Returns an empty string when the handler has no bookmarks; the bytes are decoded with the
	 * platform default charset.
	 */
	public String getBookmarksXml(String documentId, String clientInstanceId,
			Object request) throws FlexSnapSIAPIException {
		String sBookmarks = "";

		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setClientInstanceId(clientInstanceId);
		input.setDocumentId(documentId);
		input.setHttpServletRequest(request);
		byte[] bookmarksXMLFile = null;

		long preCall = System.currentTimeMillis();
		ContentHandlerBrokerInterface contentHandler = getContentHandler();
		ContentHandlerResult result = contentHandler
				.getBookmarkContent(input);
		long postCall = System.currentTimeMillis();
		long duration = postCall - preCall;
		timeStamp("ContentHandler getBookmarkContent()", duration);
		if (result != null) {
			bookmarksXMLFile = result.getBookmarkContent();
		}

		if (bookmarksXMLFile != null) {
			sBookmarks = new String(bookmarksXMLFile);
		}
		return sBookmarks;
	}

	/**
	 * Throws when the handler lacks the notes interface or returns no result; otherwise returns
	 * the level it reports.
	 */
	public String getNotesPermissionString(String documentId, String clientInstanceId,
			Object request) throws FlexSnapSIAPIException {
		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setClientInstanceId(clientInstanceId);
		input.setDocumentId(documentId);
		input.setHttpServletRequest(request);

		long preCall = System.currentTimeMillis();
		ContentHandlerBrokerInterface contentHandler = getContentHandler();
		if (!contentHandler.isDocumentNotesInterface()) {
			FlexSnapSIAPIException fse = new FlexSnapSIAPIException("ContentHandler is not an instance of DocumentNotesInterface");
			throw fse;
		}

		ContentHandlerResult result = contentHandler
				.getNotesPermissions(input);
		long postCall = System.currentTimeMillis();
		long duration = postCall - preCall;
		if (result != null) {
			String permissionLevel = result.getNotesPermissionLevel();
			return permissionLevel;
		}

		FlexSnapSIAPIException fse = new FlexSnapSIAPIException("Document Notes Permission Exception");
		throw fse;
	}

	/**
	 * Returns null when the handler lacks the notes interface or returns no result.
	 */
	public java.util.Vector getNotesTemplates(String documentId,
			String clientInstanceId, Object request) throws FlexSnapSIAPIException {
		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setClientInstanceId(clientInstanceId);
		input.setDocumentId(documentId);
		input.setHttpServletRequest(request);
		java.util.Vector vTemplates = null;

		long preCall = System.currentTimeMillis();
		ContentHandlerBrokerInterface contentHandler = getContentHandler();
		if (!contentHandler.isDocumentNotesInterface()) {
			return null;
		}
		ContentHandlerResult result = contentHandler.getNotesTemplates(input);
		long postCall = System.currentTimeMillis();
		long duration = postCall - preCall;
		timeStamp("ContentHandler getNotesTemplates()", duration);
		if (result != null) {
			vTemplates = result.getNotesTemplates();
		}
		return vTemplates;
	}

	/**
	 * Returns null without the notes interface and an empty string when there are no notes; the
	 * bytes are decoded with the platform default charset.
	 */
	public String getNotesXml(String documentId, String clientInstanceId,
			Object request) throws FlexSnapSIAPIException {
		String sNotes = "";

		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setClientInstanceId(clientInstanceId);
		input.setDocumentId(documentId);
		input.setHttpServletRequest(request);
		byte[] notesXMLFile = null;

		long preCall = System.currentTimeMillis();
		ContentHandlerBrokerInterface contentHandler = getContentHandler();
		if (!contentHandler.isDocumentNotesInterface()) {
			return null;
		}
		ContentHandlerResult result = contentHandler.getNotesContent(input);
		long postCall = System.currentTimeMillis();
		long duration = postCall - preCall;
		timeStamp("ContentHandler getNotesContent()", duration);
		if (result != null) {
			notesXMLFile = result.getNotesContent();
		}

		if (notesXMLFile != null) {
			sNotes = new String(notesXMLFile);
		}

		return sNotes;
	}

	/**
	 * Forwards every entry except clientInstanceId and action, matched ignoring case. Values must
	 * be Strings, or the cast fails.
	 */
	public void handleEventNotification(String clientInstanceId,
			Hashtable eventDataHashtable) throws FlexSnapSIAPIException {
		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setClientInstanceId(clientInstanceId);

		Iterator keyIter = eventDataHashtable.keySet().iterator();

		while (keyIter.hasNext()) {
			String mapKey = (String) keyIter.next();
			if ((!mapKey.equalsIgnoreCase("clientInstanceId"))
					&& (!mapKey.equalsIgnoreCase("action"))) {
				String mapValue = (String) eventDataHashtable.get(mapKey);

				input.put(mapKey, mapValue);
			}
		}
		getContentHandler().eventNotification(input);
	}

	public String[] getAvailableDocumentIds(String clientInstanceId,
			Object request) throws FlexSnapSIAPIException {
		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setClientInstanceId(clientInstanceId);
		input.setHttpServletRequest(request);

		long preCall = System.currentTimeMillis();
		ContentHandlerBrokerInterface contentHandler = getContentHandler();
		ContentHandlerResult result = contentHandler
				.getAvailableDocumentIds(input);
		long postCall = System.currentTimeMillis();
		long duration = postCall - preCall;
		timeStamp("ContentHandler getAvailableDocumentIds()", duration);

		String[] documentArray = result.getAvailableDocumentIds();
		return documentArray;
	}

	/**
	 * Throws unless the handler supports users and groups; the value is read from
	 * KEY_USERS_AND_GROUPS.
	 */
	public UsersAndGroups getPermissionsEntityNames(String documentId,
			String clientInstanceId, Object request) throws FlexSnapSIAPIException {
		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setClientInstanceId(clientInstanceId);
		input.setDocumentId(documentId);
		input.setHttpServletRequest(request);
		long preCall = System.currentTimeMillis();

		ContentHandlerBrokerInterface contentHandler = getContentHandler();
		if (contentHandler.isUsersAndGroups()) {
			ContentHandlerResult result = contentHandler
					.getUsersAndGroups(input);
			UsersAndGroups uag = (UsersAndGroups) result
					.get("KEY_USERS_AND_GROUPS");
			return uag;
		}
		throw new FlexSnapSIAPIException(
				"Content Handler does not implement UsersAndGroupInterface");
	}

	/**
	 * Throws unless the handler supports users and groups; the name is read from
	 * KEY_CURRENT_USER_NAME.
	 */
	public String getPermissionsUserName(String documentId,
			String clientInstanceId, Object request) throws FlexSnapSIAPIException {
		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setClientInstanceId(clientInstanceId);
		input.setDocumentId(documentId);
		input.setHttpServletRequest(request);
		long preCall = System.currentTimeMillis();

		ContentHandlerBrokerInterface contentHandler = getContentHandler();
		if (contentHandler.isUsersAndGroups()) {
			ContentHandlerResult result = contentHandler
					.getCurrentUserName(input);
			String userName = (String) result
					.get("KEY_CURRENT_USER_NAME");
			return userName;
		}
		throw new FlexSnapSIAPIException(
				"Content Handler does not implement UsersAndGroupInterface");
	}

	/**
	 * Returns each layer's raw bytes in name order, with no request object passed to the handler.
	 * If any layer has no content, the whole call returns null instead of a partial array. Virtual
	 * documents get an empty array.
	 */
	public ActualAnnotationData[] getAnnotationDotNet(String documentId,
			String clientInstanceId, Object request) throws FlexSnapSIAPIException {
		gLogger.log(Logger.FINEST, "getAnnotation:" + documentId);
		String[] annLayers = null;
		if (documentId.indexOf(VIRTUAL_DOCUMENT_PREFIX) == 0) {
			gLogger.log(Logger.INFO,
					"Annotations not supported for Virtual Documents. Returning an empty AnnotationData[] array");
		} else {
			BasicContentHandlerInput input = new BasicContentHandlerInput();
			input.setClientInstanceId(clientInstanceId);
			input.setDocumentId(documentId);

			long preCall = System.currentTimeMillis();
			ContentHandlerBrokerInterface contentHandler = getContentHandler();
			ContentHandlerResult result = contentHandler
					.getAnnotationNames(input);
			long postCall = System.currentTimeMillis();
			long duration = postCall - preCall;
			timeStamp("ContentHandler getAnnotationNames()", duration);
			annLayers = result.getAnnotationNames();
		}

		if (annLayers == null)
			annLayers = new String[0];
		for (int i = 0; i < annLayers.length; i++) {
			gLogger.log(Logger.FINEST, "Annotation Layer[" + i + "] :"
					+ annLayers[i]);
		}
		ActualAnnotationData[] arrayAnnData = new ActualAnnotationData[annLayers.length];
		for (int layerIndex = 0; layerIndex < annLayers.length; layerIndex++) {
			BasicContentHandlerInput input = new BasicContentHandlerInput();
			input.setClientInstanceId(clientInstanceId);
			input.setDocumentId(documentId);
			input.setAnnotationId(annLayers[layerIndex]);

			long preCall = System.currentTimeMillis();
			ContentHandlerBrokerInterface contentHandler = getContentHandler();
			ContentHandlerResult result = contentHandler
					.getAnnotationContent(input);
			long postCall = System.currentTimeMillis();
			long duration = postCall - preCall;
			timeStamp("ContentHandler getAnnotationContent()", duration);
			byte[] annBytes = result.getAnnotationContent();

			if (annBytes == null) {
				return null;
			}
			try {
				ActualAnnotationData annData = new ActualAnnotationData();
				annData.setData(annBytes);
				arrayAnnData[layerIndex] = annData;
			} catch (Exception e) {
				gLogger.printStackTrace(e);
			}
		}

		return arrayAnnData;
	}

	/**
	 * Optional override. When it is null, getClientFileDirectory falls back to the upload temp
	 * dir, and the client id argument is not used.
	 */
	private String mClientFileDirectory = null;

	public String getClientFileDirectory(String clientInstanceId) {
		if (this.mClientFileDirectory != null) {
			return this.mClientFileDirectory;
		}

		return UploadProcessorConfig.getTmpDir();
	}

	public void setClientFileDirectory(String pClientFileDirectory) {
		this.mClientFileDirectory = pClientFileDirectory;
	}

	/**
	 * Control-flow signal from convertToFormat telling getFullDocumentWithFormat to return the
	 * source bytes unconverted.
	 */
	class SourceAlreadyinFormatException extends Exception {
		SourceAlreadyinFormatException() {
		}
	}

	/**
	 * Delegates to LocalFilePageData; burn layers are forwarded, but no burn types are accepted
	 * here.
	 */
	public ImageData getLocalImageData(String documentId,
			String clientInstanceId, int dpi, int bitDepth, int pageIndex,
			String[] burnLayers, boolean forceReload, Object request)
			throws FlexSnapSIAPIException {
		return LocalFilePageData.getLocalImageData(documentId,
				clientInstanceId, dpi, bitDepth, pageIndex, burnLayers,
				forceReload, request);
	}

	/**
	 * Passes the request and client id to the handler's invalidateSessionCache; this class's own
	 * document cache is left untouched.
	 */
	public void invalidateSessionCache(String clientInstanceId,
			Object httpServletRequest) throws FlexSnapSIAPIException {
		ContentHandlerBrokerInterface contentHandler = getContentHandler();
		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setHttpServletRequest(httpServletRequest);
		input.setClientInstanceId(clientInstanceId);
		contentHandler.invalidateSessionCache(input);
	}

	/**
	 * Passes the request to the handler's invalidateAllCaches; gCacheHash and
	 * gLocalAnnotationCache are left untouched.
	 */
	public void invalidateAllCaches(Object httpServletRequest)
			throws FlexSnapSIAPIException {
		ContentHandlerBrokerInterface contentHandler = getContentHandler();
		BasicContentHandlerInput input = new BasicContentHandlerInput();
		input.setHttpServletRequest(httpServletRequest);
		contentHandler.invalidateAllCaches(input);
	}
}
