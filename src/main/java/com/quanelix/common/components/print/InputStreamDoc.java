/*
 * Wraps a byte array and a DocFlavor as a javax.print Doc. getPrintData and getStreamForBytes each
 * return a new ByteArrayInputStream over the same array, so the data can be read more than once.
 */
package com.quanelix.common.components.print;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.attribute.DocAttributeSet;

/**
 * A print Doc of bytes held in memory, handed out as an InputStream.
 */
public class InputStreamDoc implements Doc {

    private byte[] data;
    private DocFlavor flavor;

    public InputStreamDoc(byte[] data, DocFlavor flavor) {
        // The array is kept, not copied, so later changes made by the caller show up in the
        // printed data.
        this.data = data;
        this.flavor = flavor;
    }

    public DocFlavor getDocFlavor() {
        return flavor;
    }

    public Object getPrintData() {
        return getStreamForBytes();
    }

    public DocAttributeSet getAttributes() {
        return null;
    }

    public Reader getReaderForText() {
        // No text reader is ever offered, so a print service has to read the bytes.
        return null;
    }

    public InputStream getStreamForBytes() {
        return new ByteArrayInputStream(data);
    }
}
