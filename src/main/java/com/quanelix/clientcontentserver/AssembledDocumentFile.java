/*
 * Holds an assembled document's output file with its format code and document id, all set once in
 * the constructor and only read back through the getters.
 */
package com.quanelix.clientcontentserver;

import java.io.File;

/**
 * An assembled document written to a file.
 */
public class AssembledDocumentFile {

    private File file;
    private int format;
    private String documentId;

    public AssembledDocumentFile(File file, int format, String documentId) {
        this.file = file;
        this.format = format;
        this.documentId = documentId;
    }

    public File getFile() {
        return file;
    }

    public int getFormat() {
        return format;
    }

    public String getDocumentId() {
        return documentId;
    }
}
