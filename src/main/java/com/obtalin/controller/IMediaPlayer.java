/*
 * Minimal player contract: play the current or a given song, pause, stop, and report a state among
 * the codes UNKNOWN to FINISH.
 */
package com.obtalin.controller;

import com.obtalin.model.SongSummary;

public interface IMediaPlayer {

    final int UNKNOWN = 0;
    final int PREPARING = 1;
    final int PLAYING = 2;
    final int PAUSED = 3;
    final int STOPPED = 4;
    final int FINISH = 5;

    public void play();
    public void play(SongSummary song);
    public void pause();
    public void stop();
    public int getState();
}
