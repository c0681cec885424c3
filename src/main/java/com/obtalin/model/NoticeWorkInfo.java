/*
 * Notification about a song, built from a JSON object; a null object leaves every field at its
 * default.
 */
package com.obtalin.model;

import org.json.JSONObject;

public class NoticeWorkInfo {
    public int toUid = 0;
    public int fromUid = 0;
    public String fromNick = "";
    public long songId = 0;
    public String songName = "";
    public String songOriginalSinger = "";
    public String text = "";
    public long time;
    public String songPhoto;

    public NoticeWorkInfo(JSONObject jsonObj) {
        if (null != jsonObj) {
            toUid = jsonObj.optInt("toUid");
            fromUid = jsonObj.optInt("fromUid");
            fromNick = jsonObj.optString("fromNick");
            // songId is read with optInt and widened to long. songTitle fills songName and
            // originalArtist fills songOriginalSinger.
            songId = jsonObj.optInt("songId");
            songName = jsonObj.optString("songTitle");
            songOriginalSinger = jsonObj.optString("originalArtist");
            text = jsonObj.optString("text");
            time = jsonObj.optLong("time");
            songPhoto = jsonObj.optString("songPhoto");
        }
    }

    public NoticeWorkInfo() {
    }
}
