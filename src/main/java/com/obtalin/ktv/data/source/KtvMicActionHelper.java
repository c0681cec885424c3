package com.obtalin.ktv.data.source;

import android.content.Context;
import android.media.AudioManager;

import com.obtalin.AppApplication;

/**
 * The device side of the KTV room's mic: whether the microphone is open (not muted), whether the
 * user is singing, and the music volume in per mille of the maximum.
 */
public class KtvMicActionHelper {
    private final AudioManager audioManager =
            (AudioManager) AppApplication.getContext().getSystemService(Context.AUDIO_SERVICE);
    private boolean singing;

    public boolean isMicOpen() {
        return !audioManager.isMicrophoneMute();
    }

    public void openMic() {
        audioManager.setMicrophoneMute(false);
    }

    public void closeMic() {
        audioManager.setMicrophoneMute(true);
    }

    /** volume: 0 to 1000 of the music stream's maximum (values outside are clamped). */
    public void setVolume(int volume) {
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int v = Math.max(0, Math.min(1000, volume));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max * v / 1000, 0);
    }

    public boolean isSinging() {
        return singing;
    }

    public void startSinging() {
        singing = true;
        openMic();
    }

    public void stopSinging() {
        singing = false;
    }

    /** Leaves the microphone open, as the room found it. */
    public void release() {
        singing = false;
        openMic();
    }
}
