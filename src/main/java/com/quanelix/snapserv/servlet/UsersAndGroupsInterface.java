/*
 * Optional handler capability; implementing it makes the broker forward user and group lookups
 * instead of returning null.
 */
package com.quanelix.snapserv.servlet;

public interface UsersAndGroupsInterface {
	
    public ContentHandlerResult getUsersAndGroups(ContentHandlerInput input) throws FlexSnapSIAPIException;

    
    public ContentHandlerResult getCurrentUserName(ContentHandlerInput input) throws FlexSnapSIAPIException;
}
