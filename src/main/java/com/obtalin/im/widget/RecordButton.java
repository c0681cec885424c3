/*
 * Hold-to-talk voice recording button whose touches drive the static VoiceRecorder and report
 * every phase to one OnStateChangeListener. The first press only asks for the record-audio
 * permission; once it is granted, DOWN starts recording, MOVE tracks whether the finger is within
 * 50 px of the button, and UP or CANCEL either discards, rejects a press under one second, or
 * stops and reports the length. A Handler loop shares the recording and timedOut flags with the
 * touch code and counts down the last ten of 60 seconds. Audio focus is taken on each start and
 * given back whenever onRecordStop is sent.
 */
package com.obtalin.im.widget;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.Button;

import com.obtalin.R;
import com.obtalin.im.utils.ChatFileHelper;
import com.obtalin.im.utils.VoicePlayer;
import com.obtalin.im.utils.VoiceRecorder;
import com.obtalin.util.DialogUtils;
import com.obtalin.util.PermissionUtils;
import com.obtalin.util.ChatNavigator;
import com.utils.Logger;

/**
 * 语音录制按钮
 */
public class RecordButton extends Button implements OnTouchListener, VoiceRecorder.OnTimeoutListener, VoiceRecorder.OnVolumeListener, PermissionUtils.PermissionCallback2 {

    private static final String logTag = RecordButton.class.getName();

    /**
     * 录音状态变化回调
     */
    public interface OnStateChangeListener {
        void onRecordStart();
        void onCountDown(int second,String path);
        void onRecordTick(int second);
        void onRecordEnd(int second,String path);
        void onRecordCancel();
        void onRecordStop();
        void onRecordTimeOut();
    }
    /**
     * Full path of the current clip, rebuilt on each start and passed to onCountDown and
     * onRecordEnd.
     */
    private String recordPath;
    /**
     * True while an UP should be handled as a normal release; set false when the finger leaves the
     * range or the recorder times out.
     */
    private boolean canHandleUp;
    /**
     * Time of the last onCountDown, so the countdown fires at most once per whole second.
     */
    private long lastTickTime = 0;
    /**
     * Gates onTouch: while false, touches only trigger the permission request; once set true, the
     * recording switch handles them.
     */
    private boolean  permissionRequesting;
    private boolean timedOut, recording;
    private final int tickInterval = 10;


    private boolean permissionAsked;
    @Override
    public void onPermissionGranted(int requestCode) {
        // Request code 2 is the one checked throughout for the audio permission; recording starts
        // at once, so the finger still on the button keeps recording.
        if (requestCode == 2 && permissionAsked) {
            permissionRequesting = true;
            startRecording();
            touchDown = true;
            log("onPermissionRequested");
        }
    }

    @Override
    public void onPermissionDenied(int requestCode, String[] permission) {
        if (requestCode == 2) {
            permissionRequesting = false;
        }
    }

    @Override
    public void onPermissionCancel(int requestCode) {
        if (requestCode == 2) {
            permissionRequesting = false;
        }
    }

