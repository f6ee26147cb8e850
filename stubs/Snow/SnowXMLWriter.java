// Stand-in for the imaging library's XML helpers (package Snow): writes elements to a Writer, escaping text and attribute values.
package Snow;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Calls chain: writeEntity("a").writeAttribute("n", "v").writeText("t").endEntity() writes
 * &lt;a n="v"&gt;t&lt;/a&gt;; an element with neither text nor children is written &lt;a/&gt;.
 * Write errors of the Writer come as UncheckedIOException.
 */
public class SnowXMLWriter {

    private final Writer writer;
    private final Deque<String> openEntities = new ArrayDeque<String>();
    private boolean startTagOpen;   // "<name attrs" written, ">" not yet

    public SnowXMLWriter(Writer writer) {
        this.writer = writer;
    }

    public SnowXMLWriter writeEntity(String name) {
        closeStartTag();
        write("<" + name);
        openEntities.push(name);
        startTagOpen = true;
        return this;
    }

    /**
     * Adds an attribute to the element just begun by writeEntity.
     */
    public SnowXMLWriter writeAttribute(String name, String value) {
        write(" " + name + "=\"" + escape(value, true) + "\"");
        return this;
    }

    public SnowXMLWriter writeText(String text) {
        closeStartTag();
        write(escape(text, false));
        return this;
    }

    /**
     * Ends the innermost open element.
     */
    public SnowXMLWriter endEntity() {
        String name = openEntities.pop();
        if (startTagOpen) {
            write("/>");
            startTagOpen = false;
        } else {
            write("</" + name + ">");
        }
        return this;
    }

    /**
     * Ends the elements still open and closes the Writer.
     */
    public void close() {
        while (!openEntities.isEmpty()) {
            endEntity();
        }
        try {
            writer.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The Writer's text, i.e. the XML written when the Writer is a StringWriter.
     */
    public String toString() {
        return writer.toString();
    }

    private void closeStartTag() {
        if (startTagOpen) {
            write(">");
            startTagOpen = false;
        }
    }

    private void write(String s) {
        try {
            writer.write(s);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String escape(String s, boolean attribute) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(attribute ? "&quot;" : "\""); break;
                case '\n': sb.append(attribute ? "&#10;" : "\n"); break;
                case '\r': sb.append(attribute ? "&#13;" : "\r"); break;
                case '\t': sb.append(attribute ? "&#9;" : "\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
