/*
 * Keeps the one playing MediaPlayer in a static field. play, stop and the completion handler all
 * release it through stop, so at most one player is held at a time.
 */
package com.obtalin.im.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

/**
 * Plays one chat voice message at a time: a new play stops the one before.
 */
public class VoicePlayer {
    private static MediaPlayer player;

    public static synchronized void play(Context context, Uri uri, final MediaPlayer.OnCompletionListener listener) {
        stop();
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setDataSource(context, uri);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer p) {
                    // The player is released before the caller hears of the end, so isPlaying is
                    // already false by then.
                    stop();
                    if (listener != null) listener.onCompletion(p);
                }
            });
            mp.prepare();
            mp.start();
            // The player is stored only after start succeeds, so a failed play leaves isPlaying
            // false.
            player = mp;
        } catch (Exception e) {
            mp.release();
            // The caller's listener runs on failure too, so the caller hears of an end either way.
            if (listener != null) listener.onCompletion(mp);
        }
    }

    public static synchronized boolean isPlaying() {
        return player != null;
    }

    public static synchronized void stop() {
        if (player != null) {
            try {
                // MediaPlayer.stop throws in some player states; release must still run after it.
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
    }
}
