/*
 * Gives typed access to the servlet request stored in the input map under
 * KEY_HTTP_SERVLET_REQUEST, and turns a basic input into this subclass by copying its entries.
 */
package com.quanelix.snapserv.servlet;

import com.quanelix.clientcontentserver.BasicContentHandlerInput;

import javax.servlet.http.HttpServletRequest;

public class ContentHandlerInput extends BasicContentHandlerInput {

    public HttpServletRequest getHttpServletRequest() {
        return (HttpServletRequest) get(ContentHandlerInput.KEY_HTTP_SERVLET_REQUEST);
    }

    @Override
    public void setHttpServletRequest(Object httpServletRequest) {
        // A null request is ignored, so any request already stored stays in place.
        if (httpServletRequest != null) {
            put(ContentHandlerInput.KEY_HTTP_SERVLET_REQUEST, httpServletRequest);
        }
    }

    /**
     * Creates an instance of this object from an instance of the super class.
     */
    public static ContentHandlerInput createFromBasic(BasicContentHandlerInput basicInput) {
        ContentHandlerInput retVal = new ContentHandlerInput();
        // Every key of the basic input carries over, not only the request.
        retVal.putAll(basicInput);
        return retVal;
    }

}
