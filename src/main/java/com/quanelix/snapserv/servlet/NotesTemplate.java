package com.quanelix.snapserv.servlet;

import com.quanelix.common.utils.DOMUtils;

import java.io.Serializable;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NotesTemplate implements Serializable
{
	public NotesTemplate( String pDisplayName, String pText )
	{
		this.mDisplayName = pDisplayName;
		this.mTemplateText = pText;
	}

	public NotesTemplate( Node pNode )
	{
		String displayName;
		String templateText;
		Element e = (Element) pNode;
		displayName = "";
		templateText = "";
		NodeList displayNameNodes = e.getElementsByTagName( "DisplayName" );
		if (displayNameNodes.getLength() > 0)
		{
			Node firstDisplayNameNode = displayNameNodes.item( 0 );
			displayName = DOMUtils.getTextContent( firstDisplayNameNode )
					.trim();
		}
		NodeList textNodes = e.getElementsByTagName( "Text" );
		if (textNodes.getLength() > 0)
		{
			Node firstTextNode = textNodes.item( 0 );
			templateText = DOMUtils.getTextContent( firstTextNode ).trim();
		}
		this.mDisplayName = displayName;
		this.mTemplateText = templateText;
	}

	/**
	 * Holds value of property mDisplayName.
	 */
	public String mDisplayName;

	/**
	 * Getter for property mDisplayName.
	 * @return Value of property mDisplayName.
	 */
	public String getDisplayName()
	{
		return this.mDisplayName;
	}

	/**
	 * Setter for property mDisplayName.
	 * @param pDisplayName New value of property mDisplayName.
	 */
	public void setDisplayName( String pDisplayName )
	{
		this.mDisplayName = pDisplayName;
	}

	/**
	 * Holds value of property mTemplateText.
	 */
	public String mTemplateText;

	/**
	 * Getter for property mTemplateText.
	 * @return Value of property mTemplateText.
	 */
	public String getTemplateText()
	{
		return this.mTemplateText;
	}

	/**
	 * Setter for property mTemplateText.
	 * @param pTemplateText New value of property mTemplateText.
	 */
	public void setTemplateText( String pTemplateText )
	{
		this.mTemplateText = pTemplateText;
	}
}
