package Snow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

public class SnowXMLParserTest {

    private static String write() {
        SnowXMLWriter w = new SnowXMLWriter(new StringWriter());
        w.writeEntity("doc");
        w.writeEntity("page").writeAttribute("name", "a \"b\" & <c>\n").writeText("x < y & z").endEntity();
        w.writeEntity("page").writeAttribute("name", "second").endEntity();
        w.endEntity();
        w.close();
        return w.toString();
    }

    @Test
    public void writerOutputReadsBack() {
        String xml = write();
        Vector pages = SnowXMLParser.getXMLTagValue(xml, "page");
        assertEquals(2, pages.size());
        XMLNode first = (XMLNode) pages.elementAt(0);
        assertEquals("a \"b\" & <c>\n", first.getAtttrbutes().get("name"));
        assertEquals("x &lt; y &amp; z", first.getChildXML());
        assertEquals("second", ((XMLNode) pages.elementAt(1)).getAtttrbutes().get("name"));
        assertEquals("", ((XMLNode) pages.elementAt(1)).getChildXML());
    }

    @Test
    public void writerOutputIsWellFormed() throws Exception {
        org.w3c.dom.Element page = (org.w3c.dom.Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(write()))).getElementsByTagName("page").item(0);
        assertEquals("a \"b\" & <c>\n", page.getAttribute("name"));
        assertEquals("x < y & z", page.getTextContent());
    }

    @Test
    public void findsElementsAtAnyDepthInFragments() {
        String xml = "<?xml version=\"1.0\"?><a><!-- <b>no</b> --><b>1</b><c><b> 2 </b></c></a><b k='v'/>";
        Vector nodes = SnowXMLParser.getXMLTagValue(xml, "b");
        assertEquals(3, nodes.size());
        assertEquals("v", ((XMLNode) nodes.elementAt(2)).getAtttrbutes().get("k"));
        assertEquals("<!-- <b>no</b> --><b>1</b><c><b> 2 </b></c>", SnowXMLParser.getSingleNode(xml, "a").getChildXML());
        assertEquals(2, SnowXMLParser.getXMLTagValue("<n><n>in</n></n>", "n").size());
        assertEquals("<n>in</n>", SnowXMLParser.getSingleValue("<n><n>in</n></n>", "n"));
    }

    @Test
    public void singleValues() {
        String xml = "<r><s>\n text & more \n</s><i> 42 </i><t>TRUE</t><f>no</f></r>";
        assertEquals("text & more", SnowXMLParser.getSingleValue(xml, "s"));
        assertEquals(42, SnowXMLParser.getSingleInt(xml, "i"));
        assertTrue(SnowXMLParser.getSingleBoolean(xml, "t"));
        assertFalse(SnowXMLParser.getSingleBoolean(xml, "f"));
        assertFalse(SnowXMLParser.getSingleBoolean(xml, "missing"));
        assertNull(SnowXMLParser.getSingleValue(xml, "missing"));
        assertNull(SnowXMLParser.getSingleNode(xml, "missing"));
        assertEquals(0, SnowXMLParser.getXMLTagValue(xml, "missing").size());
    }
}
