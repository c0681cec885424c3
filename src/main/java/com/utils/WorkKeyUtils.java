package com.utils;

/** The key that names a work in lists and upload events: its id and its file. */
public class WorkKeyUtils {
    public static String buildKey(long id, String filePath) {
        return id + "_" + filePath;
    }
}
