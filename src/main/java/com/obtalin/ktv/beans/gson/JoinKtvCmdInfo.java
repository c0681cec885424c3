package com.obtalin.ktv.beans.gson;

import com.utils.GsonTools;

/**
 * Gson bean. toString serializes the whole object to JSON through GsonTools.
 */
public class JoinKtvCmdInfo {
    public int operation;
    public int roomID;
    public long msgId;

    @Override
    public String toString() {
        return GsonTools.toJson(this);
    }
}
