package com.obtalin.im.utils;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.obtalin.AppData;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.im.IMProtoControler;
import com.obtalin.im.adapter.ChatAdapter;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.model.ChatMessage;
import com.obtalin.im.model.RecordListInfo;
import com.obtalin.util.NotificationHelper;
import com.obtalin.util.TimeFormatHelper;
import com.task.Task;
import com.task.TaskManager;

import de.greenrobot.event.EventBus;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The chats in memory: the messages of each peer (oldest first), the conversation list with its
 * unread state, and the peer being read. Messages sent and received are stored through
 * ChatRecordHelper and sent through IMProtoControler.
 * <p/>
 * ChatInfo.type: 1 my text, 0 a peer's text, 7/8 a shared link, 9/10 a shared song, 11/12 a chorus
 * invitation (odd mine, even the peer's); these map to the IM types 0 text, 1 url, 2 song,
 * 3 chorus. Events: ShowEvent B_CHAT_LIST_CHANGED and ON_IM_CHAT_MESSAGE and EventData
 * ON_IM_CHAT_MESSAGE on a new message, EventData ON_IM_CHAT_CHNAGE when the unread state or the
 * list changes.
 */
public class ChatMsgHelper {
    private static ChatMsgHelper sInstance;
    private final SparseArray<LinkedList<ChatInfo>> mChats = new SparseArray<LinkedList<ChatInfo>>();
    private final LinkedList<RecordListInfo> mHisRecordList = new LinkedList<RecordListInfo>();
    private final SparseIntArray mUnread = new SparseIntArray();
    private final SparseArray<ChatAdapter> mAdapters = new SparseArray<ChatAdapter>();
    private int mReadingUid;

    public static synchronized ChatMsgHelper createInstance() {
        if (sInstance == null) sInstance = new ChatMsgHelper();
        return sInstance;
    }

    public static ChatMsgHelper getInstance() {
        return sInstance;
    }

    public synchronized LinkedList<ChatInfo> getChatListByUid(int uid) {
        LinkedList<ChatInfo> list = mChats.get(uid);
        if (list == null) {
            list = new LinkedList<ChatInfo>();
            mChats.put(uid, list);
        }
        return list;
    }

    public List<RecordListInfo> getHisRecordList() {
        return mHisRecordList;
    }

    public boolean isLoadedRecord(int uid) {
        return ChatRecordHelper.getInstance().isLoadedRecord(uid, AppData.getInstance().tokenInfo.uid);
    }

    /** An older record read from disk goes before the messages in memory; always taken. */
    public synchronized boolean loadMsg(ChatInfo info) {
        getChatListByUid(info.uid).addFirst(info);
        return true;
    }

    /** Keeps the time of the oldest record read into memory as the conversation's record time. */
    public synchronized void setLastTime(int uid, long time) {
        RecordListInfo record = findRecord(uid);
        if (record != null) record.recordTime = time;
    }

    /** A conversation read from the stored list. */
    public synchronized void loadHisRecord(int uid, long time, long recordTime, String msg) {
        RecordListInfo record = findRecord(uid);
        if (record == null) {
            record = new RecordListInfo();
            record.uid = uid;
            record.read = RecordListInfo.MSG_READED;
            mHisRecordList.add(record);
        }
        record.time = time;
        record.timeString = null;
        record.recordTime = recordTime;
        record.msg = msg;
    }

    /** Newest conversation first. */
    public synchronized void sortChaList() {
        Collections.sort(mHisRecordList);
    }

    public void receiveMsg(ChatMessage msg) {
        ChatInfo info = new ChatInfo();
        info.uid = msg.uid;
        info.name = msg.name;
        info.timeMillis = msg.timespan;
        info.type = msg.type >= 1 && msg.type <= 3 ? 6 + 2 * msg.type : 0;
        info.content = msg.body;
        receiveMsg(info);
    }

    public void receiveMsg(ChatInfo info) {
        boolean reading;
        synchronized (this) {
            reading = mReadingUid == info.uid;
            if (!reading) mUnread.put(info.uid, mUnread.get(info.uid) + 1);
        }
        addMsg(info, reading ? RecordListInfo.MSG_READING : RecordListInfo.MSG_UNREADED);
        if (!reading && NotificationHelper.getInstance() != null) NotificationHelper.getInstance().showMsg(info);
        EventBus.getDefault().post(new ShowEvent(ShowEvent.ON_IM_CHAT_MESSAGE, info.uid));
        EventBus.getDefault().post(new EventData(ShowEvent.ON_IM_CHAT_MESSAGE, info.uid));
    }

    public void sendMsg(ChatInfo info) {
        sendMsg(info, true);
    }

    /** save: also keep the message in the chat and its record. */
    public void sendMsg(ChatInfo info, boolean save) {
        int imType = info.type >= 7 && info.type <= 11 ? (info.type - 5) / 2 : 0;
        IMProtoControler.getInstance().sendMessage(info.uid, imType, info.content);
        if (save) {
            int read;
            synchronized (this) {
                read = mReadingUid == info.uid ? RecordListInfo.MSG_READING : RecordListInfo.MSG_READED;
            }
            addMsg(info, read);
        }
    }

    /** Appends the message, stores it and puts its conversation first. */
    private void addMsg(ChatInfo info, int read) {
        if (info.timeMillis <= 0) info.timeMillis = System.currentTimeMillis();
        info.time = TimeFormatHelper.getInstance().getTimeWithHourMinute(info.timeMillis);
        ChatAdapter adapter;
        RecordListInfo record;
        synchronized (this) {
            getChatListByUid(info.uid).add(info);
            record = findRecord(info.uid);
            if (record == null) {
                record = new RecordListInfo();
                record.uid = info.uid;
            } else {
                mHisRecordList.remove(record);
            }
            mHisRecordList.addFirst(record);
            record.time = info.timeMillis;
            record.timeString = null;
            record.name = info.name;
            record.msg = info.content;
            if (record.read != RecordListInfo.MSG_UNREADED || read == RecordListInfo.MSG_READING) record.read = read;
            adapter = mAdapters.get(info.uid);
        }
        final ChatRecordHelper recordHelper = ChatRecordHelper.getInstance();
        recordHelper.saveMsg(info, info.timeMillis);
        recordHelper.saveChatList(record);
        TaskManager.getInstance().addTask(new Task() {
            @Override
            protected void doTask() {
                recordHelper.saveCommit();
            }
        });
        if (adapter != null) adapter.notifyChange();
        EventBus.getDefault().post(new ShowEvent(ShowEvent.B_CHAT_LIST_CHANGED, info.uid));
    }

    public synchronized void registerAdapter(ChatAdapter adapter, int uid) {
        mAdapters.put(uid, adapter);
    }

    public synchronized void unregisterAdapter(int uid) {
        mAdapters.remove(uid);
    }

    /** The conversation with uid is open: its messages count as read. */
    public void registerReading(int uid) {
        synchronized (this) {
            mReadingUid = uid;
            mUnread.delete(uid);
            RecordListInfo record = findRecord(uid);
            if (record != null) record.read = RecordListInfo.MSG_READING;
        }
        EventBus.getDefault().post(new EventData(ShowEvent.ON_IM_CHAT_CHNAGE, uid));
    }

    public void unregisterReading(int uid) {
        synchronized (this) {
            if (mReadingUid == uid) mReadingUid = 0;
            RecordListInfo record = findRecord(uid);
            if (record != null && record.read == RecordListInfo.MSG_READING) record.read = RecordListInfo.MSG_READED;
        }
        EventBus.getDefault().post(new EventData(ShowEvent.ON_IM_CHAT_CHNAGE, uid));
    }

    public synchronized boolean isChatUnread() {
        for (RecordListInfo record : mHisRecordList) {
            if (record.read == RecordListInfo.MSG_UNREADED) return true;
        }
        return false;
    }

    public synchronized int getUnReadTotal(int uid) {
        return mUnread.get(uid);
    }

    /** Unread messages of all conversations. */
    public synchronized int getUnreadCount() {
        int total = 0;
        for (int i = 0; i < mUnread.size(); i++) total += mUnread.valueAt(i);
        return total;
    }

    /** Unread messages of the chats with users (system conversations have uids below 1). */
    public synchronized int getUnreadChatCount() {
        int total = 0;
        for (int i = 0; i < mUnread.size(); i++) {
            if (mUnread.keyAt(i) > 0) total += mUnread.valueAt(i);
        }
        return total;
    }

    /** A message in memory was changed (read, downloaded): its open chat is redrawn. */
    public void update(ChatInfo info) {
        ChatAdapter adapter;
        synchronized (this) {
            adapter = mAdapters.get(info.uid);
        }
        if (adapter != null) adapter.notifyChange();
    }

    /** Drops the first message of uid with this content from memory. */
    public synchronized void removeRecord(int uid, String content) {
        for (Iterator<ChatInfo> it = getChatListByUid(uid).iterator(); it.hasNext(); ) {
            ChatInfo info = it.next();
            if (info.content != null && info.content.equals(content)) {
                it.remove();
                break;
            }
        }
    }

    /** Removes the conversation with uid from the list, also on disk. */
    public void removeRecordList(int uid) {
        synchronized (this) {
            RecordListInfo record = findRecord(uid);
            if (record != null) mHisRecordList.remove(record);
            mUnread.delete(uid);
        }
        ChatRecordHelper.getInstance().delRecordList(uid);
        ChatRecordHelper.getInstance().commitDelRecord();
        EventBus.getDefault().post(new EventData(ShowEvent.ON_IM_CHAT_CHNAGE, uid));
    }

    /** Forgets all chats (on leaving the app). */
    public synchronized void gc() {
        mChats.clear();
        mHisRecordList.clear();
        mUnread.clear();
        mAdapters.clear();
        mReadingUid = 0;
    }

    private RecordListInfo findRecord(int uid) {
        for (RecordListInfo record : mHisRecordList) {
            if (record.uid == uid) return record;
        }
        return null;
    }
}
