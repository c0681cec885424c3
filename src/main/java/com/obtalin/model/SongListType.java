/*
 * Lists the song-list tabs. Each one pairs a string resource id for its title with the command
 * string used to request that list.
 */
package com.obtalin.model;

import com.obtalin.R;

public enum SongListType {
    RECOMMEND(R.string.recommend, "song._top"),
    WEEK(R.string.week_song, "song._recommend"),
    NEW_HOT(R.string.home_new_hot, "song._newSongOfNewPerson"),
    NEWEST(R.string.new_song, "song._newSong"),
    GOOD_VOICE(R.string.good_voice, "songeval._theVoiceList");

    /**
     * A resource id from R.string, not text; resolve it with a Context before display.
     */
    private int title;//资源文件标题
    private String cmd;

    SongListType(int title, String cmd) {
        this.title = title;
        this.cmd = cmd;
    }

    public int getTitle() {
        return title;
    }

    public String getCmd() {
        return cmd;
    }
}
