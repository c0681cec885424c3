/*
 * Stores chat messages in one file per conversation, and keeps a list file of fixed-size slots for
 * the logged-in user's conversations. saveCommit appends the messages queued by saveMsg as records
 * that end with a two-byte length, so the loaders can walk each file backwards from its end. While
 * walking, they skip records ChatMsgHelper already holds and hand older ones to it.
 * saveCommitRecordList and doDel write the entries queued by saveChatList and delRecordList into
 * 120-byte slots, and loadRecordList reads them back. One read-write lock guards the conversation
 * files and a second guards the list file, while the pending queues are filled and drained inside
 * synchronized blocks.
 */
package com.obtalin.im.utils;

import android.content.Context;

import com.base64.Base64;
import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.event.ShowEvent;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.model.RecordListInfo;
import com.obtalin.util.TimeFormatHelper;
import com.task.Task;
import com.task.TaskManager;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * 聊天记录存储
 */
public final class ChatRecordHelper {
    // 会话列表文件中每条记录占用的字节数
    private static final int ONE_SENTENCE = 120;
    private static final String TAG = ChatRecordHelper.class.getSimpleName();
    /**
     * Null until createInstance runs; each createInstance call replaces it with a new helper whose
     * queues and loaded markers start empty.
     */
    private static ChatRecordHelper mInstance;
    /**
     * Pending messages for saveCommit, paired by position with mTimeList; both are offered and
     * polled together under this list's monitor so the Nth time belongs to the Nth message.
     */
    private LinkedList<ChatInfo> mChatMsgList;
    /**
     * Save times matching mChatMsgList entry by entry; saveCommit writes each one as that record's
     * time field.
     */
    private LinkedList<Long> mTimeList;
    /**
     * Peer uids whose conversation-list slot doDel will blank.
     */
    private LinkedList<Integer> mDelRecordList;
    /**
     * Pending conversation-list entries drained by saveCommitRecordList.
     */
    private LinkedList<RecordListInfo> mHisRecordList;
    /**
     * Set while saveCommit drains the queue, so a second call made meanwhile returns at once
     * instead of writing as well.
     */
    private volatile boolean mIsSaving;
    private Context mAppContext;
    /**
     * The app's internal files directory; every conversation file and the list file live here.
     */
    private File mDir;
    /**
     * mReadLock and mWriteLock come from one ReentrantReadWriteLock guarding the per-conversation
     * files: the loaders share it, while saveCommit and saveAll hold it exclusively.
     */
    private Lock mReadLock;
    private Lock mWriteLock;
    /**
     * The His pair comes from a second, independent lock that guards only the ".his" list file, so
     * list writes do not block message loads.
     */
    private Lock mHisReadLock;
    private Lock mHisWriteLock;

    /**
     * Keys are "meUid-otherUid", with a hyphen unlike the underscore in getFileName, and mark
     * pairs a loadMsg call has read without an exception; only the key's presence is checked, the
     * value is always true.
     */
    private Map<String, Boolean> mLoadedUid;

    /**
     * Handed to TaskManager by commitDelRecord; its doTask just drains the delete queue through
     * doDel.
     */
    private Task mDelRecordTask = new Task() {

        @Override
        protected void doTask() {
            doDel();

        }
    };


    /**
     * Builds empty queues and two independent read-write locks; AppApplication.getContext() must
     * already be usable, since mDir comes from its files directory.
     */
    private ChatRecordHelper() {
        mAppContext = AppApplication.getContext();
        mChatMsgList = new LinkedList<ChatInfo>();
        mTimeList = new LinkedList<Long>();
        mLoadedUid = new HashMap<String, Boolean>();
        ReadWriteLock rwl = new ReentrantReadWriteLock();
        mReadLock = rwl.readLock();
        mWriteLock = rwl.writeLock();
        mHisRecordList = new LinkedList<RecordListInfo>();
        mDelRecordList = new LinkedList<Integer>();
        ReadWriteLock rwlHis = new ReentrantReadWriteLock();
        mHisReadLock = rwlHis.readLock();
        mHisWriteLock = rwlHis.writeLock();
        mDir = mAppContext.getFilesDir();
    }

    public static void createInstance() {
        mInstance = new ChatRecordHelper();
    }

    public static ChatRecordHelper getInstance() {
        return mInstance;
    }

