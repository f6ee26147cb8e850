package com.quanelix.clientcontentserver;

import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;

/**
 * Save content using input provided in the {@link BasicContentHandlerInput}
 * 
 * 
 */
public interface FlexSnapSISaverInterface {

	/**
	 * Save the full document onto or update the back-end content
	 * 
	 * @param input
	 *            Input for this save operation
	 * @return The ContentHandlerResult for this operation
	 * @throws FlexSnapSIAPIException
	 */
	ContentHandlerResult saveDocumentContent(BasicContentHandlerInput input)
			throws FlexSnapSIAPIException;

	/**
	 * Save bookmark content
	 * 
	 * @param input
	 *            Input for this save operation
	 * @return The ContentHandlerResult for this operation
	 * @throws FlexSnapSIAPIException
	 */
	ContentHandlerResult saveBookmarkContent(BasicContentHandlerInput input)
			throws FlexSnapSIAPIException;

	/**
	 * Save the document components from an assembled byte array.
	 * 
	 * @param input
	 *            Input including an assembled byte array for processing
	 * @return The ContentHandlerResult for this operation
	 * @throws FlexSnapSIAPIException
	 */
	ContentHandlerResult saveDocumentComponents(BasicContentHandlerInput input)
			throws FlexSnapSIAPIException;

	/**
	 * Save the document components from an assembled byte array as a new
	 * document
	 * 
	 * @param input
	 *            Input including an assembled byte array for processing
	 * @return The ContentHandlerResult for this operation
	 * @throws FlexSnapSIAPIException
	 */
	ContentHandlerResult saveDocumentComponentsAs(BasicContentHandlerInput input)
			throws FlexSnapSIAPIException;

	/**
	 * Save or update annotations in the content service
	 * 
	 * @param input
	 *            Input for this save operation
	 * @return The ContentHandlerResult for this operation
	 * @throws FlexSnapSIAPIException
	 */
	ContentHandlerResult saveAnnotationContent(BasicContentHandlerInput input)
			throws FlexSnapSIAPIException;

	/**
	 * Publish the document to the content service
	 * 
	 * @param input
	 *            Input including the bytes of the document for processing
	 * @return The ContentHandlerResult for this operation
	 * @throws FlexSnapSIAPIException
	 */
	ContentHandlerResult publishDocument(BasicContentHandlerInput input)
			throws FlexSnapSIAPIException;
}
