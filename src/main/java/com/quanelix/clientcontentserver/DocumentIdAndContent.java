package com.quanelix.clientcontentserver;

import Snow.ErrorCodes;
import Snow.Snowbnd;

import com.quanelix.snapserv.servlet.ContentElement;
import com.quanelix.snapserv.servlet.ContentElementPageRange;
import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FileContentElement;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public class DocumentIdAndContent {
	private Vector vContentElements;
	private String documentId;
	private String displayName;
	private RetrievalProcessorConfig mConfig;
	private Hashtable mMetadataProperties;

	public DocumentIdAndContent(Vector pContentElements, String documentId,
			String displayName, RetrievalProcessorConfig config,
			Hashtable pMetadata) throws FlexSnapSIAPIException {
		initialize(pContentElements, documentId, displayName, config, pMetadata);
	}

	public int getNumContentElements() {
		return vContentElements.size();
	}

	private void initialize(Vector pContentElements, String documentId,
			String displayName, RetrievalProcessorConfig config,
			Hashtable pMetadata) throws FlexSnapSIAPIException {

		this.vContentElements = pContentElements;
		this.documentId = documentId;
		this.displayName = displayName;
		this.mConfig = config;
		this.mMetadataProperties = pMetadata;

		// Count the pages within the elements
		countPages();
	}

	// Translate the combined page index into a page within the specific element
	public int translatePageIndexWithinElement(int pageIndex) {
		int retVal = -1;
		for (int i = 0; i < vContentElements.size(); i++) {
			ContentElement contentElement = (ContentElement) vContentElements
					.get(i);
			if (contentElement.getStartIndex() <= pageIndex
					&& contentElement.getEndIndex() >= pageIndex) {
				retVal = pageIndex - contentElement.getStartIndex();
				break;
			}
		}
		return retVal;
	}

	// Using the retVal returned from this function, pull the appropriate
	// element from vContentElements
	public int getElementIndexForPageIndex(int pageIndex) {
		int retVal = -1;
		for (int i = 0; i < vContentElements.size(); i++) {
			ContentElement contentElement = (ContentElement) vContentElements
					.get(i);
			if (contentElement.getStartIndex() <= pageIndex
					&& contentElement.getEndIndex() >= pageIndex) {
				retVal = i;
				break;
			}
		}
		return retVal;
	}

	public DataInputStream getDocumentStreamForPageIndex(int pageIndex) throws FlexSnapSIAPIException {
		int elementIndex = getElementIndexForPageIndex(pageIndex);
		if (elementIndex < 0)
			throw new FlexSnapSIAPIException(ErrorCodes.getErrorMessage(-11));
		return this.getDataInputStream(elementIndex);
	}

	public File getFileForPageIndex(int pageIndex) {
		int elementIndex = getElementIndexForPageIndex(pageIndex);
		return this.getFile(elementIndex);
	}

	public int getPageCount() {
		if (vContentElements.isEmpty())
			return 0;
		return ((ContentElement) vContentElements.lastElement()).getEndIndex() + 1;
	}

	private void countPages() throws FlexSnapSIAPIException {
		Snowbnd image = new Snowbnd();
		int rangeEndOfPreviousElement = -1;

		// Qualify the entire list of source files, count their pages and apply
		// the dpi coercion to them

		for (int i = 0; i < this.vContentElements.size(); i++) {
			ContentElement contentElement = (ContentElement) vContentElements
					.get(i);

			int format;
			int pages;

			DataInputStream elementStream = contentElement.getDataInputStream();
			File elementFile = contentElement.getFile();

			format = -38; // SNOW_EXTENDED
			if (elementStream != null) {
				format = image.IMGLOW_get_filetype(elementStream);
			} else if (elementFile != null) {

				format = image.IMGLOW_get_filetype(elementFile
						.getAbsolutePath());
			}

			int bitDepth = 1;

			if (mConfig != null) {
				// Get the minimum DPI REQUIRED For qualification/coercion of
				// document
				int dpi = mConfig.getConfiguredDPI(format);

				// This is required to assure the correct DPI is being used
				image.IMGLOW_set_document_input(dpi, bitDepth,
						format);
			}

			// Count the pages
			pages = -38; // SNOW_EXTENDED
			if (elementStream != null) {
				pages = image.IMGLOW_get_pages(elementStream);
			} else if (elementFile != null) {
				pages = image.IMGLOW_get_pages(elementFile.getAbsolutePath());
			}

			if (pages < 0) {
				String errorMessage = ErrorCodes.getErrorMessage(pages);
				throw new FlexSnapSIAPIException(errorMessage);
			}

			int rangeStart = rangeEndOfPreviousElement + 1;
			int rangeEnd = rangeStart + pages - 1;

			ContentElementPageRange pageRange = new ContentElementPageRange(
					rangeStart, rangeEnd);

			contentElement.setPageRange(pageRange);
			rangeEndOfPreviousElement = rangeEnd;

		}
	}

	public DocumentIdAndContent(ContentElement contentElement,
			String documentId, String displayName,
			RetrievalProcessorConfig config, Hashtable pMetadata)
			throws FlexSnapSIAPIException {
		Vector vElements = new Vector();
		vElements.add(contentElement);
		initialize(vElements, documentId, displayName, config, pMetadata);
	}

	public static DocumentIdAndContent createFromContentHandlerResult(
			String pDocumentId, ContentHandlerResult result,
			RetrievalProcessorConfig pConfig) throws FlexSnapSIAPIException {

		String pDisplayName = pDocumentId;
		Hashtable metaDataHash = null;
		Vector resultElements = null;
		// Allocate our list of content elements, which could either be a single
		// element or a list of elements
		Vector vContentElements = new Vector();

		if (result != null) {

			// Load the listing of ContentElements, or a single element
			int c;
			ContentElement contentElement;
			resultElements = (Vector) result
					.get("KEY_DOCUMENT_CONTENT_ELEMENTS");
			if (resultElements != null) {
				for (c = 0; c < resultElements.size(); c++) {
					// Create ContentElement objects from whatever is in the
					// list
					Object object = resultElements.get(c);
					// If they gave me a byte[], create a
					// ByteArrayContentElement
					if (object instanceof byte[]) {
						byte[] bytes = (byte[]) object;
						vContentElements.add(new ByteArrayContentElement(bytes));
					}
					// If they gave me an InputStream, create a
					// InputStreamContentElement
					else if (object instanceof InputStream) {
						InputStream inputStream = (InputStream) object;
						vContentElements.add(new InputStreamContentElement(
								inputStream));
					}
				}
			} else {
				byte[] contentBytes = result.getDocumentContent();
				if (contentBytes != null) {
					contentElement = new ByteArrayContentElement(contentBytes);
					vContentElements.add(contentElement);
				}
				InputStream contentStream = result
						.getDocumentStream();
				if (contentStream != null) {
					contentElement = new InputStreamContentElement(
							contentStream);
					vContentElements.add(contentElement);
				}
				File file = result.getDocumentFile();
				if (file != null) {
					contentElement = new FileContentElement(file);
					vContentElements.add(contentElement);
				}
			}

			// Take the document Id from the content handler if none was given.
			if (pDocumentId == null) {
				pDocumentId = (String) result.get("KEY_DOCUMENT_ID");
			}

			// Set up the document display name, in case the content handler set
			// it.
			String documentNameFromContentHandler = (String) result
					.get("KEY_DOCUMENT_DISPLAY_NAME");
			if (documentNameFromContentHandler != null) {
				pDisplayName = documentNameFromContentHandler;
			} else {
				pDisplayName = pDocumentId;
			}

			// Save the metadata, if the content handler set it.
			metaDataHash = (Hashtable) result
					.get("KEY_METADATA_HASHTABLE");
		}

		// Construct the DocumentIdAndContent object.
		DocumentIdAndContent returnVal = new DocumentIdAndContent(
				vContentElements, pDocumentId, pDisplayName, pConfig,
				metaDataHash);

		return returnVal;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String documentId) {
		this.documentId = documentId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public File getFile(int i) {
		ContentElement contentElement = (ContentElement) vContentElements.get(i);
		return contentElement.getFile();
	}

	public DataInputStream getDataInputStream(int i) {
		ContentElement contentElement = (ContentElement) vContentElements.get(i);
		return contentElement.getDataInputStream();
	}

	public byte[] getBytes(int i) {
		ContentElement contentElement = (ContentElement) vContentElements.get(i);
		return contentElement.getBytes();
	}

	public long getSizeInCache() {
		long retVal = 0;
		for (int i = 0; i < vContentElements.size(); i++) {
			ContentElement contentElement = (ContentElement) vContentElements
					.get(i);
			retVal += contentElement.getSizeInCache();
		}
		return retVal;
	}

	public Hashtable getMetadata() {
		return mMetadataProperties;
	}

}
