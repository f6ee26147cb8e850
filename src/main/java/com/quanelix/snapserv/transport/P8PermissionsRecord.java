/*
 * Holds one entity's permission grants: its name, whether it is a group or a user, and three flags
 * for owner control, content modification and content viewing. It writes itself out as XML or
 * JSON, and both forms carry the class name of its factory in the "class" field.
 * PermissionsRecord.createFromXML reads that field back to pick the factory that rebuilds the
 * record. The entity name doubles as the record's key.
 */
package com.quanelix.snapserv.transport;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class P8PermissionsRecord extends PermissionsRecord implements Serializable
{
    private String entityName;
    private boolean ownerControl;
    private boolean modifyContent;
    private boolean viewContent;
    /**
     * True when the entity is a group; written out as entityType "group", otherwise "user".
     */
    private boolean mEntityIsGroup;

    public P8PermissionsRecord(String entityName, boolean groupEntity, boolean ownerControl, boolean modifyContent, boolean viewContent)
    {
        mEntityIsGroup = groupEntity;
        this.entityName = entityName;
        this.ownerControl = ownerControl;
        this.modifyContent = modifyContent;
        this.viewContent = viewContent;
    }

    public boolean isGroup()
    {
        return mEntityIsGroup;
    }

    public void setGroup(boolean newVal)
    {
        mEntityIsGroup = newVal;
    }

    /**
     * Records for the same entity name return equal keys, whatever their flags or group setting.
     */
    public Object getKey()
    {
        return entityName;
    }

    public String getEntityName()
    {
        return entityName;
    }

    /**
     * Every field is a String or a boolean, so setters called on the copy leave this record
     * unchanged.
     */
    public P8PermissionsRecord getCopy()
    {
        return new P8PermissionsRecord(entityName, mEntityIsGroup, ownerControl, modifyContent, viewContent);
    }

    public void setEntityName(String entityName)
    {
        this.entityName = entityName;
    }

    public boolean isOwnerControl()
    {
        return ownerControl;
    }

    public void setOwnerControl(boolean ownerControl)
    {
        this.ownerControl = ownerControl;
    }

    public boolean isModifyContent()
    {
        return modifyContent;
    }

    public void setModifyContent(boolean modifyContent)
    {
        this.modifyContent = modifyContent;
    }

    public boolean isViewContent()
    {
        return viewContent;
    }

    public void setViewContent(boolean viewContent)
    {
        this.viewContent = viewContent;
    }

    public String toXML()
    {
        XMLStringBuffer sbuf = new XMLStringBuffer();
        // The class attribute names the factory, not this class; PermissionsRecord.createFromXML
        // strips its quotes and loads that class to parse the record back.
        sbuf.append("<PermissionsRecord class=\"com.quanelix.snapserv.transport.P8PermissionsFactory\">\n");
        sbuf.append("\t");
        sbuf.appendSingleTag("entityName", entityName);
        sbuf.append("\n");
        sbuf.append("\t");
        sbuf.appendSingleTag("entityType", mEntityIsGroup ? "group" : "user");
        sbuf.append("\n");
        sbuf.append("\t");
        // The element is named ownControl, not ownerControl, and toJSON uses the same name.
        sbuf.appendSingleTag("ownControl", ownerControl);
        sbuf.append("\n");
        sbuf.append("\t");
        sbuf.appendSingleTag("modifyContent", modifyContent);
        sbuf.append("\n");
        sbuf.append("\t");
        sbuf.appendSingleTag("viewContent", viewContent);
        sbuf.append("\n");
        sbuf.append("</PermissionsRecord>\n");
        return sbuf.toString();
    }
    /**
     * Uses the same field names and values as toXML, with "class" as an ordinary key. A
     * JSONException is printed and the object is returned with whatever keys were put before it.
     */
    @Override
    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("class", "com.quanelix.snapserv.transport.P8PermissionsFactory");
            json.put("entityName", entityName);
            if (mEntityIsGroup)
            {
                json.put("entityType", "group");
            }
            else
            {
                json.put("entityType", "user");
            }
            json.put("ownControl", ownerControl);
            json.put("modifyContent", modifyContent);
            json.put("viewContent", viewContent);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return json;
    }
}
