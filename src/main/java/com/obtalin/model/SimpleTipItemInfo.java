package com.obtalin.model;

/**
 * One line of the KTV room's tip bar (SingleTipLayout): who, what, and for a gift its icon and
 * count. type picks the line's view: 1 a line without gift, 3 a line whose icon is a drawable
 * resource id, others a gift whose icon is a cached image URI.
 */
public class SimpleTipItemInfo {
    public int type;
    public String name;
    public String content;
    public String icon;
    public int count;
    /** What icon holds: 0 nothing, 1 a drawable resource id. */
    public int extraType;
}
