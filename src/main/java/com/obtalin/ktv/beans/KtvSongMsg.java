package com.obtalin.ktv.beans;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Who asked for a song in a KTV room and its name: the info text of a queue entry, as the JSON
 * toString gives.
 */
public class KtvSongMsg {
    private int uid;
    private String nick;
    private String songName;

    public KtvSongMsg() {
    }

    /** Reads an info text; one that isn't this JSON leaves the fields empty. */
    public KtvSongMsg(String info) {
        try {
            JSONObject json = new JSONObject(info);
            uid = json.optInt("uid");
            nick = json.optString("nick");
            songName = json.optString("songName");
        } catch (Exception e) {
            // not a song message
        }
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

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("uid", uid).put("nick", nick).put("songName", songName).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
