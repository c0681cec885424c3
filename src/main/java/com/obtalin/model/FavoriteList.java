package com.obtalin.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of the user's favorite works ("list") and the offset to ask the next page from ("start").
 */
public class FavoriteList extends ArrayList<WorkInfo> {
    public int start;

    public FavoriteList(JSONObject data) {
        if (data == null) return;
        start = data.optInt("start");
        JSONArray array = data.optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) add(new WorkInfo(array.optJSONObject(i)));
        }
    }
}
