/*
 * Declares page-level annotation presence markers and builds a per-page array of them from parsed
 * XML nodes, choosing the SnowAnnAnnotationPresence or SimpleAnnotationPresence parser by each
 * node's type attribute.
 */
package com.quanelix.snapserv.transport.pagedata;

import Snow.XMLNode;

import java.io.Serializable;
import java.util.Vector;

public abstract class AnnotationPresence implements Serializable {
	
	public abstract String toXML();
	
	public abstract boolean pageHasAnnotation();


	
	public static AnnotationPresence[] parseAnnotationPresenceArray(Vector annExistVector,int totalPages)throws Exception{
		AnnotationPresence[] annExistArray = new AnnotationPresence[totalPages];
		
		// Nodes fill slots by position; a node whose type matches neither name, or a page with no
		// node, leaves a null slot.
		for(int nodeIndex = 0; nodeIndex < annExistVector.size(); nodeIndex++){
			XMLNode existNode = (XMLNode)annExistVector.elementAt(nodeIndex);
			String type = (String)existNode.getAtttrbutes().get("type");
			String childXML = existNode.getChildXML();
			
			if( type.indexOf("SnowAnnAnnotationPresence") != -1){
				annExistArray[nodeIndex] = SnowAnnAnnotationPresence.parseAnnotationPresence(childXML);
			}
			if(type.indexOf("SimpleAnnotationPresence") != -1){
				annExistArray[nodeIndex] = SimpleAnnotationPresence.parseAnnotationPresence(childXML);
			}
		}
		return annExistArray;
	}
	

}
