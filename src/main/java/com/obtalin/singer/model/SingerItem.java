package com.obtalin.singer.model;

/** A tag of the singer index: a singer (state 0) or the index letter over its singers (state 1). */
public class SingerItem {
    public static final int STATE_SINGER = 0;
    public static final int STATE_INDEX = 1;
    public int singerId;
    public String name;
    public int state;

    public SingerItem(int singerId, String name, int state) {
        this.singerId = singerId;
        this.name = name;
        this.state = state;
    }
}
