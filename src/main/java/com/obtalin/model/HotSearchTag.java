package com.obtalin.model;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/**
 * A hot search: the text of its tag and the keyword it searches for.
 */
public class HotSearchTag {
    public String title;
    public String keyword;

    /** Parses the JSON array text of the hot-search list; text that is no array gives an empty list. */
    public static List<HotSearchTag> parseList(String data) {
        List<HotSearchTag> tags = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++) {
                HotSearchTag tag = new HotSearchTag();
                tag.title = array.getJSONObject(i).optString("title");
                tag.keyword = array.getJSONObject(i).optString("keyword", tag.title);
                tags.add(tag);
            }
        } catch (Exception e) {
            tags.clear();
        }
        return tags;
    }
}
