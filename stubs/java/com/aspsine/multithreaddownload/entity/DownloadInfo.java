// Stand-in for the multithreaddownload library's DownloadInfo: how far a running download has got.
package com.aspsine.multithreaddownload.entity;

public class DownloadInfo {
    private volatile int progress;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
