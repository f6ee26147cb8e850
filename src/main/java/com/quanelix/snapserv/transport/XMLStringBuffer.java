package com.quanelix.snapserv.transport;

/**
 * Wraps a public StringBuffer and adds helpers for tags. Callers may also write to sbuf directly.
 */
public class XMLStringBuffer
{
	public StringBuffer sbuf = new StringBuffer();

	/**
	 * Returns the string representation for the StringBuffer
	 *
	 * @return	The string representation for the StringBuffer
	 */
	@Override
	public String toString()
	{
		return sbuf.toString();
	}

	/**
	 * Appends the object requested to the StringBuffer
	 *
	 * @param toAppend	The object to be appended.
	 */
	public void append( Object toAppend )
	{
		sbuf.append( toAppend );
	}

	/**
	 * Appends the object requested to the StringBuffer (no line break is added)
	 *
	 * @param toAppend		The object to be appended.
	 */
	public void appendln( Object toAppend )
	{
		sbuf.append( toAppend );
	}

	/**
	 * Appends a Single tag, a start tag followed by the object, followed by an
	 * end tag.
	 *
	 * @param tag			The tag to enclose the object within.
	 * @param toAppend		The object to wrap.
	 */
	public void appendSingleTag( String tag, Object toAppend )
	{
		// Writes start tag, value, end tag in that order. Example: ("owner", "x") writes
		// <owner>x</owner>.
		appendStartTag ( tag );
		sbuf.append( toAppend );
		appendEndTag( tag );
	}

	/**
	 * Appends a single tag with a boolean object
	 *
	 * @param tag			The tag to enclose the object within.
	 * @param toAppend		The object to wrap.
	 */
	public void appendSingleTag( String tag, boolean toAppend )
	{
		// Written as "true" or "false". AnnotationLayerInfo reads a flag back as true only on
		// exactly "true".
		appendSingleTag( tag, String.valueOf( toAppend ) );
	}

	/**
	 * Appends a single tag with an integer
	 *
	 * @param tag			The tag to enclose the object within.
	 * @param toAppend		The object to wrap.
	 */
	public void appendSingleTag( String tag, int toAppend )
	{
		// Written as decimal digits; 42 becomes "42", -1 becomes "-1".
		appendSingleTag( tag, String.valueOf( toAppend ) );
	}

	/**
	 * Appends a Start tag
	 *
	 * @param tag			The tag to represent the start of an item.
	 */
	public void appendStartTag( String tag )
	{
		sbuf.append( "<" );
		sbuf.append( tag );
		sbuf.append( ">" );
	}

	/**
	 * Appends an end tag
	 *
	 * @param tag			The tag to represent the end of an item.
	 */
	public void appendEndTag( String tag )
	{
		sbuf.append( "</" );
		sbuf.append( tag );
		sbuf.append( ">" );
	}
}
