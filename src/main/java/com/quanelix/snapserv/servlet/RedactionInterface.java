/*
 * Declares one operation that saves redaction content described by a handler input.
 */
package com.quanelix.snapserv.servlet;

public interface RedactionInterface
{
	ContentHandlerResult saveRedactionContent(ContentHandlerInput pInput) throws FlexSnapSIAPIException;
}
