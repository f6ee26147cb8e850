package com.quanelix.snapserv.servlet;

/**
 * This servlet is where all the client requests are received.
 */

public class RequestServer extends FlexSnapSIUploadServlet
{
}
