package com.obtalin.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The songs of a judging event ("list") and whether a song may be shared before it was listened
 * to ("canShareBeforeListen").
 */
public class EvaluateList extends ArrayList<EvaluateInfo> {
    public boolean canShareBeforeListen;

    public EvaluateList(JSONObject data) {
        if (data == null) return;
        canShareBeforeListen = data.optBoolean("canShareBeforeListen");
        JSONArray array = data.optJSONArray("list");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) add(new EvaluateInfo(array.optJSONObject(i)));
        }
    }
}
