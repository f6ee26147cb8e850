/*
 * Supplies the servlet-specific pieces of the retrieval configurator: handlers are wrapped in
 * ServletContentHandlerBroker, FileContentHandler is the default handler class, and a handler is
 * initialized with the ServletConfig when the parameters come from a servlet.
 */
package com.quanelix.snapserv.servlet;

import com.quanelix.clientcontentserver.ContentHandlerBrokerInterface;
import com.quanelix.clientcontentserver.ContentServerParameterReader;
import com.quanelix.clientcontentserver.RetrievalProcessorConfigurator;

import javax.servlet.ServletConfig;

public class ServletRetrievalServletConfigurator extends RetrievalProcessorConfigurator {


	@Override
	public ContentHandlerBrokerInterface createContentHandlerBroker(Object chInterface) {
		return new ServletContentHandlerBroker(chInterface);
	}

	
	@Override
	protected String getDefaultContentClassName() {
		return FileContentHandler.class.getName();
	}

	
	@Override
	public void configureContentClass(Object myContentHandlerInterface, ContentServerParameterReader parameterReader)
	throws FlexSnapSIAPIException{
		// Only this reader type carries a ServletConfig; with any other reader the handler is not
		// initialized here and the cast is never attempted.
		if (parameterReader instanceof ServletConfigParameterReader) {
			ServletConfig servletConfig = ((ServletConfigParameterReader)parameterReader).getServletConfig();
			((FlexSnapSIContentHandlerInterface)myContentHandlerInterface).init(servletConfig);
		}
	}

}
