/*
 * Starts playback through the app's PlayerEngine and opens WorkActivity, skipping the reload when
 * the requested song is already the engine's current entry. isSongPlaying is that check. The two
 * playMusic variants build a playlist and open it in the engine. They then play audio, or, when
 * isVedio is set, stop the engine and pass a "play" extra to WorkActivity.
 */
package com.obtalin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obtalin.AppApplication;
import com.obtalin.activity.WorkActivity;
import com.obtalin.manager.ActivityManager;
import com.obtalin.media.PlayerEngine;
import com.obtalin.model.Playlist;
import com.obtalin.model.PlaylistEntry;
import com.obtalin.model.SongSummary;

import java.util.List;

/**
 * 音频播放帮助类
 */
public class PlayerHelper {

    /**
     * 判断歌曲是否正在播放,正在播放时用songSummary更新当前歌曲信息(可为null)
     */
    public static boolean isSongPlaying(long songId, SongSummary songSummary) {

        // True whenever the current entry has this id; the engine's play state is not checked. A
        // match also copies songSummary into the entry's summary.
        PlayerEngine engine = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
        PlaylistEntry curPlaylistEntry = engine.getCurPlaylistEntry();
        if (curPlaylistEntry != null) {
            SongSummary localSong = curPlaylistEntry.getSongSummary();

            if (localSong.songID == songId) {
                if (songSummary != null) {
                    localSong.init(songSummary);
                }
                return true;
            }
        }


        return false;
    }

    public static boolean isSongPlaying(long songId) {
        return isSongPlaying(songId, null);
    }

    public static void playMusic(SongSummary info, Context context, List<SongSummary> list, int position) {
        // Returns here, after the Wi-Fi prompt has been shown, when playback is blocked off Wi-Fi.
        Activity currenActivity = ActivityManager.getInstance().currentActivity();
        if (!NetWorkUtil.isCanPlay(currenActivity)) {
            return;
        }

        Intent intent = new Intent(context, WorkActivity.class);
        // 在当前正在播放的列表中试着寻找
        if (PlayerHelper.isSongPlaying(info.songID, info)) {
            context.startActivity(intent);
            return;
        }
        AppApplication.getContext().getMediaStore().setMyCurrentMedia(null);
        Playlist playlist = new Playlist();
        int size = list.size();
        // The playlist is the list rotated to start at position. For A,B,C,D and position 2 it
        // becomes C,D,A,B, played in REPEAT mode.
        for (int i = position; i < size; i++) {
            SongSummary songSummary = list.get(i);
            playlist.addSongSummary(songSummary);
        }
        for (int i = 0; i < position; i++) {
            SongSummary songSummary = list.get(i);
            playlist.addSongSummary(songSummary);
        }
        PlayerEngine engine = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
        engine.openPlaylist(playlist);
        engine.setPlaybackMode(Playlist.PlaylistPlaybackMode.REPEAT);
        intent.putExtra("info", info);
        if (info.isVedio) {
        	engine.stop();
        	intent.putExtra("play", true);
        }else{
        	engine.play();
        }
        context.startActivity(intent);
    }

    /**
     * 播放歌曲
     */
    public static void playMusic(final SongSummary info) {
        // Unlike the list variant, this one has no Wi-Fi check and no repeat mode, and it leaves
        // the current media as is. A song with no url opens WorkActivity with only songId instead
        // of loading the engine.
        final Activity currenActivity = ActivityManager.getInstance().currentActivity();
        Intent intent = new Intent(currenActivity, WorkActivity.class);

        if (PlayerHelper.isSongPlaying(info.songID)) {
            currenActivity.startActivity(intent);
            return;
        }

        //歌曲没有url的时候,去获取详情页
        if (info.url == null || info.url.length() == 0) {
            intent.putExtra("songId", info.songID);
            currenActivity.startActivity(intent);
            return;
        }

        Playlist playlist = new Playlist();
        playlist.addSongSummary(info);

        PlayerEngine engine = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
        engine.openPlaylist(playlist);
        intent.putExtra("info", info);
        //视频直接播放
        if (info.isVedio) {
        	intent.putExtra("play", true);
        	engine.stop();
        }else{
        	engine.play();
        }
        currenActivity.startActivity(intent);
    }

}
