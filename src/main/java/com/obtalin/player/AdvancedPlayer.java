/*
 * Wraps one MediaPlayer at a time behind a play-when-ready flag and a numeric playback state.
 * prepare builds a fresh MediaPlayer, lets the RendererBuilder set its data source, applies the
 * surface and starts asynchronous preparation. The MediaPlayer callbacks then move mState through
 * preparing, ready, buffering and ended, and any error resets it to idle. setState and
 * setPlayWhenReady both end in report, which calls listeners only when the flag or the state
 * differs from what was last reported. A seek asked for before preparation is kept and applied in
 * onPrepared.
 */
package com.obtalin.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Surface;

import com.obtalin.media.RendererBuilder;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a track with android.media.MediaPlayer and reports its state the ExoPlayer way:
 * 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended. "Play when ready" starts playback once
 * ready and pauses it when cleared. Callbacks come on the thread that called prepare (its looper).
 */
public class AdvancedPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnVideoSizeChangedListener {

    public interface Listener {
        void onStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
    }

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;
    public static final int TYPE_VIDEO = 0;

    private final RendererBuilder mRendererBuilder;
    private final CopyOnWriteArrayList<Listener> mListeners = new CopyOnWriteArrayList<Listener>();
    private MediaPlayer mPlayer;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    /**
     * -1 means no seek is waiting; otherwise it is the position in ms to apply once the player is
     * prepared.
     */
    private long mPendingSeek = -1;
    /**
     * Last percent from onBufferingUpdate; zeroed by prepare and read through the MediaController
     * control.
     */
    private int mBufferPercent;
    private Surface mSurface;
    /**
     * Cleared by selecting a negative video track index; applySurface then hands the player null
     * instead of mSurface.
     */
    private boolean mVideoEnabled = true;
    /**
     * -1 matches no state constant, so the first report after construction always reaches the
     * listeners.
     */
    private int mReportedState = -1;
    private boolean mReportedPlayWhenReady;

    /**
     * Adapter for android.widget.MediaController: start and pause go through setPlayWhenReady,
     * isPlaying reports the flag rather than whether sound is coming out, and long times are
     * narrowed to int.
     */
    private final android.widget.MediaController.MediaPlayerControl mPlayerControl =
            new android.widget.MediaController.MediaPlayerControl() {
                @Override public void start() { setPlayWhenReady(true); }
                @Override public void pause() { setPlayWhenReady(false); }
                @Override public int getDuration() { return (int) AdvancedPlayer.this.getDuration(); }
                @Override public int getCurrentPosition() { return (int) AdvancedPlayer.this.getCurrentPosition(); }
                @Override public void seekTo(int pos) { AdvancedPlayer.this.seekTo(pos); }
                @Override public boolean isPlaying() { return mPlayWhenReady; }
                @Override public int getBufferPercentage() { return mBufferPercent; }
                @Override public boolean canPause() { return true; }
                @Override public boolean canSeekBackward() { return true; }
                @Override public boolean canSeekForward() { return true; }
                // 0 while there is no player.
                @Override public int getAudioSessionId() { return mPlayer == null ? 0 : mPlayer.getAudioSessionId(); }
            };

    public AdvancedPlayer(RendererBuilder rendererBuilder) {
        mRendererBuilder = rendererBuilder;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /** Loads the track anew (a player in use is dropped) and prepares it. */
    public void prepare() {
        // Releasing first keeps a single MediaPlayer alive; mState is not touched here and becomes
        // preparing below.
        if (mPlayer != null) mPlayer.release();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(this);
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnInfoListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnVideoSizeChangedListener(this);
        // Zeroed so a new track does not start with the previous track's buffer level.
        mBufferPercent = 0;
        try {
            mRendererBuilder.buildRenderers(mPlayer);
        } catch (IOException e) {
            // A data source that cannot be set ends in fail: listeners get the exception, the
            // player is reset, the state returns to idle and prepareAsync is never reached.
            fail(e);
            return;
        }
        // Applied here because the new MediaPlayer has no surface yet.
        applySurface();
        setState(STATE_PREPARING);
        mPlayer.prepareAsync();
    }

    public void release() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mSurface = null;
        // Set directly, not through setState, so listeners are not told and mReportedState keeps
        // its old value.
        mState = STATE_IDLE;
    }

