package com.quanelix.snapserv.transport;

/**
 * Used to communicate that a thumbnail retrieval resulted in an error. An error thumbnail is
 * represented by a single-byte array.
 */

public class ThumbnailError
{
    public static byte[] getEmptyThumbData()
    {
        return new byte[1];
    }

    public static boolean isEmptyThumb(byte[] thumbData)
    {
        // Any one-byte array counts as an error. Null input throws NullPointerException.
        return thumbData.length == 1;
    }
}
