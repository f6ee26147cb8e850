package com.quanelix.clientcontentserver;

import java.io.File;

/**
 * An assembled document's content, with the temporary file it was written to. The document id
 * is not kept.
 */
public class AssembledDocumentBytes {

    private File sourceFile;
    private byte[] content;
    private int format;

    public AssembledDocumentBytes(File sourceFile, byte[] content, int format, String documentId) {
        this.sourceFile = sourceFile;
        this.content = content;
        this.format = format;
    }

    public byte[] getContent() {
        return content;
    }

    public int getFormat() {
        return format;
    }

    public File getSourceFile() {
        return sourceFile;
    }

    /**
     * Deletes the temporary file; the content stays available.
     */
    public void cleanUp() {
        sourceFile.delete();
    }
}
