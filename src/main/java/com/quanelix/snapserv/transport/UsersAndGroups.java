package com.quanelix.snapserv.transport;

import Snow.SnowXMLParser;
import Snow.XMLNode;

import java.io.Serializable;
import java.util.Vector;

/**
 * Two lists of names, users and groups, carried as XML; each name becomes one element.
 */
public class UsersAndGroups implements Serializable
{
	//
	// Data members
	//

	///////////////////////////////////////////////////////////////////////////
	// User names.
	//
	String[] userNames;

	///////////////////////////////////////////////////////////////////////////
	// Group names.
	//
	String[] groupNames;

	//
	// Constructor
	//

	/**
	* Constructs a UsersAndGroups object.
	* 
	* @param users - the user names
	* @param groups - the group names
	*/
	public UsersAndGroups( String[] users, String[] groups)
	{
		// The arrays are stored as given, so later changes the caller makes to them show through
		// here.
		userNames = users; 
		groupNames = groups;
	}
	/**
	 * gets the user names
	 */
	public String[] getUserNames()
	{
		return userNames;
	}
	public void setUserNames(String[] userNames)
	{
		this.userNames = userNames;
	}
	/**
	 * gets the group names
	 */
	public String[] getGroupNames()
	{
		return groupNames;
	}
	public void setGroupNames(String[] groupNames)
	{
		this.groupNames = groupNames;
	}
	/**
	 * This method converts the User Group object to xml
	 * 
	 * @return String
	 */
	public String toXML()
	{
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("<UsersAndGroups>\n");
		
		// Both arrays must be non-null. An empty array writes no elements. Users always come
		// before groups.
		for ( int userIndex = 0; userIndex < userNames.length; userIndex++ )
		{
			sbuf.append ( "<user>" + userNames[userIndex] + "</user>\n" );
		}
		
		for ( int groupIndex = 0; groupIndex < groupNames.length; groupIndex++ )
		{
			sbuf.append ( "<group>" + groupNames[groupIndex] + "</group>\n" );
		}
		
		sbuf.append ( "</UsersAndGroups>" );
		return sbuf.toString(); 
	}

	/**
	 * This method creates the User Group object from xml string
	 * 
	 * @param xml
	 * @return UserGroup object
	 */
	static public UsersAndGroups createFromXML(String xml)
	{
		// Any failure while reading is printed and turns into a null return, so callers must check
		// for null.
		try
		{
			///////////////////////////////////////////////////////////////////
			// Create the users.
			//
			
			Vector vUsers = SnowXMLParser.getXMLTagValue(xml, "user" );
			// Sized from the match count, so XML with no user tags gives an empty array, not null.
			String[] users = new String[vUsers.size()];

			for ( int userIndex = 0; userIndex < vUsers.size(); userIndex++ )
			{
				XMLNode userNode = (XMLNode)vUsers.elementAt( userIndex );
				users[userIndex] = userNode.getChildXML();
			}

			///////////////////////////////////////////////////////////////////
			// Create the groups.
			//
			Vector vGroups = SnowXMLParser.getXMLTagValue(xml, "group" );
			String[] groups = new String[vGroups.size()];

			for ( int groupIndex = 0; groupIndex < vGroups.size(); groupIndex++ )
			{
				XMLNode groupNode = (XMLNode)vGroups.elementAt( groupIndex );
				groups[groupIndex] = groupNode.getChildXML();
			}

			UsersAndGroups retVal = new UsersAndGroups(users, groups);
			return retVal;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Round-trip demo: write to XML, read it back, write again and print.
	 */
	static public void main(String[]args)
	{
		
		String[] users = {"Jack", "Joe", "Bob"};
		String[] groups = {"Punks", "Scrubs"};
    
		UsersAndGroups uag = new UsersAndGroups(users,groups );
		uag.setUserNames(users);
		uag.setGroupNames(groups);
		String xml1 = uag.toXML();
		UsersAndGroups uag2 = UsersAndGroups.createFromXML(xml1);
		String xml2 = uag2.toXML();
		System.out.println(xml2);
		
	}
}
