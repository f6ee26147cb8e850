/*
 * Declares one operation that emails an assembled document under a display file name using given
 * email options.
 */
package com.quanelix.snapserv.servlet;

import com.quanelix.clientcontentserver.AssembledDocumentBytes;
import com.quanelix.snapserv.transport.EmailProperties;

public interface MailInterface
{
	public ContentHandlerResult emailDocument(AssembledDocumentBytes pAssembledDocument, 
			String pFileName, EmailProperties pEmailOptions) throws FlexSnapSIAPIException;
}
