/*
 * Persists JSON responses as files in the app's cache directory and reads them back. Callers first
 * call createInstance with any Context; until then getInstance returns null. Three commands map to
 * fixed file names and have dedicated cache and load pairs, other commands get a name from
 * getFileName, and daily entries live in a subdirectory with one file per date string. Every write
 * replaces the whole file, and every read goes through readToJson, which yields null when the file
 * is missing, empty or not valid JSON; I/O errors are printed rather than thrown.
 */
package com.obtalin.manager;

import android.content.Context;
import android.support.annotation.NonNull;

import com.base64.Base64;
import com.obtalin.AppData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 缓存管理
 */

public class CacheManager {

    /**
     * Computed once when the class loads and shared by getFileName and the dedicated recommend
     * accessors, so both paths hit the same file.
     */
    private static final String RECOMM_FILE_NAME = Base64.encode("recomm_cache"); // 推荐歌曲缓存文件名称

    private static final String NEW_FILE_NAME = Base64.encode("new_cache"); // 最新歌曲缓存文件名称

    private static final String MELODY_FILE_NAME = Base64.encode("melody_cache"); // 旋律缓存文件名称

    private static final String DAILY_DIR_NAME = "daily"; // 日报文件存放路径

    private Context mAppContext; // 应用上下文

    private File mCacheFile; // 缓存目录

    public static final int CACHE_VERSION = 1; // 缓存版本

    private static CacheManager mInstance; // 单例模式

    /**
     * 私有化构造函数
     *
     * @param cxt 上下文对象
     */
    private CacheManager(Context cxt) {
        // Keeps the application context rather than the one passed in, so the singleton holds no
        // reference to an Activity.
        mAppContext = cxt.getApplicationContext();
        mCacheFile = mAppContext.getCacheDir();
    }

    /**
     * 创建单例
     *
     * @param cxt 上下文对象
     */
    public static void createInstance(Context cxt) {
        // Replaces any existing instance on each call; the new one points at the same cache
        // directory.
        mInstance = new CacheManager(cxt);
    }

    /**
     * 获得单例
     *
     * @return 单例
     */
    public static CacheManager getInstance() {
        return mInstance;
    }

    /**
     * 缓存接口返回json
     *
     * @param cmd   json的命令字
     * @param value 键所对应要缓存json
     * @param distinguishUid 标志是否区分用户
     */
    public void cacheJson(String cmd, JSONObject value, boolean distinguishUid) {
        if (value == null) {
            return;
        }
        // Reading back with loadJsonFromCache must pass the same cmd and distinguishUid, otherwise
        // a different file name is derived.
        File file = getFileWithCmd(cmd, distinguishUid);
        writeString(value.toString(), file);
    }

    /**
     * 通过命令字获得本地File对象
     *
     * @param cmd 命令字
     * @param distinguishUid 标志是否区分用户
     * @return File对象
     */
    @NonNull
    private File getFileWithCmd(String cmd, boolean distinguishUid) {
        String fileName = getFileName(cmd, distinguishUid);
        return new File(mCacheFile, fileName);
    }

    /**
     * 通过命令字读取缓存json
     *
     * @param cmd 命令字
     * @param distinguishUid 标志是否区分用户
     * @return json对象
     */
    public JSONObject loadJsonFromCache(String cmd, boolean distinguishUid) {
        File file = getFileWithCmd(cmd, distinguishUid);
        return readToJson(file);
    }

    private String getFileName(String cmd, boolean distinguishUid) {
        String fileName;
        // These three commands use their fixed files whatever distinguishUid says, so cacheJson
        // with them writes the same files as cacheRecomJson, cacheNewJson and cacheMelodyJson.
        if ("song._recommend".equals(cmd)) {
            fileName = RECOMM_FILE_NAME;
        } else if ("song._newSong".equals(cmd)) {
            fileName = NEW_FILE_NAME;
        } else if ("melody._hotRecommend".equals(cmd)) {
            fileName = MELODY_FILE_NAME;
        } else {
            if (distinguishUid) {
                StringBuffer sb = new StringBuffer();
                // Prefixes the current user's uid, e.g. uid 42 and cmd user._info give
                // 42_user._info before encoding, so each user gets a separate file for the same
                // command.
                sb.append(AppData.getInstance().tokenInfo.uid)
                        .append("_")
                        .append(cmd);
                fileName = Base64.encode(sb.toString());
            } else {
                fileName = Base64.encode(cmd);
            }
        }
        return fileName;
    }

