/*
 * Keeps the live room's state in memory from KtvEvents that EventBus delivers on the main thread,
 * and tells the one registered KtvRoomListener of each change. onEventMainThread sorts each event
 * by type. Chat messages go into a list capped at MAX_MESSAGES, while TYPE_PRESENTER messages only
 * move presenterUid. User events edit onlineUsers, and song-queue events rebuild queueSongs,
 * waitUsers and songs and then pick the singer. The getters hand out the live lists, so a screen
 * bound to them must apply the listener's position callbacks in the order they come; release
 * empties it all between rooms.
 */
package com.obtalin.ktv;

import android.util.SparseArray;

import com.braderix.ktvlibrary.Karaoke;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.obtalin.event.ShowEvent;
import com.obtalin.ktv.beans.KtvEvent;
import com.obtalin.ktv.beans.KtvMsgInfo;
import com.obtalin.ktv.beans.KtvQueueItem;
import com.obtalin.ktv.beans.KtvQueueSong;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.ktv.beans.gson.KtvGiftInfo;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.SongInfo;
import com.obtalin.model.UserInfo;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * What the KTV live room shows, kept from the room's KtvEvents (see KtvManager2): the chat
 * messages, the users online, the song queue with its waiting users and the user singing, and who
 * holds the presenter's mic. The room screen hears of changes as the KtvRoomListener; the queue
 * list also through BusEvent 2103.
 */
public class KtvManager {
    /** KtvMsgInfo types of lines the room adds itself: a system message (nick is its title), a tip. */
    public static final int TYPE_SYSTEM = -1;
    public static final int TYPE_TIP = -2;
    /** Message type of a gift: its content is the KtvGiftInfo JSON. */
    public static final int TYPE_GIFT = 21;
    /**
     * Reaching this size makes addMessage drop index 0 before appending, so the 201st message
     * removes the oldest and lands at position 199.
     */
    private static final int MAX_MESSAGES = 200;

    public interface KtvRoomListener {
        void onMessageInserted(int position);

        void onMessageRemoved(int position);

        void onMessagesReset();

        void onOnlineChanged(int... info);

        void onWaitChanged(int... info);

        void onGiftReceived(KtvGiftInfo giftInfo);

        void onRoomListLoaded(List<KtvRoomInfo> list);

        /** The user singing changed (null: nobody), with the info JSON of the song. */
        void onPresenterChanged(UserInfo info, String song);

        /** uid took the presenter's mic. */
        void onBecomePresenter(int uid);
    }

    /**
     * Created once by getInstance and registered with EventBus then, so every KtvEvent reaches
     * this single object.
     */
    private static KtvManager instance;
    private KtvRoomListener listener;
    /**
     * Positions in onMessageInserted and onMessageRemoved index this list, which getMessages
     * returns itself, not a copy.
     */
    private final List<KtvMsgInfo> messages = new ArrayList<KtvMsgInfo>();
    /**
     * Filled whole from the controller on USER_LIST_INIT, then kept by single adds and removes;
     * onJoinedRoom keeps it free of duplicates.
     */
    private final List<Integer> onlineUsers = new ArrayList<Integer>();
    /**
     * Uids of queue entries after the first, in queue order.
     */
    private final List<Integer> waitUsers = new ArrayList<Integer>();
    private final List<KtvQueueItem> queueSongs = new ArrayList<KtvQueueItem>();
    /**
     * Keyed by uid, so when one user has two queue entries, put leaves the later entry's song.
     */
    private final SparseArray<KtvQueueSong> songs = new SparseArray<KtvQueueSong>();
    /**
     * 0 means no presenter; only TYPE_PRESENTER messages change it.
     */
    private int presenterUid;
    /**
     * 0 means nobody is singing; setSinger compares against it to skip repeats.
     */
    private int currentSingerId;
    private boolean noticeShown;
    private boolean turnOverPrompted;
    private SongInfo playingSong;
    private int roomId;
    private int roomStatus;

