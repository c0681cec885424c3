package com.obtalin.util;

import com.obtalin.model.Playlist;
import com.obtalin.provider.SongSummaryProvider;

import java.util.List;

/** Playlists for the player built from list items. */
public class PlaylistUtils {
    /**
     * The songs of the items in their order, with the song of id songId selected (or the song at
     * defaultIndex when none has that id).
     */
    public static Playlist createPlaylist(long songId, int defaultIndex, List<? extends SongSummaryProvider> items) {
        Playlist playlist = new Playlist();
        int selected = defaultIndex;
        for (SongSummaryProvider item : items) {
            if (item.getSongSummary() != null) {
                if (item.getSongSummary().songID == songId) {
                    selected = playlist.size();
                }
                playlist.addSongSummary(item.getSongSummary());
            }
        }
        if (!playlist.isEmpty()) {
            playlist.select(Math.min(selected, playlist.size() - 1));
        }
        return playlist;
    }
}
