package com.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

/**
 * Plays short sound effects kept in the app's assets, one at a time.
 */
public class SoundPlayer {
    private static SoundPlayer instance;
    private final Context context;
    private MediaPlayer player;

    private SoundPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SoundPlayer getInstance(Context context) {
        if (instance == null) instance = new SoundPlayer(context);
        return instance;
    }

    /** Plays the asset named fileName, stopping the effect before. */
    public synchronized void play(String fileName) {
        stop();
        MediaPlayer mp = new MediaPlayer();
        try {
            AssetFileDescriptor fd = context.getAssets().openFd(fileName);
            mp.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer p) {
                    stop();
                }
            });
            mp.prepare();
            mp.start();
            player = mp;
        } catch (Exception e) {
            mp.release();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
    }
}
