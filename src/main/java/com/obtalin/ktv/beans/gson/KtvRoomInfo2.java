/*
 * Describes a room entry whose natural order puts the newest createTime first.
 */
package com.obtalin.ktv.beans.gson;

public class KtvRoomInfo2 implements Comparable {
    public long createTime;
    public String content;
    public int roomId;
    public String roomName;
    public boolean isGroup;

    @Override
    public int compareTo(Object o) {
        // The arguments are swapped so the sort is descending; for example, time 200 sorts before
        // 100. A null argument sorts after this entry.
        return o == null ? -1 : Long.compare(((KtvRoomInfo2) o).createTime, createTime);
    }
}
