/*
 * Binds the app to one shared Karaoke session for a KTV room and turns its callbacks into KtvEvent
 * posts on the bus inherited from BaseController. Construction attaches this controller as the
 * event handler, sets server endpoints, joins with the current token's uid and creates a
 * KtvMachine for playback. Owner and admin ids are cached lazily and refreshed by the sync
 * callbacks. The song-queue callbacks decide through the machine whether the local user should
 * start or stop singing. gc clears the caches and detaches the handler, and the inner AudioCapture
 * streams microphone PCM into the same Karaoke on its own thread.
 */
package com.obtalin.ktv;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.braderix.ktvlibrary.IKaraokeEventHandler;
import com.braderix.ktvlibrary.Karaoke;
import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.controller.BaseController;
import com.obtalin.ktv.beans.KtvEvent;
import com.obtalin.ktv.beans.KtvMsgInfo;
import com.obtalin.ktv.sound.KtvMachine;
import com.obtalin.model.TokenInfo;
import com.obtalin.template.OnCompletionListener;
import com.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class KtvRoomController extends BaseController implements IKaraokeEventHandler {
    private final static String TAG = KtvRoomController.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Static, so every controller shares one Karaoke; only the first constructor creates it, and
     * later ones reuse it and rebind the handler to themselves.
     */
    private static Karaoke mKaraoke;
    /**
     * -1 means not yet fetched; isOwer and getOwnerId then ask Karaoke, gc resets it and
     * onSyncRoomInfo refreshes it.
     */
    private int mRoomOwnerUid = -1;
    private int myUid = 0;
    private boolean isTestMode = false;
    /**
     * null means not yet fetched; isAdmin loads it on demand and onSyncManagers replaces it.
     */
    private int[] mAdminList;

    private KtvMachine mKtvMachine;

    public KtvRoomController() {
        if (null == mKaraoke) {
            log(TAG, "KtvRoomController INIT 0");
            mKaraoke = new Karaoke(AppApplication.getContext(), DEBUG);
            log(TAG, "KtvRoomController INIT 1");
        }
        log(TAG, "KtvRoomController INIT 2");
        // Registered before join, so callbacks that follow the join are delivered to this
        // instance.
        mKaraoke.setKaraokeEventHandler(this);

        log(TAG, "KtvRoomController INIT 3");
        mKaraoke.setAddrs("203.0.113.10", 10000, "203.0.113.10", 10001,  "203.0.113.10", 10002);

        log(TAG, "KtvRoomController INIT 4");
        TokenInfo tokenInfo = AppData.getInstance().tokenInfo;
        // myUid is kept so onSingSong and onSyncSingList can tell whether a queued song belongs to
        // the local user.
        myUid = tokenInfo.uid;
        mKaraoke.join(tokenInfo.uid, tokenInfo.token, 100000);
        log(TAG, "KtvRoomController INIT 5");
        // The machine gets the same shared Karaoke and is driven by this controller's callbacks,
        // switchTest and gc.
        mKtvMachine = new KtvMachine(mKaraoke);
        log(TAG, "KtvRoomController INIT 6");
    }

    public Karaoke getKaraoke(){
        return mKaraoke;
    }

    /**
     * Resets both caches so the next query fetches fresh values, releases the machine and detaches
     * this handler; the static Karaoke itself stays for the next controller.
     */
    public void gc() {
        mRoomOwnerUid = -1;
        mAdminList = null;
        mKtvMachine.gc();
        mKaraoke.setKaraokeEventHandler(null);
    }

    /**
     * The body is empty, so the log calls throughout this class produce no output.
     */
    private void log(String tag, String exp, Object... args) {
    }

    /**
     * Fills mRoomOwnerUid on first use; after that the cached value is compared until gc resets it
     * or onSyncRoomInfo refreshes it.
     */
    public boolean isOwer(int uid) {
        if (mRoomOwnerUid == -1) {
            mRoomOwnerUid = mKaraoke.GetOwner();
        }
        return mRoomOwnerUid == uid;
    }

    public int getOwnerId(){
        if (mRoomOwnerUid == -1) {
            mRoomOwnerUid = mKaraoke.GetOwner();
        }
        return mRoomOwnerUid;
    }

    /**
     * Linear scan of the cached admin array; a null or empty list from Karaoke gives false, and a
     * null result is fetched again on the next call.
     */
    public boolean isAdmin(int uid) {
        if (mAdminList == null) {
            mAdminList = mKaraoke.GetAdminList();
        }
        if (mAdminList != null && mAdminList.length > 0) {
            for (int admin : mAdminList) {
                if (admin == uid) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks Karaoke for the queue on every call, with no caching; null entries are skipped and a
     * null array gives an empty list.
     */
    public List<Karaoke.MaixuInfo> getMaixuInfos() {
        Karaoke.MaixuInfo []infos = mKaraoke.SyncSongList();
        List<Karaoke.MaixuInfo> maixuInfoList = new ArrayList<Karaoke.MaixuInfo>();
        if (infos != null) {
            log(TAG, "infos.length:%d", infos.length);
            for (Karaoke.MaixuInfo mx : infos) {
                if (mx != null) {
                    log(TAG, "MaixuInfo:%s", mx.toString());
                    // leftTimes starts equal to times, e.g. an entry with times 3 is returned with
                    // leftTimes 3, matching what onSingSong sets for a new song.
                    mx.leftTimes = mx.times;
                    maixuInfoList.add(mx);
                }
            }
        }

        return maixuInfoList;
    }

    /**
     * idx and count go straight to Karaoke; a null result gives an empty list, and ids keep the
     * order Karaoke returned.
     */
    public List<Integer> getUserList(int idx, int count) {
        List<Integer> userList = new ArrayList<Integer>();
        int []list = mKaraoke.GetUseList(idx, count);

        log(TAG, "getUserList:%s", intArrayToString(list));
        if (list != null) {
            for (int id : list) {
                userList.add(id);
            }
        }
        return userList;
    }

    /**
     * Flips the flag and passes the new value to the machine, so two calls bring it back to its
     * earlier state.
     */
    public void switchTest() {
        isTestMode = !isTestMode;
        mKtvMachine.switchTest(isTestMode);
    }

    public int getUserCount() {
        return mKaraoke.GetUserCount();
    }

    public void sendText(String text) {
        mKaraoke.SendText(text);
    }

    public void requestSong(int songId, int times, String info) {
        mKaraoke.RequestSongInfo(songId, times, info);
    }

    public void cancelSongRequest(int mixIdx) {
        mKaraoke.CansongSong(mixIdx);
    }

    public void leaveRoom() {
        mKaraoke.UserLeaveRoom();
    }

    @Override
    public void onLogEvent(int code, String message) {
        log(TAG, "onLogEvent[ %d, %s ]", code, message);
    }

    @Override
    public void onJoinSuccess(int room_id, int rescode) {
        log(TAG, "onJoinSuccess[ room_id:%d, rescode:%d ]", room_id, rescode);
    }

    @Override
    public void onAddUser(int uid) {
        log(TAG, "onAddUser[ uid:%d ]", uid);
        bus.post(new KtvEvent(KtvEvent.EVENT_KTV_USER_ADD, uid));
    }

    @Override
    public void onUserLeave(int uid, int reason) {
        log(TAG, "onUserLeave[ uid:%d, reason:%d ]", uid, reason);
        bus.post(new KtvEvent(KtvEvent.EVENT_KTV_USER_LEAVE, uid));
    }

    @Override
    public void onChangeSingMode(int status) {
        log(TAG, "onChangeSingMode[ status:%d ]", status);
    }

    /**
     * The text must be JSON. Type 0 posts EVENT_KTV_MSG_NORMAL_ADD and any other type posts
     * EVENT_KTV_MSG_BARRAGE_ADD. Parse failures are printed and the message is dropped.
     */
    @Override
    public void onTextReceive(String msg, int uid, int t) {
        log(TAG, "onTextReceive[ msg:%s, uid:%d, time:%d ]", msg, uid, t);
        try {
            JSONObject jsonObject = new JSONObject(msg);
            KtvMsgInfo ktvMsgInfo = new KtvMsgInfo(jsonObject);
            bus.post(new KtvEvent(ktvMsgInfo.getType() != 0 ? KtvEvent.EVENT_KTV_MSG_BARRAGE_ADD : KtvEvent.EVENT_KTV_MSG_NORMAL_ADD, ktvMsgInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestSongRes(String info, int uid, int num) {
        log(TAG, "onRequestSongRes[ msg:%s, uid:%d, maixuId:%d ]", info, uid, num);
    }

    @Override
    public void onSingSong(String info, int uid, int time, int num) {
        log(TAG, "onSingSong[ msg:%s, uid:%d, time:%d, maixuId:%d ]", info, uid, time, num);

        // Builds a MaixuInfo from the callback arguments so listeners get the same type as in
        // EVENT_KTV_MAIXU_UPDATE, with num as maixuId and leftTimes equal to time.
        Karaoke.MaixuInfo mx = new Karaoke.MaixuInfo();
        mx.maixuId = num;
        mx.info = info;
        mx.uid = uid;
        mx.times = time;
        mx.leftTimes = time;
        bus.post(new KtvEvent(KtvEvent.EVENT_KTV_ROOM_ON_SING_SONG, mx));
        // When the local user is the singer, playback starts only after stopSing reports
        // completion, so the old session ends before the new one begins; for anyone else the
        // machine is just stopped.
        if (uid == myUid) {
            mKtvMachine.stopSing(new OnCompletionListener<Integer>() {
                @Override
                public void onCompletion(Integer result) {
                    mKtvMachine.startSing("/sdcard/test.mp3", "/sdcard/test2.mp3");
                }
            });
        } else {
            mKtvMachine.stopSing(null);
        }
    }

    @Override
    public void onCancelSong(int num, int rescode) {
        log(TAG, "onCancelSong[ maixuId:%d, rescode:%d ]", num, rescode);
    }

    @Override
    public void onOpTopSong(int maixuId, int rescode) {
        log(TAG, "onOpTopSong[ maixuId:%d, rescode:%d ]", maixuId, rescode);
    }

    @Override
    public void onSyncOnlineUsers() {
        log(TAG, "onSyncOnlineUsers");
        bus.post(new KtvEvent(KtvEvent.EVENT_KTV_USER_LIST_INIT));
    }

    @Override
    public void onKickOffUser(int op, int uid) {
        log(TAG, "onKickOffUser[ op:%d, uid:%d ]", op, uid);
        bus.post(new KtvEvent(KtvEvent.EVENT_KTV_USER_KICK_OFF, uid));
    }

    @Override
    public void onSyncManagers() {
        // Replaces the lazy cache with the list from the server sync, so isAdmin sees new admins
        // without waiting for gc.
        mAdminList = mKaraoke.GetAdminList();
        log(TAG, "onSyncManagers:" + intArrayToString(mAdminList));
    }

    @Override
    public void onSyncRoomInfo() {
        log(TAG, "onSyncRoomInfo");
        // The owner is refreshed before powerOn and before EVENT_KTV_ROOM_INIT_SUCCESS is posted,
        // so listeners calling getOwnerId see the new owner.
        mRoomOwnerUid = mKaraoke.GetOwner();
        log(TAG, "onSyncRoomInfo owner:%d", mRoomOwnerUid);
        // powerOn runs on every room-info sync, before listeners are told the room is ready.
        mKtvMachine.powerOn();
        bus.post(new KtvEvent(KtvEvent.EVENT_KTV_ROOM_INIT_SUCCESS));
    }

    @Override
    public void onSyncSingList() {
        log(TAG, "onSyncSingList");
        // Re-reads the whole queue from Karaoke rather than using a cached copy.
        List<Karaoke.MaixuInfo> maixuInfos = getMaixuInfos();
        bus.post(new KtvEvent(KtvEvent.EVENT_KTV_MAIXU_UPDATE, maixuInfos));

        // The first entry is treated as the current singer: if it is someone else, or the queue is
        // empty, local singing stops; if it is the local user, the machine is left as it is.
        if (maixuInfos.size() > 0) {
            Karaoke.MaixuInfo m = maixuInfos.get(0);
            if (m.uid != myUid) {
                mKtvMachine.stopSing(null);
            }
        } else {
            mKtvMachine.stopSing(null);
        }
    }

    /**
     * Formats ids for logging, e.g. {3, 7} builds "[3,7," and the trailing comma is deleted to
     * give "[3,7]"; null or empty gives "[]".
     */
    private String intArrayToString(int []a) {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        if (a != null && a.length > 0) {
            for (int b: a) {
                sb.append(b);
                sb.append(',');
            }
            // Reached only when at least one id was appended, so a trailing comma is there to
            // remove.
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(']');
        return sb.toString();
    }

    /**
     * Records the microphone on a background thread and forwards each read to the shared Karaoke;
     * start and stop only toggle a flag that the loop checks.
     */
    public class AudioCapture implements Runnable {
        /**
         * volatile so a stop from another thread is seen by the recording loop on its next
         * iteration.
         */
        private volatile boolean isCapturing = false;

        public void start() {
            // Repeated start calls while capturing don't spawn a second thread.
            if (!isCapturing) {
                LogUtils.e(TAG, "AudioCapture startSing.");
                isCapturing = true;
                new Thread(this).start();
            }
        }

        /**
         * Does not wait for the thread; the loop exits after its current read returns.
         */
        public void stop() {
            isCapturing = false;
            LogUtils.e(TAG, "AudioCapture stopSing.");
        }

        @Override
        public void run() {
            android.os.Process
                    .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // 44.1 kHz mono 16-bit; the buffer is the device minimum for that format and serves
            // both as the recorder's buffer and as the size of each read.
            int sampleRate = 44100;
            int channelMode = AudioFormat.CHANNEL_IN_MONO;
            int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
            int bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelMode, audioFormat);

            byte []tempBuffer = new byte[bufferSize];
            AudioRecord recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMode, audioFormat, bufferSize);

            recordInstance.startRecording();

            try {
            while (isCapturing) {
                int bufferRead = recordInstance.read(tempBuffer, 0, bufferSize);
                // Each error clears the flag before throwing, so a later start can launch a new
                // thread; the finally block still releases the recorder.
                if (bufferRead == AudioRecord.ERROR_INVALID_OPERATION)
                {
                    isCapturing = false;
                    throw new IllegalStateException("read() returned AudioRecord.ERROR_INVALID_OPERATION");
                }
                else if (bufferRead == AudioRecord.ERROR_BAD_VALUE)
                {
                    isCapturing = false;
                    throw new IllegalStateException("read() returned AudioRecord.ERROR_BAD_VALUE");
                }
                else if (bufferRead < 0)
                {
                    isCapturing = false;
                    throw new IllegalStateException("read() returned error " + bufferRead);
                }

                // Only the bytes actually read are copied, e.g. 1792 read into a 3584-byte buffer
                // sends a 1792-byte array; the copy also keeps the next read from overwriting data
                // already handed over.
                KtvRoomController.mKaraoke.SendPCMData(Arrays.copyOfRange(tempBuffer, 0, bufferRead));
            }

            recordInstance.stop();
            } finally {
                // Release runs whether the loop ends through stop or through an exception.
                recordInstance.release();
            }
        }
    }
}
