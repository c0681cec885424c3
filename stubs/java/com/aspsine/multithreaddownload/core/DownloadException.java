// Stand-in for the multithreaddownload library's DownloadException: why a download failed.
package com.aspsine.multithreaddownload.core;

public class DownloadException extends Exception {
    public DownloadException(String message, Throwable cause) {
        super(message, cause);
    }
}
