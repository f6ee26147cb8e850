/*
 * Wraps a single error message that travels as an ErrorResponse element holding one ErrorMessage
 * element. toXML writes that shape and createFromXML reads it back.
 */
package com.quanelix.snapserv.transport;

import Snow.SnowXMLParser;

import com.quanelix.common.transport.XMLEncodable;
import com.quanelix.common.utils.Logger;

import java.io.Serializable;

public class ErrorResponse implements XMLEncodable, Serializable
{
	private String mErrorMessage;
	
	public ErrorResponse(String errorMessage)
	{
		mErrorMessage = errorMessage;
	}
	
	public void setErrorMessage(String message)
	{
		mErrorMessage = message;
	}
	
	public String getErrorMessage()
	{
		return mErrorMessage;
	}
	
	/**
	 * Null or blank input returns null without parsing. A parse failure is logged at SEVERE and
	 * also returns null, so callers must check for null.
	 */
	public static ErrorResponse createFromXML(String xml)
	{
		if(xml == null || xml.trim().equals(""))
		{
			return null;
		}
		
		try
		{
			// The outer element's content is searched for the inner one, so both tags must be
			// present to build a response.
			String childXML = SnowXMLParser.getSingleValue(xml, "ErrorResponse");
			String errorMessageString = SnowXMLParser.getSingleValue(childXML, "ErrorMessage");
			ErrorResponse er = new ErrorResponse(errorMessageString);
			return er;
		}
		catch(Exception e)
		{
			Logger logger = Logger.getInstance();
			logger.log(Logger.SEVERE,"failed to parse xml string : "+ xml);
			logger.printStackTrace(e);
			
			return null;
		}	
	}

	public String toXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<ErrorResponse>");
		sb.append("<ErrorMessage>");
		// The message is appended without escaping, and a null message is written as the text
		// null.
		sb.append(mErrorMessage);
		sb.append("</ErrorMessage>");
		sb.append("</ErrorResponse>");
		return sb.toString();
	}

}
