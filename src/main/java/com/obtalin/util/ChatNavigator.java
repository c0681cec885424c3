package com.obtalin.util;

import com.obtalin.AppApplication;
import com.obtalin.event.ClientEvent;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.media.PlayerEngine;
import com.obtalin.model.PageResult;
import com.obtalin.model.Playlist;
import com.obtalin.model.WorkInfo;

import java.util.List;

import de.greenrobot.event.EventBus;

/**
 * What the chat, playlist and work screens tell one another: each call posts the event (type and
 * payload) that the receiving screen handles.
 */
public class ChatNavigator {
    private static boolean musicPaused;

    private static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    /** The KTV room's chat input gets "@name" (KtvLiveFragment, 2092). */
    public static void openChat(String name) {
        post(new ShowEvent(2092, name));
    }

    /** The work list loads its next page (BaseWorkInfoFragment, 2065). */
    public static void loadMore(int fromType) {
        post(new EventData(2065, fromType));
    }

    /** A page of works came (BaseWorkInfoFragment reads a PageResult). */
    public static void notifyUpdate(int type, List<WorkInfo> works, boolean hasMore) {
        PageResult result = new PageResult();
        result.hasMore = hasMore;
        post(new EventData(type, result));
    }

    /** Whether the list of fromType has more (JudgeSongListDialog, 2064: "fromType,hasMore"). */
    public static void notifyMode(int fromType, boolean hasMore) {
        post(new EventData(2064, fromType + "," + hasMore));
    }

    /** The player screen shows the new mode (WorkNewActivity, 2046). */
    public static void notifyPlayModeChanged(Playlist.PlaylistPlaybackMode mode) {
        post(new ShowEvent(2046, mode));
    }

    /** The gold given (WorkNewActivity, 2078). */
    public static void onNumberInput(int number) {
        post(new ShowEvent(2078, number));
    }

    /** A comment was sent: the player screen reloads the comments (WorkNewActivity, 2080). */
    public static void refresh() {
        post(new ShowEvent(2080, null));
    }

    public static void setInChat(boolean inChat) {
        post(new ClientEvent(inChat ? ClientEvent.B_ENTER_CHAT : ClientEvent.B_EXIT_CHAT, null));
    }

    public static void setInChat(boolean inChat, boolean notify) {
        if (notify) setInChat(inChat);
    }

    /** The record's work opens (the record types are not told apart). */
    public static void navigate(int itemType, int itemId) {
        IntentHelper.startWorkActivity(itemId);
    }

    /** While a voice message records or plays, the music pauses; it goes on after. */
    public static void setVoiceActive(boolean active, boolean pauseMusic) {
        if (!pauseMusic) return;
        PlayerEngine engine = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
        if (active && engine.isPlaying()) {
            engine.pause();
            musicPaused = true;
        } else if (!active && musicPaused) {
            musicPaused = false;
            engine.play();
        }
    }
}
