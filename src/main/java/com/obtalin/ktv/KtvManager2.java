package com.obtalin.ktv;

import com.braderix.ktvlibrary.Karaoke;
import com.obtalin.AppData;
import com.obtalin.event.EventData;
import com.obtalin.ktv.beans.KtvEvent;
import com.obtalin.ktv.beans.KtvMsgInfo;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.UserInfo;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The connection of the KTV live room, over the Karaoke engine that KtvRoomController drives. A
 * room message goes out as a KtvMsgInfo text (its type, the sender and the JSON content) and comes
 * back to every member, the sender too, through KtvRoomController's KtvEvents, which KtvManager
 * keeps. The song queue is the engine's song list: its first entry is being sung. Who holds the
 * presenter's mic travels as a message of type TYPE_PRESENTER, {"uid": the presenter or 0}.
 */
public class KtvManager2 {
    /** getStatus: not connected, waiting for the room's state, room ready. */
    public static final int STATUS_IDLE = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_READY = 2;
    public static final int TYPE_PRESENTER = 40;

    private static KtvManager2 instance;
    KtvRoomController controller;
    private int status = STATUS_IDLE;

    public static synchronized KtvManager2 getInstance() {
        if (instance == null) {
            instance = new KtvManager2();
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    public void connect() {
        if (status == STATUS_IDLE) {
            if (controller != null) {
                controller.gc();
            }
            controller = new KtvRoomController();
            status = STATUS_CONNECTING;
        }
    }

    public boolean isConnected() {
        return status != STATUS_IDLE;
    }

    public int getStatus() {
        return status;
    }

    public boolean isRoomReady() {
        return status == STATUS_READY;
    }

    public void onEventMainThread(KtvEvent event) {
        if (event.getEvent() == KtvEvent.EVENT_KTV_ROOM_INIT_SUCCESS && status == STATUS_CONNECTING) {
            status = STATUS_READY;
            EventBus.getDefault().post(new EventData(2086, "0"));
        }
    }

    public int getRoomId() {
        return controller == null ? 0 : controller.getKaraoke().GetRoomId();
    }

    /** Owner or admin of the room, as the engine reports them. */
    public boolean isRoomAdmin(int uid) {
        return controller != null && (controller.isOwer(uid) || controller.isAdmin(uid));
    }

    /** Sends a room message; the engine carries no time, so receivers take the arrival time. */
    public void sendMessage(int type, long time, String content) {
        if (controller == null) {
            return;
        }
        UserInfo me = UserInfoManager.getInstance().getMyInfo();
        KtvMsgInfo msg = new KtvMsgInfo();
        msg.setUid(myUid());
        msg.setNick(me == null ? null : me.getNick());
        msg.setType(type);
        msg.setMsg(content);
        controller.sendText(msg.toString());
    }

    public void sendEvent(int type, long time, String content) {
        sendMessage(type, time, content);
    }

    public void requestPresenter(int uid) {
        setRoomPresenter(uid);
    }

    public void setRoomPresenter(int uid) {
        sendMessage(TYPE_PRESENTER, System.currentTimeMillis(), "{\"uid\":" + uid + "}");
    }

    public void kickPresenter(int uid) {
        if (uid > 0 && uid == KtvManager.getInstance().getPresenterUid()) {
            setRoomPresenter(0);
        }
    }

    public void kickUser(int uid) {
        if (controller != null) {
            controller.getKaraoke().KickOffUser(uid);
        }
    }

    /** The info JSON of the song being sung, or null. */
    public String getCurrentSong() {
        List<Karaoke.MaixuInfo> queue = controller == null ? null : controller.getMaixuInfos();
        return queue == null || queue.isEmpty() ? null : queue.get(0).info;
    }

    /** Queues a song: the engine's song request carries the song's info JSON and its length. */
    public void sendSong(long duration, String uid, String songJson) {
        if (controller != null) {
            controller.requestSong(songIdOf(songJson), (int) duration, songJson);
        }
    }

    private static int songIdOf(String songJson) {
        try {
            return new JSONObject(songJson).optInt("songID");
        } catch (JSONException e) {
            return 0;
        }
    }

    /** Opens the mic queue (sing mode 0, as KtvManager.isQueueOpen reads it) or closes it. */
    public void setQueueOpen(boolean open) {
        if (controller != null) {
            controller.getKaraoke().UpdateSingMode(open ? 0 : 1);
        }
    }

    /** Takes the user's waiting song out of the queue. */
    public void removeSong(int uid) {
        cancelEntry(uid, true);
    }

    /** Ends the song being sung. */
    public void skipSong() {
        cancelEntry(0, false);
    }

    /** Ends the user's own song when it is the one being sung. */
    public void skipSinging() {
        cancelEntry(myUid(), false);
    }

    /** Takes the user's song out of the queue while it waits. */
    public void cancelWaiting() {
        cancelEntry(myUid(), true);
    }

    /** Cancels the sung entry (uid 0: whoever's) or, waiting, the first later entry of uid. */
    private void cancelEntry(int uid, boolean waiting) {
        if (controller == null) {
            return;
        }
        List<Karaoke.MaixuInfo> queue = controller.getMaixuInfos();
        int end = waiting ? queue.size() : Math.min(1, queue.size());
        for (int i = waiting ? 1 : 0; i < end; i++) {
            if (uid == 0 || queue.get(i).uid == uid) {
                controller.cancelSongRequest(queue.get(i).maixuId);
                return;
            }
        }
    }

    public void leaveRoom() {
        if (controller != null && status != STATUS_IDLE) {
            controller.leaveRoom();
        }
        status = STATUS_IDLE;
    }

    /** Leaves the room and drops the engine's handler; the next getInstance starts anew. */
    public void release() {
        leaveRoom();
        if (controller != null) {
            controller.gc();
            controller = null;
        }
        EventBus.getDefault().unregister(this);
        synchronized (KtvManager2.class) {
            instance = null;
        }
    }

    private static int myUid() {
        return AppData.getInstance().tokenInfo.uid;
    }
}
