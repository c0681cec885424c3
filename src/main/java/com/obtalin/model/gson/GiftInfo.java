package com.obtalin.model.gson;

/**
 * A gift of the gift list. Gson bean: the field names are the JSON keys.
 */
public class GiftInfo {
    public int id;
    public String icon;
    public int price;
    /** 1 for a gift shown with the big (full screen) animation. */
    public int isBig;
    public String fileResource;
}
