package com.obtalin.media;

import com.obtalin.model.PlaylistEntry;

public interface PlayerEngineListener {
    /**
     * Returning false makes play() return without starting anything.
     */
    boolean onTrackStart(); //当音轨时开始被调用

    void onTrackStop(); //当轨道停止时被调用

    void onTrackPause(boolean paused);  //当轨道暂停时被调用

    void onTrackChanged(PlaylistEntry aTrack); // Fired before playback of a track starts

    void onTrackPrepare();

    void onTrackBuffering();

    void onTrackStreamError();
}