    public int getPlaybackState() {
        return mState;
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        mPlayWhenReady = playWhenReady;
        // Only a prepared player (buffering or ready) is started or paused; before that the flag
        // alone is stored and onPrepared acts on it. When ended nothing starts here; seekTo
        // restarts playback from that state.
        if (isPrepared() && mState != STATE_ENDED) {
            if (playWhenReady) mPlayer.start();
            else if (mPlayer.isPlaying()) mPlayer.pause();
        }
        // Reported even before preparation, so listeners see the new flag at once.
        report();
    }

    /** True while set to play and ready or buffering. */
    public boolean isPlaying() {
        return mPlayWhenReady && (mState == STATE_READY || mState == STATE_BUFFERING);
    }

    public void seekTo(long positionMs) {
        // Before preparation the seek is only remembered; getCurrentPosition returns it meanwhile.
        if (!isPrepared()) {
            mPendingSeek = positionMs;
            return;
        }
        mPlayer.seekTo((int) positionMs);
        // Seeking after the end revives playback: the player is started again if play-when-ready
        // is set, and the state returns to ready.
        if (mState == STATE_ENDED) {
            if (mPlayWhenReady) mPlayer.start();
            setState(STATE_READY);
        }
    }

    public long getCurrentPosition() {
        // A waiting seek's position is returned; -1 (none waiting) is clamped to 0.
        return isPrepared() ? mPlayer.getCurrentPosition() : Math.max(mPendingSeek, 0);
    }

    /** In ms; 0 while unknown. */
    public long getDuration() {
        // A negative duration from MediaPlayer is clamped to 0.
        return isPrepared() ? Math.max(mPlayer.getDuration(), 0) : 0;
    }

    public android.widget.MediaController.MediaPlayerControl getPlayerControl() {
        return mPlayerControl;
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
        applySurface();
    }

    public void blockingClearSurface() {
        // Delegates to setSurface(null): the surface is forgotten and the player, if any, is given
        // none.
        setSurface(null);
    }

    /** Selecting track index -1 of TYPE_VIDEO turns the picture off, any other index back on. */
    public void setSelectedTrack(int type, int index) {
        if (type == TYPE_VIDEO) {
            // Any negative index turns the picture off, not only -1; track types other than video
            // are ignored.
            mVideoEnabled = index >= 0;
            applySurface();
        }
    }

    /** In the background only the sound plays. */
    public void setBackgrounded(boolean backgrounded) {
        setSelectedTrack(TYPE_VIDEO, backgrounded ? -1 : 0);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The waiting seek is applied before start so playback begins at that position;
        // mPendingSeek is cleared either way.
        if (mPendingSeek >= 0) mp.seekTo((int) mPendingSeek);
        mPendingSeek = -1;
        // A play-when-ready flag set during preparation takes effect here.
        if (mPlayWhenReady) mp.start();
        setState(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        setState(STATE_ENDED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(new Exception("MediaPlayer error " + what + "," + extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Buffering start and end switch between buffering and ready; other info codes change
        // nothing and return false.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) setState(STATE_BUFFERING);
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) setState(STATE_READY);
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        mBufferPercent = percent;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // MediaPlayer gives no rotation or aspect ratio here, so 0 degrees and a pixel ratio of 1
        // are passed.
        for (Listener l : mListeners) l.onVideoSizeChanged(width, height, 0, 1f);
    }

    private boolean isPrepared() {
        // Relies on the order of the state constants: buffering (3), ready (4) and ended (5) count
        // as prepared; idle and preparing do not.
        return mPlayer != null && mState >= STATE_BUFFERING;
    }

    private void applySurface() {
        if (mPlayer != null) mPlayer.setSurface(mVideoEnabled ? mSurface : null);
    }

    private void fail(Exception e) {
        for (Listener l : mListeners) l.onError(e);
        // reset keeps the MediaPlayer instance in its idle state; the next prepare releases it.
        if (mPlayer != null) mPlayer.reset();
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        mState = state;
        report();
    }

    /** Tells the listeners when play-when-ready or the state changed. */
    private void report() {
        // Example: setPlayWhenReady(true) while already ready and set to play changes neither
        // value, so no callback is made.
        if (mReportedState == mState && mReportedPlayWhenReady == mPlayWhenReady) return;
        mReportedState = mState;
        mReportedPlayWhenReady = mPlayWhenReady;
        for (Listener l : mListeners) l.onStateChanged(mPlayWhenReady, mState);
    }
}
