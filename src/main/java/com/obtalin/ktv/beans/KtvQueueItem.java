package com.obtalin.ktv.beans;

/**
 * One place in a KTV room's queue: the uid of the user who queued the song.
 */
public class KtvQueueItem {
    public int uid;
}
