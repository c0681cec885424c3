/*
 * Form-encodes text with URLEncoder, so spaces become "+" and other unsafe bytes become %XX
 * escapes.
 */
package com.codec;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL (form) encoding of a text.
 */
public class UrlCodec {
    public static String encode(String text) {
        try {
            return encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so callers need not catch
            // anything.
            throw new IllegalStateException(e);
        }
    }

    public static String encode(String text, String charset) throws UnsupportedEncodingException {
        return URLEncoder.encode(text, charset);
    }
}
