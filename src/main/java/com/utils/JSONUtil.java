package com.utils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads a value of a JSONObject; a missing key gives null.
 */
public class JSONUtil {

    public static JSONArray getJSONArray(JSONObject jo, String key) {
        return jo.optJSONArray(key);
    }

    public static JSONObject getJSONObject(JSONObject jo, String key) {
        return jo.optJSONObject(key);
    }

    public static String getString(JSONObject jo, String key) {
        return jo.isNull(key) ? null : jo.optString(key);
    }
}
