package com.obtalin.ktv.utils;

import com.obtalin.AppData;
import com.obtalin.ktv.KtvManager2;
import com.obtalin.ktv.beans.KtvRoomInfo;

/**
 * Who may do what in a KTV room.
 */
public class KtvUtils {

    /** uid is the logged-in user. */
    public static boolean isSelf(int uid) {
        return uid > 0 && uid == AppData.getInstance().tokenInfo.uid;
    }

    /** The logged-in user owns the room whose owner is ownerId. */
    public static boolean isRoomManager(int ownerId) {
        return isSelf(ownerId);
    }

    /** uid owns or administers room. */
    public static boolean isRoomAdmin(int uid, KtvRoomInfo room) {
        return room != null && (room.getRoomOwnerId() == uid || room.isAdmin(uid));
    }

    /** uid may hand out red envelopes without the sendPermission of its own: the live room's owner or admins. */
    public static boolean hasSendPermission(int uid) {
        return KtvManager2.getInstance().isRoomAdmin(uid);
    }
}
