/*
 * Collects static helpers that write a servlet response body as raw bytes or streams, XML text
 * with a UTF-8 declaration, plain text, Java-serialized objects, or an ErrorResponse. The error
 * overloads funnel into one that builds the ErrorResponse and sends it as XML or as a serialized
 * object, depending on the xml flag. The XML and text writers report failure by printing the stack
 * trace and returning false rather than throwing.
 */
package com.quanelix.snapserv.servlet;

import com.quanelix.common.transport.XMLEncodable;
import com.quanelix.common.utils.Logger;
import com.quanelix.snapserv.transport.ErrorResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

public class SnowHttpServlet extends HttpServlet {
	protected static boolean debug = true;

	/**
	 * Copies in 512-byte chunks until read returns -1; a null stream writes nothing but still
	 * flushes. The input stream is closed even when writing fails, while the response stream is
	 * not closed here.
	 */
	protected static void sendInputStream(InputStream stream,
			HttpServletResponse response) throws IOException {

		int c = 0;
		int length = 0;
		byte buf[] = new byte[512];

		try {
			ServletOutputStream outputStream = response
					.getOutputStream();
			while (stream != null && ((length = stream.read(buf)) != -1)) {
				outputStream.write(buf, 0, length);
			}
			outputStream.flush();
		} finally {
			if (stream != null) {
				stream.close();
			}
		}
	}

	protected static void sendBytes(byte[] byteArray,
			HttpServletResponse response) throws IOException {

		InputStream stream = new ByteArrayInputStream(byteArray);

		sendInputStream(stream, response);
	}

	protected static boolean sendXMLObject(HttpServletResponse response,
			XMLEncodable obj) throws IOException {

		// A null object still produces a response, an XML error whose message becomes "Server
		// Error:  Requested Object Not Found.", and the method returns true, so the return value
		// does not reveal the missing object.
		if (obj == null) {
			Logger.getInstance().log(Logger.INFO, "XML object to send is null");
			sendError(response, " Requested Object Not Found.", null, true);
			return true;
		}
		return sendXML(response, obj.toXML());
	}

	protected static boolean sendXML(HttpServletResponse response, String xml)
			throws IOException {
		try {
			response.setContentType("text/xml");
			PrintWriter writer = response.getWriter();
			// The declaration is written even when xml is null, so the body is never empty;
			// closing the writer afterwards means nothing more can be appended to this response.
			writer.write(XML_HEADER);
			if (xml != null) {
				writer.write(xml);
			}
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return false;
		}
		return true;
	}

	protected static boolean sendString(HttpServletResponse response,
			String string) throws IOException {
		try {
			response.setContentType("text/plain");
			PrintWriter writer = response.getWriter();
			if (string != null) {
				writer.write(string);
			}
			writer.flush();
			writer.close();
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return false;
		}
		return true;
	}

	/**
	 * Output is the header, a newline, "<array>", each element's XML followed by a newline, then
	 * "</array>" and a newline; an empty array gives only the header and an empty array element. A
	 * null array or element throws NullPointerException, which the array form of sendXMLObject
	 * catches and turns into false.
	 */
	public static String getXMLArray(XMLEncodable array[]) {
		StringBuffer sbuf = new StringBuffer();

		sbuf.append(XML_HEADER);
		sbuf.append("\n");
		sbuf.append("<array>");
		for (int arrayIndex = 0; arrayIndex < array.length; arrayIndex++) {
			XMLEncodable obj = array[arrayIndex];
			sbuf.append(obj.toXML());
			sbuf.append("\n");
		}
		sbuf.append("</array>");
		sbuf.append("\n");
		return sbuf.toString();
	}

	protected static boolean sendXMLObject(HttpServletResponse response,
			XMLEncodable array[]) throws IOException {

		try {
			response.setContentType("text/xml");
			PrintWriter writer = response.getWriter();
			writer.write(getXMLArray(array));
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return false;
		}
		return true;
	}

	protected static boolean sendObject(HttpServletResponse response,
			Serializable obj) throws IOException {

		// The body is readable only by a Java ObjectInputStream on the client. For null,
		// constructing the ObjectOutputStream still writes the serialization stream header, so the
		// client receives a header with no object and the method returns false.
		if (obj != null) {
			ObjectOutputStream out = new ObjectOutputStream(response
					.getOutputStream());
			out.writeObject(obj);
			out.flush();
			out.close();
			return true;
		} else {
			// close the stream out.
			Logger.getInstance().log(Logger.INFO, "sendObject called with null object..closing stream out...");
			ObjectOutputStream out = new ObjectOutputStream(response
					.getOutputStream());
			out.flush();
			out.close();
			return false;

		}
	}

	protected static void sendError(HttpServletResponse response, Throwable t,
			boolean xml) throws IOException {
		// A null message is handled in the next overload, but a null throwable throws
		// NullPointerException here.
		sendError(response, t.getMessage(), t, xml);
	}

	protected static void sendError(HttpServletResponse response, String msg,
			Throwable t, boolean xml) throws IOException {

		// Example: a throwable with message "disk full" is logged with its stack trace and sent as
		// "Server Error: disk full"; a null message gives just "Server Error".
		if (t != null)
			Logger.getInstance().printStackTrace(t);
		if (msg != null)
			msg = ": " + msg;
		else
			msg = "";

		sendError(response, "Server Error" + msg, xml);

	}

	protected static void sendNoContent(HttpServletResponse response)
			throws IOException {
		// Sets status 204 through the container's sendError rather than writing a body.
		response.sendError(HttpServletResponse.SC_NO_CONTENT);
	}

	protected static void sendError(HttpServletResponse response, String msg,
			boolean xml) throws IOException {
		ErrorResponse error = new ErrorResponse(msg);

		if (xml)
			sendXMLObject(response, error);
		else
			sendObject(response, error);
	}

	/**
	 * Without the flag, errors go out as a serialized ErrorResponse, not as XML.
	 */
	protected static void sendError(HttpServletResponse response, Throwable t)
			throws IOException {
		sendError(response, t, false);
	}

	protected static void sendError(HttpServletResponse response, boolean xml)
			throws IOException {
		// This overload skips the prefixing step, so the message sent is exactly "Invalid
		// request!" with no "Server Error" in front.
		sendError(response, "Invalid request!", xml);
	}

	private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

}
