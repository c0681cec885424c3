// Stand-in for the multithreaddownload library's configuration: the default folder and threads per download
// (the stand-in fetches each download on one thread).
package com.aspsine.multithreaddownload;

import java.io.File;

public class DownloadConfiguration {
    File downloadDir;
    int maxThreadNum;

    public void setDownloadDir(File downloadDir) {
        this.downloadDir = downloadDir;
    }

    public void setMaxThreadNum(int maxThreadNum) {
        this.maxThreadNum = maxThreadNum;
    }
}
