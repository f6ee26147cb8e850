package com.quanelix.snapserv.servlet;

/**
 * The pages, inclusive, that one content element holds within its document.
 */
public class ContentElementPageRange {
    public int startIndex;
    public int endIndex;

    public ContentElementPageRange(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }
}
