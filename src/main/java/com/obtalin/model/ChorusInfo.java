/*
 * Wraps one JSON object parsed both as a song summary and as song info.
 */
package com.obtalin.model;

import org.json.JSONObject;

public class ChorusInfo {

    public SongSummary songSummary;
    public SongInfo songInfo;

    public ChorusInfo(JSONObject jsonObject) {
        songSummary = new SongSummary(jsonObject);
        songInfo = new SongInfo(jsonObject);
    }
}
