package com.obtalin.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * A small cache of strings by key. An entry is kept in memory, on disk (a preferences file) or
 * both, and may be given a lifetime after which it reads as absent.
 */
public class CacheManager {
    private static CacheManager sInstance;
    private final Map<String, String> memory = new HashMap<String, String>();
    private final SharedPreferences disk;

    public static synchronized CacheManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CacheManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private CacheManager(Context context) {
        disk = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
    }

    /** The value, or null when there is none or it has expired. */
    public synchronized String getString(String key) {
        String entry = memory.containsKey(key) ? memory.get(key) : disk.getString(key, null);
        if (entry == null) {
            return null;
        }
        int sep = entry.indexOf(':');
        long expires = Long.parseLong(entry.substring(0, sep));
        if (expires > 0 && expires < System.currentTimeMillis()) {
            memory.remove(key);
            disk.edit().remove(key).apply();
            return null;
        }
        return entry.substring(sep + 1);
    }

    /** Keeps the value in memory and on disk, without a lifetime. */
    public void putString(String key, String value) {
        put(key, value, 3, 0);
    }

    /** where: 1 keeps the value in memory, 2 on disk, 3 both; after minutes (if above 0) it expires. */
    public synchronized void put(String key, String value, int where, int minutes) {
        String entry = (minutes > 0 ? System.currentTimeMillis() + minutes * 60000L : 0) + ":" + value;
        if ((where & 1) != 0) {
            memory.put(key, entry);
        } else {
            memory.remove(key);
        }
        if ((where & 2) != 0) {
            disk.edit().putString(key, entry).apply();
        }
    }
}
