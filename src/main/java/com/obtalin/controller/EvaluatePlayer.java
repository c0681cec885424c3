/*
 * Extends the single-track player so that each new track skips ahead to startTime, while a cover
 * view spins during playback. setStartTime arms the seek and onTrackChanged marks a new track. On
 * each progress update while playing, seekToStartTime seeks until a tick after its own seek finds
 * the position at or past startTime, then clears all three flags. A progress view shows while a
 * track loads or buffers and hides on start or stream error.
 */
package com.obtalin.controller;

import android.app.Activity;
import android.view.View;
import android.view.animation.Interpolator;

import com.nineoldandroids.animation.ObjectAnimator;
import com.obtalin.R;
import com.obtalin.model.PlaylistEntry;
import com.obtalin.util.TipHelper;

/**
 * 评测和S点试听，需要做SeekTo操作，在PlayOneController基础上，做了扩展
 */

public class EvaluatePlayer extends PlayOneController {
    private static final String TAG = EvaluatePlayer.class.getSimpleName();
    private View mCoverView;
    private View mProgress;
    public int startTime;
    private boolean mIsSongChanged; // 当歌曲切换的时候设置为true
    private ObjectAnimator mAnimator;
    private boolean mIsNotSetStartTime; // 是否没有设置了Start time
    private boolean mHasSet; // 是否设置了Seek,当Seek之后，等待歌曲继续播放，则重置状态

    public EvaluatePlayer(Activity aty, View rootView) {
        super(aty, rootView);
    }

    public void setCoverView(View coverView) {
        mCoverView = coverView;
        // Linear 360-degree turn every five seconds, repeated forever. Call this before any track
        // callback, since they use mAnimator without a null check.
        mAnimator = ObjectAnimator.ofFloat(coverView, "rotation", 360);
        mAnimator.setDuration(5000);
        mAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        mAnimator.setInterpolator(new Interpolator() {

            @Override
            public float getInterpolation(float input) {
                return input;
            }
        });
    }

    @Override
    public boolean onTrackStart() {
        mAnimator.start();
        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
        return super.onTrackStart();
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
        mIsNotSetStartTime = true;
    }

    /**
     * Example with startTime 30000: after a track change, a tick at position 0 calls seekTo(30000)
     * and sets mHasSet. A later unpaused tick at 30000 or more clears the flags, so no more seeks
     * happen until setStartTime and a track change arm them again. A position already past
     * startTime before any seek of ours leaves the flags set and does nothing.
     */
    private void seekToStartTime() {
        // 歌曲已经切换，没有设置过startTime
        if (mPlayer != null && mIsNotSetStartTime && mIsSongChanged) {
            // 如果当前播放器的进度大于等于startTime
            if (mPlayer.getCurrentPosition() >= startTime && !mPlayerEngine.isPause()) {
                if (mHasSet) {
                    // 已经设置过SeekTo的，并且seekTo之后，没有播放暂停的，则重置状态
                    mIsNotSetStartTime = false;
                    mIsSongChanged = false;
                    mHasSet = false;
                }

            } else {
                // 不在缓冲且没有暂停时才执行Seek
                if (!mPlayerEngine.isBuffering() && !mPlayerEngine.isPause()) {
                    mPlayer.seekTo(startTime);
                    mHasSet = true;
                }

            }
        }
    }

    public void setProgressView(View progressView) {
        mProgress = progressView;
    }

    @Override
    protected int setProgress(boolean seeked) {
        // The start-time check runs only while the player is actually playing.
        if (mPlayer != null && mPlayer.isPlaying()) {
            seekToStartTime();
        }
        return super.setProgress(seeked);
    }

    @Override
    public void onTrackChanged(PlaylistEntry track) {
        // The change is marked before the base class handles the new track; mProgress must already
        // be set here.
        mIsSongChanged = true;
        mProgress.setVisibility(View.VISIBLE);
        super.onTrackChanged(track);
    }

    @Override
    public void onTrackBuffering() {
        super.onTrackBuffering();
        // The spin stops while buffering; onTrackStart starts it again.
        mAnimator.cancel();
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onTrackPause(boolean isPause) {
        super.onTrackPause(isPause);
        mAnimator.cancel();
    }

    @Override
    public void onTrackStop() {
        super.onTrackStop();
    }

    @Override
    public void onTrackStreamError() {
        TipHelper.showShort(R.string.get_song_failed);
        mProgress.setVisibility(View.GONE);
        super.onTrackStreamError();
    }

    @Override
    public boolean isPauseNeedListener() {
        return true;
    }
}
