package com.quanelix.snapserv.servlet;

/**
 * This servlet is where the server method responses are returned.
 */
public class ResponseServer extends FlexSnapSIRetrievalServlet
{
}
