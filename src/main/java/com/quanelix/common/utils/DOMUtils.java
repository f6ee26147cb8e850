package com.quanelix.common.utils;

import org.w3c.dom.Node;

public class DOMUtils {

    /**
     * The text of the node and its descendants; "" when there is none.
     */
    public static String getTextContent(Node node) {
        String text = node.getTextContent();
        return text == null ? "" : text;
    }
}
