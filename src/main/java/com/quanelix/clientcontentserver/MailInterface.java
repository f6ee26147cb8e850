package com.quanelix.clientcontentserver;

import com.quanelix.snapserv.servlet.ContentHandlerResult;
import com.quanelix.snapserv.servlet.FlexSnapSIAPIException;
import com.quanelix.snapserv.transport.EmailProperties;

public interface MailInterface {
	/**
	 * Send the requested document out as an email
	 * 
	 * @param assembledDocumentBytes
	 *            The document to email
	 * @param fromAddress
	 *            The From address
	 * @param emailProperties
	 *            The properties of the email
	 * @return A ContentHandlerResult with results for this operation
	 * @throws FlexSnapSIAPIException
	 */
	ContentHandlerResult emailDocument(
			AssembledDocumentBytes assembledDocumentBytes, String fromAddress,
			EmailProperties emailProperties) throws FlexSnapSIAPIException;
}
