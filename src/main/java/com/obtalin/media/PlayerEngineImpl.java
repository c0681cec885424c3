/*
 * Plays the tracks of a Playlist through an AdvancedPlayer subclass, building one player for each
 * selected entry and releasing it when the selection moves or playback stops. next, prev, skipTo
 * and prevList change the playlist selection and then call play. play builds, resumes or restarts
 * the player, and the listener attached in build turns player state changes into
 * PlayerEngineListener callbacks and EventBus start/stop events, advancing to the next track when
 * one ends. The current player, the open playlist and the previous playlist are shared by all
 * methods, and the current player is also published to the application's MediaStore. setListener
 * must run before play, which calls the listener without a null check.
 */
package com.obtalin.media;

import android.media.audiofx.Equalizer;
import android.net.Uri;

import com.google.android.exoplayer.util.Util;
import com.obtalin.AppApplication;
import com.obtalin.Configure;
import com.obtalin.event.ClientEvent;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.manager.DownloadMgr;
import com.obtalin.manager.HttpProxyCacheManager;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.MediaStore;
import com.obtalin.model.Playlist;
import com.obtalin.model.PlaylistEntry;
import com.obtalin.player.AdvancedPlayer;
import com.obtalin.player.ExtractorRendererBuilder;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

public class PlayerEngineImpl implements PlayerEngine {
    private static final String TAG = PlayerEngineImpl.class.getSimpleName();

    /**
     * Errors are tolerated up to this count within one window; the third error inside
     * FAIL_TIME_FRAME stops playback.
     */
    private static final int ACCEPTABLE_FAIL_NUMBER = 2;
    private static final long FAIL_TIME_FRAME = 1000; //ms

