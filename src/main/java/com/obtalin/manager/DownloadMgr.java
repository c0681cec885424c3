/*
 * Keeps a capped set of HTTP download tasks running and maps song URLs to file paths under fixed
 * folders on external storage. addTask either starts a task through doTask, which hands it to
 * TaskManager and records it in mRunningTasks (and also in mRunningTasksByUrl when the task
 * carries a song), or queues it in mWaitTasks. doNextTask later drops a finished task and starts
 * the oldest waiting one. Path lookups pass through getPathByUrl or getPathByUrlExternal into
 * getBasePathByUrl, which builds a name from the URL, keeps it inside the base folder and creates
 * parent folders. Two monitors guard the task state: mRunningTasks and the instance itself, and
 * every path that needs both takes them in that order.
 */
package com.obtalin.manager;

import android.os.Environment;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.obtalin.model.SongInfo;
import com.obtalin.task.HttpFileDownloadTask;
import com.task.TaskManager;
import com.utils.FileUtils;
import com.utils.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

public class DownloadMgr {

    private static final String MELODY_DIR = "melody";
    /**
     * Created lazily by getInstance, so the maxNums of the first caller fixes the cap for the life
     * of the process.
     */
    private static DownloadMgr mDwnMgr = null;
    private static final int DEFAULT_MAX_NUMS = 3;

    /**
     * FIFO of tasks waiting for a free slot; doNextTask polls the head, so the oldest queued task
     * starts first.
     */
    private LinkedList<HttpFileDownloadTask> mWaitTasks = new LinkedList<HttpFileDownloadTask>();
    /**
     * Running tasks keyed by task id. This array also serves as the lock object for the size
     * check, the queue and the removal of a finished task.
     */
    private SparseArray<HttpFileDownloadTask> mRunningTasks = new SparseArray<HttpFileDownloadTask>(3);
    /**
     * Holds only tasks that carry a song, so doTask can refuse a second song task for a URL that
     * is already running.
     */
    private HashMap<String, HttpFileDownloadTask> mRunningTasksByUrl = new HashMap<>(3);

    private int mMaxNum;

    private DownloadMgr(int maxNum) {
        mMaxNum = maxNum;
    }

    public static DownloadMgr getInstance(int maxNums) {
        // The class lock keeps two first callers from creating two instances; once one exists, the
        // argument is ignored.
        synchronized (DownloadMgr.class) {
            if (mDwnMgr == null) {
                mDwnMgr = new DownloadMgr(maxNums);
            }
        }
        return mDwnMgr;
    }

    public static DownloadMgr getInstance() {
        return getInstance(DEFAULT_MAX_NUMS);
    }

    public String getPlayMusicPath(String url) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return null;

