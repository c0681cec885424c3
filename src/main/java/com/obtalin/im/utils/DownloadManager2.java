/*
 * Wraps one HttpFileDownloadTask per call. The task's handler turns its finish and progress
 * reports into calls on the caller's DownloadListeners.Callback, and the task runs once it is
 * handed to TaskManager.
 */
package com.obtalin.im.utils;

import com.obtalin.task.HttpFileDownloadTask;
import com.obtalin.util.DownloadListeners;
import com.task.TaskManager;

import java.io.File;

/**
 * Downloads a chat file to a given place; callbacks come on the main thread.
 */
public class DownloadManager2 {
    private static final DownloadManager2 instance = new DownloadManager2();

    public static DownloadManager2 getInstance() {
        return instance;
    }

    /**
     * The task writes to the file's absolute path, so a null file throws before any task is made.
     */
    public void download(String url, File file, final DownloadListeners.Callback callback) {
        HttpFileDownloadTask task = new HttpFileDownloadTask(url, file.getAbsolutePath(), true, 0);
        task.addHandler(new HttpFileDownloadTask.HttpDownloadHandler() {
            @Override
            public void onFileDownloadFinish(int id, int ret, String url, String filePath) {
                // Only status 200 counts as success; any other code, e.g. 404, reaches onFailure
                // with the text "HTTP 404" and no exception.
                if (ret == 200) {
                    callback.onSuccess(url, filePath);
                } else {
                    callback.onFailure(url, ret, "HTTP " + ret, null);
                }
            }

            @Override
            public void onFileDownLoading(int id, long total, long current, String url) {
                callback.onProgress(url, total, current);
            }

            // State changes are not passed on to the callback.
            @Override
            public void onFileStateChanged(int id, int state, String url) {
            }
        });
        TaskManager.getInstance().addTask(task);
    }
}
