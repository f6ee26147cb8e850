/*
 * Stores one flag that says whether a page has annotation. toXML writes the flag as a boolean
 * element inside an AnnotationPresence element tagged with this type, and parseAnnotationPresence
 * reads that boolean element back from the child XML.
 */
package com.quanelix.snapserv.transport.pagedata;

import Snow.SnowXMLParser;

import com.quanelix.snapserv.transport.XMLStringBuffer;

import java.io.Serializable;

/**
 * A very simple indication of the presence or absense of annotation.
 */
public class SimpleAnnotationPresence
		extends AnnotationPresence
		implements Serializable {
	private boolean mPageHasAnnotation;

	/**
	 * @see com.quanelix.snapserv.transport.pagedata.AnnotationPresence#pageHasAnnotation()
	 */
	public boolean pageHasAnnotation() {
		return mPageHasAnnotation;
	}

	/**
	 * Instantiates the object.
	 */
	public SimpleAnnotationPresence(boolean pVal) {
		mPageHasAnnotation = pVal;
	}

	static public SimpleAnnotationPresence parseAnnotationPresence(String childXML)
			throws Exception {
		// Parsing errors from getSingleBoolean are not caught here; they reach the caller through
		// the declared Exception.
		boolean annExists = SnowXMLParser.getSingleBoolean(childXML, "boolean");
		return new SimpleAnnotationPresence(annExists);
	}

	public String toXML() {
		XMLStringBuffer sbuf = new XMLStringBuffer();
		sbuf.appendln("<AnnotationPresence type=\"SimpleAnnotationPresence\">");
		sbuf.appendln("<boolean>" + mPageHasAnnotation + "</boolean>");
		sbuf.appendln("</AnnotationPresence>");
		return sbuf.toString();
	}
}
