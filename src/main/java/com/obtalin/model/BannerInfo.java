package com.obtalin.model;

import org.json.JSONObject;

public class BannerInfo {
    public String img;
    public String url;
    public String title;
    public String duration;

    public BannerInfo() {
    }

    /**
     * Missing keys become empty strings rather than null, since optString defaults to "".
     */
    public BannerInfo(JSONObject object) {
        img = object.optString("img");
        url = object.optString("url");
        title = object.optString("title");
        duration = object.optString("duration");
    }
}