    public static synchronized KtvManager getInstance() {
        if (instance == null) {
            instance = new KtvManager();
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    public void setRoomListener(KtvRoomListener listener) {
        this.listener = listener;
    }

    /**
     * EventBus calls methods of this name on the main thread, so all the lists here change on that
     * thread only. Event types not listed are ignored.
     */
    public void onEventMainThread(KtvEvent event) {
        switch (event.getEvent()) {
            case KtvEvent.EVENT_KTV_MSG_NORMAL_ADD:
            case KtvEvent.EVENT_KTV_MSG_BARRAGE_ADD:
                onMessage((KtvMsgInfo) event.getData());
                break;
            case KtvEvent.EVENT_KTV_USER_LIST_INIT: {
                KtvRoomController controller = KtvManager2.getInstance().controller;
                if (controller != null) {
                    onlineUsers.clear();
                    // Replaces the whole list; when there is no controller, the old list stays and
                    // no one is notified.
                    onlineUsers.addAll(controller.getUserList(0, controller.getUserCount()));
                    notifyOnline();
                }
                break;
            }
            case KtvEvent.EVENT_KTV_USER_ADD:
                onJoinedRoom((Integer) event.getData());
                break;
            case KtvEvent.EVENT_KTV_USER_LEAVE:
            case KtvEvent.EVENT_KTV_USER_KICK_OFF:
                // The data is passed as an Object, so List.remove(Object) removes the uid by
                // equality; an int argument would instead remove by index.
                onlineUsers.remove(event.getData());
                notifyOnline();
                break;
            case KtvEvent.EVENT_KTV_MAIXU_UPDATE: {
                @SuppressWarnings("unchecked")
                List<Karaoke.MaixuInfo> queue = (List<Karaoke.MaixuInfo>) event.getData();
                setQueue(queue);
                break;
            }
            case KtvEvent.EVENT_KTV_ROOM_ON_SING_SONG: {
                Karaoke.MaixuInfo song = (Karaoke.MaixuInfo) event.getData();
                // setSinger returns early when this uid already sings, so repeats cause no
                // callback.
                setSinger(song.uid, song.info);
                break;
            }
        }
    }

    private void onMessage(KtvMsgInfo msg) {
        // Presenter messages never enter the chat. Bad JSON is dropped. A missing uid reads as 0,
        // so {} with presenter 15 clears presenterUid silently, while {"uid":8} sets 8 and calls
        // onBecomePresenter(8).
        if (msg.getType() == KtvManager2.TYPE_PRESENTER) {
            int uid = 0;
            try {
                uid = new JSONObject(msg.getMsg()).optInt("uid");
            } catch (JSONException e) {
                return;
            }
            if (uid != presenterUid) {
                presenterUid = uid;
                if (uid > 0 && listener != null) {
                    listener.onBecomePresenter(uid);
                }
            }
            return;
        }
        addMessage(msg);
        // The gift line is already in the chat; a Gson parse failure is only logged and fires no
        // gift callback.
        if (msg.getType() == TYPE_GIFT && listener != null) {
            try {
                KtvGiftInfo gift = new Gson().fromJson(msg.getMsg(), KtvGiftInfo.class);
                if (gift != null) {
                    listener.onGiftReceived(gift);
                }
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    private void addMessage(KtvMsgInfo msg) {
        // Removal is reported before the insert so the listener's positions stay in step with the
        // list.
        if (messages.size() >= MAX_MESSAGES) {
            messages.remove(0);
            if (listener != null) {
                listener.onMessageRemoved(0);
            }
        }
        messages.add(msg);
        if (listener != null) {
            listener.onMessageInserted(messages.size() - 1);
        }
    }

    /**
     * Room-made lines carry a type, nick and text only; no sender uid is set here.
     */
    private void addLine(int type, String title, String content) {
        KtvMsgInfo msg = new KtvMsgInfo();
        msg.setType(type);
        msg.setNick(title);
        msg.setMsg(content);
        addMessage(msg);
    }

    public void addSystemMessage(String title, String content) {
        addLine(TYPE_SYSTEM, title, content);
    }

    public void addTipMessage(String text) {
        addLine(TYPE_TIP, null, text);
    }

    public void showTip(String text) {
        addTipMessage(text);
    }

    /** The first entry is being sung; the others wait. */
    private void setQueue(List<Karaoke.MaixuInfo> queue) {
        queueSongs.clear();
        waitUsers.clear();
        songs.clear();
        for (int i = 0; i < queue.size(); i++) {
            Karaoke.MaixuInfo entry = queue.get(i);
            KtvQueueItem item = new KtvQueueItem();
            item.uid = entry.uid;
            queueSongs.add(item);
            KtvQueueSong song = new KtvQueueSong();
            song.songJson = entry.info;
            song.duration = entry.times;
            songs.put(entry.uid, song);
            if (i > 0) {
                waitUsers.add(entry.uid);
            }
        }
        if (queue.isEmpty()) {
            setSinger(0, null);
        } else {
            setSinger(queue.get(0).uid, queue.get(0).info);
        }
        if (listener != null) {
            listener.onWaitChanged(waitUsers.size());
        }
        // Posted on every rebuild, even with no listener set, so list screens listening on the bus
        // refresh too.
        EventBus.getDefault().post(new ShowEvent(2103, null));
    }

    /**
     * A new singer clears turnOverPrompted so the prompt can show again for that song. The
     * UserInfo given carries only the uid.
     */
    private void setSinger(int uid, String song) {
        if (uid == currentSingerId) {
            return;
        }
        currentSingerId = uid;
        turnOverPrompted = false;
        if (listener != null) {
            UserInfo user = null;
            if (uid > 0) {
                user = new UserInfo();
                user.setUid(uid);
            }
            listener.onPresenterChanged(user, song);
        }
    }

    private void notifyOnline() {
        if (listener != null) {
            listener.onOnlineChanged(onlineUsers.size());
        }
    }

    /** The user uid is in the room. */
    public void onJoinedRoom(int uid) {
        // contains boxes the int, so the check compares by equality. A uid of 0 or below, or one
        // already listed, fires no callback.
        if (uid > 0 && !onlineUsers.contains(uid)) {
            onlineUsers.add(uid);
            notifyOnline();
        }
    }

    public List<KtvMsgInfo> getMessages() {
        return messages;
    }

    public List<Integer> getOnlineUsers() {
        return onlineUsers;
    }

    public List<Integer> getWaitUsers() {
        return waitUsers;
    }

    public List<KtvQueueItem> getQueueSongs() {
        return queueSongs;
    }

    /** The queued song of user uid, or null. */
    public KtvQueueSong getQueueSong(long uid) {
        // The long uid is narrowed to int, the key type of the SparseArray.
        return songs.get((int) uid);
    }

    public KtvQueueSong getSong(long uid) {
        return getQueueSong(uid);
    }

    public boolean isInQueue(int uid) {
        return songs.get(uid) != null;
    }

    public boolean isWaiting(int uid) {
        return waitUsers.contains(uid);
    }

    public int getPresenterUid() {
        return presenterUid;
    }

    public int getCurrentSingerId() {
        return currentSingerId;
    }

    /** The users whose mic is open: the presenter and the user singing. */
    public List<Integer> getMicUserIds() {
        // The presenter comes first, and a singer who is also presenter is listed once: presenter
        // 7 and singer 7 give [7], presenter 0 and singer 9 give [9].
        List<Integer> ids = new ArrayList<Integer>();
        if (presenterUid > 0) {
            ids.add(presenterUid);
        }
        if (currentSingerId > 0 && currentSingerId != presenterUid) {
            ids.add(currentSingerId);
        }
        return ids;
    }

    public boolean isOnMic(int uid) {
        return uid > 0 && getMicUserIds().contains(uid);
    }

    /** The presenter holds the mic, which holds the singer's time. */
    public boolean isMicControlling() {
        return presenterUid > 0;
    }

    /** Sing mode 0 of the engine lets everyone queue a song. */
    public boolean isQueueOpen() {
        KtvRoomController controller = KtvManager2.getInstance().controller;
        // With no controller, the queue counts as open.
        return controller == null || controller.getKaraoke().GetSingMode() == 0;
    }

    public boolean isQueueLimited() {
        return !isQueueOpen();
    }

    public int getDiamondBalance() {
        UserInfo info = UserInfoManager.getInstance().getMyInfo();
        // Reads 0 when no user info is loaded.
        return info == null ? 0 : info.diamond;
    }

    /** The song the user chose to sing. */
    public void setPlayingSong(SongInfo song) {
        playingSong = song;
    }

    public void setRoomList(List<KtvRoomInfo> rooms) {
        if (listener != null) {
            listener.onRoomListLoaded(rooms);
        }
    }

    /** The user's state in room roomId, -1 when the room screen went to the background. */
    public void setRoomStatus(int roomId, int status) {
        // Only stored; nothing in this class reads these back.
        this.roomId = roomId;
        this.roomStatus = status;
    }

    public boolean isNoticeShown() {
        return noticeShown;
    }

    public void markNoticeShown() {
        noticeShown = true;
    }

    public boolean isTurnOverPrompted() {
        return turnOverPrompted;
    }

    public void markTurnOverPrompted() {
        turnOverPrompted = true;
    }

    /** Forgets the room left. */
    public void release() {
        messages.clear();
        onlineUsers.clear();
        waitUsers.clear();
        queueSongs.clear();
        songs.clear();
        presenterUid = 0;
        currentSingerId = 0;
        noticeShown = false;
        turnOverPrompted = false;
        playingSong = null;
        if (listener != null) {
            listener.onMessagesReset();
        }
    }
}
