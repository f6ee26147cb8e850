// Stand-in for the imaging library's XML helpers (package Snow): finds elements by name in XML text and fragments.
package Snow;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A lenient scanner, not a validating parser: the input may be a fragment with several roots,
 * and text may hold unescaped '&amp;' (the project's toXML methods write values as they are).
 * Element content is handed back raw; attribute values are unescaped.
 */
public class SnowXMLParser {

    /**
     * Every element named tag, at any depth (nested ones too), in document order. Never null.
     */
    public static Vector getXMLTagValue(String xml, String tag) {
        Vector nodes = new Vector();
        Tag start = nextTag(xml, 0);
        while (start != null) {
            if (start.isStart && start.name.equals(tag)) {
                nodes.addElement(new XMLNode(start.attributes, content(xml, start)));
            }
            start = nextTag(xml, start.end);
        }
        return nodes;
    }

    public static XMLNode getSingleNode(String xml, String tag) {
        Vector nodes = getXMLTagValue(xml, tag);
        return nodes.isEmpty() ? null : (XMLNode) nodes.elementAt(0);
    }

    /**
     * The first such element's content, trimmed, or null when there is none.
     */
    public static String getSingleValue(String xml, String tag) {
        XMLNode node = getSingleNode(xml, tag);
        return node == null ? null : node.getChildXML().trim();
    }

    /**
     * True when the value is "true", in any case.
     */
    public static boolean getSingleBoolean(String xml, String tag) {
        return Boolean.valueOf(getSingleValue(xml, tag)).booleanValue();
    }

    /**
     * @throws NumberFormatException when the element is missing or not a number
     */
    public static int getSingleInt(String xml, String tag) {
        return Integer.parseInt(getSingleValue(xml, tag));
    }

    /** What lies between the start tag and its matching end tag ("" for &lt;a/&gt;; the rest when unclosed). */
    private static String content(String xml, Tag start) {
        if (start.isEmpty) {
            return "";
        }
        int depth = 1;
        for (Tag t = nextTag(xml, start.end); t != null; t = nextTag(xml, t.end)) {
            if (t.name.equals(start.name) && !t.isEmpty) {
                depth += t.isStart ? 1 : -1;
                if (depth == 0) {
                    return xml.substring(start.end, t.begin);
                }
            }
        }
        return xml.substring(start.end);
    }

    private static class Tag {
        int begin;          // index of '<'
        int end;            // index after '>'
        String name;
        boolean isStart;    // false for </name>
        boolean isEmpty;    // <name/>
        Hashtable attributes = new Hashtable();
    }

    /**
     * The next start or end tag from index from on; comments, CDATA sections, processing
     * instructions and declarations are skipped, and a '<' that starts no tag is text.
     */
    private static Tag nextTag(String xml, int from) {
        int i = xml.indexOf('<', from);
        while (i >= 0) {
            int skipTo = -1;
            if (xml.startsWith("<!--", i)) {
                skipTo = endOf(xml, "-->", i);
            } else if (xml.startsWith("<![CDATA[", i)) {
                skipTo = endOf(xml, "]]>", i);
            } else if (xml.startsWith("<?", i) || xml.startsWith("<!", i)) {
                skipTo = endOf(xml, ">", i);
            } else {
                Tag tag = readTag(xml, i);
                if (tag != null) {
                    return tag;
                }
                skipTo = i + 1;
            }
            if (skipTo < 0) {
                return null;
            }
            i = xml.indexOf('<', skipTo);
        }
        return null;
    }

    private static int endOf(String xml, String terminator, int from) {
        int at = xml.indexOf(terminator, from);
        return at < 0 ? -1 : at + terminator.length();
    }

    /** The tag at '<' index begin, or null when the text there is no well-formed tag. */
    private static Tag readTag(String xml, int begin) {
        Tag tag = new Tag();
        tag.begin = begin;
        int i = begin + 1;
        if (i < xml.length() && xml.charAt(i) == '/') {
            tag.isStart = false;
            i++;
        } else {
            tag.isStart = true;
        }
        int nameStart = i;
        while (i < xml.length() && isNameChar(xml.charAt(i))) {
            i++;
        }
        if (i == nameStart || Character.isDigit(xml.charAt(nameStart)) || xml.charAt(nameStart) == '-'
                || xml.charAt(nameStart) == '.') {
            return null;
        }
        tag.name = xml.substring(nameStart, i);
        while (true) {
            while (i < xml.length() && Character.isWhitespace(xml.charAt(i))) {
                i++;
            }
            if (i >= xml.length()) {
                return null;
            }
            char c = xml.charAt(i);
            if (c == '>') {
                tag.end = i + 1;
                return tag;
            }
            if (c == '/' && tag.isStart && xml.startsWith("/>", i)) {
                tag.isEmpty = true;
                tag.end = i + 2;
                return tag;
            }
            if (!tag.isStart) {
                return null;
            }
            // attribute: name = "value" or 'value'
            int attrStart = i;
            while (i < xml.length() && isNameChar(xml.charAt(i))) {
                i++;
            }
            if (i == attrStart) {
                return null;
            }
            String attrName = xml.substring(attrStart, i);
            while (i < xml.length() && Character.isWhitespace(xml.charAt(i))) {
                i++;
            }
            if (i >= xml.length() || xml.charAt(i) != '=') {
                return null;
            }
            i++;
            while (i < xml.length() && Character.isWhitespace(xml.charAt(i))) {
                i++;
            }
            if (i >= xml.length() || (xml.charAt(i) != '"' && xml.charAt(i) != '\'')) {
                return null;
            }
            int close = xml.indexOf(xml.charAt(i), i + 1);
            if (close < 0) {
                return null;
            }
            tag.attributes.put(attrName, unescape(xml.substring(i + 1, close)));
            i = close + 1;
        }
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.';
    }

    /** Decodes the five named entities and numeric references; anything else stays as it is. */
    private static String unescape(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int semi = c == '&' ? s.indexOf(';', i) : -1;
            String decoded = semi < 0 ? null : entity(s.substring(i + 1, semi));
            if (decoded == null) {
                sb.append(c);
                i++;
            } else {
                sb.append(decoded);
                i = semi + 1;
            }
        }
        return sb.toString();
    }

    private static String entity(String name) {
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
        }
        try {
            if (name.startsWith("#x")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(2), 16)));
            }
            if (name.startsWith("#")) {
                return new String(Character.toChars(Integer.parseInt(name.substring(1))));
            }
        } catch (IllegalArgumentException e) {
            // not a character reference: kept as text
        }
        return null;
    }
}
