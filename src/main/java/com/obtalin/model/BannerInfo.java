/*
 * Banner entries read from JSON objects, one at a time or from an array in one pass. All four
 * fields, including duration, are kept as strings.
 */
package com.obtalin.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class BannerInfo {
    public String img;
    public String url;
    public String title;
    public String duration;

    public BannerInfo() {
    }

    /**
     * optString returns an empty string for a missing key, so no field is left null by this
     * constructor.
     */
    public BannerInfo(JSONObject object) {
        img = object.optString("img");
        url = object.optString("url");
        title = object.optString("title");
        duration = object.optString("duration");
    }

    /** A null array gives an empty list; entries that are no objects are skipped. */
    public static List<BannerInfo> parseList(JSONArray array) {
        List<BannerInfo> banners = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i) != null) {
                banners.add(new BannerInfo(array.optJSONObject(i)));
            }
        }
        return banners;
    }
}
