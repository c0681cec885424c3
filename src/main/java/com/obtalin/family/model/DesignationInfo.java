package com.obtalin.family.model;

import org.json.JSONObject;

/**
 * The next designation (title) a user can reach: its name, the amount still needed and how many
 * users hold it.
 */
public class DesignationInfo {
    public String name;
    public int amount;
    public int count;

    public void parse(JSONObject json) {
        if (json == null) return;
        name = json.optString("name");
        amount = json.optInt("amount");
        count = json.optInt("count");
    }
}
