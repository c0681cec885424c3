/*
 * Runs song downloads through the multithread download library with at most three songs active,
 * and relays the library's events to registered DownloadCallBack listeners. downSong either
 * records a song in mRunningTasks and starts onDownSong, or parks it in mWaitTasks and reports
 * onDownWait. doNext frees the slot and passes one waiting song back to downSong. onDownSong picks
 * a ".tmp" target in the inner or external chosen-song folder from DownloadMgr, based on free
 * space. On completion, the callback renames the file and either stores the song in MelodyTable or
 * fetches the song's next URL. createInstance must run before getInstance returns an object.
 */
package com.obtalin.manager;

import android.app.Activity;
import android.os.Handler;
import android.util.SparseArray;
import android.view.Gravity;

import com.aspsine.multithreaddownload.CallBack;
import com.aspsine.multithreaddownload.DownloadManager;
import com.aspsine.multithreaddownload.core.DownloadException;
import com.aspsine.multithreaddownload.entity.DownloadInfo;
import com.database.table.MelodyTable;
import com.obtalin.R;
import com.obtalin.model.SongInfo;
import com.obtalin.util.NetWorkUtil;
import com.obtalin.util.TipHelper;
import com.utils.FileUtils;
import com.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;

public class Downloader {

    private static final String TAG = Downloader.class.getSimpleName();
    /**
     * Compared against the size of mRunningTasks; songs beyond it wait in mWaitTasks.
     */
    private static final int MAX_NUM = 3;
    private static Downloader mInstance = null;

    /**
     * Keyed by song id. A song stays here across all of its URLs until doNext or cancel removes
     * it.
     */
    private SparseArray<SongInfo> mRunningTasks = new SparseArray<SongInfo>();
    private DownloadManager mManager = DownloadManager.getInstance();
    /**
     * Guarded by its own monitor, which also serializes every relayed event and the slot handover
     * done inside those events.
     */
    private ArrayList<DownloadCallBack> mCallbacks = new ArrayList<>();
    /**
     * A SparseArray keeps its keys sorted, so doNext picks the waiting song with the lowest id,
     * not the one that waited longest.
     */
    private SparseArray<SongInfo> mWaitTasks = new SparseArray<>();
    private Handler mHandler = new Handler();
    /**
     * Free-space threshold in MB for choosing inner or external storage in onDownSong.
     */
    private static final int MAX_SPACE_NUM = 20;//MB

    private Downloader() {
    }

    /**
     * Replaces any existing instance on each call; until it runs, getInstance returns null.
     */
    public static void createInstance() {
        mInstance = new Downloader();
    }

    public static Downloader getInstance() {
        return mInstance;
    }

    public void downSong(SongInfo songInfo) {
        Activity activity = ActivityManager.getInstance().currentActivity();
        // The network check comes first, so a refused song is neither started nor queued.
        if(!NetWorkUtil.isCanDownload(activity))
            return;
        if (songInfo == null)
            return;
        int index = mRunningTasks.indexOfKey(songInfo.id);

        // A song already running is ignored. A song already waiting is re-put under the same id,
        // so it appears in the wait list only once.
        if (index < 0) {
            if (mRunningTasks.size() >= MAX_NUM) {
                mWaitTasks.put(songInfo.id, songInfo);
                songInfo.downloadInfo.state = 107;
                synchronized (mCallbacks) {
                    for (DownloadCallBack callBack : mCallbacks) {
                        callBack.onDownWait(songInfo.id);
                    }
                }
            } else {
                mRunningTasks.put(songInfo.id, songInfo);
                onDownSong(songInfo);
            }
        }
    }

    /**
     * Frees the slot and hands one waiting song to downSong, which repeats the network and cap
     * checks. If the network check fails there, that song has already left the wait list and is
     * not started.
     */
    private void doNext(int id) {
        mRunningTasks.remove(id);
        if (mWaitTasks.size()>0) {
            SongInfo info = mWaitTasks.valueAt(0);
            mWaitTasks.removeAt(0);
            downSong(info);
        }
    }

    public boolean isDownloading(int songId) {
        return mRunningTasks.indexOfKey(songId) >= 0;
    }

    public SparseArray<SongInfo> getRunningInfos() {
        return mRunningTasks;
    }

