/*
 * Holds one message's sender uid, nick, text and type. It converts to and from JSON with the same
 * four keys, so a message read by the JSON constructor writes back the same fields.
 */
package com.obtalin.ktv.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message of a KTV room; sent as the JSON toString gives. type 0 is a room message, any
 * other a barrage.
 */
public class KtvMsgInfo {
    private int uid;
    private String nick;
    private String msg;
    private int type;

    public KtvMsgInfo() {
    }

    public KtvMsgInfo(JSONObject json) {
        // Missing keys give 0 for the numbers and "" for the strings, never null.
        uid = json.optInt("uid");
        nick = json.optString("nick");
        msg = json.optString("msg");
        type = json.optInt("type");
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public String getNick() {
        return nick;
    }

    public void setNick(String nick) {
        this.nick = nick;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("uid", uid).put("nick", nick).put("msg", msg).put("type", type).toString();
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked so that toString keeps its
            // signature.
            throw new IllegalStateException(e);
        }
    }
}
