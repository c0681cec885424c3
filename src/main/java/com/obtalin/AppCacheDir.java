/*
 * Builds the app's storage paths and creates their folders. initAppHome fixes a home root once: an
 * "obtalin/" folder on the SD card when one is present, or the app files directory otherwise. Most
 * getters append a sub folder to that static root, create it and return it with a trailing slash.
 * They therefore need initAppHome to run first, or their paths begin with "null". Contact and user
 * cache files are named by Base64 of a prefix plus the uid, and parsePage reverses the contact
 * name to recover the page number. External-card folders and the hidden device-id folder are built
 * from other roots.
 */
package com.obtalin;

import android.content.Context;

import com.base64.Base64;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.obtalin.util.Util;
import com.utils.FileUtils;
import com.utils.LogUtils;
import com.utils.Utils;

import java.io.File;

public class AppCacheDir {
    public static final String HOME = "obtalin";
    public static final String PIC_CACHE_HOME = "pic";
    public static final String AVATAR_CACHE_HOME = ".avatar";
    public static final String USER_CACHE_HOME = ".user";
    public static final String CONTACT_CACHE_HOME = ".contact";
    public static final String LOCAL_CACHE_HOME = "local";
    public static final String INFO_CACHE_HOME = ".info";
    public static final String INFO_CACHE_MEDIA = ".media";
    public static final String IMAGE_CACHE_HOME  = "obtalin/cache";
    public static final String LYRIC_CUT_CACHE_HOME = "lyric_cut";
    public static final String RECORD_CACHE_HOME = "record";
    public static final String LOG_FILE = "log.txt";
    public static final String LYRIC_CHORUS_CACHE_HOME = "lyric_chorus";

    public static final String CONTACT_CACHE_HEADER = "contact_";
    public static final String USER_CACHE_HEADER = "user_";

    /**
     * Set once by initAppHome; later calls return it unchanged.
     */
    static String _homePath;

    public static String initAppHome(Context context) {
        String sdPath = "";

        if(_homePath == null) {

            if (FileUtils.hasSDCard()) {
                // getSDCardDir is joined without a separator, so its result is expected to end in
                // "/"; "/sdcard/" would give "/sdcard/obtalin/".
                sdPath = FileUtils.getSDCardDir() + HOME + "/";
                File sdDir = new File(sdPath);

                if (!sdDir.exists()) {
                    // mkdir creates only this last level.
                    sdDir.mkdir();
                }
            } else {
                // Used as FileUtils returns it; the getters append names to it directly.
                sdPath = FileUtils.getAppFilesDir(context);
            }

            _homePath = sdPath;
        } else {
            sdPath = _homePath;
        }

        LogUtils.d(HOME, "initAppHome:" + sdPath);

        return sdPath;
    }

    public static String getAppHome() {
        return _homePath;
    }

    public static String getAppTemp() {
        String tmp = _homePath + "temp/";
        FileUtils.makeDir(tmp);
        return tmp;
    }

    public static String getAppDump(String sub_dir) {
        String tmp = _homePath + "dump/";
        // Creates "dump/" first and then the optional sub folder, one level per call.
        FileUtils.makeDir(tmp);

        if(sub_dir != null && sub_dir.length() > 0) {
            tmp += sub_dir + "/";
        }

        FileUtils.makeDir(tmp);
        return tmp;

    }

    public static String getAppUserDir(int uid) {
        // The folder is named by md5hash of the uid's decimal text, for example the hash of "42"
        // for uid 42; it is created before the slash is added.
        String dir = _homePath + Utils.md5hash(String.valueOf(uid));
        FileUtils.makeDir(dir);
        return dir + "/";
    }

    /**
     * Returns "" when no external card is found, so callers must check it. The folder is "ObtaLin",
     * not the lower-case HOME.
     */
    public static String getExtSdCardAppHome() {
        String sdcard = FileUtils.getExternalSDCardDir();
        if(Util.isEmptyStr(sdcard)) {
            return "";
        }

        sdcard += "ObtaLin";
        FileUtils.makeDir(sdcard);
        return sdcard + "/";
    }

    /**
     * Returns "" when there is no external card, otherwise "ObtaLin/" plus the uid hash and a
     * slash.
     */
    public static String getAppUserExtSdCardDir(int uid) {
        String dir;
        String _extHome = getExtSdCardAppHome();
        if(Util.isEmptyStr(_extHome)) {
            dir = "";
        } else {
            dir  =_extHome + Utils.md5hash(String.valueOf(uid));
            FileUtils.makeDir(dir);
            dir = dir + "/";
        }
        return dir;
    }


    public static String getImageCacheDir(Context context) {
        // Uses the image library's own cache-directory lookup instead of the home root, so it does
        // not depend on initAppHome.
        File cacheDir = StorageUtils.getOwnCacheDirectory(context, IMAGE_CACHE_HOME);
        return cacheDir.getPath();
    }

    public static String getAvatarCacheDir() {
        String path = _homePath+ AVATAR_CACHE_HOME + "/";

        FileUtils.makeDir(path);

        return path;
    }

    public static String getUserCacheDir() {
        String path = _homePath + USER_CACHE_HOME + "/";

        FileUtils.makeDir(path);

        return path;
    }

    public static String getInfoCacheDir() {
        String path = _homePath + INFO_CACHE_HOME + "/";

        FileUtils.makeDir(path);

        return path;
    }

    public static String getMediaCacheDir() {
        String path = _homePath + INFO_CACHE_MEDIA + "/";

        FileUtils.makeDir(path);

        return path;
    }

