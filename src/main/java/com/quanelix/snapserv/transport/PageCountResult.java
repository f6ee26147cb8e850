/*
 * Carries a document's page count and converts it to and from a small XML form.
 */
package com.quanelix.snapserv.transport;

import Snow.SnowXMLParser;

import com.quanelix.common.transport.XMLEncodable;

public class PageCountResult implements XMLEncodable
{
	private int pageCount;

	public PageCountResult(int numPages)
	{
		super();
		this.pageCount = numPages;
	}
	public int getPageCount()
	{
		return this.pageCount;
	}
	/**
	 * Finds the pageCount element inside PageCountResult and parses it as an int, so
	 * "<PageCountResult><pageCount>12</pageCount></PageCountResult>" yields 12. A missing element
	 * or a non-numeric value is printed and gives null.
	 */
	public static PageCountResult createFromXML(String xml)
	{
		PageCountResult result = null;
		try
		{
			String childXML = SnowXMLParser.getSingleValue(xml, "PageCountResult");
			String totalPagesString = SnowXMLParser.getSingleValue(childXML, "pageCount");
			int pageCount = Integer.parseInt(totalPagesString);
			result = new PageCountResult(pageCount);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
	public String toXML()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<PageCountResult>");
		sb.append("<pageCount>");
		sb.append(this.pageCount);
		sb.append("</pageCount>");
		sb.append("</PageCountResult>");
		return sb.toString();
	}
}