    // 录音开始回调
    private OnStateChangeListener listener;
    // 开始录音的时间戳，单位/毫秒
    private long startTime = 0;
    // 录制的文件存放路径
    private String filePath, releaseText, pressText;
    // 录制最短时长，单位/毫秒
    private long minDuration = 1000;
    private boolean started, touchDown, inside;
    /**
     * Countdown loop: after the first message, delivered 50 s into recording, it reposts itself
     * immediately until timedOut. Between 50 and 60 elapsed seconds it calls onCountDown when at
     * least a second has passed since the last tick; at 55.4 s, dur is 55 and 5 is reported. At 60
     * it reports 0 and ends the loop.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (recording) {
                long currentTime = System.currentTimeMillis();
                int dur = (int) ((currentTime - startTime) / 1000);
                int delta = (int) ((currentTime - lastTickTime) / 1000);
                if (dur >= 50 && dur <= 60 && delta > 0 && hasListener()) {
                    lastTickTime = currentTime;
                    listener.onCountDown(60 - dur,recordPath);
                    if (60 - dur == 0) {
                        timedOut = true;
                    }
                }
                if (!timedOut) {
                    sendEmptyMessage(0);
                } else {
                    recording = false;
                }
            }
        };
    };

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecordButton(Context context) {
        this(context, null);
    }

    private void init() {
        setOnTouchListener(this);
        filePath = ChatFileHelper.getInstance().getVoiceDirectory();
        pressText = getResources().getString(R.string.im_touch_speak);
        releaseText = getResources().getString(R.string.im_up_end);
        updateLabel();
    }

    public void setOnStateChangeListener(OnStateChangeListener cb) {
        listener = cb;
    }

    public void setFilePath(String path) {
        filePath = path;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int action = MotionEventCompat.getActionMasked(event);

        // Before permission is granted, each new press requests it again, because UP or CANCEL
        // resets permissionAsked; returning false leaves the event to the Button's own handling.
        if (!permissionRequesting) {
            if (action == MotionEvent.ACTION_DOWN) {
                if (!permissionAsked) {
                    Activity activity = DialogUtils.getActivity(v);
                    // Without an Activity no request can be shown, so the press is ignored and
                    // permissionAsked stays false.
                    if (activity == null) {
                        return false;
                    }
                    permissionAsked = true;
                    PermissionUtils.requestRecordAudioPermission(activity, PermissionUtils.getTitle(activity, R.string.permission_record_audio),
                            PermissionUtils.getMessage(activity, R.string.permission_record_audio), this);
                }
            } else if (action == MotionEvent.ACTION_CANCEL
                    || action == MotionEvent.ACTION_UP) {
                if (!permissionRequesting) {
                    permissionAsked = false;
                }
            }
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                startRecording();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Removing pending messages and setting timedOut stops the countdown loop even if
                // it is reposting itself.
                handler.removeMessages(0);
                timedOut = true;
                recording = false;
                started = false;
                log("CanHandlerUp : " + canHandleUp);
                // canHandleUp is false after the finger left the range or after onTimeout, so the
                // clip is only stopped and no length is reported.
                if (!canHandleUp) {
                    /**
                     * 如果处于不可处理状态，则停止录音并重置
                     */
                    stopRecord();
                    updateLabel();
                    if (hasListener()) {
                        releaseAudioFocus();
                        listener.onRecordStop();
                    }
                    break;
                }
                handleShortPress();
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchDown) {
                    // A MOVE after a release that cleared started but kept touchDown begins a new
                    // recording; onTimeout clears touchDown, so this cannot restart after a
                    // timeout.
                    if (!started) {
                        startRecording();
                    }
                    // onRecordCancel is sent on every MOVE while outside, not just once.
                    if (isOutOfRange(event.getY())) {
                        if (hasListener()) {
                            listener.onRecordCancel();
                        }
                        canHandleUp = false;
                        inside = false;
                    } else {
                        if (hasListener() && !inside) {
                            listener.onRecordStart();// 回到按钮区域内，重新通知录音开始
                        }
                        inside = true;
                        canHandleUp = true;
                    }
                }
                break;
        }

        return false;
    }

    /**
     * 创建完整的文件路径
     * @return 完整的路径
     */
    private String buildFilePath() {
        // Assumes filePath ends with a separator, since the two strings are joined directly.
        return filePath + createFileName();
    }

    /**
     * 新建文件名称
     */
    private String createFileName() {
        // Millisecond timestamp names; two starts in the same millisecond would reuse the same
        // name.
        return System.currentTimeMillis() + ".aac";
    }

    private void updateLabel() {
        log("changeState : " + VoiceRecorder.isRecording());
        // Label follows the recorder's static state, not this button's flags.
        if (VoiceRecorder.isRecording()) {
            this.setText(releaseText);
        } else {
            this.setText(pressText);
        }
    }

    private void handleShortPress() {
        log("onTimeToShort");
        // Finger was released outside the range: the recording is finished with false and only
        // onRecordStop is sent.
        if (!inside) {
            VoiceRecorder.finishRecord(false);
            updateLabel();
            if (hasListener()) {
                releaseAudioFocus();
                listener.onRecordStop();
            }
        } else if(System.currentTimeMillis() - startTime < minDuration) {
            if(hasListener()) {
                listener.onRecordTimeOut();
            }
            setEnabled(false);
            handler.postDelayed(new ResetRunnable(true), 1000L);
        } else {
            stopRecord();
            if (hasListener()) {
                // Length is truncated to whole seconds and reported as at least 1; a 2.7 s press
                // reports 2.
                long currentTime = System.currentTimeMillis();
                int dur = (int)((currentTime - startTime) / 1000);
                if(dur == 0) {
                    dur = 1;
                }
                listener.onRecordEnd(dur,recordPath);
            }
            updateLabel();
            if (hasListener()) {
                releaseAudioFocus();
                listener.onRecordStop();
            }

        }
    }

    private boolean isOutOfRange(float y) {
        // Y is relative to the button top, so there is a 50 px margin above and below; X is not
        // checked.
        return y < -50 || y > (getHeight() + 50);
    }

    private boolean hasListener() {
        return listener != null;
    }

    private void stopRecord() {
        log("stopRecord");
        VoiceRecorder.stopRecord();
    }

    @Override
    public void onTimeout() {
        log("onTimeOut");
        // Clearing these flags makes the following UP take the stop-only branch and stops MOVE
        // from restarting; the full 60 seconds is reported.
        canHandleUp = started = touchDown = false;
        stopRecord();
        updateLabel();
        if (hasListener()) {
            listener.onRecordEnd(60,recordPath);
        }
    }

    @Override
    public void onVolumeChanged(int level) {
        // The volume level is passed through the listener's onRecordTick.
        if (hasListener()) {
            listener.onRecordTick(level);
        }
    }

    /**
     * Runs one second after a too-short press, ending that press's disabled period.
     */
    private class ResetRunnable implements Runnable {

        private boolean reenable;
        public ResetRunnable(boolean enable){
            reenable = enable;
        }
        @Override
        public void run() {
            setEnabled(true);
            stopRecord();
            updateLabel();
            if(hasListener()) {
                releaseAudioFocus();
                listener.onRecordStop();
            }
        }
    }

    private void startRecording() {
        // Playback of any voice message is stopped first so it is not picked up in the recording.
        stopPlayback();
        acquireAudioFocus();
        started = true;
        touchDown = true;
        startTime = System.currentTimeMillis();
        lastTickTime = System.currentTimeMillis();
        inside = true;
        if (hasListener()) {
            listener.onRecordStart();
        }
        canHandleUp = true;
        recordPath = buildFilePath();

        VoiceRecorder.startRecord(recordPath, this,this);
        updateLabel();

        // startRecording can run again from MOVE; the guard keeps only one countdown loop, first
        // fired after 50000 ms to line up with the 50-second threshold.
        if(!recording) {//防止多次调用开始录制
            timedOut = false;
            recording = true;
            handler.sendMessageDelayed(handler.obtainMessage(0),
                    50000);
        }
    }
    private void acquireAudioFocus() {
        // Requests transient focus on the music stream with no focus listener; any exception from
        // the request is ignored, and the chat's voice-active flag is still set.
        AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        try{
            am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        } catch (Exception e) {}
        ChatNavigator.setVoiceActive(true, true);
    }

    private void releaseAudioFocus() {
        AudioManager am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(null);
        ChatNavigator.setVoiceActive(false, true);
    }

    private void stopPlayback() {
        if(VoicePlayer.isPlaying()) {
            VoicePlayer.stop();
        }
    }

    private void log(String logStr) {
        Logger.e(logTag, logStr);
    }

}
