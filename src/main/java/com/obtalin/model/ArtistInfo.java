package com.obtalin.model;

import com.obtalin.template.IJsonToObject;

import org.json.JSONObject;

/**
 * Model for one artist entry, filled from JSON through toObject.
 */
public class ArtistInfo implements IJsonToObject {
    public String name;
    public int id;
    public int type;

    @Override
    public void toObject(JSONObject json) {
        id = json.optInt("id");
        name = json.optString("name");
        type = json.optInt("type");
    }

    @Override
    public String toString() {
        // Shows only the name, which is null until toObject runs.
        return name;
    }
}
