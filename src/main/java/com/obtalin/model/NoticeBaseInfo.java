/*
 * Notification record built from a JSON object; a null object leaves every field at its default.
 */
package com.obtalin.model;

import org.json.JSONObject;

public class NoticeBaseInfo {
    public int type = 0;
    public int subType = 0;
    public int toUid = 0;
    public int fromUid = 0;
    public String fromNick = "";
    public String text = "";
    public long notifyTime;

    public NoticeBaseInfo(JSONObject jsonObj) {
        if (null != jsonObj) {
            toUid = jsonObj.optInt("toUid");
            fromUid = jsonObj.optInt("fromUid");
            fromNick = jsonObj.optString("fromNick");
            text = jsonObj.optString("text");
            type = jsonObj.optInt("type");
            subType = jsonObj.optInt("subType");
            // The JSON key "time" fills notifyTime; absent keys give 0 or "".
            notifyTime = jsonObj.optLong("time");
        }
    }

    public NoticeBaseInfo() {
    }
}
