package com.obtalin.musicbox;

import com.obtalin.model.CmdItem;
import com.obtalin.url.URLParam;

/**
 * What the music box is to play: the cmd that lists the songs, its title, its parameter (the
 * period of a chart, or the umsId of a play list) and the song to start with.
 */
public class MusicBoxCommand {
    private final String cmd;
    private final String title;
    private final String param;
    private long startSongId = -1;

    private MusicBoxCommand(String cmd, String title, String param) {
        this.cmd = cmd;
        this.title = title;
        this.param = param;
    }

    public static MusicBoxCommand create(String cmd, String title, String param) {
        return new MusicBoxCommand(cmd, title, param);
    }

    public static MusicBoxCommand fromItem(CmdItem item) {
        return create(item.cmd, item.title, item.param);
    }

    public String getTitle() {
        return title;
    }

    public long getStartSongId() {
        return startSongId;
    }

    public void setStartSongId(long songId) {
        startSongId = songId;
    }

    /** The request for the songs: a play list by its umsId, a chart by its period. */
    URLParam toParam() {
        URLParam param = new URLParam(cmd);
        if (this.param != null) {
            param.addParam(cmd.startsWith("musicbox.") ? "umsId" : "type", this.param);
        }
        param.addParam("page", 0);
        param.addParam("qty", 30);
        return param;
    }
}
