/*
 * Checks a remote endpoint for a newer build of the app, offers it in a dialog, downloads the APK
 * through the system DownloadManager into the public Downloads folder, and opens the package
 * installer once the file's package name and signing certificates match the running app.
 * checkVersion must run first: it stores the Context that every later method uses, registers the
 * completion receiver, and fills mUpdateInfo from a worker thread. The worker posts
 * MSG_HAVE_NEW_VERSION to mHandler, which shows the dialog. The dialog buttons call downloadApk,
 * and the receiver passes each finished download ID to onDownloadComplete, which installs the
 * file.
 */
package com.obtalin;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.http.HttpJsonClient;
import com.http.HttpJsonResponse;
import com.obtalin.dialog.AlertUpdateDialog;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.UserActionTracker;
import com.obtalin.url.URLParam;
import com.obtalin.util.ExceptionLogUtil;
import com.obtalin.util.TipHelper;
import com.utils.FileUtils;
import com.utils.LogUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;

public class UpdateDownloader {
    public static final String TAG = "UpdateDownloader";
    /**
     * Holds the fields parsed from the version response. It is created only by the worker in
     * checkVersion; versionCode is not filled there.
     */
    public class UpdateInfo {
        public String apkUrl = "";
        public String title = "";
        public String desc = "";
        public String version = "";
        public String changeLog = "";
        public boolean isForce;
        public int versionCode = 0;
        public int minVersion = 0;
    }