    /**
     * A null or empty filename returns only the folder path.
     */
    public static String getMediaCacheDir(String filename) {
        String path = getMediaCacheDir();

        if(!Util.isEmptyStr(filename)) path += filename;

        return path;
    }

    public static String getLyricChorusCacheDir() {
        return createCacheDir(LYRIC_CHORUS_CACHE_HOME);
    }

    public static String getLyricCutCacheDir() {
        return createCacheDir(LYRIC_CUT_CACHE_HOME);
    }

    /**
     * Shared form of the folder getters: the home root plus the name and a slash, with the folder
     * created first.
     */
    public static String createCacheDir(String name) {
        String path = _homePath + name  + "/";
        FileUtils.makeDir(path);

        return path;
    }

    /**
     * Returns "" when there is no external card; otherwise it builds "ObtaLin/.media/", creating
     * each level in turn.
     */
    public static String getExtSdCardMediaCacheDir() {
        String sdcard = FileUtils.getExternalSDCardDir();
        if(Util.isEmptyStr(sdcard)) {
            return "";
        }

        sdcard += "ObtaLin";
        FileUtils.makeDir(sdcard);

        sdcard += "/" + INFO_CACHE_MEDIA;
        FileUtils.makeDir(sdcard);

        return sdcard + "/";
    }

    public static String getLocalCacheDir() {
        String path = _homePath + LOCAL_CACHE_HOME + "/";
        FileUtils.makeDir(path);
        return path;
    }

    public static String getLocalCacheDir(String filename) {
        String path = getLocalCacheDir();
        if(!Util.isEmptyStr(filename)) path += filename;

        return path;
    }

    public static String getRecordCacheDir() {
        String path = _homePath + RECORD_CACHE_HOME + "/";
        FileUtils.makeDir(path);
        return path;
    }

    public static String getRecordCacheDir(String filename) {
        String path = getRecordCacheDir();
        if(!Util.isEmptyStr(filename)) path += filename;

        return path;
    }

    public static String getPicCacheDir() {
        String path = _homePath + PIC_CACHE_HOME + "/";
        FileUtils.makeDir(path);
        return path;
    }

    public static String getContactCacheDir() {
        String path;
        StringBuffer sb = new StringBuffer(_homePath);
        // Reads the logged-in uid from AppData's token info; makeDirs creates ".contact" and the
        // uid folder together.
        sb.append(CONTACT_CACHE_HOME).append('/').append(AppData.getInstance().tokenInfo.uid).append('/');
        path = sb.toString();

        FileUtils.makeDirs(path);

        return path;
    }

    /**
     * The parameter is a page number: uid 7 with page 2 gives the Base64 of "contact_7_2" inside
     * ".contact/7/".
     */
    public static String getContactPathFromUid(int page) {
        String path;
        String dirPath = getContactCacheDir();

        StringBuffer sb = new StringBuffer();
        sb.append(CONTACT_CACHE_HEADER).append(AppData.getInstance().tokenInfo.uid).append('_').append(page);
        String file = sb.toString();

        file = Base64.encode(file);

        StringBuffer sb1 = new StringBuffer(dirPath);
        sb1.append(file);
        path = sb1.toString();
        return path;
    }

    /**
     * Reverses getContactPathFromUid. It returns -1 when the path lies outside the current user's
     * contact folder, when the name does not decode, when the prefix names another uid, or when
     * the rest is not an integer.
     */
    public static int parsePage(String path) {
        String dirPath = getContactCacheDir();
        if(!path.startsWith(dirPath)) return -1;

        int page = -1;

        String filename = path.substring(dirPath.length());
        String s = Base64.decode(filename);

        if(s == null) return -1;

        String ff = CONTACT_CACHE_HEADER + AppData.getInstance().tokenInfo.uid + '_';

        if(s.startsWith(ff)) {
            s = s.substring(ff.length());
            try {
                page = Integer.valueOf(s);
            } catch(Exception ex) {}
        }

        return page;
    }

    public static String getLogFilePath() {
        return _homePath +LOG_FILE;
    }

    public static String[] getUnUseDirs() {
        String[] oldDirs = {_homePath +"avCache", _homePath +".media", _homePath +"media"};
        return oldDirs;
    }

    public static String getMyLocalAvatarPath(int uid) {
        // For example, uid 5 gives ".avatar/5_myavatar.png" under the home root.
        return getAvatarCacheDir() + uid +"_myavatar.png";
    }

    public static String getPathFromUid(String uid) {
        String dirPath = getUserCacheDir();

        // The file name is the Base64 of "user_" plus the uid, for example of "user_12", inside
        // ".user/".
        String file = USER_CACHE_HEADER + uid;
        file = Base64.encode(file);

        StringBuffer sb = new StringBuffer(dirPath);
        sb.append(file);

        return sb.toString();
    }

    private static String g_hideDir = "";
    /**
     * Caches a ".keepsafe/" folder at the SD card root and appends filename to it, with null
     * giving the bare folder. Without an SD card the cache stays empty and that empty value is
     * returned without the filename.
     */
    public static String getHideDirOnSDCard(String filename) {
        if(!Util.isEmptyStr(g_hideDir)) {
            return g_hideDir + (filename == null ? "" : filename);
        }

        if(FileUtils.hasSDCard()) {
            g_hideDir = FileUtils.getSDCardDir() + ".keepsafe";
            FileUtils.makeDir(g_hideDir);
            g_hideDir += "/";
            return g_hideDir + (filename == null ? "" : filename);
        }

        return g_hideDir;
    }
}
