/*
 * Checks that SnowURLEncoder encodes as JavaScript's encodeURIComponent does and that
 * decodeURIComponent reverses it exactly.
 */
package com.quanelix.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SnowURLEncoderTest {

    @Test
    public void matchesJavaScriptEncodeURIComponent() {
        // encodeURIComponent("a b&c/é") in JavaScript
        assertEquals("a%20b%26c%2F%C3%A9", SnowURLEncoder.encodeURIComponent("a b&c/é"));
        assertEquals("AZaz09-_.!~*'()", SnowURLEncoder.encodeURIComponent("AZaz09-_.!~*'()"));
        // The euro sign is three UTF-8 bytes. The surrogate pair is one code point of four bytes,
        // not two separately encoded halves.
        assertEquals("%2B%3D%3F%23%25%E2%82%AC%F0%9F%98%80", SnowURLEncoder.encodeURIComponent("+=?#%\u20ac\uD83D\uDE00"));
    }

    @Test
    public void roundTrip() {
        String text = "doc name+1 & <2>/é%20\u20ac\uD83D\uDE00?=#";
        assertEquals(text, SnowURLEncoder.decodeURIComponent(SnowURLEncoder.encodeURIComponent(text)));
        assertNull(SnowURLEncoder.decodeURIComponent(null));
    }

    @Test
    public void decodeComponentKeepsPlusButFormDecodeDoesNot() {
        // decodeURIComponent leaves a plus sign as it is, while decode reads it as a space, as
        // form data does.
        assertEquals("a+b c", SnowURLEncoder.decodeURIComponent("a+b%20c"));
        assertEquals("a b c", SnowURLEncoder.decode("a+b%20c"));
    }
}
