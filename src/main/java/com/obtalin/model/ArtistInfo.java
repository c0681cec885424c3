/*
 * Holds one artist read from JSON by key and prints as its name. parseList turns a JSON array of
 * artist objects into a list with one entry per array slot, in order.
 */
package com.obtalin.model;

import com.obtalin.template.IJsonToObject;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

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
        return name;
    }

    /** The artists of a JSON array; none for a null array. */
    public static List<ArtistInfo> parseList(JSONArray array) {
        List<ArtistInfo> list = new ArrayList<>();
        // The null check sits in the loop condition, so a null array gives an empty list rather
        // than an exception.
        for (int i = 0; array != null && i < array.length(); i++) {
            ArtistInfo artist = new ArtistInfo();
            artist.toObject(array.optJSONObject(i));
            list.add(artist);
        }
        return list;
    }
}
