package com.quanelix.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * URL encoding as JavaScript's encodeURIComponent / decodeURIComponent do it (UTF-8, '+' kept
 * as is), so values survive the trip to and from the browser client.
 */
public class SnowURLEncoder {

    private static final String UNRESERVED = "-_.!~*'()";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Percent-encodes every UTF-8 byte except letters, digits and -_.!~*'(). Null gives null.
     */
    public static String encodeURIComponent(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || UNRESERVED.indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            }
        }
        return sb.toString();
    }

    /**
     * Reverses encodeURIComponent; '+' stays a plus. Null gives null.
     */
    public static String decodeURIComponent(String text) {
        if (text == null) {
            return null;
        }
        return decode(text.replace("+", "%2B"));
    }

    /**
     * Form decoding ('+' is a space), UTF-8.
     */
    public static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
