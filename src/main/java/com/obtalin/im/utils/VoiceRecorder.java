/*
 * Holds the one recorder and its state in static fields. startRecord sets them and posts two
 * runnables on the main looper; finishRecord, reached through stopRecord, release and the timeout,
 * removes the runnables, clears the listeners and releases the recorder. Both listeners are
 * therefore called on the main thread.
 */
package com.obtalin.im.utils;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Records one chat voice message (AAC) at a time. While recording it reports the input level
 * (1 to 7) every 100 ms and stops by itself after 60 s.
 */
public class VoiceRecorder {
    public interface OnTimeoutListener {
        void onTimeout();
    }

    public interface OnVolumeListener {
        void onVolumeChanged(int level);
    }

    private static final long MAX_DURATION = 60 * 1000;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static MediaRecorder recorder;
    private static String path;
    private static OnTimeoutListener timeoutListener;
    private static OnVolumeListener volumeListener;

    private static final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // The listener is read before stopRecord, because stopRecord clears the field.
            OnTimeoutListener l = timeoutListener;
            stopRecord();
            if (l != null) l.onTimeout();
        }
    };

    private static final Runnable volume = new Runnable() {
        @Override
        public void run() {
            if (recorder == null) return;
            int amplitude = 0;
            try {
                // A failed read counts as silence, which is level 1.
                amplitude = recorder.getMaxAmplitude();
            } catch (RuntimeException ignored) {
            }
            // getMaxAmplitude gives 0 to 32767. For example, 16384 * 7 / 32768 = 3, so level 4;
            // 32767 gives level 7, and 0 gives level 1.
            if (volumeListener != null) volumeListener.onVolumeChanged(1 + Math.min(6, amplitude * 7 / 32768));
            // The runnable reposts itself until finishRecord removes it or the recorder is gone.
            handler.postDelayed(this, 100);
        }
    };

    public static synchronized void startRecord(String filePath, OnTimeoutListener onTimeout, OnVolumeListener onVolume) {
        // A second start while recording is ignored, so the first file and listeners are kept.
        if (recorder != null) return;
        File file = new File(filePath);
        if (file.getParentFile() != null) file.getParentFile().mkdirs();
        MediaRecorder r = new MediaRecorder();
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC);
            r.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            r.setOutputFile(filePath);
            r.prepare();
            r.start();
        } catch (Exception e) {
            r.release();
            return;
        }
        recorder = r;
        path = filePath;
        timeoutListener = onTimeout;
        volumeListener = onVolume;
        handler.postDelayed(timeout, MAX_DURATION);
        handler.post(volume);
    }

    public static synchronized boolean isRecording() {
        return recorder != null;
    }

    /** Stops and keeps the file. */
    public static void stopRecord() {
        finishRecord(true);
    }

    /** Stops; the file is deleted unless keep is true. */
    public static synchronized void finishRecord(boolean keep) {
        // The callbacks are removed even when nothing is recording, so stale runnables don't run.
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(volume);
        timeoutListener = null;
        volumeListener = null;
        if (recorder == null) return;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            keep = false; // nothing was recorded
        }
        recorder.release();
        recorder = null;
        // This delete also covers the discard done by release.
        if (!keep && path != null) new File(path).delete();
        path = null;
    }

    public static void release() {
        finishRecord(false);
    }
}
