package com.obtalin.ktv.beans.gson;

/**
 * Gson bean. Field names must match the JSON keys because nothing renames them.
 */
public class KtvGiftInfo {
    public int count;
    public String fileResource;
    public int giftId;
    public String icon;
    public int isBig;
    public String name;
    public int uid;
    public String[] userTileIcons;
    /** Shown with a gift tip only; not part of the message JSON. */
    public transient String message;
    public transient String avatarUrl;
}
