package com.obtalin.ktv.beans.gson;

import com.utils.JsonUtils;

/**
 * Gson bean. toString serializes the whole object to JSON through JsonUtils.
 */
public class JoinKtvCmdInfo {
    public int operation;
    public int roomID;
    public long msgId;

    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }
}