        String fullName = getPathByUrl(url, "obtalin/.music/play", false);
        if (fullName == null) {
            fullName = getPathByUrl(url, "obtalin/.music/play", true);
            if (fullName == null)
                return null;
        }
        File playFile = new File(fullName);
        if (!playFile.exists())
            return null;
        return fullName;
    }

    /**
     * Uses the same two candidates as getPlayMusicPath but returns the path without checking that
     * the file exists, so callers can use it as a download target; parent folders are created on
     * the way.
     */
    public String getPlayMusicUrl2Path(String url) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return null;

        String fullName = getPathByUrl(url, "obtalin/.music/play", false);
        if (fullName == null) {
            fullName = getPathByUrl(url, "obtalin/.music/play", true);
        }

        return fullName;
    }

    /**
     * Returns the field itself rather than a copy, so the result reflects later adds and removes.
     */
    public SparseArray<HttpFileDownloadTask> getRunningTask() {
        return mRunningTasks;
    }

    /**
     * Reads mRunningTasks while holding its lock.
     */
    public boolean isUrlDownloading(String url) {
        synchronized (mRunningTasks) {
            int len = mRunningTasks.size();
            for (int i=0;i<len;i++) {
                HttpFileDownloadTask t = mRunningTasks.valueAt(i);
                if (t.getUrl().equals(url))
                    return true;

            }
        }
        return false;
    }

    /**
     * Reads without the lock and stops at the first running task whose URL belongs to the song; if
     * that task is cancelled it returns null without looking at later matches.
     */
    public HttpFileDownloadTask isSongInfoDownloading(SongInfo songInfo) {
        int len = mRunningTasks.size();
        for (int i=0;i<len;i++) {
            HttpFileDownloadTask t = mRunningTasks.valueAt(i);
            if (songInfo.isUrlInSong(t.getUrl())) {
                return t.isCancel() ? null : t;
            }
        }
        return null;
    }

    /**
     * Holding mRunningTasks makes the size check and the start or enqueue one step. Queued tasks
     * get STATE_WAIT and are started by doNextTask.
     */
    public void addTask(HttpFileDownloadTask task) {
        synchronized (mRunningTasks) {
            // Only running tasks count toward the cap, so a queued task never blocks another from
            // being queued.
            if (mRunningTasks.size() >= mMaxNum) {
                task.setState(HttpFileDownloadTask.STATE_WAIT);
                mWaitTasks.add(task);
            } else {
                doTask(task);
            }
        }
    }

    /**
     * Synchronized on the instance. addTask and doNextTask call it while holding mRunningTasks,
     * which is the same order removeTask uses. A null task or a duplicate song URL is dropped: it
     * is neither started nor queued and takes no slot.
     */
    public synchronized void doTask(HttpFileDownloadTask task) {
        if (task == null) {
            LogUtils.d("doTask", "task not run, is null");
            return;
        }

        if (task._songInfo != null) {
            if (mRunningTasksByUrl.containsKey(task.getUrl())) {
                LogUtils.d("doTask", "task not run, containsKey");
                return;
            }
            mRunningTasksByUrl.put(task.getUrl(), task);
        }
        TaskManager.getInstance().addTask(task);
        // Recorded under the task id, which is the key that doNextTask and removeTask use to find
        // it again.
        mRunningTasks.put(task.getId(), task);
    }

    /**
     * Takes mRunningTasks before the instance lock, matching the addTask to doTask path. It frees
     * the slot but does not start a waiting task; only doNextTask does that.
     */
    public void removeTask(HttpFileDownloadTask task) {
        synchronized (mRunningTasks) {
            synchronized (this) {
                if (task != null) {
                    mRunningTasks.remove(task.getId());
                    task.removeAllHandlers();
                    if (task._songInfo != null) {
                        mRunningTasksByUrl.remove(task.getUrl());
                    }
                }
            }
        }
    }

    /**
     * The lookup key is the task id used in doTask, so this finds a task only when songId equals
     * that id.
     */
    public HttpFileDownloadTask getRunningTask(int songId) {
        return mRunningTasks.get(songId);
    }

    /**
     * Frees the slot of the given task if it is still recorded, clears its URL entry and handlers,
     * then starts at most one waiting task. For example, with a cap of 3, three running and two
     * waiting, removing one leaves 2 < 3, so the oldest waiting task starts and the result is
     * three running and one waiting.
     */
    public void doNextTask(int id) {
        synchronized (mRunningTasks) {
            HttpFileDownloadTask mainTask = mRunningTasks.get(id);
            LogUtils.d("dsds","doNextTask id:"+id);
            if (mainTask != null) {
                LogUtils.d("dsds","remove:"+id+"task:" + (mainTask._songInfo != null ? mainTask._songInfo.name : null));
                mRunningTasks.remove(id);
                if (mainTask._songInfo != null) {
                    mRunningTasksByUrl.remove(mainTask.getUrl());
                }
                mainTask.removeAllHandlers();
            }
            //do next task
            if (mRunningTasks.size() < mMaxNum && mWaitTasks.size() > 0) {
                HttpFileDownloadTask task = mWaitTasks.poll();
                doTask(task);
            }
        }
    }

    /**
     * Probes in order: the inner-storage name built from the full path, the external-card path
     * (which itself falls back to the last-segment name), and then the inner-storage last-segment
     * name. The first existing file wins.
     */
    public boolean isChosenSongExist(String url) {
        String file = getChosenSongPath(url, false);
        boolean v = isChosenSongExistByPath(file);
        if(!v) {
            // try the external card
            file = getChosenSongPathExternal(url);
            v = isChosenSongExistByPath(file);
            if(!v) {
                // try the name taken from the last path segment
                file = getChosenSongPath(url, true);
                v = isChosenSongExistByPath(file);
                if (!v) {
                    file = getChosenSongPath(url, true);
                    v = isChosenSongExistByPath(file);
                }
            }
        }

        return v;
    }

    /**
     * A null path counts as "not present" so that each probe above can pass along a failed lookup
     * directly.
     */
    private boolean isChosenSongExistByPath(String filePath) {
        if(filePath!=null) {
            File file = new File(filePath);
            if(file.exists())
                return true;
        }
        return false;
    }

    /**
     * Returns the full-path name if that file exists. Otherwise it returns the last-segment name
     * without checking whether it exists. It returns null when there is no card folder or the URL
     * yields no name.
     */
    public String getChosenSongPathExternal(String url) {
        String fullName = getPathByUrlExternal(url, "obtalin/.music/chosen", false);
        if (fullName == null)
            return null;

        File filePath  = new File(fullName);
        if (!filePath .exists()) {
            fullName = getPathByUrlExternal(url, "obtalin/.music/chosen", true);
        }

        return fullName;
    }
    /**
     * The flag selects the last-segment naming (true) or the full-path naming (false) inside
     * getBasePathByUrl.
     */
    public String getChosenSongPathExternal(String url,boolean obtalin) {
        return getPathByUrlExternal(url, "obtalin/.music/chosen", obtalin);
    }
    public String getChosenSongPath(String url,boolean obtalin) {
        return getPathByUrl(url, "obtalin/.music/chosen", obtalin);
    }
    /**
     * Checks the inner full-path name, then the inner last-segment name, then falls back to
     * getChosenSongPathExternal, whose result is returned without an existence check here. An
     * empty or null first name ends the search at once.
     */
    public String getChosenSongPathExist(String url) {
        String fullName = getChosenSongPath(url, false);
        if (fullName == null || fullName.length() == 0)
            return null;

        File filePath  = new File(fullName);
        if (!filePath .exists())
            fullName = getChosenSongPath(url, true);
        else
            return fullName;

        if (fullName == null)
            return null;
        filePath  = new File(fullName);
        if (!filePath .exists())
            fullName = getChosenSongPathExternal(url);
        else
            return fullName;

        return fullName;
    }

    /**
     * Unlike the path helpers, this only reports the folder when it already exists and never
     * creates it.
     */
    public String getChosenSongDir() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return null;

        File sdDir = Environment.getExternalStorageDirectory();
        File dir = new File(sdDir, "obtalin/.music/chosen");
        if (dir.exists()) {
            return dir.toString();
        } else {
            return null;
        }
    }


    /**
     * The root comes from FileUtils; when it reports no removable card, the lookup yields null.
     */
    private String getPathByUrlExternal(String url, final String subPath, boolean isObtaLin) {
        String path = FileUtils.getExternalSDCardDir();
        if(path==null)
            return null;

        File sdDir = new File(path);

        return getBasePathByUrl(url, subPath, isObtaLin, sdDir);
    }


    private String getPathByUrl(String url, final String subPath, boolean isObtaLin) {
        // An empty URL or unmounted storage yields null before any folder is touched.
        if (url == null || url.length() == 0 || !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            return null;

        File sdDir = Environment.getExternalStorageDirectory();
        return getBasePathByUrl(url, subPath, isObtaLin, sdDir);
    }

    @Nullable
    private String getBasePathByUrl(String url, String subPath, boolean isObtaLin, File sdDir) {
        File dir = new File(sdDir,subPath);
        String file = null;
        if(isObtaLin)
            file = getFileNameByUrlBefore(url);
        else
            file = getFileNameByUrl(url);
        if (file == null)
            return null;
        // Both name helpers return a string that starts with "/", so plain concatenation supplies
        // the separator between the folder and the file name.
        String fullName = dir.getAbsolutePath() + file;
        File outFile = new File(fullName);
        try {
            String basePath = dir.getCanonicalPath();
            String targetPath = outFile.getCanonicalPath();
            // Rejects names whose ".." segments lead outside the folder. For example, "/../x"
            // resolves to a sibling of the folder and returns null. The added separator keeps a
            // sibling folder whose name merely starts with the folder's name from passing the
            // prefix test.
            if (!targetPath.startsWith(basePath + File.separator))
                return null;
        } catch (IOException e) {
            return null;
        }
        // Creates the parent folders even for pure lookups, so a later write to the returned path
        // can succeed; the result of mkdirs is not checked.
        File parent = outFile.getParentFile();
        if (!parent.exists()) {
            parent.mkdirs();
        }

        return fullName;
    }

    public String getFileNameByUrl(String fileUrl) {
        String file = null;
        if (fileUrl != null) {
            int len = fileUrl.indexOf("/", 7);
            if (len >= 0) {
                file = fileUrl.substring(len);
            }
        }
        return file;
    }

    // keeps only the last path segment of the url, starting with "/"
    public String getFileNameByUrlBefore(String fileUrl) {
        int index = fileUrl.lastIndexOf("/");
        return index < 0 ? null : fileUrl.substring(index);
    }

}
