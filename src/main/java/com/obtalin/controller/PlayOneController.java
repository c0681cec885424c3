/*
 * A MediaController for a single list item. It uses the feed play and pause icons, opts out of the
 * pause listener, and tells an OnSongEndListener which list position stopped.
 */
package com.obtalin.controller;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.player.MediaController;

public class PlayOneController extends MediaController {
    private TextView mTimeTv;
    private String mLeftTime;
    private OnSongEndListener mListener;
    private int mCurrentPos;
    private boolean mIsStopped;
    private int mLastPosition;

    public PlayOneController(Activity context, View view) {
        super(context, view);
    }

    public void setOnSongEndListener(OnSongEndListener listener, int pos) {
        this.mListener = listener;
        this.mCurrentPos = pos;
    }

    public void setTimeTextView(TextView tv) {
        this.mTimeTv = tv;
    }

    @Override
    public boolean isPauseNeedListener() {
        return false;
    }

    @Override
    public void onTrackPrepare() {
        super.onTrackPrepare();
        // The position is taken at prepare, so a later setOnSongEndListener with a new pos doesn't
        // change which item this track reports.
        this.mLastPosition = mCurrentPos;
    }

    @Override
    protected int getPlayResId() {
        return R.drawable.feed_play_icon;
    }

    @Override
    protected int getPauseResId() {
        return R.drawable.feed_pause_icon;
    }

    public String getLeftTimeString() {
        return mLeftTime;
    }

    @Override
    public void onTrackStop() {
        // mIsStopped limits the report to one per start. Two onTrackStop calls with no
        // onTrackStart between them reset and notify only once.
        if (!mIsStopped && mListener != null) {
            reset();
            mListener.onSongStopped(this.mLastPosition);
        }
        mIsStopped = true;
    }

    @Override
    public boolean onTrackStart() {
        // Rearms the stop report for this playback.
        mIsStopped = false;
        return super.onTrackStart();
    }

    @Override
    public void gc() {
        super.gc();
        mListener = null;
    }

    public boolean isStopped() {
        return mIsStopped;
    }

    public static interface OnSongEndListener {
        void onSongStopped(int lastpos);
    }

    @Override
    public void reset() {
        super.reset();
    }
}
