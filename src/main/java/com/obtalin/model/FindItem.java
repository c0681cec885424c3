package com.obtalin.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of the discovery list: an entry that opens a page, or (as built by the default
 * constructor) a divider between groups.
 */
public class FindItem {
    public static final int TYPE_DIVIDER = 0;
    public static final int TYPE_ITEM = 1;

    public int type = TYPE_DIVIDER;
    public String iconUrl;
    public String title;
    public String text;
    public String url;
    public boolean isNew;

    /** Parses one group of entries; a null array gives an empty list. */
    public static List<FindItem> parseList(JSONArray array) {
        List<FindItem> items = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            if (json == null) {
                continue;
            }
            FindItem item = new FindItem();
            item.type = TYPE_ITEM;
            item.iconUrl = json.optString("icon");
            item.title = json.optString("title");
            item.text = json.optString("text");
            item.url = json.optString("url");
            item.isNew = json.optBoolean("isNew");
            items.add(item);
        }
        return items;
    }
}
