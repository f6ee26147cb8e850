package com.quanelix.io;

import com.quanelix.common.utils.LRUHashtable;
import com.quanelix.snapserv.transport.ImageData;

/**
 * Caches image data for a document on a page level, using the page number as key.
 */
public class DocumentCache {

    private String documentId;

    // LRU cache of image data, with page numbers as keys.
    private LRUHashtable cachedImageData;

    private int maxEntries;

    /**
     * A maxEntries of 0 or less disables caching: getPage returns null and addData stores nothing.
     */
    public DocumentCache(String documentId, int maxEntries) {
        this.cachedImageData = new LRUHashtable(maxEntries);
        this.maxEntries = maxEntries;
        this.documentId = documentId;
    }

    public void removeData(int page) {
        // Pages are stored under String keys, so every lookup converts the page number the same
        // way.
        cachedImageData.remove(String.valueOf(page));
    }

    public boolean hasPage(int page) {
        if (cachedImageData.get(String.valueOf(page)) == null) return false;

        return true;
    }

    public ImageData getPage(int page) {
        if (maxEntries > 0) {
            return ((ImageData) cachedImageData.get(String.valueOf(page)));
        } else {
            return null;
        }
    }

    public void addData(int page, ImageData data) throws Exception {
        if (maxEntries > 0) {
            // only add this, if the page is not cached already.
            if (cachedImageData.get(String.valueOf(page)) == null) {
                cachedImageData.put(String.valueOf(page), data);
            }
        }
    }

    public String getDocumentId() {
        return this.documentId;
    }

    public void setDocumentId(String documentID) {
        this.documentId = documentID;
    }
}
