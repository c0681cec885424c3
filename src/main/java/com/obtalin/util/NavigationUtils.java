/*
 * Static entry points that start screens or act on the player. Most delegate to IntentHelper.
 * navigate(tab), enterKtvRoom and the by-class openers go through ActivityManager, and
 * openSongSearch starts from the activity ActivityManager reports as current. Several names lead
 * to one call: four chat methods reach startChatActivity, three reach startWebActivity,
 * openMusicPlayer and openMusicPlaying both open WorkActivity, and three search methods end in
 * openSongSearch. replay works on the app's player engine rather than opening a screen.
 */
package com.obtalin.util;

import android.app.Activity;
import android.content.Intent;

import com.obtalin.AppApplication;
import com.obtalin.activity.LocalSongActivity;
import com.obtalin.activity.MainActivity;
import com.obtalin.activity.MelodySearch;
import com.obtalin.activity.WorkActivity;
import com.obtalin.ktv.KtvLiveActivity;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.manager.ActivityManager;
import com.obtalin.media.PlayerEngine;

/**
 * Opens the screens the newer pages link to, from the current activity, mostly through
 * IntentHelper.
 */
public class NavigationUtils {

    /** The main screen at the given tab. */
    public static void navigate(int tab) {
        // Built on the application context, not an activity; the start itself is left to
        // ActivityManager.
        Intent intent = new Intent(AppApplication.getContext(), MainActivity.class);
        intent.putExtra("position", tab);
        ActivityManager.startActivity(intent);
    }

    public static void openTab(int tab) {
        navigate(tab);
    }

    /** A chat with the user (a negative uid: a system conversation). */
    public static void navigate(int uid, String name) {
        IntentHelper.startChatActivity(uid, name);
    }

    public static void openChat(int uid, String name) {
        IntentHelper.startChatActivity(uid, name);
    }

    public static void startChat(int uid, String name) {
        IntentHelper.startChatActivity(uid, name);
    }

    public static void openMessageList(int uid, String name) {
        IntentHelper.startChatActivity(uid, name);
    }

    public static void openWebPage(String title, String url) {
        IntentHelper.startWebActivity(title, url);
    }

    public static void openWeb(String title, String url) {
        IntentHelper.startWebActivity(title, url);
    }

    public static void open(String title, String url, int from) {
        IntentHelper.startWebActivity(title, url);
    }

    public static void openLevelPage() {
        IntentHelper.startLevelActivity();
    }

    public static void openSing() {
        IntentHelper.startToSing();
    }

    public static void openSong(int songId, boolean isChorus) {
        IntentHelper.startSongInfoActivity(songId, isChorus);
    }

    public static void openUserSpace(int uid, String name) {
        IntentHelper.startUserInfoActivity(uid, name);
    }

    public static void openLocalSongs() {
        // These start an activity by its class through ActivityManager, with no extras.
        ActivityManager.startActivity(LocalSongActivity.class);
    }

    public static void openMusicPlayer() {
        ActivityManager.startActivity(WorkActivity.class);
    }

    public static void openMusicPlaying() {
        ActivityManager.startActivity(WorkActivity.class);
    }

    /** The song search; the search word is typed there. */
    public static void openSongSearch(int fromType) {
        // Needs a real activity to start from; when none is current the call does nothing.
        Activity activity = ActivityManager.getInstance().currentActivity();
        if (activity == null) return;
        Intent intent = new Intent(activity, MelodySearch.class);
        // Only the origin goes along, under "key_from_type"; fromType is all that reaches the
        // search screen.
        intent.putExtra("key_from_type", fromType);
        activity.startActivity(intent);
    }

    public static void openSearch(int fromType) {
        openSongSearch(fromType);
    }

    public static void openSearch(String keyword, boolean fromHistory, int fromType, boolean chorus) {
        openSongSearch(fromType);
    }

    public static void openSinger(String name, int fromType) {
        openSongSearch(fromType);
    }

    public static void enterKtvRoom(int roomId, KtvRoomInfo info) {
        Intent intent = new Intent(AppApplication.getContext(), KtvLiveActivity.class);
        intent.putExtra("RoomId", roomId);
        ActivityManager.startActivity(intent);
    }

    /** Plays the current track again from its start. */
    public static void replay(boolean play) {
        // The engine comes from the application's media store; with no current playlist entry
        // there is nothing to replay, so it returns.
        PlayerEngine engine = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
        if (engine.getCurPlaylistEntry() == null) return;
        // Stop comes first in every case, so with play false the current track ends up stopped.
        engine.stop();
        if (play) engine.play();
    }
}
