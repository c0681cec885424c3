package com.utils;

import android.content.Context;

/** Small values kept across runs under a key: a string as it is, anything else as its JSON. */
public class CacheUtils {
    private static final String PREFS = "cache_utils";

    public static void put(Context context, String key, Object value) {
        String text = value == null || value instanceof String ? (String) value : GsonTools.toJson(value);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(key, text).apply();
    }
}
