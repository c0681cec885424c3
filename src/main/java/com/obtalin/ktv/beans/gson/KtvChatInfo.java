package com.obtalin.ktv.beans.gson;

import com.utils.GsonTools;

/**
 * Gson bean. toString serializes the whole object to JSON through GsonTools.
 */
public class KtvChatInfo {
    public String text;
    public int uid;
    public String name;
    public String[] userTileIcons;

    @Override
    public String toString() {
        return GsonTools.toJson(this);
    }
}
