package com.obtalin.model;

import com.obtalin.template.IJsonToObject;

import org.json.JSONObject;

/**
 * Only icon, res and name come from JSON. Title, sortIndex and position keep their defaults unless
 * set directly.
 */
public class StickItemInfo implements IJsonToObject {
    public String name;
    public String res;
    public String icon;
    public String title;
    public int sortIndex;
    public int position;
    /** Where the sticker lies on this device (an asset folder or the unpacked download). */
    public String path;
    /** 0 not downloaded, 1 bundled asset, 2 downloaded, 3 downloading */
    public int state;
    /** Download progress, 0-100. */
    public int progress;

    public StickItemInfo() {
    }

    public StickItemInfo(int position) {
        this.position = position;
    }

    public StickItemInfo(JSONObject jObj) {
        toObject(jObj);
    }

    @Override
    public void toObject(JSONObject jObj) {
        this.icon = jObj.optString("icon");
        this.res = jObj.optString("res");
        this.name = jObj.optString("name");

    }
}
