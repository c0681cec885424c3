// Stand-in for the multithreaddownload library's DownloadManager: downloads a URL into a file on a
// background thread with plain HttpURLConnection, reporting start, connection, progress, completion,
// cancel and failure to the CallBack on the main thread.
package com.aspsine.multithreaddownload;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aspsine.multithreaddownload.core.DownloadException;
import com.aspsine.multithreaddownload.entity.DownloadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {
    private static final DownloadManager instance = new DownloadManager();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Task> tasks = new HashMap<String, Task>();
    private DownloadConfiguration configuration = new DownloadConfiguration();

    public static DownloadManager getInstance() {
        return instance;
    }

    public void init(Context context, DownloadConfiguration configuration) {
        this.configuration = configuration;
    }

    public void download(String name, String url, File folder, CallBack callBack) {
        File dir = folder != null ? folder : configuration.downloadDir;
        Task task;
        synchronized (tasks) {
            if (tasks.containsKey(url)) return;
            task = new Task(url, new File(dir, name), callBack);
            tasks.put(url, task);
        }
        new Thread(task, "download").start();
    }

    /** The caller's flag is taken and not used: the stand-in downloads every URL the same way. */
    public void download(String name, String url, File folder, CallBack callBack, boolean flag) {
        download(name, url, folder, callBack);
    }

    /** The running download of url, or null. */
    public DownloadInfo getDownloadRequest(String url) {
        return getDownloadProgress(url);
    }

    public DownloadInfo getDownloadProgress(String url) {
        synchronized (tasks) {
            Task t = tasks.get(url);
            return t == null ? null : t.info;
        }
    }

    public void cancel(String url) {
        synchronized (tasks) {
            Task t = tasks.get(url);
            if (t != null) t.cancelled = true;
        }
    }

    private class Task implements Runnable {
        final String url;
        final File file;
        final CallBack cb;
        final DownloadInfo info = new DownloadInfo();
        volatile boolean cancelled;

        Task(String url, File file, CallBack cb) {
            this.url = url;
            this.file = file;
            this.cb = cb;
        }

        @Override
        public void run() {
            post(new Runnable() { public void run() { cb.onDownloadStart(); } });
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(30000);
                if (conn.getResponseCode() / 100 != 2) throw new java.io.IOException("HTTP " + conn.getResponseCode());
                final long total = conn.getContentLength();
                final boolean ranges = "bytes".equalsIgnoreCase(conn.getHeaderField("Accept-Ranges"));
                post(new Runnable() { public void run() { cb.onConnected(total, ranges); } });
                file.getParentFile().mkdirs();
                InputStream in = conn.getInputStream();
                // The file is always written from its start, and onDownloadPause is never called
                // here; the multithreaddownload library can pause a download and resume it from
                // the saved progress of its threads.
                OutputStream out = new FileOutputStream(file);
                long done = 0;
                try {
                    byte[] buf = new byte[16384];
                    for (int n; !cancelled && (n = in.read(buf)) > 0; ) {
                        out.write(buf, 0, n);
                        done += n;
                        final int percent = total > 0 ? (int) (done * 100 / total) : 0;
                        if (percent != info.getProgress()) {
                            info.setProgress(percent);
                            final long finished = done;
                            post(new Runnable() { public void run() { cb.onProgress(finished, total, percent); } });
                        }
                    }
                } finally {
                    in.close();
                    out.close();
                }
                finish();
                if (cancelled) {
                    file.delete();
                    post(new Runnable() { public void run() { cb.onDownloadCancel(); } });
                } else {
                    post(new Runnable() { public void run() { cb.onComplete(); } });
                }
            } catch (final Exception e) {
                finish();
                post(new Runnable() { public void run() { cb.onFailure(new DownloadException("download of " + url + " failed", e)); } });
            } finally {
                if (conn != null) conn.disconnect();
            }
        }

        private void finish() {
            synchronized (tasks) {
                tasks.remove(url);
            }
        }

        private void post(Runnable r) {
            main.post(r);
        }
    }
}
