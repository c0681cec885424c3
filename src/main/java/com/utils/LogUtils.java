/*
 * Static logging facade over android.util.Log. initConfig must run first to set the enabled
 * levels. Every e/w/i/v/d overload funnels into log, which throws if unconfigured, drops levels
 * not enabled, and writes at the matching Log priority. When NotificationCenter.mSendLogToServer
 * is set, log also forwards lines whose tag is listed in NotificationCenter.tags as chat messages.
 * Separate helpers attach a LogFile, set a crash flag and append an exception's stack trace to the
 * app's log file.
 */
package com.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obtalin.AppCacheDir;
import com.obtalin.im.model.ChatInfo;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.manager.NotificationCenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogUtils {

    //等级
    public static final int ERROR        = 6;
    /**
     * The level values equal the android.util.Log priorities (ERROR 6 down to VERBOSE 2).
     */
    public static final int WARN        = 5;
    public static final int INFO        = 4;
    public static final int DEBUG        = 3;
    public static final int VERBOSE        = 2;

    /** 日志输出时的TAG */
    private static String TAG  = LogUtils.class.getName();
    /**
     * Enabled levels, rebuilt by initConfig; while null or empty every log call throws from
     * checkConfigIsInit.
     */
    private static List<Integer> mShowLogs;
    static boolean _initCrashlytics;
    /**
     * Current file sink, assigned by attachLogFile only after a successful open; canLogToFile just
     * tests it for null.
     */
    static LogFile _LogFile;
    private static Context context;

    /**
     * All five levels, used when initConfig is never given any level arguments.
     */
    private static final int[] DEFAULT_LOGS =
            {
                    ERROR,WARN,DEBUG,VERBOSE,INFO
            };
    /**
     * Keeps the last levels passed in, so a later initConfig call with no levels reuses them
     * rather than going back to DEFAULT_LOGS.
     */
    private static int[] args = DEFAULT_LOGS;
    private static Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Stores the context and rebuilds mShowLogs from logs, or from the previously stored args when
     * logs is null or empty. Example: initConfig(ctx, ERROR, WARN) enables only e and w, and a
     * later initConfig(ctx) keeps exactly those two.
     */
    public static void initConfig(Context c,int... logs){
        context = c;
        if (null != logs && logs.length > 0) {
            args = logs;
        }
        if (null == mShowLogs) {
            mShowLogs = new ArrayList<Integer>();
        } else {
            // Clearing the existing list in place stops repeated calls from accumulating duplicate
            // levels.
            mShowLogs.clear();
        }
        for (int i = 0, length = args.length; i < length; i++) {
            mShowLogs.add(args[i]);
        }
    }

    private LogUtils() {
    }

    /**
     * Makes any log call before initConfig fail loudly with a RuntimeException instead of silently
     * printing nothing.
     */
    private static void checkConfigIsInit() {
        if (null == mShowLogs || mShowLogs.size() <= 0) {
            throw new RuntimeException("You must be call LogUtils,initConfig");
        }
    }

    public static void e(String msg) {
        log(ERROR, TAG, msg, null);
    }

    /**
     * The text is exception.getMessage(), and the exception itself is passed on so Log also prints
     * its stack trace.
     */
    public static void e(Exception exception) {
        log(ERROR, TAG, exception.getMessage(), exception);
    }

    /**
     * The format overloads run String.format before log checks the level, so a disabled level
     * still pays for formatting and a bad format string still throws.
     */
    public static void e(String msg, Object... args) {
        log(ERROR, TAG, String.format(msg, args), null);
    }

    /**
     * For a call with exactly two strings Java prefers this fixed-arity overload over e(String,
     * Object...), so the first string becomes the tag, not a format.
     */
    public static void e(String tag, String msg) {
        log(ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Exception exception) {
        log(ERROR, tag, msg, exception);
    }

    public static void e(String tag, String msg, Object... args) {
        log(ERROR, tag, String.format(msg, args), null);
    }

    public static void w(String msg) {
        log(WARN, TAG, msg, null);
    }

    public static void w(String msg, Object... args) {
        log(WARN, TAG, String.format(msg, args), null);
    }

    public static void w(String tag, String msg) {
        log(WARN, tag, msg, null);
    }

    public static void w(String tag, String msg, Object... args) {
        log(WARN, tag, String.format(msg, args), null);
    }

    public static void i(String msg) {
        log(INFO, TAG, msg, null);
    }

    public static void i(String msg, Object... args) {
        log(INFO, TAG, String.format(msg, args), null);
    }

    public static void i(String tag, String msg) {
        log(INFO, tag, msg, null);
    }

    public static void i(String tag, String msg, Object... args) {
        log(INFO, tag, String.format(msg, args), null);
    }

    public static void v(String msg) {
        log(VERBOSE, TAG, msg, null);
    }

    public static void v(String msg, Object... args) {
        log(VERBOSE, TAG, String.format(msg, args), null);
    }

    public static void v(String tag, String msg) {
        log(VERBOSE, tag, msg, null);
    }

    public static void v(String tag, String msg, Object... args) {
        log(VERBOSE, tag, String.format(msg, args), null);
    }

    public static void d(String msg) {
        log(DEBUG, TAG, msg, null);
    }

    public static void d(String msg, Object... args) {
        log(DEBUG, TAG, String.format(msg, args), null);
    }

    public static void d(String tag, String msg) {
        log(DEBUG, tag, msg, null);
    }

    public static void d(String tag, String msg, Object... args) {
        log(DEBUG, tag, String.format(msg, args), null);
    }

    /**
     * Goes straight to standard output, skipping both the configuration check and the level
     * filter.
     */
    public static void println(String msg) {
            System.out.println(msg);
    }

    public static void println(int value) {
            System.out.println(value);
    }

    /**
     * Delegates to Log.isLoggable and does not consult the levels set through initConfig.
     */
    public static boolean isLoggable(String tag, int level) {
            return Log.isLoggable(tag, level);
    }

    private static void log(int logType, String tag, String msg, Exception exception) {
        checkConfigIsInit();
        // A level missing from mShowLogs returns here with no output and no server forwarding.
        if (mShowLogs.contains(logType)) {
            switch (logType) {
                case ERROR:
                    if (null == exception) {
                        Log.e(tag, msg);
                    } else {
                        Log.e(tag, msg, exception);
                    }
                    break;
                case WARN:
                    if (null == exception) {
                        Log.w(tag, msg);
                    } else {
                        Log.w(tag, msg, exception);
                    }
                    break;
                case INFO:
                    if (null == exception) {
                        Log.i(tag, msg);
                    } else {
                        Log.i(tag, msg, exception);
                    }
                    break;
                case DEBUG:
                    if (null == exception) {
                        Log.d(tag, msg);
                    } else {
                        Log.d(tag, msg, exception);
                    }
                    break;
                case VERBOSE:
                    if (null == exception) {
                        Log.v(tag, msg);
                    } else {
                        Log.v(tag, msg, exception);
                    }
                    break;
            }

            // Forwarding happens after the local write, and only while the global flag is set;
            // sendMessageToServer filters further by tag.
            if(NotificationCenter.mSendLogToServer){
                sendMessageToServer(tag, msg);
            }
        }
    }

    /**
     * Closes any attached file first, then keeps the new one only if open succeeds, so a failed
     * open leaves no file attached.
     */
    public static void attachLogFile(String filepath) {
        deatchLogFile();
        LogFile log = new LogFile();
        if (log.open(filepath))
            _LogFile = log;

    }

    public static void deatchLogFile() {
        if (_LogFile != null) {
            _LogFile.close();
            _LogFile = null;
        }
    }

    public static boolean canLogToFile() {
        return _LogFile != null;
    }

    public static void initFateCrashlytics() {
        _initCrashlytics = true;
    }

    /**
     * Appends a timestamp line and the stack trace of e to the file at
     * AppCacheDir.getLogFilePath(), creating the file when absent. Any failure is printed and
     * swallowed, so callers never see an exception from here.
     */
    public static void writeStackTraceToLogFile(Exception e){
        File path = new File(AppCacheDir.getLogFilePath());
        FileOutputStream out = null;
        PrintWriter pw = null;
        try {
            if(!path.exists()) {
                path.createNewFile();
            }
            // Opened in append mode so earlier traces in the file are kept.
            out = new FileOutputStream(path,true);
            pw = new PrintWriter(out);
            pw.write(new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss] :").format(new Date()));
            pw.write("\n");
            e.printStackTrace(pw);
            pw.write("\n");
            // Flushing the writer before the finally block closes the stream ensures the buffered
            // text reaches the file.
            pw.flush();
            out.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally{
            if(out != null){
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if(pw != null){
                pw.close();
            }
        }
    }

    /**
     * Forwards only when tag exactly equals one entry of the comma-separated
     * NotificationCenter.tags. Entries are not trimmed: with tags "net, db" the entries are "net"
     * and " db", so a line tagged "db" is not sent.
     */
    private static void  sendMessageToServer(String tag, final String message){
        if(null == NotificationCenter.tags)
            return;
        String[] mTempTags = null;
        mTempTags = NotificationCenter.tags.split(",");

        if(null == mTempTags){
            return;
        }


        if(mTempTags != null){
            int i = 0;
            int length = mTempTags.length;
            boolean needToSend = false;
            for(;i < length ;i++){
                String temp = mTempTags[i];
                if(temp.equals(tag)){
                    needToSend = true;
                    break;
                }
            }
            if(!needToSend)
                return;

            final ChatInfo info = new ChatInfo();
            info.type = 1;
            // The message body joins tag and text with a # separator, for example "net#timeout".
            info.content = tag+ "#" + message;

            // A non-positive NotificationCenter.mUid is replaced by the fixed id -4 on the
            // outgoing message.
            if(NotificationCenter.mUid > 0){
                info.uid = NotificationCenter.mUid;
            }else{
                info.uid = -4;
            }

            ChatMsgHelper.getInstance().sendMsg(info,false);

        }
    }

}
