package com.utils;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.obtalin.R;

/**
 * Plays a video without sound (the screen plays the audio itself) on the activity's
 * R.id.video_view, a SurfaceView.
 */
public class VideoPlayerUtils implements SurfaceHolder.Callback {
    private MediaPlayer mPlayer;

    public VideoPlayerUtils(Activity activity, Uri uri) {
        mPlayer = MediaPlayer.create(activity, uri);
        mPlayer.setVolume(0, 0);
        View view = activity.findViewById(R.id.video_view);
        if (view instanceof SurfaceView) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            holder.addCallback(this);
            if (holder.getSurface() != null && holder.getSurface().isValid()) mPlayer.setDisplay(holder);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mPlayer != null) mPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mPlayer != null) mPlayer.setDisplay(null);
    }

    public int getDuration() {
        return mPlayer.getDuration();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    public void start() {
        mPlayer.start();
    }

    public void pause() {
        if (mPlayer.isPlaying()) mPlayer.pause();
    }

    public void seekTo(int ms) {
        mPlayer.seekTo(ms);
    }

    /** Plays from the start. */
    public void restart() {
        mPlayer.seekTo(0);
        mPlayer.start();
    }

    public void destroy() {
        mPlayer.release();
        mPlayer = null;
    }
}
