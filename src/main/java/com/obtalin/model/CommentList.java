package com.obtalin.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A page of a song's comments ("list") and the song's comment count ("total").
 */
public class CommentList extends ArrayList<CommentInfo> {
    public int total;

    public CommentList() {
    }

    public CommentList(JSONObject data) {
        if (data == null) return;
        total = data.optInt("total");
        JSONArray array = data.optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) add(new CommentInfo(array.optJSONObject(i)));
        }
    }
}
