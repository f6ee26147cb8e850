/*
 * Builds P8PermissionsRecord objects from three encodings of the same fields: a DOM element, a
 * JSON object and an XML string. Each reads entityName, entityType and the flags ownControl,
 * modifyContent and viewContent. entityType decides isGroup, and ownControl becomes the record's
 * owner control. The three differ in how they treat missing or malformed input.
 */
package com.quanelix.snapserv.transport;

import Snow.SnowXMLParser;

import com.quanelix.common.utils.DOMUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class P8PermissionsFactory extends PermissionsFactory 
{

	public PermissionsRecord createRecordFromElement(Element element)
	{
		String entityName = DOMUtils.getTextContent(element.getElementsByTagName("entityName").item(0));
		
		String userGroup = DOMUtils.getTextContent(element.getElementsByTagName("entityType").item(0));

		boolean isGroup = false;
		// The group match ignores case here and in createRecordFromXML, but the JSON path needs
		// exactly group.
		if(userGroup.equalsIgnoreCase("group"))
		{
			isGroup = true;
		}

		// A missing tag reads as false, as does any text other than exact lowercase true.
		boolean ownerControl = parseBoolean(element, "ownControl");
		boolean modifyContent = parseBoolean(element, "modifyContent");
		boolean viewContent = parseBoolean(element, "viewContent");
		
		P8PermissionsRecord retVal = new P8PermissionsRecord(entityName, isGroup, 
			ownerControl, modifyContent, viewContent);
		
		return retVal;
	}

	public PermissionsRecord createRecordFromJSON(JSONObject json) {
		String entityName="";
		String entityType="";
		boolean ownerControl = false;
		boolean modifyContent = false;
		boolean viewContent = false;
		// Fields are read in order, so on a JSONException the ones already read are kept and the
		// rest keep their defaults of empty text and false. A record is still returned in that
		// case.
		try {
			entityName = json.getString("entityName");
			entityType = json.getString("entityType");
			ownerControl = json.getBoolean("ownControl");
			modifyContent = json.getBoolean("modifyContent");
			viewContent = json.getBoolean("viewContent");
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		boolean isGroup=false;
		if ("group".equals(entityType)){
			isGroup = true;
		}
		P8PermissionsRecord retVal = new P8PermissionsRecord(entityName, isGroup, 
			ownerControl, modifyContent, viewContent);

		return retVal;
	}

	/**
	 * Only the first matching descendant is checked.
	 */
	private boolean parseBoolean(Element element, String tagName)
	{
		NodeList list = element.getElementsByTagName(tagName);

		if(list.getLength() > 0)
		{
			String nodeStr = DOMUtils.getTextContent(list.item(0));
			
			if(nodeStr.equals("true"))
				return true;
		}
		
		return false;
	}
	
	/**
	 * The passed in String must conform to the same format as PermissionsRecord.toXML()
	 * @see com.quanelix.common.transport.XMLEncodable#toXML()
	 */
	public PermissionsRecord createRecordFromXML(String xml)
	{
		// Any failure is printed and gives null rather than a partial record.
		try
		{
			String entityName = SnowXMLParser.getSingleValue(xml, "entityName");
			String userGroup = SnowXMLParser.getSingleValue(xml, "entityType");
			boolean isGroup = false;
			if(userGroup.equalsIgnoreCase("group"))
			{
				isGroup = true;
			}
			boolean ownerControl = SnowXMLParser.getSingleBoolean(xml, "ownControl");
			boolean modifyContent = SnowXMLParser.getSingleBoolean(xml, "modifyContent");
			boolean viewContent = SnowXMLParser.getSingleBoolean(xml, "viewContent");
			
			P8PermissionsRecord retVal = new P8PermissionsRecord(entityName, isGroup, 
				ownerControl, modifyContent, viewContent);
			
			return retVal;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	

}
