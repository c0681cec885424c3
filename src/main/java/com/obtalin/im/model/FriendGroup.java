package com.obtalin.im.model;

import org.json.JSONObject;

/**
 * A group of friends: its id (the default group is 0), its name and how many friends it holds.
 */
public class FriendGroup {
    private int id;
    private String name;
    private int count;
    private boolean expanded;

    /** Null when json is null. */
    public static FriendGroup fromJson(JSONObject json) {
        if (json == null) return null;
        FriendGroup group = new FriendGroup();
        group.id = json.optInt("id");
        group.name = json.optString("name");
        group.count = json.optInt("count");
        return group;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public void setCount(int count) { this.count = count; }
    public boolean isExpanded() { return expanded; }
    public void setExpanded(boolean expanded) { this.expanded = expanded; }
}
