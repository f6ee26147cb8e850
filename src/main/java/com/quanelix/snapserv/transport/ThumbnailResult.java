package com.quanelix.snapserv.transport;

import java.io.Serializable;

/**
 * One thumbnail of a ThumbnailResponse: its image bytes and the document's display name.
 */
public class ThumbnailResult implements Serializable {

    private byte[] bytes;
    private String displayName;

    public ThumbnailResult(byte[] bytes, String displayName) {
        this.bytes = bytes;
        this.displayName = displayName;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public String getDisplayName() {
        return displayName;
    }
}
