package com.obtalin.util;

import android.net.Uri;

/**
 * Adds parameters to the query of a URL.
 */
public class UrlUtils {
    /** Appends key=value (value URL-encoded) with "?" or "&" as the URL needs. */
    public static String appendQuery(String url, String key, String value) {
        String pair = key + "=" + Uri.encode(value == null ? "" : value);
        int fragment = url.indexOf('#');
        String head = fragment < 0 ? url : url.substring(0, fragment);
        String tail = fragment < 0 ? "" : url.substring(fragment);
        String separator = head.indexOf('?') < 0 ? "?" : (head.endsWith("?") || head.endsWith("&") ? "" : "&");
        return head + separator + pair + tail;
    }
}
