/*
 * Base for parsers that build PermissionsRecord objects from XML, DOM elements or JSON. getFactory
 * picks the concrete parser by class name at run time.
 */
package com.quanelix.snapserv.transport;

import org.json.JSONObject;
import org.w3c.dom.Element;

public abstract class PermissionsFactory
{
    public abstract PermissionsRecord createRecordFromXML(String xml);

    public abstract PermissionsRecord createRecordFromElement(Element element);

    public abstract PermissionsRecord createRecordFromJSON(JSONObject permissionsJSON);

    public static PermissionsFactory getFactory(String factoryType)
    {

        try
        {
            // Passing false loads the class without running its static initializers, so a rejected
            // class is never initialized.
            Class factoryClass = Class.forName(factoryType, false, PermissionsFactory.class.getClassLoader());
            if (!PermissionsFactory.class.isAssignableFrom(factoryClass))
            {
                return null;
            }
            // Uses the first public constructor with no arguments; a constructor that needs
            // arguments throws, which is printed and gives null.
            PermissionsFactory factory = (PermissionsFactory) factoryClass.getConstructors()[0].newInstance();
            return factory;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }
}
