package com.obtalin.util;

/**
 * Shortens texts for display.
 */
public class EllipsizeUtils {
    /** The text cut to maxLength characters with suffix appended when longer; null stays null. */
    public static String ellipsize(String text, int maxLength, String suffix) {
        if (text == null || text.length() <= maxLength) return text;
        return text.substring(0, maxLength) + suffix;
    }
}
