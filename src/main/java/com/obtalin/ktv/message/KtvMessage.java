package com.obtalin.ktv.message;

/**
 * A line of a KTV room's public chat. content is the text, or JSON for typed messages (type 21:
 * a gift as KtvGiftInfo).
 */
public class KtvMessage {
    public int type;
    public long time;
    public int uid;
    public String content;
}
