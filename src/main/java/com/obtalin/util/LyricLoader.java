package com.obtalin.util;

import android.text.TextUtils;

import com.obtalin.manager.DownloadMgr;
import com.obtalin.model.SongSummary;
import com.obtalin.task.HttpFileDownloadTask;
import com.task.TaskManager;

import java.io.File;

/**
 * Gets the lyric file of a song: the copy kept from an earlier play, or else a download into the
 * same place.
 */
public class LyricLoader {

    public interface LyricFileCallback {
        void onLoaded(File file);
    }

    /**
     * The callback gets the file, on the main thread when it was downloaded, or null when the song
     * has no lyric or the download fails. With redownload the kept copy is fetched again.
     */
    public static void load(SongSummary song, boolean redownload, final LyricFileCallback callback) {
        String url = song.lyric;
        String path = TextUtils.isEmpty(url) || "null".equals(url) ? null : DownloadMgr.getInstance().getPlayMusicUrl2Path(url);
        if (path == null) {
            callback.onLoaded(null);
            return;
        }
        final File file = new File(path);
        if (file.exists() && !redownload) {
            callback.onLoaded(file);
            return;
        }
        HttpFileDownloadTask task = new HttpFileDownloadTask(url, path, true, (int) song.songID);
        task.addHandler(new HttpFileDownloadTask.HttpDownloadHandler() {
            @Override
            public void onFileDownloadFinish(int id, int ret, String url, String filePath) {
                callback.onLoaded(ret == 200 ? file : null);
            }

            @Override
            public void onFileDownLoading(int id, long total, long current, String url) {
            }

            @Override
            public void onFileStateChanged(int id, int state, String url) {
            }
        });
        TaskManager.getInstance().addTask(task);
    }
}
