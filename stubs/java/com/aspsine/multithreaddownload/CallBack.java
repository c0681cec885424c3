// Stand-in for the multithreaddownload library's download callback (called on the main thread).
package com.aspsine.multithreaddownload;

import com.aspsine.multithreaddownload.core.DownloadException;

public interface CallBack {
    void onDownloadStart();

    void onConnected(long total, boolean isRangeSupport);

    void onProgress(long finished, long total, int progress);

    void onComplete();

    void onDownloadPause();

    void onDownloadCancel();

    void onFailure(DownloadException e);
}
