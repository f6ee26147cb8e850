/*
 * Wraps a FlexSnapSISnowAnn that may be null, and answers whether the page has annotation by
 * counting the annotation's objects. In XML the annotation data is written inside an
 * AnnotationPresence element. A missing annotation is written as the literal text null, which
 * parseAnnotationPresence recognises and turns back into a wrapper holding null.
 */
package com.quanelix.snapserv.transport.pagedata;

import com.quanelix.snapserv.transport.XMLStringBuffer;

import java.io.Serializable;

/**
 * Annotation presence backed by the page's SnowAnn annotation data.
 */
public class SnowAnnAnnotationPresence
	extends AnnotationPresence
	implements Serializable {

	private FlexSnapSISnowAnn mSnowAnn;
	
	/**
	 * @see com.quanelix.snapserv.transport.pagedata.AnnotationPresence#pageHasAnnotation()
	 */
	public boolean pageHasAnnotation() {
		// A null annotation and an annotation with zero objects both report no annotation.
		if (mSnowAnn == null)
			return false;
		return mSnowAnn.SANN_count_objects() > 0;
	}
	
	/**
	 * Instantiates the object.
	 */
	public SnowAnnAnnotationPresence(FlexSnapSISnowAnn pAnn) {
		mSnowAnn = pAnn;
	}
	
	/**
	 * Retrieve the annotations.
	 */
	public FlexSnapSISnowAnn getSnowAnn() {
		return mSnowAnn;
	}
	
	public String toXML() {
		XMLStringBuffer sbuf = new XMLStringBuffer();
		sbuf.appendln("<AnnotationPresence type=\"SnowAnnAnnotationPresence\">");
		if (mSnowAnn != null) {
			sbuf.appendln(mSnowAnn.toXML());
		} else {
			sbuf.appendln("null");
		}
		sbuf.appendln("</AnnotationPresence>");
		return sbuf.toString();
	}

	static public AnnotationPresence parseAnnotationPresence(String childXML) {
		FlexSnapSISnowAnn fs = null;
		// Trimming and ignoring case let surrounding whitespace, such as the line breaks toXML
		// adds, still match the null marker. Any other text goes to
		// FlexSnapSISnowAnn.createFromXML.
		if (!childXML.trim().equalsIgnoreCase("null")) {
			fs = FlexSnapSISnowAnn.createFromXML(childXML);
		}
		return new SnowAnnAnnotationPresence(fs);
	}

}
