package com.quanelix.common.utils;

import java.io.File;
import java.io.FileInputStream;

public class StringUtils {

    public static String replace(String original, String from, String to) {
        final int fromLength = from.length();
        if (fromLength == 0 && to.length() != 0)
            throw new IllegalArgumentException
                    ("Replacing the empty string with something was attempted");
        if (fromLength == 0)
            return original;

        int start = original.indexOf(from);

        if (start == -1) {
            return original;
        }

        char[] original_chars = original.toCharArray();
        StringBuffer buffer = new StringBuffer(original.length());

        int new_start = 0;

        while (start != -1) {
            buffer.append(original_chars, new_start, start - new_start);
            buffer.append(to);
            new_start = start + fromLength;
            start = original.indexOf(from, new_start);
        }

        buffer.append(original_chars, new_start, original_chars.length - new_start);

        return buffer.toString();
    }

    public static String getFileContent(File file) {
        byte[] byteArray = new byte[(int) file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            fis.read(byteArray);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String content = new String(byteArray);
        return content;
    }


    /**
     * <p>Escapes the characters in a <code>String</code> using Java String rules.</p>
     * <p>Deals correctly with quotes and control-chars (tab, backslash, cr, ff, etc.) </p>
     * <p>So a tab becomes the characters <code>'\\'</code> and <code>'t'</code>.</p>
     * <p/>
     * <p>The only difference between Java strings and JavaScript strings is that in
     * JavaScript, a single quote must be escaped.</p>
     * <p/>
     * <p>Example:
     * <pre>
     * input string: He didn't say, "Stop!"
     * output string: He didn't say, \"Stop!\"
     * </pre>
     * </p>
     *
     * @param str String to escape values in, may be null
     * @return String with escaped values, <code>null</code> if null string input
     */
    public static String escapeJava(String str) {
        return escapeJavaStyleString(str, false);
    }


    /**
     * <p>Escapes the characters in a <code>String</code> using JavaScript String rules.</p>
     * <p>Escapes any values it finds into their JavaScript String form.
     * Deals correctly with quotes and control-chars (tab, backslash, cr, ff, etc.) </p>
     * <p/>
     * <p>So a tab becomes the characters <code>'\\'</code> and
     * <code>'t'</code>.</p>
     * <p/>
     * <p>The only difference between Java strings and JavaScript strings
     * is that in JavaScript, a single quote must be escaped.</p>
     * <p/>
     * <p>Example:
     * <pre>
     * input string: He didn't say, "Stop!"
     * output string: He didn\'t say, \"Stop!\"
     * </pre>
     * </p>
     *
     * @param str String to escape values in, may be null
     * @return String with escaped values, <code>null</code> if null string input
     */
    public static String escapeJavaScript(String str) {
        return escapeJavaStyleString(str, true);

    }

    /**
     * <p>Worker method for the <code>escapeJava</code> and <code>escapeJavaScript</code> methods.</p>
     *
     * @param str               String to escape values in, may be null
     * @param escapeSingleQuote escapes single quotes if <code>true</code>
     * @return the escaped string
     */
    private static String escapeJavaStyleString(String str, boolean escapeSingleQuote) {
        StringBuffer sbuf = new StringBuffer();
        if (str == null) {
            return null;
        }
        int sz;
        sz = str.length();
        for (int i = 0; i < sz; i++) {
            char ch = str.charAt(i);

            // handle unicode
            if (ch > 0xfff) {
                sbuf.append("\\u" + hex(ch));
            } else if (ch > 0xff) {
                sbuf.append("\\u0" + hex(ch));
            } else if (ch > 0x7f) {
                sbuf.append("\\u00" + hex(ch));
            } else if (ch < 32) {
                switch (ch) {
                    case '\b':
                        sbuf.append('\\');
                        sbuf.append('b');
                        break;
                    case '\n':
                        sbuf.append('\\');
                        sbuf.append('n');
                        break;
                    case '\t':
                        sbuf.append('\\');
                        sbuf.append('t');
                        break;
                    case '\f':
                        sbuf.append('\\');
                        sbuf.append('f');
                        break;
                    case '\r':
                        sbuf.append('\\');
                        sbuf.append('r');
                        break;
                    default:
                        if (ch > 0xf) {
                            sbuf.append("\\u00" + hex(ch));
                        } else {
                            sbuf.append("\\u000" + hex(ch));
                        }
                        break;
                }
            } else {
                switch (ch) {
                    case '\'':
                        if (escapeSingleQuote) {
                            sbuf.append('\\');
                        }
                        sbuf.append('\'');
                        break;
                    case '"':
                        sbuf.append('\\');
                        sbuf.append('"');
                        break;
                    case '\\':
                        sbuf.append('\\');
                        sbuf.append('\\');
                        break;
                    default:
                        sbuf.append(ch);
                        break;
                }
            }
        }
        return sbuf.toString();
    }

    /**
     * <p>Returns an upper case hexadecimal <code>String</code> for the given
     * character.</p>
     *
     * @param ch The character to convert.
     * @return An upper case hexadecimal <code>String</code>
     */
    private static String hex(char ch) {
        return Integer.toHexString(ch).toUpperCase();
    }


}
