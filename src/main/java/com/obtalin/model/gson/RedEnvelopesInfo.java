package com.obtalin.model.gson;

/**
 * A red envelope handed out in a KTV room: who sent it, the sender's words and its type. Gson
 * bean: the field names are the JSON keys.
 */
public class RedEnvelopesInfo {
    /** type: to everyone in the room, to the singer, or from a box. */
    public static final int TYPE_ALL = 1;
    public static final int TYPE_SINGER = 2;
    public static final int TYPE_BOX = 3;

    public int uid;
    public String username;
    public String mess;
    public int type;

    public boolean isBox() {
        return type == TYPE_BOX;
    }
}
