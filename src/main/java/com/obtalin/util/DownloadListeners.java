/*
 * Callbacks for progress, success and failure of one download, each keyed by URL.
 */
package com.obtalin.util;

/**
 * Callbacks of a file download.
 */
public class DownloadListeners {
    public interface Callback {
        void onProgress(String url, long total, long current);

        void onSuccess(String url, String filePath);

        void onFailure(String url, int statusCode, String errMsg, Exception e);
    }
}
