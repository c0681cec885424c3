/*
 * Keeps app-wide playback state: the current player, the equalizer and its settings saved in
 * default shared preferences, the equalizer preset, the playlist and a listener. UI code reaches
 * playback through the single IntentPlayerEngine returned by getPlayerEngineInterface. That facade
 * forwards each call to the service-side engine once setConcretePlayerEngine has supplied one.
 * Until then, play, next, prev, stop and listener binding go to PlayerService as Intent actions,
 * status queries return false or null, and the other commands do nothing. The playlist is cached
 * here so it can be handed to the service engine before the first play, next or prev.
 */
package com.obtalin.model;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.preference.PreferenceManager;

import com.obtalin.media.PlayerEngine;
import com.obtalin.media.PlayerEngineListener;
import com.obtalin.player.AdvancedPlayer;
import com.obtalin.service.PlayerService;
import com.utils.LogUtils;

public class MediaStore {
    /**
     * Shared preferences key under which storeEqualizerSettings saves
     * Equalizer.Settings.toString() and restoreEqualizerSettings reads it back.
     */
    public static final String PREFERENCE_EQUALIZER = "equalizer";

    /**
     程序全局Context
     */
    private Context mAppContext;

    /**
     通过Intent转发到PlayerService的PlayerEngine实例
     */
    private PlayerEngine mIntentPlayerEngine;

    /**
     当前播放的媒体
     */
    private AdvancedPlayer mCurrentMedia;

    /**
     PlayerEngineInterface目标listener
     */
    private PlayerEngineListener mPlayerEngineListener;

    //均衡器
    private Equalizer mEqualizer;

    //播放列表
    private Playlist mPlaylist;

    //均衡器设置属性
    private Equalizer.Settings mEqualizerSettings;


    //当前均衡器预设样式，初始值不存在
    private short mEqualizerPreset = -2;

    // The PlayerEngineInterface interface in playerservice context
    public PlayerEngine mServicePlayerEngine;

    public MediaStore(Context appContext) {
        mAppContext = appContext;
    }

    /**
     * 设置playerservice中的PlayerEngine
     */
    public void setConcretePlayerEngine(PlayerEngine playerEngine) {
        // Once this is set, the facade's calls go straight to this engine instead of through
        // service Intents. Passing null switches the facade back to the Intent path.
        mServicePlayerEngine = playerEngine;
    }

    /**
     * 设置当前播放的媒体
     */
    public void setMyCurrentMedia(AdvancedPlayer currentMedia) {
        mCurrentMedia = currentMedia;
        LogUtils.d("Media", "setMyCurrentMedia:" + currentMedia);
    }

    public void setMyEqualizer(Equalizer equalizer) {
        mEqualizer = equalizer;
    }

    public Equalizer getMyEqualizer() {
        return mEqualizer;
    }

    public Equalizer.Settings getEqualizerSettigns() {
        return mEqualizerSettings;
    }

    public AdvancedPlayer getCurrentPlayer() {
        return mCurrentMedia;
    }

    /**
     * Settings reach the live equalizer only when isEqualizerRunning succeeds, and an
     * UnsupportedOperationException from setProperties is ignored. When the equalizer is absent,
     * stopped or rejects them as unsupported, the settings are still kept and saved, so they can
     * be applied later.
     */
    public void updateEqualizerSettings(Equalizer.Settings equalizerSettings) {
        try {
            if (isEqualizerRunning()) {
                mEqualizer.setProperties(equalizerSettings);
            }
        } catch (UnsupportedOperationException e) {
        }

        mEqualizerSettings = equalizerSettings;
        storeEqualizerSettings(mEqualizerSettings);
    }

    public Playlist fetchPlaylist() {
        return mPlaylist;
    }

    /**
     * apply() writes to disk asynchronously; the saved string is in the format the
     * Equalizer.Settings(String) constructor parses back.
     */
    private void storeEqualizerSettings(Equalizer.Settings equalizerSettings) {
        PreferenceManager.getDefaultSharedPreferences(mAppContext).edit()
                .putString(PREFERENCE_EQUALIZER, equalizerSettings.toString()).apply();
    }

    /**
     * Leaves mEqualizerSettings unchanged when nothing was saved or the saved string is empty.
     */
    private void restoreEqualizerSettings() {
        String settings = PreferenceManager.getDefaultSharedPreferences(mAppContext).getString(PREFERENCE_EQUALIZER, null);
        if (settings != null && settings.length() > 0)
            mEqualizerSettings = new Equalizer.Settings(settings);
    }

    /**
     * Probes the equalizer by calling getProperties. A null equalizer, or any RuntimeException
     * thrown by that call, counts as not running.
     */
    public boolean isEqualizerRunning() {
        if (mEqualizer != null) {
            try {
                mEqualizer.getProperties();
                return true;
            } catch (RuntimeException e) {
            }
        }
        return false;
    }

    public void setEqualizerPreset(short equalizerValue) {
        mEqualizerPreset = equalizerValue;
    }

    public short getEqualizerPreset() {
        return mEqualizerPreset;
    }

