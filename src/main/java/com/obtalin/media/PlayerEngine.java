package com.obtalin.media;

import com.obtalin.model.Playlist;
import com.obtalin.model.PlaylistEntry;

/**
 * Plays the tracks of a playlist (PlayerEngineImpl in PlayerService; MediaStore hands out a
 * forwarding one).
 */
public interface PlayerEngine {
    void openPlaylist(Playlist playlist);

    Playlist getPlaylist();

    PlaylistEntry getCurPlaylistEntry();

    void play();

    void pause();

    void stop();

    void next();

    void prev();

    void skipTo(int index);

    void prevList();

    /** position: fraction (0..1) of the track's duration. */
    void seekTo(float position);

    void forward(int time);

    void rewind(int time);

    boolean isPlaying();

    boolean isPause();

    boolean isBuffering();

    void setListener(PlayerEngineListener listener);

    void setPlaybackMode(Playlist.PlaylistPlaybackMode mode);

    Playlist.PlaylistPlaybackMode getPlaybackMode();
}
