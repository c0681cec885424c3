package com.obtalin.util;

import android.text.TextUtils;

/**
 * Remembers the last keyword searched and tells whether a new one differs from it.
 */
public class HistoryChecker {
    private String lastKeyword;

    /** True (and the keyword remembered) when it differs from the last one. */
    public boolean checkChanged(String keyword) {
        if (TextUtils.equals(lastKeyword, keyword)) {
            return false;
        }
        lastKeyword = keyword;
        return true;
    }
}
