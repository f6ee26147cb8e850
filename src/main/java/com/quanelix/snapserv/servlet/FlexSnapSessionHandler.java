package com.quanelix.snapserv.servlet;

import javax.servlet.ServletConfig;

/**
 * Told of the client sessions' life: the upload servlet calls it on cancelDocument,
 * keepSessionAlive and logoff.
 */
public interface FlexSnapSessionHandler {

    void init(ServletConfig config);

    void removeImage(String clientInstanceId, String documentKey);

    void keepAlive(String clientInstanceId);

    void logOff(String clientInstanceId);
}
