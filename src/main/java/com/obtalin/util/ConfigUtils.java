package com.obtalin.util;

import android.content.Context;
import android.content.Intent;

import com.obtalin.ktv.KtvLiveActivity;

/**
 * Keys of the per-room records the KTV screens keep in CacheManager, and entering a room.
 */
public class ConfigUtils {

    /** The record of being put out of a room, which bars joining it again for a while. */
    public static String getRoomCacheKey(int roomId) {
        return "ktv_join_ban_" + roomId;
    }

    public static String getRoomKey(int roomId) {
        return getRoomCacheKey(roomId);
    }

    public static String getJoinBanKey(int roomId) {
        return getRoomCacheKey(roomId);
    }

    /** The record of being barred from chatting in a room. */
    public static String getBannedKey(int roomId) {
        return "ktv_banned_" + roomId;
    }

    /** The record of being taken off the mic in a room. */
    public static String getMicOffKey(int roomId) {
        return "ktv_mic_off_" + roomId;
    }

    /** Sound effects are offered in every room. */
    public static boolean isSoundEnabled() {
        return true;
    }

    public static void enterRoom(Context context, int roomId) {
        Intent intent = new Intent(context, KtvLiveActivity.class);
        intent.putExtra("RoomId", roomId);
        context.startActivity(intent);
    }
}
