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
