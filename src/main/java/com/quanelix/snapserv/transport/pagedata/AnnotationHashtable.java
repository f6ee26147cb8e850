/*
 * Holds AnnotationPageLayer values under arbitrary keys in a wrapped Hashtable and serializes the
 * whole map to XML or JSON. Each value's body comes from the layer's own toXML or toJSON, and each
 * key is written as its toString text. The typed get, put and remove methods only cast on the way
 * out, so the map holds layers as long as callers use put.
 */
package com.quanelix.snapserv.transport.pagedata;

import com.quanelix.common.transport.XMLEncodable;
import com.quanelix.snapserv.transport.XMLStringBuffer;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class AnnotationHashtable implements Serializable, XMLEncodable
	{
		
		private Hashtable internalHash;
		
		public AnnotationHashtable()
			{
				internalHash = new Hashtable();
			}
		public Enumeration keys()
			{
				return internalHash.keys();
			}
		
		public AnnotationPageLayer remove(Object key)
			{
				return (AnnotationPageLayer)internalHash.remove(key);
			}
		
		public AnnotationPageLayer get(Object key)
			{
				return (AnnotationPageLayer)internalHash.get(key);
		   	}
		public Object put(Object key, AnnotationPageLayer ann)
			{
				return internalHash.put(key, ann);
			}
		public String toXML()
			{
				XMLStringBuffer sbuf = new XMLStringBuffer();
				sbuf.appendln("<AnnotationHash>");

				Enumeration hashEnum = internalHash.keys();

				// The entries come out in Hashtable enumeration order, not insertion order.
				// Because appendln adds no line break, the whole map becomes a single line of
				// element/key/value blocks.
				while(hashEnum.hasMoreElements())
					{
						sbuf.appendln("<element>");
						sbuf.appendln("<key>");
						Object key = hashEnum.nextElement();
						sbuf.appendln(key.toString());
						sbuf.appendln("</key>");
						sbuf.appendln("<value>");
						// Hashtable rejects null values, so every key from the enumeration maps to
						// a layer here.
						AnnotationPageLayer pageLayer = get(key);
						sbuf.append(pageLayer.toXML());
						sbuf.appendln("</value>");
						sbuf.appendln("</element>");
					}
				sbuf.appendln("</AnnotationHash>");
				return sbuf.toString();

			}

	     public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		Enumeration hashEnum = internalHash.keys();
		// Keys become JSON names through toString, so two distinct keys with the same text
		// collapse into one name, and the later one overwrites the earlier.
		while (hashEnum.hasMoreElements()) {
		  Object key = hashEnum.nextElement();
		  AnnotationPageLayer pageLayer = get(key);
		  
		  try {
		    // A layer whose put throws is logged and skipped, and the rest of the map is still
		    // written.
		    json.put(key.toString(), pageLayer.toJSON());
		  } catch (JSONException e) {
		    e.printStackTrace();
		  }
		}
		return json;
	      }
	
	}