    /**
     * 缓存旋律
     *
     * @param json 旋律所对应要缓存json
     */
    public void cacheMelodyJson(JSONObject json) {
        // json must be non-null, since toString() is called on it directly.
        File file = getMelodyFile();
        writeString(json.toString(), file);
    }

    /**
     * 读取旋律缓存
     *
     * @return json对象
     */
    public JSONObject loadMelodyJson() {
        File file = getMelodyFile();
        return readToJson(file);
    }

    /**
     * 缓存推荐
     *
     * @param json 推荐所对应要缓存json
     */
    public void cacheRecomJson(JSONObject json) {
        File file = getRecommFile();
        writeString(json.toString(), file);
    }

    /**
     * 缓存最新
     *
     * @param json 最新所对应要缓存json
     */
    public void cacheNewJson(JSONObject json) {
        File file = getNewFile();
        writeString(json.toString(), file);
    }

    /**
     * 读取推荐缓存
     *
     * @return json对象
     */
    public JSONObject loadReommJson() {
        File file = getRecommFile();
        return readToJson(file);
    }


    /**
     * 读取最新缓存
     *
     * @return json对象
     */
    public JSONObject loadNewJson() {
        File file = getNewFile();
        return readToJson(file);
    }

    /**
     * 删除日报缓存
     */
    public void deleteDailyJson(String date) {
        // The date string is used verbatim as the file name inside the daily directory.
        File file = new File(getDailyDir(), date);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 读取日报缓存
     */
    public JSONObject loadDailyJson(String date) {
        File file = new File(getDailyDir(), date);
        return readToJson(file);
    }

    /**
     * 缓存日报
     */
    public void cacheDailyJson(String date, JSONObject jsonObject) {
        File file = new File(getDailyDir(), date);
        writeString(jsonObject.toString(), file);
    }

    /**
     * 获得日报文件夹路径
     */
    public File getDailyDir() {
        // Creates the directory on demand, so loadDailyJson and deleteDailyJson also create it as
        // a side effect.
        File dailyDir = new File(mCacheFile, DAILY_DIR_NAME);
        if (!dailyDir.exists()) {
            dailyDir.mkdirs();
        }
        return dailyDir;
    }

    /**
     * 获得推荐缓存文件
     */
    private File getRecommFile() {
        return new File(mCacheFile, RECOMM_FILE_NAME);
    }

    /**
     * 获得最新缓存文件
     */
    private File getNewFile() {
        return new File(mCacheFile, NEW_FILE_NAME);
    }

    /**
     * 获得旋律缓存文件
     */
    private File getMelodyFile() {
        return new File(mCacheFile, MELODY_FILE_NAME);
    }

    /**
     * 读取缓存并转换为json对象
     */
    private JSONObject readToJson(File file) {
        String jsonString = readToString(file);
        // An empty string, from an empty file or a read that failed before the first line, is
        // treated like a missing file.
        if (jsonString != null && jsonString.length() > 0) {
            try {
                // A parse failure is swallowed and falls through to return null.
                return new JSONObject(jsonString);
            } catch (JSONException e) {
            }
        }
        return null;
    }

    /**
     * 读取缓存文件
     */
    private String readToString(File file) {
        if (!file.exists()) {
            return null;
        }
        FileReader reader = null;
        StringBuffer sb = new StringBuffer();
        BufferedReader bReader = null;
        try {
            reader = new FileReader(file);
            bReader = new BufferedReader(reader);
            String line = null;
            // readLine drops line terminators and lines are appended with nothing between them, so
            // the content is rejoined into a single string.
            while ((line = bReader.readLine()) != null) {
                sb.append(line);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * 写文件
     */
    private void writeString(String json, File file) {
        FileWriter writer = null;
        BufferedWriter bWriter = null;
        try {
            // FileWriter opens without append, so an existing cache file is truncated and fully
            // replaced.
            writer = new FileWriter(file);
            bWriter = new BufferedWriter(writer);
            bWriter.write(json);
            bWriter.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bWriter != null) {
                try {
                    bWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
