/*
 * Checks that RecentDocumentStack keeps at most its size of documents, newest first, and replaces
 * an entry that is added again with the same document id. It also checks that its XML reads back
 * special characters and non-ASCII text unchanged.
 */
package com.quanelix.common.utils;

import static org.junit.Assert.assertEquals;

import com.quanelix.common.transport.DocumentInfo;

import org.junit.Test;

public class RecentDocumentStackTest {

    @Test
    public void xmlReadsBack() {
        RecentDocumentStack stack = new RecentDocumentStack(3);
        stack.addDocument(new DocumentInfo("a.tif", "A"));
        stack.addDocument(new DocumentInfo("dir/b & <c>.pdf", "B \"quoted\" é"));
        // Adding a.tif again replaces its entry instead of adding a third one. Two entries remain,
        // with the newest display name at index 0.
        stack.addDocument(new DocumentInfo("a.tif", "A again"));

        RecentDocumentStack read = RecentDocumentStack.readFromXML(stack.toXML());
        assertEquals(2, read.size());
        DocumentInfo first = (DocumentInfo) read.elementAt(0);
        DocumentInfo second = (DocumentInfo) read.elementAt(1);
        assertEquals("a.tif", first.getDocumentId());
        assertEquals("A again", first.getDisplayName());
        assertEquals("dir/b & <c>.pdf", second.getDocumentId());
        assertEquals("B \"quoted\" é", second.getDisplayName());
    }

    @Test
    public void keepsTheNewestUpToItsSize() {
        RecentDocumentStack stack = new RecentDocumentStack(2);
        stack.addDocument(new DocumentInfo("a", "A"));
        stack.addDocument(new DocumentInfo("b", "B"));
        // With size 2, adding c drops a, the oldest entry.
        stack.addDocument(new DocumentInfo("c", "C"));
        assertEquals(2, stack.size());
        assertEquals("c", ((DocumentInfo) stack.elementAt(0)).getDocumentId());
        assertEquals("b", ((DocumentInfo) stack.elementAt(1)).getDocumentId());
    }
}
