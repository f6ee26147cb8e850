/*
 * Sends an assembled document as an email attachment through SMTPHandler, merging server and
 * sender defaults held in static fields with the per-request EmailProperties. The static defaults
 * are shared by every instance and are read at call time, so they must be set before emailDocument
 * runs.
 */
package com.quanelix.snapserv.servlet;

import com.quanelix.clientcontentserver.AssembledDocumentBytes;
import com.quanelix.common.utils.Logger;
import com.quanelix.snapserv.transport.EmailProperties;

/**
 * Implements the MailInterface from the clientcontentserver package, not the one declared in this
 * package.
 */
public class MailHandler implements com.quanelix.clientcontentserver.MailInterface
{
	private static final Logger gLogger = Logger.getInstance();

	public static String gEmailServer = null;
	public static String gEmailFromAddress = null;

	public ContentHandlerResult emailDocument(
			AssembledDocumentBytes pAssembledDocument,
			String pFileName, // this is the display name
			EmailProperties pEmailOptions )
			throws FlexSnapSIAPIException
	{
		ContentHandlerResult result = null;
		gLogger.log( "emailDocument Called");
		
		String emailServer = gEmailServer;
		String emailFromAddress = gEmailFromAddress;
		String emailTo = pEmailOptions.getEmailTo();
		String emailCC = pEmailOptions.getEmailCC();
		String emailBCC = pEmailOptions.getEmailBCC();
		String emailSubject = pEmailOptions.getEmailSubject();
		String emailBody = pEmailOptions.getEmailBody();
		String emailServerOverride = pEmailOptions.getEmailServer();
		// A non-null, non-empty override wins; otherwise the static default stays, and for the
		// server that default may itself still be null.
		if (emailServerOverride != null && !emailServerOverride.equalsIgnoreCase("")) {
			emailServer = emailServerOverride;
		}
		String emailFromAddressOverride = pEmailOptions.getEmailFromAddress();
		if (emailFromAddressOverride != null && !emailFromAddressOverride.equalsIgnoreCase("")) {
			emailFromAddress = emailFromAddressOverride;
		}
		// Only the sender is checked here; recipients, subject and body pass to SMTPHandler as
		// given.
		if (emailFromAddress == null) {
			throw new FlexSnapSIAPIException( "Error sending email: from address not set.");
		}
		
		SMTPHandler.emailAttachment( pAssembledDocument.getSourceFile(), pFileName, emailServer,
				emailFromAddress, emailTo,
				emailCC, emailBCC, emailSubject, emailBody);
		
		result = ContentHandlerResult.VOID;
		return result;
	}
}
