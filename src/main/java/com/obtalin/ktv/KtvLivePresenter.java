/*
 * The presenter's roomInfo starts as the screen's intent extra "info". Each room._getRoom reply
 * replaces it, and refreshBackground asks for a new one. Room actions go through the KtvManager2
 * singleton and mic control goes through KtvMicActionHelper, while results are shown through the
 * view. The server reply handler and the lyric download handlers check view for null, since
 * destroy clears it. envelope holds the red envelope on show, and grabbing is set when a grab is
 * sent; it is cleared when a new envelope opens, when details are shown or when building the
 * message fails.
 */
package com.obtalin.ktv;

import android.app.Activity;
import android.text.TextUtils;

import com.obtalin.AppCacheDir;
import com.obtalin.R;
import com.obtalin.event.EventData;
import com.obtalin.im.utils.DownloadManager2;
import com.obtalin.ktv.beans.KtvQueueSong;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.ktv.data.source.KtvMicActionHelper;
import com.obtalin.ktv.message.KtvMessage;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.gson.RedEnvelopesInfo;
import com.obtalin.url.URLParam;
import com.obtalin.util.DownloadListeners;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

import java.io.File;

/**
 * Runs a KTV live room for its screen: the room's info (room._getRoom), joining and leaving
 * through KtvManager2 (the join result goes out as EventData 2086, "0" for success), gifts and
 * chat lines sent as room messages, the user's mic and singing turn, the current song's lyric and
 * the red envelope on show.
 */
public class KtvLivePresenter implements KtvRoomSettings.KtvRoomPresenter, HttpJsonTask.HttpResponseHandler {
    private static final int MSG_GIFT = 21;
    private static final int MSG_GRAB_RED_ENVELOPE = 27;

    private final Activity activity;
    private KtvRoomSettings.KtvRoomView view;
    private final KtvMicActionHelper mic;
    private KtvRoomInfo roomInfo;
    private String password;
    private long joinStartTime;
    private boolean groupJoined;
    private boolean grabbing;
    private RedEnvelopesInfo envelope;

    public KtvLivePresenter(Activity activity, KtvRoomSettings.KtvRoomView view, KtvMicActionHelper mic) {
        this.activity = activity;
        this.view = view;
        this.mic = mic;
        // The extra may be missing, and then start shows only loading until the server reply
        // arrives.
        roomInfo = activity.getIntent().getParcelableExtra("info");
    }

    @Override
    public void start() {
        view.showLoading(0, null);
        // The info passed in is shown at once and is later replaced by the fresh reply.
        if (roomInfo != null) view.onRoomInfoChanged(roomInfo);
        loadRoom();
    }

    private void loadRoom() {
        URLParam param = new URLParam("room._getRoom");
        param.addParam("id", view.getRoomId());
        HttpJsonTask task = new HttpJsonTask(4644, param.outputBase64Encode(true, true));
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
    }

