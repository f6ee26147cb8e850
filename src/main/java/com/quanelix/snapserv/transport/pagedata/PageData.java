/*
 * Holds the display settings shared by all kinds of page, plus a table of annotation layers keyed
 * by annotation id and an optional list of bookmark names. Subclasses supply page content and
 * their own toXML and toJSON, which call getInternalXML or getInternalJSON for the shared part.
 * The static readers work the other way round. Each picks a subclass in this package by its
 * recorded class name and calls that class's static factory through reflection. It then applies
 * the stored settings, also passing the rotation on to the annotation layers already on the page.
 */
package com.quanelix.snapserv.transport.pagedata;

import com.quanelix.common.transport.XMLEncodable;
import com.quanelix.common.utils.DOMUtils;
import com.quanelix.common.utils.SnowURLEncoder;
import com.quanelix.snapserv.transport.ContentServerRetrievalInterface;
import com.quanelix.snapserv.transport.XMLStringBuffer;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class PageData implements Serializable, PageDataInterface, XMLEncodable {
	private int mRotateAngle;
	private boolean mInvertImage;
	private int mBrightness;
	private int mContrast;
	/**
	 * Starts at 100, the same value the XML reader falls back to when the gamma text cannot be
	 * parsed.
	 */
	private int mGamma = 100;
	private int mDespeckle;
	private boolean mAntiAliasOff;
	/**
	 * Null until a layer is added. Each method here that reads the table checks for null first, so
	 * a page with no table behaves as having no layers.
	 */
	protected AnnotationHashtable annotationHash;
	/**
	 * Null until the first addBookmark; removeAllBookmarks sets it back to null instead of
	 * emptying it.
	 */
	protected Vector bookmarkNames;

	public PageData() {
	}

	/**
	 * rotate using the parms
	 */
	public void rotate(int degrees) {
		rotate(degrees, false);
	}

	public void rotate(int degrees, boolean andAnnotations) {
		// The angle accumulates, and % keeps its magnitude below 36000: 35000 plus 2000 gives
		// 1000. Java's % keeps the sign, so a total of -500 stays -500.
		mRotateAngle += degrees;
		mRotateAngle %= 36000;
		if (andAnnotations) {
			// Layers receive the same increment, not the new total.
			rotateAnnotations(degrees);
		}
	}

	public void markAllAnnotationLayersUnmodified() {
		if (annotationHash != null) {
			Enumeration annKeys = annotationHash.keys();
			while (annKeys.hasMoreElements()) {
				String layerId = (String) annKeys.nextElement();
				AnnotationPageLayer apl = annotationHash
						.get(layerId);
				apl.markLayerAsUnmodified();
			}
		}
	}

	/**
	 * get the keys TO the anns associated with this page
	 * 
	 * @return Enumeration
	 */
	public Enumeration annnotationLayers() {
		if (annotationHash != null) {
			return annotationHash.keys();
		}
		// Returns null, not an empty enumeration, when no layer was ever added, so callers must
		// check.
		return null;
	}

	public abstract String toXML();

	public abstract JSONObject toJSON();

	public int getRotateAngle() {
		return mRotateAngle;
	}

	public boolean getInvertImage() {
		return mInvertImage;
	}

	public void setInvertImage(boolean b) {
		mInvertImage = b;
	}

	/**
	 * @return the brightness
	 */
	public int getBrightness() {
		return mBrightness;
	}

	public void setBrightness(int i) {
		mBrightness = i;
	}

	/**
	 * @return contrast
	 */
	public int getContrast() {
		return mContrast;
	}

	public void setContrast(int i) {
		mContrast = i;
	}

	/**
	 * @return gamma
	 */
	public int getGamma() {
		return mGamma;
	}

	/**
	 * @param i
	 *            the gamma, with 100 being normal
	 */
	public void setGamma(int i) {
		mGamma = i;
	}

	public int getDespeckle() {
		return mDespeckle;
	}

	public void setDespeckle(int despeckle) {
		mDespeckle = despeckle;
	}

	public boolean getAntiAliasOff() {
		return mAntiAliasOff;
	}

	public void setAntiAliasOff(boolean b) {
		mAntiAliasOff = b;
	}

	/**
	 * Make a ByteArrayPageData for the given bytes that shares this page's
	 * annotations and bookmarks<br>
	 * 
	 * @param bytes
	 * @return ByteArrayPageData
	 */
	public ByteArrayPageData createByteArrayPageData(byte[] bytes) {
		// The new page shares this page's annotation table and bookmark list rather than copying
		// them, so changes to their contents made through either page show in both.
		ByteArrayPageData bpd = new ByteArrayPageData(bytes);
		bpd.annotationHash = this.annotationHash;
		bpd.bookmarkNames = this.bookmarkNames;
		return bpd;
	}

	/**
	 * change the access key
	 * 
	 * @param oldName
	 * @param newName
	 */
	public void renameAnnotation(String oldName, String newName) {
		if (annotationHash != null) {
			// Moves the layer to the new key; if oldName has no layer, nothing is added.
			AnnotationPageLayer ann = annotationHash
					.remove(oldName);
			if (ann != null) {
				annotationHash.put(newName, ann);
			}
		}
	}

	public void addAnnotationPageForLayer(AnnotationLayerInfo layer,
			AnnotationPageLayer apl) {
		if (annotationHash == null) {
			annotationHash = new AnnotationHashtable();
		}
		try {
			// Keyed by the layer's annotation id, the same key that getAnnotationLayer and
			// removeAnnotation use. A failure in the put is only printed.
			annotationHash.put(layer.getAnnotationId(), apl);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public void loadAnnotations(String clientInstanceId,
			ContentServerRetrievalInterface dataRetriever,
			Object httpServletRequest) {
		if (annotationHash == null) {
			return;
		}
		Enumeration myenum = annotationHash.keys();
		while (myenum.hasMoreElements()) {
			Object key = myenum.nextElement();
			AnnotationPageLayer apl = annotationHash
					.get(key);
			// Asks each layer to fetch its annotation through the given retriever; the returned
			// value is not kept here.
			apl.getActualAnn(clientInstanceId, dataRetriever,
					httpServletRequest);
		}
	}

	/**
	 * @return boolean true if there is at least one ann that has data
	 */
	public boolean hasAnnotation() {
		if (annotationHash == null) {
			return false;
		}
		Enumeration myenum = annotationHash.keys();
		while (myenum.hasMoreElements()) {
			Object key = myenum.nextElement();
			AnnotationPageLayer apl = annotationHash
					.get(key);
			// Stops at the first layer that reports an annotation for this page.
			if (apl.hasAnnotation(this)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param layerAnnotationId
	 * @return AnnotationPageLayer or null
	 */
	public AnnotationPageLayer getAPLByAnnotationId(String layerAnnotationId) {
		if (annotationHash == null) {
			return null;
		}
		AnnotationPageLayer apl = annotationHash
				.get(layerAnnotationId);
		return apl;
	}

	/**
	 * remove the specifed layers mapping to an Annotation. Note that if
	 * there are no annotations no change is made
	 * 
	 * @param layer
	 *            is the AnnotationLayerInfo to remove
	 */
	public void removeAnnotation(AnnotationLayerInfo layer) {
		if (annotationHash == null) {
			return;
		}
		annotationHash.remove(layer.getAnnotationId());
	}

	/**
	 * @param layer
	 * @return the APL
	 */
	public AnnotationPageLayer getAnnotationLayer(AnnotationLayerInfo layer) {
		if (layer != null && annotationHash != null) {
			return annotationHash.get(layer
					.getAnnotationId());
		}
		return null;
	}

	/**
	 * @param degrees
	 */
	public void rotateAnnotations(int degrees) {
		if (annotationHash == null) {
			return;
		}
		Enumeration myenum = annotationHash.keys();
		while (myenum.hasMoreElements()) {
			Object key = myenum.nextElement();
			AnnotationPageLayer apl = annotationHash
					.get(key);
			apl.rotate(degrees);
		}
	}

	public void flipXAnnotations() {
		if (annotationHash == null) {
			return;
		}
		Enumeration myenum = annotationHash.keys();
		while (myenum.hasMoreElements()) {
			Object key = myenum.nextElement();
			// Acts on each layer's already-held annotation object; layers whose getActualAnn()
			// returns null are skipped.
			FlexSnapSISnowAnn ann = (FlexSnapSISnowAnn) annotationHash
					.get(key).getActualAnn();
			if (ann != null) {
				ann.SANN_flipx();
			}
		}
	}

	public void flipYAnnotations() {
		if (annotationHash == null) {
			return;
		}
		Enumeration myenum = annotationHash.keys();
		while (myenum.hasMoreElements()) {
			Object key = myenum.nextElement();
			// Same traversal as flipXAnnotations, mirroring along the other axis.
			FlexSnapSISnowAnn ann = (FlexSnapSISnowAnn) annotationHash
					.get(key).getActualAnn();
			if (ann != null) {
				ann.SANN_flipy();
			}
		}
	}

	public Vector getBookmarkNames() {
		if (bookmarkNames != null)
			return (Vector) bookmarkNames.clone();
		else
			return null;
	}

	/**
	 * @param bookmark
	 */
	public void addBookmark(String bookmark) {
		if (bookmarkNames == null)
			bookmarkNames = new Vector();

		bookmarkNames.addElement(bookmark);
	}

	/**
	 * @param index
	 */
	public void removeBookmark(int index) {
		// Requires an existing list and an index within range.
		bookmarkNames.removeElementAt(index);
	}

	public void removeAllBookmarks() {
		bookmarkNames = null;
	}

	/**
	 * @param pBookmarkNames
	 */
	public void setBookmarks(Vector pBookmarkNames) {
		if (pBookmarkNames != null)
			bookmarkNames = (Vector) pBookmarkNames.clone();
	}

	/**
	 * Get the XML for the internal pd data
	 * 
	 * @return String of XML for internal data
	 */
	public String getInternalXML() {
		XMLStringBuffer sbuf = new XMLStringBuffer();
		// These tag names are the ones createVectorFromNodeList reads back.
		sbuf.appendSingleTag("rotateAngle", mRotateAngle);
		sbuf.appendSingleTag("invertImage", mInvertImage);
		sbuf.appendSingleTag("brightness", mBrightness);
		sbuf.appendSingleTag("contrast", mContrast);
		sbuf.appendSingleTag("gamma", mGamma);
		sbuf.appendSingleTag("despeckle", mDespeckle);
		sbuf.appendSingleTag("antiAliasOff", mAntiAliasOff);
		if (annotationHash != null) {
			sbuf.append(annotationHash.toXML());
		}
		int bookmarkIndex;
		// Written only when the list exists; an empty list still produces an empty bookmarks
		// element.
		if (bookmarkNames != null) {
			sbuf.appendln("<bookmarks>");
			for (bookmarkIndex = 0; bookmarkIndex < bookmarkNames.size(); bookmarkIndex++) {
				sbuf.appendSingleTag("bookmark", bookmarkNames
						.elementAt(bookmarkIndex));
			}
			sbuf.appendln("</bookmarks>");
		}

		return sbuf.toString();
	}

	public JSONObject getInternalJSON() {
		// Unlike getInternalXML, this writes no bookmarks, and createVectorFromJSON reads none, so
		// bookmarks do not survive a JSON round trip. A JSONException is printed, and the partly
		// filled object is returned.
		JSONObject json = new JSONObject();
		try {
			json.put("rotateAngle", mRotateAngle);
			json.put("invertImage", mInvertImage);
			json.put("brightness", mBrightness);
			json.put("contrast", mContrast);
			json.put("gamma", mGamma);
			json.put("despeckle", mDespeckle);
			json.put("antiAliasOff", mAntiAliasOff);
			if (annotationHash != null) {
				json.put("annotationHash", annotationHash.toJSON());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Creates a Vector of PageDatas from a NodeList
	 * 
	 * 
	 * @param list
	 * @return Vector of PageDatas
	 */
	public static Vector createVectorFromNodeList(NodeList list) {
		Vector vectorOfPageData = new Vector();
		// Pages are added in node order, so the vector's order matches the document's.
		for (int x = 0; x < list.getLength(); x++) {

			// The class attribute is joined to this package name: ClientFilePageData gives
			// com.quanelix.snapserv.transport.pagedata.ClientFilePageData, whose static
			// createFromElement(Element) builds the page.
			Element e = (Element) list.item(x);
			String nodeClass = e.getAttribute("class");
			Class c = null;
			try {
				c = Class
						.forName("com.quanelix.snapserv.transport.pagedata.".concat(nodeClass));
			} catch (ClassNotFoundException e1) {
				e1.printStackTrace();
			}
			Object params[] = new Object[1];
			params[0] = e;
			Method m = null;
			try {
				Class p[] = { Element.class };
				m = c.getDeclaredMethod("createFromElement", p);
			} catch (SecurityException e1) {
				e1.printStackTrace();
			} catch (NoSuchMethodException e1) {
				e1.printStackTrace();
			}
			PageData pd = null;
			try {

				// These defaults apply only when a tag's text fails Integer.parseInt.
				// Boolean.valueOf never throws; it gives false for any text other than true in any
				// letter case.
				int mRotateAngle = 0;
				boolean mInvertImage = false;
				int mBrightness = 0;
				int mContrast = 0;
				int mGamma = 100;
				int mDespeckle = 0;
				boolean mAntiAliasOff = false;
				try {
					mRotateAngle = Integer.parseInt(DOMUtils
							.getTextContent(e.getElementsByTagName("rotateAngle")
									.item(0)));
				} catch (NumberFormatException nfe) {
					mRotateAngle = 0;
				}
				try {
					mInvertImage = Boolean
							.valueOf(DOMUtils.getTextContent(e.getElementsByTagName("invertImage")
									.item(0))).booleanValue();
				} catch (NumberFormatException nfe) {
					mInvertImage = false;
				}
				try {
					mDespeckle = Integer
							.parseInt(DOMUtils.getTextContent(e.getElementsByTagName("despeckle")
									.item(0)));
				} catch (NumberFormatException nfe) {
					mDespeckle = 0;
				}
				try {
					mBrightness = Integer
							.parseInt(DOMUtils.getTextContent(e.getElementsByTagName("brightness")
									.item(0)));
				} catch (NumberFormatException nfe) {
					mBrightness = 0;
				}
				try {
					mContrast = Integer
							.parseInt(DOMUtils.getTextContent(e.getElementsByTagName("contrast")
									.item(0)));
				} catch (NumberFormatException nfe) {
					mContrast = 0;
				}
				try {
					mGamma = Integer
							.parseInt(DOMUtils.getTextContent(e.getElementsByTagName("gamma")
									.item(0)));
				} catch (NumberFormatException nfe) {
					mGamma = 100;
				}
				try {
					mAntiAliasOff = Boolean
							.valueOf(DOMUtils.getTextContent(e.getElementsByTagName("antiAliasOff")
									.item(0))).booleanValue();
				} catch (NumberFormatException nfe) {
					mAntiAliasOff = false;
				}
				// The factory is static, so invoke gets a null target and the Element as its only
				// argument.
				pd = (PageData) m.invoke(null, params);
				// rotate adds to whatever angle the factory left, and with true it also turns any
				// annotation layers already on the page.
				pd.rotate(mRotateAngle, true);
				pd.setInvertImage(mInvertImage);
				pd.setBrightness(mBrightness);
				pd.setContrast(mContrast);
				pd.setGamma(mGamma);
				pd.setDespeckle(mDespeckle);
				pd.setAntiAliasOff(mAntiAliasOff);
			} catch (IllegalArgumentException e1) {
				e1.printStackTrace();
			} catch (IllegalAccessException e1) {
				e1.printStackTrace();
			} catch (InvocationTargetException e1) {
				e1.printStackTrace();
			}
			// A page that failed to build fails the whole read, as a missing class or factory does.
			if (pd == null) {
				throw new IllegalArgumentException("PageData " + x + " could not be read");
			}
			vectorOfPageData.add(pd);
		}
		return vectorOfPageData;
	}

	/**
	 * Creates a Vector of PageDatas from a JSONArray
	 * 
	 * 
	 * @param json
	 * @return Vector of PageDatas
	 */
	public static Vector createVectorFromJSON(JSONArray json) {
		Vector vectorOfPageData = new Vector();
		for (int x = 0; x < json.length(); x++) {

			JSONObject page;
			try {
				// Unlike the XML reader, every setting here is required. getInt or getBoolean
				// throws JSONException on a missing key, and the catch below skips that whole page
				// and moves on to the next.
				page = json.getJSONObject(x);
				Class c = null;
				String className = page.getString("class");
				try {
					c = Class
							.forName("com.quanelix.snapserv.transport.pagedata.".concat(className));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
				Object params[] = new Object[1];
				params[0] = page;
				Method m = null;
				try {
					Class p[] = { JSONObject.class };
					m = c.getDeclaredMethod("createFromJSON", p);
				} catch (SecurityException e1) {
					e1.printStackTrace();
				} catch (NoSuchMethodException e1) {
					e1.printStackTrace();
				}
				PageData pd = null;
				int mRotateAngle = page.getInt("rotateAngle");
				boolean mInvertImage = page.getBoolean("invertImage");
				int mBrightness = page.getInt("brightness");
				int mContrast = page.getInt("contrast");
				int mGamma = page.getInt("gamma");
				int mDespeckle = page.getInt("despeckle");
				boolean mAntiAliasOff = page.getBoolean("antiAliasOff");
				try {
					pd = (PageData) m.invoke(null, params);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
				// the page's layers as toJSON wrote them, not loaded: a save fetches each from the server
				if (page.has("annotationHash")) {
					// A fresh table replaces any table the factory set. Each layer is rebuilt from
					// its URL-decoded document id and layer annotation id, its page index and its
					// annExists flag.
					pd.annotationHash = new AnnotationHashtable();
					JSONObject annotations = page.getJSONObject("annotationHash");
					Iterator keys = annotations.keys();
					while (keys.hasNext()) {
						String key = (String) keys.next();
						JSONObject apl = annotations.getJSONObject(key);
						pd.annotationHash.put(key, new AnnotationPageLayer(SnowURLEncoder.decodeURIComponent(apl.getString("documentId")),
								SnowURLEncoder.decodeURIComponent(apl.getString("layerAnnotationId")), apl.getInt("pageIndex"),
								new SimpleAnnotationPresence(apl.getBoolean("annExists"))));
					}
				}
				// Settings are applied after the layers are rebuilt, so the stored rotation also
				// turns those layers.
				pd.rotate(mRotateAngle, true);
				pd.setInvertImage(mInvertImage);
				pd.setBrightness(mBrightness);
				pd.setContrast(mContrast);
				pd.setGamma(mGamma);
				pd.setDespeckle(mDespeckle);
				pd.setAntiAliasOff(mAntiAliasOff);
				vectorOfPageData.add(pd);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return vectorOfPageData;
	}
}
