/*
 * Writes a string array as one flat "<StringArray><string>a</string>...</StringArray>" text and
 * reads it back with the Snow parser. Values are appended exactly as given.
 */
package com.quanelix.snapserv.transport;

import Snow.SnowXMLParser;
import Snow.XMLNode;

import java.util.Vector;

public class XMLEncoder
{
	public static String StringArrayToXML( String[] array )
	{
		StringBuffer sbuf = new StringBuffer();
		sbuf.append ( "<StringArray>" );
		
		for ( int arrayIndex = 0; arrayIndex < array.length; arrayIndex++ )
		{
			sbuf.append( "<string>" );
			sbuf.append( array[arrayIndex] );
			sbuf.append( "</string>" );
		}
		
		sbuf.append ( "</StringArray>" );
		return sbuf.toString();
	}
	
	public static String[] createStringArrayFromXML( String xml )
	{
		try
		{
			// Only the body of the StringArray element is searched for string tags. Any exception
			// while parsing makes the method return null rather than an empty array.
			String childXML = SnowXMLParser.getSingleValue( xml, "StringArray" );
			Vector nodes = SnowXMLParser.getXMLTagValue( childXML, "string" );
			String[] retVal = new String[nodes.size()];
				
			for ( int arrayIndex = 0; arrayIndex < retVal.length; arrayIndex++ )
			{
				retVal[arrayIndex] = ((XMLNode) nodes.elementAt(arrayIndex)).getChildXML();
			}
		
			return retVal;
		}
		catch ( Exception e )
		{
			return null;
		}
	}
	
}
