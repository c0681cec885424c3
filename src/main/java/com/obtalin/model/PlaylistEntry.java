/*
 * Serializable wrapper that holds one SongSummary for a playlist slot, set and read through a
 * plain setter and getter.
 */
package com.obtalin.model;

import java.io.Serializable;

public class PlaylistEntry implements Serializable {
    private static final long serialVersionUID = 1L;
    
    private SongSummary track;
    
    public SongSummary getSongSummary() {
        return track;
    }
    
    public void setSongSummary(SongSummary songSummary) {
        track = songSummary;
    }
}
