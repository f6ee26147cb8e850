/*
 * Supplies a placeholder image document, read once from the web application resources and cached
 * in a static field. init must be called with the servlet context before the first
 * getPageNotFoundContent call, since loading reads through that context.
 */
package com.quanelix.snapserv.servlet;

import com.quanelix.clientcontentserver.ByteArrayContentElement;
import com.quanelix.clientcontentserver.DocumentIdAndContent;
import com.quanelix.common.utils.ClientServerIO;

import java.io.BufferedInputStream;

import javax.servlet.ServletContext;

public class PageNotFound
{
	static private ServletContext servletContext;
	static public void init( ServletContext context )
	{
		servletContext = context;
	}

	static private byte[] pageNotFoundBytes = null;

	static private void loadPageNotFoundBytes()
	{
		BufferedInputStream in = new BufferedInputStream(
				servletContext
						.getResourceAsStream( "/WEB-INF/resources/imgs/pageNotFound.png" ) );
		pageNotFoundBytes = ClientServerIO.getBytes( in );
	}

	public static DocumentIdAndContent getPageNotFoundContent()
			throws FlexSnapSIAPIException
	{
		if (pageNotFoundBytes == null)
		{
			loadPageNotFoundBytes();
		}
		ContentElement contentElement = new ByteArrayContentElement(
				pageNotFoundBytes );
		// Each call wraps the same cached bytes in a new content element under a fixed document id
		// and display name.
		DocumentIdAndContent retVal = new DocumentIdAndContent(
				contentElement,
				"QUANELIX_DOCUMENT_ID_PAGE_NOT_FOUND",
				"Page Not Found",
				null,
				null );
		return retVal;
	}
}
