package com.base64;

import java.nio.charset.Charset;

/**
 * Standard Base64 (RFC 4648 alphabet, padded, no line breaks) of a string's UTF-8 bytes.
 */
public class Base64 {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    public static String encode(String src) {
        return android.util.Base64.encodeToString(src.getBytes(UTF8), android.util.Base64.NO_WRAP);
    }

    /** Returns null when src is not Base64. */
    public static String decode(String src) {
        try {
            return new String(android.util.Base64.decode(src, android.util.Base64.DEFAULT), UTF8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
