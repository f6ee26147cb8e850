package com.quanelix.snapserv.servlet;

import java.io.DataInputStream;
import java.io.File;

public abstract class ContentElement {

    private ContentElementPageRange pageRange;

    public int getStartIndex() {
        return this.pageRange.startIndex;
    }

    public abstract int getSizeInCache();

    public int getEndIndex() {
        return this.pageRange.endIndex;
    }

    public void setPageRange(ContentElementPageRange pPageRange) {
        this.pageRange = pPageRange;
    }

    /**
     * @return A DataInputStream usable to read this element
     */
    public abstract DataInputStream getDataInputStream();

    /**
     * @return A byte[] containing all bytes for this element
     */
    public abstract byte[] getBytes();

    /**
     * There are cases in FlexSnapSI where greater performance can be gotten by
     * reading a file directly as opposed to reading it using an InputStream. 
     * This method will return a File in those cases, null in all other ones.
     * @return The File object associated with this element (null if none)
     */
    public File getFile() {
        return null;
    }

}
