package com.quanelix.snapserv.transport;

import java.util.Base64;

public class Base64Processor {

    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Line breaks and other characters outside the Base64 alphabet are skipped, since the text
     * often comes from XML with white space around it.
     */
    public static byte[] decode(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
