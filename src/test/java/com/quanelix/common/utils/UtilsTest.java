/*
 * Checks StringUtils.replace with an empty pattern, checks that getFileContent does not keep its
 * file open, and checks that LRUByteLimitedHashtable drops a key whose new value exceeds its byte
 * limit.
 */
package com.quanelix.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class UtilsTest {

    @Test(timeout = 5000)
    public void stringUtilsReplaceAndReadFiles() throws Exception {
        assertEquals("abc", StringUtils.replace("abc", "", ""));

        File file = File.createTempFile("utils", ".txt");
        Files.write(file.toPath(), "text".getBytes());
        // Counts this process's open file descriptors through /proc/self/fd, so the check works
        // only where /proc exists. Fifty reads that each leaked a descriptor would push the growth
        // well past 10.
        int openBefore = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            assertEquals("text", StringUtils.getFileContent(file));
        }
        // the file is closed after each read
        assertTrue(new File("/proc/self/fd").list().length - openBefore < 10);
        file.delete();
    }

    @Test
    public void oversizedPutDropsTheOldValue() {
        LRUByteLimitedHashtable table = new LRUByteLimitedHashtable(10);
        table.put("k", new byte[5]);
        // 20 bytes exceed the limit of 10, so this put stores nothing, and the earlier 5-byte
        // value under the same key is gone as well.
        table.put("k", new byte[20]);
        assertNull(table.get("k"));
    }
}