    /**
     * Created on first call; later calls return the same facade.
     */
    public PlayerEngine getPlayerEngineInterface() {
        if (mIntentPlayerEngine == null) {
            mIntentPlayerEngine = new IntentPlayerEngine();
        }

        return mIntentPlayerEngine;
    }

    /**
     * Goes through the facade's setListener, which stores the listener in mPlayerEngineListener
     * and may send bind_listener to PlayerService.
     */
    public void setPlayerEngineListener(PlayerEngineListener pel) {
        getPlayerEngineInterface().setListener(pel);
    }

    public PlayerEngineListener fetchPlayerEngineListener() {
        return mPlayerEngineListener;
    }

    /**
     * Facade handed to UI code. It reads and writes MediaStore's fields directly, forwards to
     * mServicePlayerEngine when one is present, and otherwise starts PlayerService with an action
     * name or returns null or false.
     */
    private class IntentPlayerEngine implements PlayerEngine {
        @Override
        public Playlist getPlaylist() {
            return mPlaylist;
        }

        @Override
        public PlaylistEntry getCurPlaylistEntry() {
            return mServicePlayerEngine == null ? null : mServicePlayerEngine.getCurPlaylistEntry();
        }

        @Override
        public boolean isPlaying() {
            return mServicePlayerEngine == null ? false : mServicePlayerEngine.isPlaying();
        }

        @Override
        public boolean isBuffering() {
            return mServicePlayerEngine == null ? false : mServicePlayerEngine.isBuffering();
        }

        @Override
        public boolean isPause() {
            return mServicePlayerEngine == null ? false : mServicePlayerEngine.isPause();
        }

        @Override
        public void next() {
            // Without a service engine the command travels as an Intent; startService also starts
            // PlayerService if it is not running.
            if (mServicePlayerEngine != null) {
                playlistCheck();
                mServicePlayerEngine.next();
            } else {
                startAction("next");
            }
        }

        @Override
        public void openPlaylist(Playlist playList) {
            // The playlist is cached even without a service engine, so playlistCheck can hand it
            // over once the engine exists.
            mPlaylist = playList;
            if (mServicePlayerEngine != null) {
                mServicePlayerEngine.openPlaylist(playList);
            }
        }

        @Override
        public void pause() {
            // Dropped when there is no service engine; no Intent is sent.
            if (mServicePlayerEngine != null) {
                mServicePlayerEngine.pause();
            }
        }

        @Override
        public void play() {
            if (mServicePlayerEngine != null) {
                playlistCheck();
                mServicePlayerEngine.play();
            } else {
                startAction("play");
            }
        }

        @Override
        public void prev() {
            if (mServicePlayerEngine != null) {
                playlistCheck();
                mServicePlayerEngine.prev();
            } else {
                startAction("prev");
            }
        }

        @Override
        public void setListener(PlayerEngineListener engineListener) {
            mPlayerEngineListener = engineListener;
            // bind_listener is sent when either an engine or a listener exists. Only clearing the
            // listener while no engine is set skips the Intent.
            if (mServicePlayerEngine != null || mPlayerEngineListener != null) {
                startAction("bind_listener");
            }
        }

        @Override
        public void skipTo(int position) {
            if (mServicePlayerEngine != null)
                mServicePlayerEngine.skipTo(position);
        }

        @Override
        public void stop() {
            // Always sent as an Intent, even when a service engine is set.
            startAction("stop");
        }

        /**
         * Builds an explicit Intent to PlayerService carrying only the action name, which the
         * service receives in onStartCommand.
         */
        private void startAction(String action) {
            Intent i = new Intent(mAppContext, PlayerService.class);
            i.setAction(action);
            mAppContext.startService(i);
        }

        // 播放列表检查
        private void playlistCheck() {
            // Fills a service engine that has no playlist from the cached one before play, next or
            // prev. A playlist the engine already holds is never replaced, and nothing happens if
            // none is cached.
            if (mServicePlayerEngine != null && mServicePlayerEngine.getPlaylist() == null) {
                if (mPlaylist != null)
                    mServicePlayerEngine.openPlaylist(mPlaylist);
            }
        }

        @Override
        public void setPlaybackMode(Playlist.PlaylistPlaybackMode aMode) {
            // Mode changes act only on the cached playlist; they are dropped when no playlist has
            // been opened.
            if (mPlaylist != null)
                mPlaylist.setPlaylistPlaybackMode(aMode);
        }

        @Override
        public Playlist.PlaylistPlaybackMode getPlaybackMode() {
            return mPlaylist == null ? null : mPlaylist.getPlaylistPlaybackMode();
        }

        @Override
        public void forward(int time) {
            // forward, rewind, seekTo and prevList are dropped silently when no service engine is
            // set.
            if (mServicePlayerEngine != null)
                mServicePlayerEngine.forward(time);
        }

        @Override
        public void rewind(int time) {
            if (mServicePlayerEngine != null)
                mServicePlayerEngine.rewind(time);
        }

        @Override
        public void seekTo(float to) {
            if (mServicePlayerEngine != null)
                mServicePlayerEngine.seekTo(to);
        }

        @Override
        public void prevList() {
            if (mServicePlayerEngine != null)
                mServicePlayerEngine.prevList();
        }
    }
}
