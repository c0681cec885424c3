package com.obtalin.ktv.beans;

/**
 * A song in a KTV room's queue: the song as JSON (id, name, isChorus) and its length in seconds.
 */
public class KtvQueueSong {
    public String songJson;
    public int duration;
}