    @Override
    public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
        // Only a reply with code 0 and a data object is used; anything else leaves the current
        // info.
        JSONObject room = data != null && data.optInt("code", -1) == 0 ? data.optJSONObject("data") : null;
        // A reply arriving after destroy is dropped.
        if (room == null || view == null) return;
        roomInfo = new KtvRoomInfo(room);
        view.onRoomInfoChanged(roomInfo);
        view.onRoomNotice(activity.getString(R.string.room_notice), roomInfo.getNotice());
    }

    @Override
    public KtvRoomInfo getRoomInfo() {
        return roomInfo;
    }

    @Override
    public void updateRoomInfo(KtvRoomInfo info) {
        roomInfo = info;
        view.onRoomInfoChanged(info);
    }

    @Override
    public void refreshBackground() {
        loadRoom();
    }

    /** Once the room connection is ready the user is in the room; until then it connects. */
    @Override
    public void joinRoom() {
        // When the user is already in the room there is no second join, and joinStartTime keeps
        // its value.
        if (view.hasJoinedRoom()) return;
        joinStartTime = System.currentTimeMillis();
        view.onLoadingChanged(true);
        KtvManager2 room = KtvManager2.getInstance();
        if (room.isRoomReady()) {
            EventBus.getDefault().post(new EventData(2086, "0"));
        } else if (!room.isConnected()) {
            room.connect();
        }
    }

    @Override
    public long getJoinStartTime() {
        return joinStartTime;
    }

    @Override
    public void submitPassword(String password) {
        // The password is kept so that onPasswordAccepted can store it in roomInfo.
        this.password = password;
        joinRoom();
    }

    @Override
    public void onPasswordAccepted() {
        // Without room info or a submitted password, nothing is stored.
        if (roomInfo != null && password != null) roomInfo.password = password;
    }

    @Override
    public void setGroupJoined(boolean joined) {
        groupJoined = joined;
    }

    @Override
    public void exitRoom() {
        KtvManager2.getInstance().leaveRoom();
    }

    @Override
    public void like(boolean isSelf) {
        view.showLike(isSelf);
    }

    @Override
    public void follow(long uid) {
        // The uid is narrowed to int for this call.
        SongDataMgr.getInstance().addFocus((int) uid);
    }

    @Override
    public void sendMessage(int type, KtvMessage message) {
        KtvManager2.getInstance().sendMessage(type, message.time, message.content);
    }

    @Override
    public void sendGift(String giftJson) {
        KtvManager2.getInstance().sendMessage(MSG_GIFT, System.currentTimeMillis(), giftJson);
    }

    @Override
    public boolean isMicOpen() {
        return mic.isMicOpen();
    }

    @Override
    public void openMic() {
        mic.openMic();
    }

    @Override
    public void closeMic() {
        mic.closeMic();
    }

    @Override
    public void giveUpMic() {
        mic.closeMic();
        // After the mic closes, the user is removed as presenter by their own uid.
        KtvManager2.getInstance().kickPresenter(UserInfoManager.getInstance().getMyUid());
    }

    @Override
    public void setVolume(int volume) {
        mic.setVolume(volume);
    }

    /** The music settings cover the lyric while they are shown. */
    @Override
    public void onMusicSettingShown(boolean shown) {
        if (mic.isSinging()) view.setLyricVisible(!shown);
    }

    /** The user's turn begins: the mic opens and the turn's clock runs for the queued song's length. */
    @Override
    public void startSinging() {
        view.resetLyricState();
        // resetLyricState has already run, so the lyric that reloadLyric loads lands on a reset
        // lyric view.
        mic.startSinging();
        view.setBottomStatus(2);
        KtvQueueSong song = KtvManager.getInstance().getQueueSong(UserInfoManager.getInstance().getMyUid());
        // No countdown starts when the queued song is missing or its duration is 0 or less.
        if (song != null && song.duration > 0) view.startCountdown(song.duration);
        reloadLyric();
    }

    @Override
    public void stopSinging() {
        mic.stopSinging();
        // Besides stopping locally, the room is told to skip the user's turn, and the bottom bar
        // goes back to status 0.
        KtvManager2.getInstance().skipSinging();
        view.onSingStopped(false);
        view.setBottomStatus(0);
    }

    /** The demo song (the bundled aria) is the one with id 0. */
    @Override
    public boolean isDemoTask() {
        JSONObject song = currentSong();
        // A missing id reads as -1, so a song without an id is not the demo.
        return song != null && song.optInt("id", -1) == 0;
    }

    /** Downloads the current song's lyric ("lyric" URL of the song) and hands it to the view. */
    @Override
    public void reloadLyric() {
        JSONObject song = currentSong();
        String url = song == null ? null : song.optString("lyric");
        if (TextUtils.isEmpty(url)) {
            view.onLyricFailed();
            return;
        }
        view.onLyricLoading();
        // The file is named after the song id, e.g. ktv_12.lrc for id 12, so each download of the
        // same song writes to the same file.
        File file = new File(AppCacheDir.getLyricChorusCacheDir(), "ktv_" + song.optInt("id") + ".lrc");
        DownloadManager2.getInstance().download(url, file, new DownloadListeners.Callback() {
            @Override
            public void onProgress(String url, long total, long current) {
            }

            @Override
            public void onSuccess(String url, String filePath) {
                // view is null after destroy, so a download that finishes late is ignored.
                if (view != null) view.onLyricLoaded(new File(filePath), false, null);
            }

            @Override
            public void onFailure(String url, int statusCode, String errMsg, Exception e) {
                if (view != null) view.onLyricFailed();
            }
        });
    }

    private JSONObject currentSong() {
        String json = KtvManager2.getInstance().getCurrentSong();
        // Empty or malformed JSON both give null, which reloadLyric reports as a lyric failure and
        // isDemoTask reads as false.
        if (TextUtils.isEmpty(json)) return null;
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public void openSmallRedEnvelopes() {
        // Reopens the envelope kept by openRedEnvelopes; before one is opened, nothing happens.
        if (envelope != null) view.showRedEnvelopes(0, envelope);
    }

    @Override
    public void openRedEnvelopes(RedEnvelopesInfo info) {
        envelope = info;
        // A newly opened envelope ends any earlier grab.
        grabbing = false;
        view.showRedEnvelopes(0, info);
    }

    @Override
    public boolean isGrabbing() {
        return grabbing;
    }

    /** Asks the room for the envelope on show, with the user's wish flag. */
    @Override
    public void grabRedEnvelopes(boolean wish) {
        if (envelope == null) return;
        grabbing = true;
        try {
            JSONObject json = new JSONObject();
            // The message carries the grabber's uid, the sender's uid taken from the envelope, and
            // the wish flag.
            json.put("uid", UserInfoManager.getInstance().getMyUid());
            json.put("sender", envelope.uid);
            json.put("wish", wish);
            KtvManager2.getInstance().sendMessage(MSG_GRAB_RED_ENVELOPE, System.currentTimeMillis(), json.toString());
        } catch (Exception ignored) {
            // If building the message fails, grabbing is cleared again.
            grabbing = false;
        }
    }

    @Override
    public void showRedEnvelopesDetail(RedEnvelopesInfo info) {
        // Showing the details ends the grab.
        grabbing = false;
        view.showRedEnvelopes(0, info);
    }

    public void destroy() {
        mic.release();
        // Clearing view turns late server replies and lyric downloads into no-ops.
        view = null;
    }
}
