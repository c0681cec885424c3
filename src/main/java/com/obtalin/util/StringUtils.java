package com.obtalin.util;

import android.util.Patterns;

public class StringUtils {

    /** True for a non-empty string of decimal digits only. */
    public static boolean isNumeric(String s) {
        if (s == null || s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    /** True when the text holds a web address. */
    public static boolean isUrl(String s) {
        return s != null && Patterns.WEB_URL.matcher(s).find();
    }
}