    /**
     * Null until play builds a player; set back to null by cleanUp.
     */
    private InternalMediaPlayer mCurrentMediaPlayer;
    private Playlist mPlaylist = null;
    /**
     * Holds the playlist that was replaced by the last non-empty openPlaylist call; prevList
     * reopens it.
     */
    private Playlist prevPlaylist = null;
    private PlayerEngineListener mPlayerEngineListener;
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (mPlayerEngineListener != null) {
            }
        }
    };

    @Override
    public void next() {
        this.next(false);
    }

    /**
     * The flag goes to Playlist.selectNext: the public next passes false, and the end-of-track
     * handler passes true. Without an open playlist nothing is selected or played.
     */
    private void next(boolean fromCommand) {
        if (mPlaylist == null) {
            return;
        } else {
            mPlaylist.selectNext(fromCommand);
        }

        this.play();
    }

    @Override
    public void openPlaylist(Playlist aPlaylist) {
        // An empty playlist clears mPlaylist but keeps prevPlaylist and the current player; no
        // method here starts playback.
        if (!aPlaylist.isEmpty()) {
            prevPlaylist = mPlaylist;
            mPlaylist = aPlaylist;
        } else {
            mPlaylist = null;
        }
    }

    @Override
    public void pause() {
        if (mCurrentMediaPlayer == null) {
            return;
        }

        // While preparing, clearing playWhenReady makes the player stay paused once ready. A
        // player that is neither preparing nor playing is left alone and no pause is reported.
        if (mCurrentMediaPlayer.preparing) {
            mCurrentMediaPlayer.playAfterPrepare = false;
            mCurrentMediaPlayer.setPlayWhenReady(false);
            if (mPlayerEngineListener != null) {
                mPlayerEngineListener.onTrackPause(true);
            }
        } else if (mCurrentMediaPlayer.isPlaying()) {
            mCurrentMediaPlayer.getPlayerControl().pause();
            if (mPlayerEngineListener != null) {
                mPlayerEngineListener.onTrackPause(true);
            }
        }
    }

    @Override
    public void play() {
        // The listener can veto the start by returning false. The start event is posted before the
        // playlist is checked.
        if (!mPlayerEngineListener.onTrackStart()) {
            return;
        }
        // Notify that playback is about to start
        EventBus.getDefault().post(new EventData(ShowEvent.B_MUSIC_START));

        // With no playlist only the current player, possibly null, is republished to MediaStore.
        if (mPlaylist == null) {
            AppApplication.getContext().getMediaStore().setMyCurrentMedia(mCurrentMediaPlayer);
            return;
        }
        LogUtils.d(TAG, "play mPlaylist");

        // A player is built on first play, and rebuilt when the selection is a different entry
        // object from the one the player holds. The old player is released first.
        if (mCurrentMediaPlayer == null) {
            mCurrentMediaPlayer = build(mPlaylist.getSelectedTrack());
        }
        if (mCurrentMediaPlayer != null && mCurrentMediaPlayer.playlistEntry != mPlaylist.getSelectedTrack()) {
            this.cleanUp();
            mCurrentMediaPlayer = build(mPlaylist.getSelectedTrack());
        }

        // build returns null for an empty URI or a failed setup, and then nothing is published.
        if (mCurrentMediaPlayer == null) {
            return;
        }

        if (mCurrentMediaPlayer.preparing) {
            // Currently buffering, just fire it when ready
            mCurrentMediaPlayer.playAfterPrepare = true;
            mCurrentMediaPlayer.setPlayWhenReady(true);
        } else if (!mCurrentMediaPlayer.preparing) {
            LogUtils.d(TAG, "status:" + mCurrentMediaPlayer.getPlaybackState());
            // A built player that is idle or ended is prepared again from 0, which counts as another
            // play; a paused one resumes where it is.
            if (!mCurrentMediaPlayer.isPlaying()) {
                if (mCurrentMediaPlayer.getPlaybackState() == AdvancedPlayer.STATE_IDLE || mCurrentMediaPlayer.getPlaybackState() == AdvancedPlayer.STATE_ENDED) {
                    LogUtils.i(TAG, "Player [playing] " + mCurrentMediaPlayer.playlistEntry.getSongSummary().songName);
                    addSongCount(mCurrentMediaPlayer.playlistEntry);


                    mCurrentMediaPlayer.prepare();
                    mCurrentMediaPlayer.seekTo(0);
                }
                // Reached both for a paused player, which resumes, and for an idle or ended one
                // that was just prepared again.
                mCurrentMediaPlayer.setPlayWhenReady(true);

            }
        }
        // MediaStore is updated after each successful play so other code reaches the live player.
        MediaStore mediaStore = AppApplication.getContext().getMediaStore();
        mediaStore.setMyCurrentMedia(mCurrentMediaPlayer);
    }

    @Override
    public void prev() {
        if (mPlaylist == null) {
            return;
        } else {
            mPlaylist.selectPrev();
        }

        this.play();
    }

    @Override
    public boolean isBuffering() {
        return mCurrentMediaPlayer != null && mCurrentMediaPlayer.getPlaybackState() == AdvancedPlayer.STATE_BUFFERING;
    }

    @Override
    public void skipTo(int index) {
        // Requires an open playlist. play rebuilds the player only if the index selects a
        // different entry.
        mPlaylist.select(index);
        play();
    }

    @Override
    public void stop() {
        // When a player existed, cleanUp has already sent onTrackStop. The call and the stop event
        // below happen even when nothing was playing.
        this.cleanUp();
        if (mPlayerEngineListener != null) {
            mPlayerEngineListener.onTrackStop();
        }
        EventBus.getDefault().post(new EventData(ShowEvent.B_MUSIC_STOP));

    }

    @Override
    public PlaylistEntry getCurPlaylistEntry() {
        return (mCurrentMediaPlayer == null) ? null : mCurrentMediaPlayer.playlistEntry;
    }

    /**
     * Does nothing without a player, so the equalizer is kept in that case. Exceptions from
     * stopping or notifying are swallowed, and finally still releases the player and nulls it
     * before MediaStore is cleared.
     */
    private void cleanUp() {
        if (mCurrentMediaPlayer != null) {
            try {
                mCurrentMediaPlayer.setPlayWhenReady(false);
                LogUtils.d(TAG, "MediaPlayer.stopsss:" + mCurrentMediaPlayer.playAfterPrepare + "," + mCurrentMediaPlayer.preparing + ":" + mCurrentMediaPlayer.isPlaying());
                if (mPlayerEngineListener != null) {
                    mPlayerEngineListener.onTrackStop();
                }
                LogUtils.d(TAG, "MediaPlayer.stop");
            } catch (Exception ex) {
            } finally {
                if (mCurrentMediaPlayer != null) {
                    mCurrentMediaPlayer.release();
                    mCurrentMediaPlayer = null;
                }
                LogUtils.d(TAG, "MediaPlayer.release");
            }
            MediaStore mediaStore = AppApplication.getContext().getMediaStore();
            mediaStore.setMyCurrentMedia(null);
            // Kill the equalizer session for this track
            Equalizer mEq = mediaStore.getMyEqualizer();
            if (mEq != null) {
                LogUtils.d(TAG, "eq.release().release");
                mEq.release();
                mediaStore.setMyEqualizer(null);
            }
        }
    }

    private InternalMediaPlayer build(final PlaylistEntry curPlaylistEntry) {
        // A path from DownloadMgr takes priority, and the song URL is used when it returns null.
        String uri = DownloadMgr.getInstance().getPlayMusicPath(curPlaylistEntry.getSongSummary().url);
        uri = (uri == null) ? curPlaylistEntry.getSongSummary().url : uri;
        // An empty URI reports a stream error and a track change, then stops. Stopping releases
        // any existing player and posts the stop event.
        if (uri.length() == 0) {
            if (mPlayerEngineListener != null) {
                mPlayerEngineListener.onTrackStreamError();
                mPlayerEngineListener.onTrackChanged(mPlaylist.getSelectedTrack());
            }
            this.stop();
            return null;
        } else {
            // Records the URI before any proxy rewrite.
            mLastPlayUrl = uri;
            String userAgent = Util.getUserAgent(AppApplication.getContext(), "obtalin");
            if (Configure.ins().isEnableCacheVideo()) {
                // With caching enabled the player reads through the proxy URL, while mLastPlayUrl
                // keeps the direct one.
                uri = HttpProxyCacheManager.getProxyUrl(uri);
            }
            InternalMediaPlayer localMediaPlayer = new InternalMediaPlayer(new ExtractorRendererBuilder(AppApplication.getContext(), userAgent, Uri.parse(uri)));
            try {
                LogUtils.e(TAG, "path:" + uri);
                localMediaPlayer.playlistEntry = curPlaylistEntry;
                // The listener captures this exact player, so its flags change on the player that
                // raised the event even after mCurrentMediaPlayer has moved on.
                final InternalMediaPlayer player = localMediaPlayer;
                localMediaPlayer.addListener(new AdvancedPlayer.Listener() {

                    @Override
                    public void onStateChanged(boolean playWhenReady, int playbackState) {
                        // Every callback reports the pause state. Start/stop events are posted
                        // only when playWhenReady flips: the first callback with true compares 1
                        // against -1 and posts a start, and a later true posts nothing.
                        mPlayerEngineListener.onTrackPause(!playWhenReady);
                        int state = playWhenReady ? 1 : 0;
                        if (mLastPlayWhenReady != state) {
                            if (playWhenReady) {
                                EventBus.getDefault().post(new EventData(ShowEvent.B_MUSIC_START));
                            } else {
                                EventBus.getDefault().post(new EventData(ShowEvent.B_MUSIC_STOP));
                            }
                            mLastPlayWhenReady = state;
                        }
                        LogUtils.d(TAG, "onStateChanged:" + playbackState);
                        switch (playbackState) {
                            case AdvancedPlayer.STATE_IDLE:
                                // An idle state tears the whole engine down through stop.
                                PlayerEngineImpl.this.stop();
                                break;
                            case AdvancedPlayer.STATE_PREPARING:
                                player.preparing = true;
                                if (mPlayerEngineListener != null) {
                                    mPlayerEngineListener.onTrackPrepare();
                                }
                                break;
                            case AdvancedPlayer.STATE_BUFFERING:
                                if (mPlayerEngineListener != null) {
                                    mPlayerEngineListener.onTrackBuffering();
                                }
                                break;
                            case AdvancedPlayer.STATE_READY:
                                // The return value of onTrackStart is ignored here, unlike in
                                // play.
                                player.preparing = false;
                                if (mPlayerEngineListener != null && playWhenReady) {
                                    mPlayerEngineListener.onTrackStart();
                                }
                                break;
                            case AdvancedPlayer.STATE_ENDED:
                                // Playback stops only on the last track without a repeating mode;
                                // otherwise next(true) marks the advance as automatic.
                                if (mPlaylist == null || (mPlaylist.isLastTrackOnList() && (mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.REPEAT && mPlaylist.getPlaylistPlaybackMode() != Playlist.PlaylistPlaybackMode.SHUFFLE_AND_REPEAT))) {
                                    // Also taken when no playlist is open, for example after
                                    // openPlaylist received an empty one.
                                    PlayerEngineImpl.this.stop();
                                    LogUtils.d(TAG, "ExoPlayer.STATE_ENDED stop");
                                } else {
                                    PlayerEngineImpl.this.next(true);
                                }

                                break;
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        long tempTime = System.currentTimeMillis();

                        LogUtils.w(TAG, "onError");

                        // mLastFailTime moves only when a window opens. Errors at 0, 400 and 900
                        // ms count 1, 2 and 3, and the third stops playback. An error at 1500 ms
                        // would instead restart the count at 1.
                        if (tempTime - mLastFailTime > FAIL_TIME_FRAME) {
                            mTimesFailed = 1;
                            mLastFailTime = tempTime;
                            LogUtils.w(TAG, "PlayerEngineImpl " + mTimesFailed + " fail within FAIL_TIME_FRAME");
                        } else {
                            mTimesFailed++;
                            if (mTimesFailed > ACCEPTABLE_FAIL_NUMBER) {
                                LogUtils.w(TAG, "PlayerEngineImpl too many fails, aborting playback");
                                if (mPlayerEngineListener != null) {
                                    mPlayerEngineListener.onTrackStreamError();
                                }
                                PlayerEngineImpl.this.stop();
                            }
                        }
                    }

                    @Override
                    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                        LogUtils.w(TAG, "onVideoSizeChanged");
                        // Display aspect ratio: 1280×720 with pixel ratio 1.0 gives about 1.778,
                        // and a zero height yields 1.
                        float ratio = height == 0 ? 1 : (width * pixelWidthHeightRatio) / height;
                        EventBus.getDefault().post(new ClientEvent(ClientEvent.B_VEDIO_SIZE_CHANGED, ratio));
                    }
                });
                LogUtils.i(TAG, "Player [buffering] " + localMediaPlayer.playlistEntry.getSongSummary().songName);
                // Set before prepare so a play() arriving meanwhile only sets playAfterPrepare and playWhenReady.
                localMediaPlayer.preparing = true;
                localMediaPlayer.prepare();
                // Every newly built player counts one play, before it has started.
                this.addSongCount(curPlaylistEntry);

                if (mPlayerEngineListener != null) {
                    // Reported after prepare has begun, using the playlist's current selection.
                    mPlayerEngineListener.onTrackChanged(mPlaylist.getSelectedTrack());
                }
                // build starts playback by itself, so play only needs to publish the player.
                localMediaPlayer.setPlayWhenReady(true);
                return localMediaPlayer;
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            localMediaPlayer.release();
            return null;
        }
    }

    /**
     * -1 means no state seen yet, 1 means playWhenReady was true and 0 means it was false; it is
     * shared across all players built by this engine.
     */
    private int mLastPlayWhenReady = -1;
    private String mLastPlayUrl = "";
    /**
     * Starting at 0 makes the first error always open a new window.
     */
    private long mLastFailTime = 0;
    /**
     * Count of errors in the current window.
     */
    private long mTimesFailed = 0;
    /**
     * Per-player flags. preparing is set in build and on STATE_PREPARING, and cleared on
     * STATE_READY.
     */
    private class InternalMediaPlayer extends AdvancedPlayer {
        /**
         * Entry this player was built for; play compares it by reference with the playlist's
         * selection.
         */
        public PlaylistEntry playlistEntry;
        public boolean preparing = false;
        public boolean playAfterPrepare = false;

        public InternalMediaPlayer(RendererBuilder rendererBuilder) {
            super(rendererBuilder);
        }
    }

    private void addSongCount(PlaylistEntry curPlaylistEntry) {
        String uri = DownloadMgr.getInstance().getPlayMusicPath(curPlaylistEntry.getSongSummary().url);
        uri = (uri == null) ? curPlaylistEntry.getSongSummary().url : uri;
        long songId = curPlaylistEntry.getSongSummary().songID;
        // Only a resolved path starting with "http" and a positive songID are counted. Any other
        // path or an ID of 0 or less adds nothing.
        if (uri.startsWith("http") && songId > 0) {
            SongDataMgr.getInstance().addSingCount(songId);
        }
    }

    @Override
    public Playlist getPlaylist() {
        return mPlaylist;
    }

    @Override
    public boolean isPlaying() {
        // A player still preparing reports false even if it is set to play when ready.
        return (mCurrentMediaPlayer != null && !mCurrentMediaPlayer.preparing) ? mCurrentMediaPlayer.isPlaying() : false;
    }

    @Override
    public void setListener(PlayerEngineListener aListener) {
        mPlayerEngineListener = aListener;
    }

    @Override
    public void setPlaybackMode(Playlist.PlaylistPlaybackMode aMode) {
        // Requires an open playlist.
        mPlaylist.setPlaylistPlaybackMode(aMode);
    }

    @Override
    public Playlist.PlaylistPlaybackMode getPlaybackMode() {
        return mPlaylist.getPlaylistPlaybackMode();
    }

    @Override
    public void forward(int time) {
        // The offset is added as given, with no clamping here.
        mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition() + time);
    }

    @Override
    public void rewind(int time) {
        // The offset is subtracted as given, with no clamping here.
        mCurrentMediaPlayer.seekTo(mCurrentMediaPlayer.getCurrentPosition() - time);
    }

    @Override
    public void prevList() {
        if (prevPlaylist != null) {
            // openPlaylist stores the current list as prevPlaylist, so repeated calls switch back
            // and forth between two lists.
            this.openPlaylist(prevPlaylist);
            this.play();
        }
    }

    @Override
    public void seekTo(float position) {
        if (mCurrentMediaPlayer != null) {
            // position is a fraction of the duration: 0.25 of 200000 seeks to 50000, and the cast
            // truncates.
            mCurrentMediaPlayer.seekTo((int)(mCurrentMediaPlayer.getDuration() * position));
        }
    }

    @Override
    public boolean isPause() {
        // Also true for a preparing player paused by pause, since only playWhenReady is checked.
        return mCurrentMediaPlayer != null && !mCurrentMediaPlayer.getPlayWhenReady();
    }
}