    /**
     * Inner storage is used when it has more than 20 MB free, and the external card when it has at
     * least 20 MB. For example, 15 MB inner and 25 MB external selects the card. Every early
     * return calls doNext so the slot is not held.
     */
    private void onDownSong(SongInfo songInfo) {
        String url = songInfo.getNextUrl();
        String tempPath;
        if(FileUtils.getInnerSDCardAvailableSizeMB()>MAX_SPACE_NUM){
            tempPath = DownloadMgr.getInstance().getChosenSongPath(url, false);
            if (tempPath == null) {
                doNext(songInfo.id);
                return;
            }
            // Downloads go to a ".tmp" name, and onComplete strips those four characters once the
            // file is finished.
            tempPath = tempPath+".tmp";
        }else{
            if(FileUtils.getExternalSDCardAvailableSizeMB()>=MAX_SPACE_NUM){
                tempPath = DownloadMgr.getInstance().getChosenSongPathExternal(url, false);
                if (tempPath == null) {
                    doNext(songInfo.id);
                    return;
                }
                tempPath = tempPath+".tmp";
            }else{
                TipHelper.showShort(R.string.insufficient_disk_space, Gravity.CENTER);
                doNext(songInfo.id);
                return;
            }
        }
        final File path = new File(tempPath);
        if (path.getName() != null && url != null) {

            // The library receives the file name, the URL, the target folder, the wrapper callback
            // and the chorus flag.
            mManager.download(path.getName(),
                    url,
                    path.getParentFile(),
                    new CallBackWrapper(songInfo, url, tempPath) {
                @Override
                public void onDownloadStart() {
                    synchronized (mCallbacks) {
                        for (DownloadCallBack callBack : mCallbacks) {
                            callBack.onDownloadStart(info.id);
                        }
                    }
                }

                @Override
                public void onConnected(long total, boolean isRangeSupport) {
                    synchronized (mCallbacks) {
                        for (DownloadCallBack callBack : mCallbacks) {
                            callBack.onConnected(info.id, total, isRangeSupport);
                        }
                    }
                }

                @Override
                public void onProgress(long finished, long total, int pro) {
                    synchronized (mCallbacks) {
                        // Progress is dropped once the library no longer holds a request for this
                        // URL or the whole song is already downloaded.
                        if (mManager.getDownloadRequest(url) == null || info.isDownloaded()) {
                            return;
                        }

                        for (DownloadCallBack callBack : mCallbacks) {
                            // Converts the library percentage to a fraction, so 40 becomes 0.4f,
                            // and lets the song turn it into a value for the whole song.
                            int progress = info.getProgress(url, pro * 0.01f);
                            callBack.onProgress(info.id, finished, total, progress);
                        }

                    }

                }

                @Override
                public void onComplete() {
                    LogUtils.d(TAG, "onComplete");
                    synchronized (mCallbacks) {
                            SongInfo tempInfo = info;
                            // drop the ".tmp" suffix
                            int len = path.length();
                            File oldFile = new File(path);
                            File newFile = new File(path.substring(0, len - 4));
                            oldFile.renameTo(newFile);
                            boolean isDown = tempInfo.isDownloaded();

                            // When the song still has URLs left, the song keeps its slot and
                            // onDownSong fetches the next one. Only a fully downloaded song is
                            // saved and frees its slot.
                            if (isDown) {
                                for (DownloadCallBack callBack : mCallbacks) {
                                    callBack.onComplete(tempInfo.id);
                                }
                                info.downloadInfo.state = 103;
                                MelodyTable.insert(info.toContentValues());
                                doNext(tempInfo.id);
                            } else {
                                onDownSong(info);
                            }
                    }

                }

                @Override
                public void onDownloadPause() {
                    synchronized (mCallbacks) {
                        for (DownloadCallBack callBack : mCallbacks) {
                            callBack.onDownloadPause(info.id);
                        }
                        // Pause, cancel and failure all free the slot, so a waiting song can
                        // start.
                        doNext(info.id);
                    }
                }

                @Override
                public void onDownloadCancel() {
                    LogUtils.d(TAG, "onDownloadCancel");
                    synchronized (mCallbacks) {
                        for (DownloadCallBack callBack : mCallbacks) {
                            callBack.onDownloadCancel(info.id);
                        }
                        doNext(info.id);
                    }
                }

                @Override
                public void onFailure(DownloadException e) {
                    LogUtils.d(TAG, "onFailure");
                    e.printStackTrace();
                    synchronized (mCallbacks) {
                        for (DownloadCallBack callBack : mCallbacks) {

                            callBack.onFailure(info.id, e);
                        }
                        doNext(info.id);
                    }

                }
            }, songInfo.isChorus);
        }
    }

    public void addListener(DownloadCallBack callBack) {
        if (callBack == null)
            return;
        synchronized (mCallbacks) {
            mCallbacks.add(callBack);
        }
    }

    /**
     * Returns 0 when the song is not running, has no next URL, or the library has no progress for
     * it. Otherwise it scales the library percentage the same way onProgress does.
     */
    public int getProgress(int songId) {
        SongInfo song = mRunningTasks.get(songId);

        if (song != null && song.getNextUrl() != null) {
            String url = song.getNextUrl();
            DownloadInfo downloadInfo = mManager.getDownloadProgress(url);
            if (downloadInfo == null)
                return 0;
            else {
                int progress = downloadInfo.getProgress();
                return song.getProgress(url, progress * 0.01f);
            }
        }
        return 0;
    }

    public void removeListener(DownloadCallBack callBack) {
        if (callBack == null)
            return;
        synchronized (mCallbacks) {
            mCallbacks.remove(callBack);
        }
    }

    /**
     * The manager cancel happens on a new thread. If the manager reports the cancel through onDownloadCancel,
     * doNext removes the id again and starts a waiting song.
     */
    public void cancel(final SongInfo song) {
        if (song != null) {
            // Removing the song from both arrays first makes isDownloading false at once, before
            // the library has actually stopped.
            mRunningTasks.remove(song.id);
            mWaitTasks.remove(song.id);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (song.getNextUrl() != null)
                        mManager.cancel(song.getNextUrl());
                }
            }).start();

        }
    }

    /**
     * A pause is handled exactly like a cancel, so resuming means calling downSong again.
     */
    public void pause(final SongInfo info) {
        cancel(info);
    }

    public interface DownloadCallBack {
        void onDownloadStart(int songId);
        void onConnected(int songId, long total, boolean isRangeSupport);
        void onProgress(int songId, long finished, long total, int progress);
        void onComplete(int songId);
        void onDownloadPause(int songId);
        void onDownloadCancel(int songId);
        void onFailure(int songId, DownloadException e);
        void onDownWait(int songId);
    }

    /**
     * Carries the song, its current URL and the ".tmp" path, so each anonymous callback in
     * onDownSong works on the download it was created for.
     */
    public static abstract class CallBackWrapper implements CallBack {
        public SongInfo info;
        public String path;
        public String url;

        public CallBackWrapper(SongInfo info, String url,String path) {
            this.info = info;
            this.path = path;
            this.url = url;
        }
    }
}