    /**
     * Removes the whole conversation file for the pair; the in-memory list and the mLoadedUid
     * marker are left as they are.
     */
    public void deleteRecordByUid(int meUid, int otherUid) {
        StringBuffer sb = new StringBuffer();
        sb.append(meUid).append('-').append(otherUid);
        String fileName = getFileName(meUid, otherUid);
        File file = new File(mDir, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 读取最近的数据
     * 
     * @param meUid
     * @param otherUid
     * @param count
     */
    public void loadMsg(int meUid, int otherUid, int count) {
        // Each step reads the 2-byte length trailer just before the current position, steps back
        // over the body, and decodes time, type and text. The first saveNum records (the newest,
        // already in ChatMsgHelper's list) are only skipped; after that, at most count older
        // records are passed on, newest first, until ChatMsgHelper.loadMsg refuses one. Example:
        // records A, B, C, D, E with saveNum 2 and count 2 skips E and D, then loads C and B.
        StringBuffer sb = new StringBuffer();
        sb.append(meUid).append('-').append(otherUid);
        String fileName = getFileName(meUid, otherUid);
        File file = new File(mDir, fileName);
        // A missing file still posts the load-over event, so listeners finish waiting even though
        // there is no history.
        if (!file.exists()) {
            EventBus.getDefault().post(new ShowEvent(ShowEvent.B_LOAD_CHAT_HIS_OVER, otherUid));
            return;
        }

        byte bufs[] = new byte[1024];
        byte[] infoLen = new byte[2];
        RandomAccessFile reader = null;
        int i, length;
        long seekPost = 0;
        long time = -1, lastTime = -1;
        try {
            mReadLock.lock();
            reader = new RandomAccessFile(file, "r");
            // Starts at the file length; each iteration moves seekPost back by 2 plus the body
            // length, landing on the end of the previous record's trailer.
            seekPost = reader.length();
            LogUtils.e("SeekPos :" + seekPost);
            // An empty file returns here; the finally block still unlocks, posts the event and
            // closes the reader, but the pair is not marked loaded.
            if (seekPost <= 0) {
                return;
            }

            int saveNum = ChatMsgHelper.getInstance().getChatListByUid(otherUid).size();
            i = 0;
            int currentCount = 0;
            int type;
            String msg;
            int timeLen, pos;
            ChatInfo info;

            while (currentCount < count) {
                // A negative position means the start of the file has been passed, so no whole
                // record remains.
                seekPost -= 2;
                if (seekPost < 0) {
                    break;
                }
                reader.seek(seekPost);
                if (reader.read(infoLen, 0, 2) < 0) {
                    break;
                }
                // The trailer is little-endian; a zero length ends the walk, because a real body
                // is at least 2 bytes.
                length = toInt(infoLen);
                if (length <= 0) {
                    break;
                }

                // The buffer only grows; it is reused for shorter records and never shrinks.
                if (bufs.length < length) {
                    bufs = new byte[length];
                }

                // Moved back before the skip check, so skipped records are still stepped over
                // correctly.
                seekPost -= length;

                // 跳过内存中已有的记录
                if (i < saveNum) {
                    i++;
                    continue;
                }

                reader.seek(seekPost);
                reader.read(bufs, 0, length);

                pos = 0;
                // The body holds a timeLen byte, then timeLen big-endian time bytes, one type byte
                // and the text; write() produces it with timeLen 8 or 0.
                timeLen = (int) bufs[pos];
                pos++;
                time = 0;
                if (timeLen > 0) {
                    time = bytesToLong(bufs, pos, timeLen);
                    pos += timeLen;
                }

                type = (int) bufs[pos];
                pos++;
                // The text is everything after the type byte up to the body length, decoded with
                // the platform default charset that write() encoded it with.
                msg = new String(bufs, pos, (length - pos));

                info = new ChatInfo();
                info.uid = otherUid;
                info.type = type;
                info.content = msg;
                // Records written without a time keep ChatInfo's default time fields; lastTime
                // ends as the oldest timed record loaded, since the walk goes backwards.
                if (time > 0) {
                    info.time = TimeFormatHelper.getInstance().getTimeWithHourMinute(time);
                    info.timeMillis = time;
                    lastTime = time;
                }
                // ChatMsgHelper decides whether it accepts more history; false stops the walk, and
                // that record is not counted.
                if (!ChatMsgHelper.getInstance().loadMsg(info)) {
                    break;
                }
                currentCount++;

            }
            // Reached after the loop whether it stopped on count, at the file start, on a bad
            // length or on a refusal.
            mLoadedUid.put(sb.toString(), true);

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
            // Posted on every exit, including an empty file and an IO failure, so listeners always
            // get B_LOAD_CHAT_HIS_OVER for this peer.
            EventBus.getDefault().post(new ShowEvent(ShowEvent.B_LOAD_CHAT_HIS_OVER, otherUid));
            // Hands on the oldest loaded time, and only if some loaded record carried a time.
            if (lastTime > 0) {
                ChatMsgHelper.getInstance().setLastTime(otherUid, lastTime);
            }
            if (reader != null) {
                try {
                    reader.close();
                    reader = null;
                } catch (IOException e) {
                }

            }
        }

    }

    /**
     * 读取数据
     * 
     * @param meUid
     * @param otherUid
     */
    public void loadMsg(int meUid, int otherUid) {
        // Loads every remaining record rather than a fixed count; for a pair already marked loaded
        // it only refreshes the shown time strings, and then posts no load-over event.
        StringBuffer sb = new StringBuffer();
        sb.append(meUid).append('-').append(otherUid);
        if (mLoadedUid.containsKey(sb.toString())) {
            checkChatInfoTimes(otherUid);
            return;
        }

        String fileName = getFileName(meUid, otherUid);
        File file = new File(mDir, fileName);
        if (!file.exists()) {
            EventBus.getDefault().post(new ShowEvent(ShowEvent.B_LOAD_CHAT_HIS_OVER, otherUid));
            return;
        }

        byte bufs[] = new byte[1024];
        byte[] infoLen = new byte[2];
        RandomAccessFile reader = null;
        int i = 0, length;
        long j, len;
        long time = -1, lastTime = -1;
        try {
            mReadLock.lock();
            reader = new RandomAccessFile(file, "r");
            len = reader.length();
            if (len <= 0) {
                return;
            }
            // The same skip-then-load walk as the counted loadMsg, with no count limit; the loop
            // ends at the file start, on a bad length or on a refusal from ChatMsgHelper.
            int saveNum = ChatMsgHelper.getInstance().getChatListByUid(otherUid).size();
            j = len;
            while (true) {
                j -= 2;
                if (j < 0) {
                    break;
                }
                reader.seek(j);
                if (reader.read(infoLen, 0, 2) < 0) {
                    break;
                }
                length = toInt(infoLen);
                if (length <= 0) {
                    break;
                }

                if (bufs.length < length) {
                    bufs = new byte[length];
                }

                j -= length;

                // 跳过内存中已有的记录
                if (i < saveNum) {
                    i++;
                    continue;
                }

                reader.seek(j);
                reader.read(bufs, 0, length);

                int pos = 0;
                int timeLen = (int) bufs[pos];
                pos++;
                time = 0;
                if (timeLen > 0) {
                    time = bytesToLong(bufs, pos, timeLen);
                    pos += timeLen;
                }

                int type = (int) bufs[pos];
                pos++;
                String msg = new String(bufs, pos, (length - pos));

                ChatInfo info = new ChatInfo();
                info.uid = otherUid;
                info.type = type;
                info.content = msg;

                if (time > 0) {
                    info.time = TimeFormatHelper.getInstance().getTimeWithHourMinute(time);
                    info.timeMillis = time;
                    lastTime = time;
                }

                if (!ChatMsgHelper.getInstance().loadMsg(info)) {
                    break;
                }

            }
            mLoadedUid.put(sb.toString(), true);

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
            EventBus.getDefault().post(new ShowEvent(ShowEvent.B_LOAD_CHAT_HIS_OVER, otherUid));
            if (lastTime > 0) {
                ChatMsgHelper.getInstance().setLastTime(otherUid, lastTime);
            }
            if (reader != null) {
                try {
                    reader.close();
                    reader = null;
                } catch (IOException e) {
                }

            }
        }

    }

    /**
     * Same effect as deleteRecordByUid: only the pair's file is removed.
     */
    public void deleteRecord(int meUid, int otherUid) {
        String fileName = getFileName(meUid, otherUid);
        File file = new File(mDir, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Returns every record of the pair, newest first, each with uid set to otherUid; null when the
     * file is missing or empty. An IO error partway returns the records decoded so far.
     */
    public List<ChatInfo> loadAllMsg(int meUid, int otherUid) {
        List<ChatInfo> mDatas = new ArrayList<ChatInfo>();
        StringBuffer sb = new StringBuffer();
        sb.append(meUid).append('-').append(otherUid);

        String fileName = getFileName(meUid, otherUid);
        File file = new File(mDir, fileName);
        if (!file.exists()) {
            return null;
        }
        byte bufs[] = new byte[1024];
        byte[] infoLen = new byte[2];
        RandomAccessFile reader = null;
        long j, len;
        int length;
        try {
            mReadLock.lock();
            reader = new RandomAccessFile(file, "r");
            len = reader.length();
            if (len <= 0) {
                return null;
            }
            j = len;
            while (true) {
                j -= 2;
                if (j < 0) {
                    break;
                }
                reader.seek(j);
                if (reader.read(infoLen, 0, 2) < 0) {
                    break;
                }
                length = toInt(infoLen);
                if (length <= 0) {
                    break;
                }

                if (bufs.length < length) {
                    bufs = new byte[length];
                }
                // Reads the body at j - length and only afterwards moves j back, which reaches the
                // same positions as the other loaders.
                reader.seek(j - length);
                reader.read(bufs, 0, length);

                int pos = 0;
                int timeLen = (int) bufs[pos];
                pos++;
                long time = 0;
                if (timeLen > 0) {
                    time = bytesToLong(bufs, pos, timeLen);
                    pos += timeLen;
                }

                int type = (int) bufs[pos];
                pos++;
                String msg = new String(bufs, pos, (length - pos));

                ChatInfo info = new ChatInfo();
                info.uid = otherUid;
                info.type = type;
                info.content = msg;
                if (time > 0) {
                    info.time = TimeFormatHelper.getInstance().getTimeWithHourMinute(time);
                    info.timeMillis = time;
                }
                mDatas.add(info);

                j -= length;

            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mReadLock.unlock();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }

            }
        }
        return mDatas;
    }

    /**
     * 删除一条记录
     * 
     * @param meUid
     * @param otherUid
     * @param content
     */
    public void deleteSingleRecord(int meUid, int otherUid, String content) {
        // Every delete rereads the peer's file.
        List<ChatInfo> mInfos = loadAllMsg(meUid, otherUid);
        // Nothing to rewrite when the file is missing or empty.
        if (mInfos == null) {
            return;
        }
        int size = mInfos.size();
        int index = -1;
        // Matches on exact text, so only the first hit in newest-first order is removed, and older
        // records with identical text stay.
        for (int i = 0; i < size; i++) {
            ChatInfo mInfo = mInfos.get(i);
            if (mInfo.content.equals(content)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            mInfos.remove(index);
        }
        // Back to oldest-first, because saveAll appends in list order and the loaders expect the
        // newest record at the file's end. Example: A, B, C are read as C, B, A; removing B leaves
        // C, A, which is reversed to A, C and rewritten so that C is last again.
        Collections.reverse(mInfos);

        // The file is rewritten even when no match was found, with the same records.
        saveAll(meUid, otherUid, mInfos);

    }

    /**
     * Under the write lock, replaces the pair's file with the given records: it truncates by
     * delete-and-create, then appends each record through write() with timeMillis as its time (0
     * writes a record without time bytes).
     */
    private void saveAll(int meUid, int otherUid, List<ChatInfo> mInfos) {
        FileOutputStream out = null;
        int lastId = otherUid;
        try {
            mWriteLock.lock();
            String fileName = getFileName(meUid, otherUid);
            File file = new File(mDir, fileName);
            if (file.exists()) {
                file.delete();
                file.createNewFile();

            }

            out = new FileOutputStream(file, true);
            int size = mInfos.size();

            for (int i = 0; i < size; i++) {
                ChatInfo info = mInfos.get(i);
                long time = info.timeMillis;
                // lastId starts at otherUid, and lists from loadAllMsg carry otherUid on every
                // entry, so the stream is not reopened for them.
                if (info.uid != lastId) {
                    lastId = info.uid;
                    if (out != null) {
                        out.close();
                    }
                    out = new FileOutputStream(file, true);
                }
                write(time, info, out);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mWriteLock.unlock();
            if (out != null) {
                try {
                    out.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * 检测时间有没有改变
     * 
     * @param uid
     */
    public void checkChatInfoTimes(int uid) {

        // Brings the shown time strings in a peer's in-memory list up to date with
        // TimeFormatHelper's current output for each timeMillis.
        ChatMsgHelper chatMsgHelper = ChatMsgHelper.getInstance();
        LinkedList<ChatInfo> list = chatMsgHelper.getChatListByUid(uid);
        if (list == null) {
            return;
        }
        synchronized (list) {
            int size = chatMsgHelper.getChatListByUid(uid).size();
            size--;
            // Runs from the last element toward the first and stops at the first timed entry whose
            // string is already current, taking the entries before it as current too.
            for (int i = size; i >= 0; i--) {

                // The size is rechecked and get is guarded, so a list shortened elsewhere produces
                // skips instead of an exception.
                if (i >= list.size()) {
                    continue;
                }
                ChatInfo info = null;
                try {
                    info = list.get(i);

                } catch (Exception e) {
                }

                if (info == null) {
                    continue;
                }

                // Entries without a stored time are skipped and do not end the scan.
                if (info.timeMillis == 0) {
                    continue;
                }
                String tempStr = TimeFormatHelper.getInstance().getTimeWithHourMinute(info.timeMillis);
                if (tempStr.equals(info.time)) {
                    break;
                } else {
                    info.time = tempStr;
                }

            }
        }

    }

    /**
     * 加入待写入磁盘的队列
     */
    public void saveMsg(ChatInfo info, long saveTime) {
        // Only queues the message; nothing reaches disk until saveCommit runs. Both lists change
        // in one synchronized block so they stay paired.
        synchronized (mChatMsgList) {
            mTimeList.offer(saveTime);
            mChatMsgList.offer(info);
        }
    }

    public void saveChatList(RecordListInfo hisInfo) {
        synchronized (mHisRecordList) {
            // Stays queued until saveCommitRecordList writes it into the list file.
            mHisRecordList.offer(hisInfo);
        }
    }

    public void delRecordList(int uid) {
        synchronized (mDelRecordList) {
            // Stays queued until doDel, started by commitDelRecord, blanks that uid's slot.
            mDelRecordList.add(uid);
        }
    }

    /**
     * 判断是否加载聊天记录
     * 
     * @param uid
     * @param meUid
     */
    public boolean isLoadedRecord(int uid, int meUid) {
        // Uses the same "meUid-uid" key form that the loaders put into mLoadedUid.
        StringBuffer sb = new StringBuffer();
        sb.append(meUid).append('-').append(uid);
        return mLoadedUid.containsKey(sb.toString());
    }

    public void commitDelRecord() {
        // Skips scheduling while the task is running; uids queued meanwhile are still picked up if
        // the running doDel has not yet found its queue empty.
        if (!mDelRecordTask.isRunning()) {
            TaskManager.getInstance().addTask(mDelRecordTask);
        }
    }

    public void doDel() {

        // The list file belongs to the logged-in user; uid is reused later for each polled peer
        // uid.
        int uid = AppData.getInstance().tokenInfo.uid;
        String fileName = Base64.encode(uid + ".his");
        File file = new File(mDir, fileName);
        RandomAccessFile raf = null;

        try {

            // Each 120-byte slot holds a 4-byte little-endian peer uid, an 8-byte time, an 8-byte
            // record time, a 1-byte text length and up to 99 text bytes (4+8+8+1+99 = 120).
            mHisWriteLock.lock();
            raf = new RandomAccessFile(file, "rw");
            long seekPos = 0;
            long hasRead = 0;
            int curUid;
            boolean isFind = false;
            byte[] uidBytes = new byte[4];
            // The length is read once, because doDel never grows the file.
            long len = raf.length();
            while (true) {
                // Polls one uid at a time under the queue's monitor, so callers can keep adding
                // while the file is scanned.
                synchronized (mDelRecordList) {
                    if (mDelRecordList.isEmpty()) {
                        break;
                    } else {
                        uid = mDelRecordList.poll();
                    }

                }
                hasRead = 0;
                isFind = false;
                // Scans the slot starts 0, 120, 240 and so on up to the file length in order; only
                // the first slot with that uid is changed.
                while (hasRead < len) {
                    seekPos = hasRead;
                    raf.seek(seekPos);
                    raf.read(uidBytes, 0, uidBytes.length);
                    curUid = toInt(uidBytes);
                    if (curUid == uid) {
                        isFind = true;
                        break;
                    }
                    hasRead += ONE_SENTENCE;
                }

                if (isFind) {
                    // Zeroing just the uid marks the slot empty: loadRecordList skips it and
                    // saveCommitRecordList may reuse it, while the old time and text bytes stay in
                    // place.
                    raf.seek(seekPos);
                    byte[] writeBytes = new byte[4];
                    Arrays.fill(writeBytes, (byte) 0);
                    raf.write(writeBytes);
                    LogUtils.d(TAG, "mDelRecordList:%d", uid);
                }

            }
        } catch (Exception e) {

        } finally {
            // Any exception ends the drain silently; uids still queued wait for the next
            // commitDelRecord.
            mHisWriteLock.unlock();
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void loadRecordList() {
        // Reads the logged-in user's list file slot by slot and hands each occupied slot to
        // ChatMsgHelper.loadHisRecord.
        int uid = AppData.getInstance().tokenInfo.uid;
        String fileName = Base64.encode(uid + ".his");
        File file = new File(mDir, fileName);
        if (file.exists()) {
            FileInputStream in = null;
            BufferedInputStream bis = null;
            try {
                mHisReadLock.lock();
                in = new FileInputStream(file);
                bis = new BufferedInputStream(in);

                byte[] bufs = new byte[100];
                int otherUid;
                long time;
                long recordTime;
                // available() drives the loop, so reading stops once the buffered stream reports
                // no more bytes.
                while (bis.available() > 0) {
                    bis.read(bufs, 0, 4);
                    otherUid = toInt(bufs, 0, 4);
                    // Uid 0 is what doDel writes, and -1 is the value of four 0xFF bytes; either
                    // one counts as empty, and the other 116 bytes of the slot are skipped.
                    if (otherUid == 0 || otherUid == -1) {
                        // 空位，跳过本条记录剩余的字节
                        bis.skip(116);
                        continue;
                    }

                    bis.read(bufs, 0, 8);
                    // Both times are big-endian longs, as longToBytes writes them.
                    time = bytesToLong(bufs, 0, 8);

                    bis.read(bufs, 0, 8);
                    recordTime = bytesToLong(bufs, 0, 8);

                    bis.read(bufs, 0, 1);
                    // At most 99 as written, so the text fits the 100-byte buffer.
                    int msgLen = (int) bufs[0];
                    bis.read(bufs, 0, msgLen);
                    String msg = new String(bufs, 0, msgLen);
                    LogUtils.e("RecordList : " + msg);
                    ChatMsgHelper.getInstance().loadHisRecord(otherUid, time, recordTime, msg);
                    // The last slot may end right after its text, because saveCommitRecordList
                    // writes no padding, so the skip is tried only when bytes remain.
                    if (bis.available() <= 0) {
                        break;
                    }
                    // Moves to the next slot: 4+8+8+1+msgLen bytes were read, so 99 - msgLen
                    // completes the 120. Example: msgLen 30 reads 51 bytes and skips 69.
                    bis.skip((99 - msgLen));

                }

            } catch (FileNotFoundException e) {

            } catch (IOException e) {

            } finally {
                mHisReadLock.unlock();
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                    }
                }
            }

            // Sorting and B_CHAT_LIST_CHANGED happen only when the file exists.
            ChatMsgHelper.getInstance().sortChaList();
            EventBus.getDefault().post(new ShowEvent(ShowEvent.B_CHAT_LIST_CHANGED, null));

        }
    }

    public void saveCommitRecordList() {
        // Writes each queued entry into the list file: over the slot that already holds its uid,
        // otherwise into an emptied slot, otherwise after the last slot.
        int myUid = AppData.getInstance().tokenInfo.uid;
        String fileName = Base64.encode(myUid + ".his");
        File file = new File(mDir, fileName);
        RandomAccessFile raf = null;
        try {
            mHisWriteLock.lock();
            raf = new RandomAccessFile(file, "rw");
            long seekPos;
            long spacePos;
            int curUid;
            RecordListInfo hisInfo;
            byte[] uidBytes = new byte[4];
            long len;
            while (true) {
                // Re-read on each round, because an appended entry grows the file.
                len = raf.length();
                synchronized (mHisRecordList) {
                    if (mHisRecordList.isEmpty()) {
                        break;
                    } else {
                        hisInfo = mHisRecordList.poll();
                    }

                }
                int uid = hisInfo.uid;

                spacePos = -1;
                // A matching uid wins over any empty slot seen before it; otherwise spacePos keeps
                // the last slot whose uid is 0. Without a match, the loop leaves seekPos at the
                // first multiple of 120 at or past the file end, so appended slots stay aligned
                // even when the last slot is short.
                for (seekPos = 0; seekPos < len; seekPos += ONE_SENTENCE) {
                    raf.seek(seekPos);
                    raf.read(uidBytes, 0, uidBytes.length);
                    curUid = toInt(uidBytes);
                    if (curUid == uid) {
                        spacePos = -1;
                        break;
                    }
                    if (curUid == 0) {
                        spacePos = seekPos;
                    }
                }
                // Only a positive spacePos is taken, so an emptied slot at offset 0 is not chosen
                // here.
                if (spacePos > 0) {
                    seekPos = spacePos;
                }

                raf.seek(seekPos);
                // The uid is stored little-endian, matching toInt on read.
                byte[] idBytes = toByteArray(uid, 4);
                raf.write(idBytes);
                raf.write(longToBytes(hisInfo.time));
                raf.write(longToBytes(hisInfo.recordTime));

                String msg = hisInfo.msg;
                StringBuffer sb = new StringBuffer(msg);
                // TextUtils may rewrite the text into sb; when it returns true, the rewritten text
                // replaces hisInfo.msg before encoding.
                if (TextUtils.getInstance().createViewIfContainPic(hisInfo.msg, null, sb)) {
                    hisInfo.msg = sb.toString();

                }
                byte[] byteMsg = hisInfo.msg.getBytes();
                // Caps the text at 99 bytes so a slot never exceeds 120 bytes.
                int msgLen = ((byteMsg.length > 99) ? 99 : byteMsg.length);
                // Backs off while the byte at the cut is a UTF-8 continuation byte (10xxxxxx), so
                // the cut lands on a character start. Example: if bytes 97 to 99 form one 3-byte
                // character, msgLen drops from 99 to 97.
                while (msgLen > 0 && msgLen < byteMsg.length && (byteMsg[msgLen] & 0xC0) == 0x80) {
                    msgLen--;
                }
                // Writes only msgLen text bytes; a shorter text written over an old slot leaves
                // the old trailing bytes, which readers ignore because they go by the length byte.
                raf.writeByte(msgLen);
                raf.write(byteMsg, 0, msgLen);

            }
        } catch (Exception e) {

        } finally {
            // An exception ends the drain silently and leaves the rest queued.
            mHisWriteLock.unlock();
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Drains the message queue into the per-conversation files while holding the write lock.
     */
    public void saveCommit() {
        // A call made while another is draining returns at once; the running call also writes
        // entries queued meanwhile, since it loops until the queue is empty.
        if (mIsSaving) {
            return;
        }
        mIsSaving = true;
        // Files are named for the logged-in user; otherUid starts at 0, so the first entry opens
        // its file.
        int meUid = AppData.getInstance().tokenInfo.uid;
        long time;
        ChatInfo info;
        int otherUid = 0;
        FileOutputStream out = null;
        try {
            mWriteLock.lock();
            while (true) {
                synchronized (mChatMsgList) {
                    if (mChatMsgList.isEmpty()) {
                        break;
                    } else {
                        info = mChatMsgList.poll();
                        time = mTimeList.poll();
                    }

                }
                try {
                    // A new stream is opened only when the peer differs from the previous entry's,
                    // so a queue alternating between two peers reopens on every entry.
                    if (info.uid != otherUid) {
                        otherUid = info.uid;
                        String fileName = getFileName(meUid, otherUid);
                        File file = new File(mDir, fileName);
                        if (!file.exists()) {
                            file.createNewFile();

                        }
                        if (out != null) {
                            out.close();
                        }
                        out = new FileOutputStream(file, true);
                    }
                    // IO errors are caught per entry, so one failing record is dropped and the
                    // drain goes on.
                    write(time, info, out);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

        } finally {
            mWriteLock.unlock();
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Cleared after the lock is released, so the next saveCommit can run.
        mIsSaving = false;

    }

    /**
     * Appends one record: the timeLen byte, an optional 8-byte big-endian time, the type byte, the
     * text in the default charset, then the body length as a 2-byte little-endian trailer that the
     * loaders read backwards. Example: "hi" with a time gives bodyLen 1+1+2+8 = 12 and a 14-byte
     * record ending 0x0C 0x00.
     */
    private void write(long time, ChatInfo info, FileOutputStream out) throws IOException {
        byte[] timeBytes = null;
        if (time > 0) {
            timeBytes = longToBytes(time);
        }

        byte[] msgBytes = info.content.getBytes();

        int bodyLen = 1 + 1;
        // A time of zero or less writes timeLen 0 and no time bytes, and the loaders then leave
        // that ChatInfo's time fields unset.
        byte timeLen = (time <= 0) ? 0 : (byte) timeBytes.length;

        bodyLen += msgBytes.length + timeLen;
        // Only the low 16 bits of bodyLen are kept.
        byte[] infoLen = toByteArray(bodyLen, 2);

        out.write(new byte[] { timeLen });
        if (timeLen > 0) {
            out.write(timeBytes);
        }
        out.write(new byte[] { (byte) info.type });
        out.write(msgBytes, 0, msgBytes.length);
        out.write(infoLen, 0, 2);
    }

    /**
     * Base64 of "meUid_otherUid", so the order of the uids matters; for uids 5 and 9 the encoded
     * text is "5_9".
     */
    public String getFileName(int meUid, int otherUid) {
        StringBuffer sb = new StringBuffer();
        sb.append(meUid).append('_').append(otherUid);
        return Base64.encode(sb.toString());
    }

    public static byte[] longToBytes(long x) {
        // Big-endian, the ByteBuffer default order, which bytesToLong reads back.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(0, x);
        return buffer.array();
    }

    public static long bytesToLong(byte[] bytes, int offset, int length) {
        // Copies length bytes to the start and flips, so getLong needs length to be exactly 8:
        // fewer throws BufferUnderflowException and more than 8 throws BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.put(bytes, offset, length);
        ((Buffer) buffer).flip();// need flip
        return buffer.getLong();
    }

    /**
     * change int type to byte []
     * 
     * @param iSource
     * @param iArrayLen
     * @return
     */
    public static byte[] toByteArray(int iSource, int iArrayLen) {
        // Little-endian: byte i holds bits 8i to 8i+7, for at most 4 bytes, and a longer array
        // keeps zeros past the fourth. Example: 300 with length 2 gives 0x2C, 0x01.
        byte[] bLocalArr = new byte[iArrayLen];
        for (int i = 0; (i < 4) && (i < iArrayLen); i++) {
            bLocalArr[i] = (byte) (iSource >> 8 * i & 0xFF);
        }
        return bLocalArr;
    }

    /**
     * change byte [] type to int
     * 
     * @param bRefArr
     * @return
     */
    public static int toInt(byte[] bRefArr) {
        // Decodes the whole array as a little-endian number.
        return toInt(bRefArr, 0, bRefArr.length);
    }

    /**
     * A little-endian sum whose shift uses the array index i, so bytes are weighted from the array
     * start; every caller here passes offset 0. Example: 0x2C, 0x01 gives 44 + 256 = 300, and four
     * 0xFF bytes give -1.
     */
    public static int toInt(byte[] bRefArr, int offset, int length) {
        int iOutcome = 0;
        byte bLoop;
        int len = offset + length;
        for (int i = offset; i < len; i++) {
            bLoop = bRefArr[i];
            iOutcome += (bLoop & 0xFF) << (8 * i);
        }
        return iOutcome;
    }

    /**
     * Drops the loaded markers and the pending chat and list entries without writing them;
     * mDelRecordList and the files on disk stay as they are.
     */
    public void clear() {

        mLoadedUid.clear();
        mChatMsgList.clear();
        mHisRecordList.clear();
        mTimeList.clear();

    }
}
