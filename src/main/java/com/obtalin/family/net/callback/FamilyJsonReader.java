package com.obtalin.family.net.callback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads values from a JSON object text such as a request's parameters. Text that is not a JSON
 * object reads as an empty object: "" for strings, 0 for numbers.
 */
public class FamilyJsonReader {
    private final JSONObject json;

    public FamilyJsonReader(String text) {
        JSONObject object;
        try {
            object = text == null ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            object = new JSONObject();
        }
        json = object;
    }

    public String getString(String key) {
        return json.optString(key);
    }

    public int getInt(String key) {
        return json.optInt(key);
    }
}
