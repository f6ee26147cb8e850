package com.quanelix.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Static byte and file helpers shared by the client and the server. The streams handed in are
 * not closed, except those the helpers open themselves.
 */
public class ClientServerIO {

    /**
     * Reads the stream to its end. The stream stays open, so callers may reset it.
     */
    public static byte[] getBytes(InputStream in) {
        try {
            return readAll(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @throws java.io.FileNotFoundException when the file is missing
     */
    public static byte[] getFileBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return readAll(in);
        }
    }

    /**
     * Writes the bytes to the file, replacing what it held.
     */
    public static void saveFileBytes(byte[] bytes, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void copyFile(File source, File destination) throws IOException {
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destination)) {
            copy(in, out);
        }
    }

    public static byte[] getURLBytes(String url) throws IOException {
        return getURLBytes(url, null);
    }

    /**
     * @param cookie sent as the Cookie header when not null
     */
    public static byte[] getURLBytes(String url, String cookie) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        try (InputStream in = conn.getInputStream()) {
            return readAll(in);
        }
    }

    /**
     * Reads the stream to its end as UTF-8 text.
     */
    public static String readStringFromInputStream(InputStream in) {
        return new String(getBytes(in), StandardCharsets.UTF_8);
    }

    /**
     * Copies the file stream into the output; the caller closes both.
     */
    public static void transferStreams(FileInputStream in, OutputStream out) throws IOException {
        copy(in, out);
    }

    public static Properties loadProperties(String path) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            props.load(in);
        }
        return props;
    }

    /**
     * HTML-escapes the text so it can be echoed in a page or an error message.
     */
    public static String makeXssSafe(String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
