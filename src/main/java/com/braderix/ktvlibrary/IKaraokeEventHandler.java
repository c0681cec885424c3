/*
 * Callbacks for the events of a Karaoke room: joining it, users arriving, leaving or being kicked,
 * chat text, song requests, the sing queue, and argument-free signals that users, managers, room
 * info or the sing list were synced.
 */
package com.braderix.ktvlibrary;

/**
 * Receives the events of a Karaoke room (see Karaoke.dispatchEvent).
 */
public interface IKaraokeEventHandler {
    void onLogEvent(int eventId, String report);

    void onJoinSuccess(int roomId, int result);

    void onAddUser(int uid);

    void onUserLeave(int uid, int reason);

    void onChangeSingMode(int status);

    void onTextReceive(String msg, int uid, int time);

    void onRequestSongRes(String msg, int uid, int time);

    void onSingSong(String msg, int uid, int time, int maixuId);

    void onCancelSong(int maixuId, int rescode);

    void onOpTopSong(int maixuId, int rescode);

    void onSyncOnlineUsers();

    void onKickOffUser(int op, int uid);

    void onSyncManagers();

    void onSyncRoomInfo();

    void onSyncSingList();
}
