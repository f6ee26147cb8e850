package com.quanelix.snapserv.servlet;

import javax.servlet.ServletConfig;

/**
 * This is the default session handler for FlexSnapSI. It has zero functionality
 * in it.
 */
public class DefaultFlexSnapSessionHandler implements FlexSnapSessionHandler {

    @Override
    public void init(ServletConfig config) {
        //no-op
    }

    @Override
    public void removeImage(String pClientInstanceId, String pDocumentKey) {
        //no-op
    }

    @Override
    public void keepAlive(String pClientInstanceId) {
        //no-op
    }

    @Override
    public void logOff(String pClientInstanceId) {
        //no-op
    }

}
