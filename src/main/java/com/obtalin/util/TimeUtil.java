package com.obtalin.util;

import java.util.Locale;

/**
 * Play times as "mm:ss", or "h:mm:ss" from an hour up.
 */
public class TimeUtil {

    public static String stringForTimeMs(int ms) {
        return stringForTimeS(ms / 1000);
    }

    public static String stringForTimeS(int seconds) {
        int h = seconds / 3600, m = seconds / 60 % 60, s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                : String.format(Locale.US, "%02d:%02d", m, s);
    }
}