    // 更新下载管理器
    private DownloadManager _downloadManager;
    /**
     * The ID returned by enqueue, matched against completion broadcasts to recognise this class's
     * own download. It stays 0 until the first successful enqueue.
     */
    private long _downloadID;
    /**
     * The full target file path, set by downloadApk or onDownloadComplete and read when
     * installing.
     */
    private String _apkPath;
    /**
     * Set only by checkVersion; every method that uses the package manager, system services or
     * startActivity needs it set first.
     */
    private Context _context;
    private ApkCompleteReceiver apkCompleteReceiver;
    /**
     * Stops a second version check from starting while one is running. The worker clears it at the
     * end of its run.
     */
    private boolean _working = false;
    public static final int MSG_HAVE_NEW_VERSION = 1000;
    protected AlertUpdateDialog _updateDialog;
    /**
     * Forwards each message to onHandleMessage so a subclass can override the handling.
     */
    protected Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            onHandleMessage(msg);
        }

    };
    private String mApkDescPath = "";
    /**
     * Written by the worker thread and read by the dialog and download methods. It is null until a
     * check succeeds, and reset to null when the response has an empty version.
     */
    private UpdateInfo mUpdateInfo;
    /**
     * Eagerly created singleton; the constructor is private, so inst() is the only instance.
     */
    private static UpdateDownloader g_inst = new UpdateDownloader();
    public static UpdateDownloader inst() {
        return g_inst;
    }

    private UpdateDownloader() {
    }
    public boolean showBySplash = false;

    /**
     * Only MSG_HAVE_NEW_VERSION with arg1 == 1 shows the dialog, and that is the only message the
     * worker sends.
     */
    protected void onHandleMessage(Message msg) {
        if (msg.what == MSG_HAVE_NEW_VERSION) {
            if (msg.arg1 == 1) {
                showNewVersionNotify();
            }
        }
    }

    /**
     * Compares version names case-insensitively. For example, an online "1.2.7" and an installed
     * "1.2.7" give false. With no check result yet it returns true.
     */
    public boolean isNewVersion() {
        if (mUpdateInfo != null) {
            String curVersion = getCurApkVersion();
            if (mUpdateInfo.version.equalsIgnoreCase(curVersion)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Compares the version name stored by Configure with the installed one, case-sensitively,
     * unlike isNewVersion.
     */
    public boolean isVersionUpdated() {
        String ver = Configure.ins().getAppVersionName();
        String curVersion = getCurApkVersion();
        return !ver.equals(curVersion);
    }

    // 检查更新
    public void checkVersion(Context context) {
        _context = context;

        // The receiver is registered once per Context. unregisterApkCompleteReceiver resets it to
        // null, so the next check registers it again.
        if (apkCompleteReceiver == null) {
            apkCompleteReceiver = new ApkCompleteReceiver();
            _context.registerReceiver(apkCompleteReceiver,
                    new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }

        if (!_working) {
            _working = true;

            // 启动线程去检查版本号
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // 当前的版本号
                        String curVersion = getCurApkVersion();

                        // 从网络器上获取最新版本号
                        URLParam urlParam = new URLParam();
                        // The command goes into the URL as a Base64-encoded param value.
                        urlParam.addParam("cmd", "plugin._versionInfo");
                        String paramStr = urlParam.outputBase64Encode(false,
                                true);
                        String url = "http://api.songapp.example/?param=" + paramStr;
                        LogUtils.d(TAG,
                                "check version,%s(%s),%s",
                                getCurApkVersion(),curVersion, url);

                        // 版本信息
                        HttpJsonClient httpJsonClient = new HttpJsonClient();
                        JSONObject data = httpJsonClient.rqJsonData(url);
                        HttpJsonResponse resp = new HttpJsonResponse(data);
                        if (resp.isSuccess()) {
                            mUpdateInfo = new UpdateInfo();
                            // 最新版本号
                            String newVer = data.optString("version");
                            // Trimmed before storing, so stray whitespace in the response does not
                            // change the parsed code below.
                            newVer = newVer.trim();
                            mUpdateInfo.version = newVer;
                            // 最小版本号
                            mUpdateInfo.minVersion = data.optInt("minVersion");
                            mUpdateInfo.title = data.optString("title");
                            mUpdateInfo.desc = data.optString("desc");
                            mUpdateInfo.apkUrl = data.optString("url");
                            mUpdateInfo.changeLog = data.optString("changeLog");
                            // With no force key, isForce keeps its default of false. Only the
                            // value 1 makes the update forced.
                            if (data.has("force")) {
                                mUpdateInfo.isForce = data.optInt("force") == 1;
                            }
                            LogUtils.d(TAG,
                                    "check version ret,ver:%s,min-ver:%d,title:%s,desc:%s,url:%s",
                                    mUpdateInfo.version, mUpdateInfo.minVersion,
                                    mUpdateInfo.title, mUpdateInfo.desc,
                                    mUpdateInfo.apkUrl);
                            // 检查版本号
                            if (newVer != null && newVer.length() > 0) {
                                // The version code is the number after the last dot of the name,
                                // so "2.3.45" gives 45 and "7" (no dot, so the index is -1 and
                                // substring(0) is used) gives 7. A non-numeric tail throws and is
                                // caught below, so no message is sent and mUpdateInfo stays set.
                                int newCode = Integer.valueOf(newVer
                                        .substring(newVer.lastIndexOf(".") + 1));
                                int cur = getCurApkVersionCode();// 当前的版本号
                                // Only a strictly higher code triggers the dialog. With an equal
                                // or lower code, mUpdateInfo is still kept for later calls.
                                if (cur < newCode) {
                                    mHandler.sendMessage(mHandler.obtainMessage(
                                            MSG_HAVE_NEW_VERSION,
                                            1, 0));
                                }
                            }else {
                                // An empty version clears the result, so tryDownlaodNewVersion and
                                // showNewVersionNotify do nothing.
                                mUpdateInfo = null;
                            }
                        } else {
                            LogUtils.d(TAG,
                                    "httpJsonClient.rqJsonData() not JSONObject");
                        }
                    } catch (Exception e) {
                        ExceptionLogUtil.logException(e);
                    }

                    // Placed after the try/catch, so the flag is cleared even when the request or
                    // parsing throws.
                    _working = false;
                }
            }).start();
        }
    }

    /**
     * Downloads only after a successful check whose version name differs from the installed one.
     */
    public void tryDownlaodNewVersion() {
        if (mUpdateInfo == null || !isNewVersion()) {
            return;
        }
        downloadApk(
                mUpdateInfo.apkUrl,
                mUpdateInfo.title,
                mUpdateInfo.desc);
    }

    public void unregisterApkCompleteReceiver() {
        if (_context != null && apkCompleteReceiver != null) {
            try {
                _context.unregisterReceiver(apkCompleteReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared even when unregisterReceiver throws, so a later checkVersion registers a
            // fresh receiver.
            apkCompleteReceiver = null;
        }
    }

    /**
     * A missing download ID extra yields -1 and is ignored. Valid IDs go through inst(), which is
     * the enclosing instance because only one exists.
     */
    class ApkCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            long completeDownloadId = intent.getLongExtra(
                    DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (completeDownloadId != -1)
                UpdateDownloader.inst().onDownloadComplete(completeDownloadId);
        }

    };

    /**
     * 下载apk文件
     *
     * @param url
     *            url 地址
     * @param title
     *            通知栏标题
     * @param desc
     *            通知栏描述
     */
    public void downloadApk(String url, String title, String desc) {
        Uri uri = Uri.parse(url);
        File sysCacheFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        if (!sysCacheFile.isDirectory() || !sysCacheFile.exists()) {
            sysCacheFile.mkdirs();
        }
        // The local file name is the text after the last '/', e.g. ".../app-2.3.apk" gives
        // "app-2.3.apk".
        String name = url.substring(url.lastIndexOf('/')+1);
        String path = sysCacheFile.getPath();
        // Adds a trailing separator only when the directory path lacks one, so the join never
        // doubles it.
        if (path.charAt(path.length()-1) != File.separatorChar) {
            path += File.separatorChar;
        }
        _apkPath = path+name;
        LogUtils.d(TAG, "startDownload,%s,save to:%s,uri:%s", url, _apkPath, uri.toString());

        File apkFile = new File(_apkPath);
        // A file already at that path is installed at once, without downloading. installApk
        // deletes it if its signature does not match, so the next call downloads again.
        if (apkFile.exists()) {
            installApk(_apkPath);
        } else {
            _downloadManager = (DownloadManager) _context.getSystemService(Context.DOWNLOAD_SERVICE);
            // 下载可用
            if (_downloadManager != null) {
                String apkUrl = url;
                // The installer later opens _apkPath, so this destination name has to name the
                // same file as name above.
                String fileName = FileUtils.getFileNameByUrl(url);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
                //在手机sd卡存放目录
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                // The notification title is the app name; the title argument is not used here.
                request.setTitle(_context.getString(R.string.app_name));
                request.setDescription(desc);
                // 下载中及完成后显示通知
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // 允许移动网络和wifi
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                                | DownloadManager.Request.NETWORK_WIFI);
                // The APK MIME type lets the system notification open the finished file as a
                // package.
                request.setMimeType("application/vnd.android.package-archive");

                // Without storage write permission, enqueue throws SecurityException. A toast is
                // shown and _downloadID keeps its old value.
                try {
                    _downloadID = _downloadManager.enqueue(request);
                } catch (SecurityException e) {
                    TipHelper.showLong(R.string.sure_has_write_sdcrd_permission);
                }
            }
        }
    }

    /**
     * A matching ID installs the path stored by downloadApk. For any other ID, the expected path
     * is rebuilt from mUpdateInfo.apkUrl the same way, and installation runs only if that file
     * exists.
     */
    public void onDownloadComplete(long downloadId) {
        if (downloadId == _downloadID) {
            installApk(_apkPath);
        } else if(mUpdateInfo != null) {
            File sysCacheFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!sysCacheFile.isDirectory() || !sysCacheFile.exists()) {
                sysCacheFile.mkdirs();
            }
            String url = mUpdateInfo.apkUrl;
            String name = url.substring(url.lastIndexOf('/')+1);
            String path = sysCacheFile.getPath();
            if (path.charAt(path.length()-1) != File.separatorChar) {
                path += File.separatorChar;
            }
            _apkPath = path+name;

            File apkFile = new File(_apkPath);
            if (apkFile.exists()) {
                installApk(_apkPath);
            }
        }
    }

    /**
     * A file failing the signature check is deleted and never opened. FLAG_ACTIVITY_NEW_TASK is
     * required because _context need not be an Activity.
     */
    protected void installApk(String path) {
        if (!hasSameSignatureAsCurrentApp(path)) {
            LogUtils.d(TAG, "installApk,signature mismatch:%s", path);
            new File(path).delete();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)),
                "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _context.startActivity(intent);
    }

    /**
     * True only when both package infos and signature arrays exist, the archive has at least one
     * signature, its package name equals this app's, and both signature sets are equal (order
     * ignored). Any exception gives false.
     */
    private boolean hasSameSignatureAsCurrentApp(String path) {
        try {
            PackageManager pm = _context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
            PackageInfo current = pm.getPackageInfo(_context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || current == null
                    || archive.signatures == null || current.signatures == null
                    || archive.signatures.length == 0) {
                return false;
            }
            if (!_context.getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(current.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns 0 when the lookup throws, so any positive online code counts as newer.
     */
    public int getCurApkVersionCode() {
        int curVersion = 0;
        try {
            // 当前应用的版本号
            PackageInfo info = _context.getPackageManager().getPackageInfo(
                    _context.getPackageName(), 0);
            curVersion = info.versionCode;
        } catch (Exception ignored) {
        }
        return curVersion;
    }

    /**
     * 获取当前应用的版本号
     */
    public String getCurApkVersion() {
        // Starts as the empty string so a failed lookup still returns a trimmed, non-null value.
        String curVersion = "";
        try {
            // 当前应用的版本名称
            PackageInfo info = _context.getPackageManager().getPackageInfo(
                    _context.getPackageName(), 0);
            curVersion = info.versionName;
        } catch (Exception ignored) {
        }
        curVersion = curVersion.trim();
        return curVersion;
    }

    /**
     * 获取网络上的应用版本
     */
    public String getOnlineApkVersion() {
        // "unknow" is returned when no check result is held.
        return mUpdateInfo != null ? mUpdateInfo.version : "unknow";
    }

    /**
     * Shows at most one dialog: a second call while _updateDialog is set does nothing. A forced
     * update keeps the dialog open with its confirm button disabled during the download, and a
     * normal one is dismissed first.
     */
    public void showNewVersionNotify() {
        if (mUpdateInfo == null) {
            return;
        }
        if (_updateDialog == null) {
            _updateDialog = new AlertUpdateDialog();
            _updateDialog.setVersion(mUpdateInfo.version, mUpdateInfo.changeLog);
            _updateDialog.setPositiveClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mUpdateInfo.isForce) {
                        if (_updateDialog != null) {
                            _updateDialog.dismissAllowingStateLoss();
                            _updateDialog = null;
                        }
                    }else {
                        _updateDialog.setConfirmButtonEnabled(false);
                        _updateDialog.setConfirmButtonText(R.string.updating);
                    }
                    UpdateDownloader.inst().downloadApk(mUpdateInfo.apkUrl, mUpdateInfo.title, mUpdateInfo.desc);
                }
            });
            _updateDialog.setNegativeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_updateDialog != null) {
                        _updateDialog.dismissAllowingStateLoss();
                        _updateDialog = null;
                    }
                    // Records the user declining the update, tagged with this class's TAG.
                    UserActionTracker.sendAction("\u653e\u68c4\u66f4\u65b0", UpdateDownloader.TAG);
                }
            });
            try {
                // Shown on the current activity's fragment manager. Any failure, such as no
                // current activity, clears _updateDialog so a later call can try again.
                _updateDialog.show(ActivityManager.getInstance().currentBaseActivity().getSupportFragmentManager(), "update");
                // Runs after show, so the cancel button is disabled only for a forced update once
                // the dialog exists.
                _updateDialog.setCancelButtonEnabled(!mUpdateInfo.isForce);
            } catch (Exception e) {
                e.printStackTrace();
                _updateDialog = null;
            }
        }
    }
}
