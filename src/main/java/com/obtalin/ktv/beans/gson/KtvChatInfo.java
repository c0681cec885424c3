package com.obtalin.ktv.beans.gson;

import com.utils.JsonUtils;

/**
 * Gson bean. toString serializes the whole object to JSON through JsonUtils.
 */
public class KtvChatInfo {
    public String text;
    public int uid;
    public String name;
    public String[] userTileIcons;

    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }
}
