/*
 * A titled list of song summaries built from one JSON object, whose song entries may sit directly
 * under "data" or under "data"."list".
 */
package com.obtalin.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankList extends ArrayList<SongSummary> {
    public String title;
    public String subTitle;

    public BankList(JSONObject json) {
        title = json.optString("title");
        subTitle = json.optString("subTitle");
        // The type of "data" picks the source: an array is used as is, an object supplies its
        // "list" array, and anything else leaves the list empty. Example: {"data":{"list":[a,b]}}
        // adds two summaries.
        Object opt = json.opt("data");
        JSONArray array = null;
        if (opt instanceof JSONArray) {
            array = json.optJSONArray("data");
        } else if (opt instanceof JSONObject) {
            array = ((JSONObject) opt).optJSONArray("list");
        }
        if (array != null) {
            int len = array.length();
            for (int i = 0; i < len; i++) {
                JSONObject obj = array.optJSONObject(i);
                SongSummary info = new SongSummary(obj);
                this.add(info);
            }
        }
    }
}
