// Stand-in for the imaging library's XML helpers (package Snow): one element found by SnowXMLParser.
package Snow;

import java.util.Hashtable;

public class XMLNode {

    private final Hashtable attributes;
    private final String childXML;

    XMLNode(Hashtable attributes, String childXML) {
        this.attributes = attributes;
        this.childXML = childXML;
    }

    /**
     * The element's content exactly as it stands in the XML (markup and entities included).
     */
    public String getChildXML() {
        return childXML;
    }

    /**
     * Attribute name to value (String to String), entities decoded, quotes removed.
     */
    public Hashtable getAtttrbutes() {
        return attributes;
    }
}
