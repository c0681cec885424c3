/*
 * Singleton that init installs as the process-wide default uncaught-exception handler, keeping the
 * handler it replaces. On a crash it fills a new AppErrorInfo with the time, the error text and
 * app and device details. When external storage is mounted, it writes the same details to a trace
 * file, then passes the crash on to the saved handler. uploadExceptionToServer separately posts a
 * given AppErrorInfo on a background thread. init must run before any crash is handled, because
 * the device-info methods read mContext.
 */
package com.obtalin.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.http.HttpJsonClient;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.model.AppErrorInfo;
import com.obtalin.url.URLParam;
import com.utils.LogUtils;
import com.utils.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * 捕获未捕获的异常
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
    private static final String TAG                               = CrashHandler.class.getSimpleName();
    private static final String FILE_NAME                         = "crash";
    private static final String FILE_NAME_SUFFIX                  = ".trace";                              // 保存的文件名后缀
    private final static String PATH = Environment.getExternalStorageDirectory().getPath()+"/show/log/";
    private static final boolean DEBUG = true;

    /**
     * Created eagerly when the class loads, so the synchronized getInstance only returns this one
     * object.
     */
    private static CrashHandler sInstance            = new CrashHandler();
    private Context                                               mContext;
    private Thread.UncaughtExceptionHandler                       mDefaultCrashHandler;
    private AppErrorInfo mCrashInfo;
    private AlertDialog alert;

    // 防止new创建对象
    private CrashHandler()
    {
    }

    /**
     * 获得单例模式对象实体
     */
    public synchronized static CrashHandler getInstance()
    {
        return sInstance;
    }

    /**
     * 初始化
     */
    public void init(Context context)
    {
        LogUtils.initFateCrashlytics();
        // The application context is kept, so no activity is held. The old default handler is read
        // before this object is installed; in the reverse order the saved handler would be this
        // object, and uncaughtException would call itself.
        mContext = context.getApplicationContext();
        // 获得默认的异常处理器
        mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        // 设置在本类中实现
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * 有未捕获异常时会调用这个方法
     */
    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        LogUtils.println("CrashHandler uncaughtException");
        LogUtils.println(">>>>>>>>>>>>>>>>>>>>>>>>1111111111111111111111//////////////<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
        // Only IOException from writing the trace file is caught here, so a failed write still
        // lets the crash reach the saved handler.
        try
        {
            handleException(throwable);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        // With no saved handler the crash is only logged; nothing on this path ends the process.
        if (mDefaultCrashHandler != null)
        {
            // 交给系统默认的处理器
            mDefaultCrashHandler.uncaughtException(thread, throwable);
        } else
        {
            // 自己处理
            LogUtils.println("应该自己来处理了");
        }
    }

    /**
     * 自定义的异常处理
     * 
     * @param ex
     * @return true代表已处理,false为未处理
     * @throws IOException
     */
    private boolean handleException(Throwable ex) throws IOException
    {
        LogUtils.println("CrashHandler handleException");
        if (ex == null)
        {
            return false;
        }
        // Each crash gets a fresh AppErrorInfo, replacing any earlier one.
        mCrashInfo = new AppErrorInfo();
        dumpExceptionToSDCard(ex);

        return true;
    }

    /**
     * 收集崩溃信息
     */
    private void dumpExceptionToSDCard(Throwable ex) throws IOException
    {
        // 如果SD卡不存在或无法使用，则跳过
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // The return comes before the time or any details are set, so on unmounted storage
            // mCrashInfo stays as newly created.
            LogUtils.w(TAG, "sdcard unmounted,skip dump exception");
            return;
        }

        final String errorMsg = Utils.getError(ex);
        LogUtils.println(errorMsg);

        long current = System.currentTimeMillis();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(current));
        mCrashInfo.setLogTime(time);

        // setLogContent comes after dumpPhoneInfo, so if the package lookup throws, the error text
        // is not stored in mCrashInfo; it still goes to the file below.
        try
        {
            dumpPhoneInfo();
            mCrashInfo.setLogContent(errorMsg);
        } catch (Exception e)
        {
            LogUtils.e(TAG, "dump crash mCrashInfo failed");
        }

        // The same details go to a trace file, named by the crash time in milliseconds, so that
        // they outlast the process.
        File file = new File(PATH + FILE_NAME + current + FILE_NAME_SUFFIX);
        // mkdirs' result is not checked; if the directory cannot be made, FileWriter throws
        // IOException, which uncaughtException catches. Example: a crash at 12345 ms gives
        // crash12345.trace inside PATH.
        file.getParentFile().mkdirs();
        PrintWriter pw = new PrintWriter(new FileWriter(file));
        try
        {
            pw.println(time);
            pw.println(errorMsg);
            dumpPhoneInfo(pw);
        } catch (PackageManager.NameNotFoundException e)
        {
            LogUtils.e(TAG, "dump crash info failed");
        } finally
        {
            // Closing in finally releases the file even when the package lookup fails partway
            // through writing.
            pw.close();
        }
    }

    /**
     * Writes one labelled line per item to the trace file and stores the same values in
     * mCrashInfo. For example, versionName "a" with versionCode 7 prints "App Version: a_7", and
     * the OS line joins the release name and SDK level with "_" the same way.
     */
    private void dumpPhoneInfo(final PrintWriter pw) throws PackageManager.NameNotFoundException
    {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
        // 应用的版本名称和版本号
        pw.print("App Version: ");
        pw.print(pi.versionName);
        pw.print('_');
        pw.println(pi.versionCode);
        // android版本号
        pw.print("OS Version: ");
        pw.print(Build.VERSION.RELEASE);
        pw.print("_");
        pw.println(Build.VERSION.SDK_INT);
        // 手机制造商
        pw.print("Vendor: ");
        pw.println(Build.MANUFACTURER);
        // 手机型号
        pw.print("Model: ");
        pw.println(Build.MODEL);
        // cpu架构
        pw.print("CPU ABI: ");
        pw.println(Build.CPU_ABI);

        // add to info
        mCrashInfo.setVersionName(pi.versionName);
        mCrashInfo.setVersionCode(pi.versionCode);
        mCrashInfo.setOs(Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT);
        mCrashInfo.setVendor(Build.MANUFACTURER);
        mCrashInfo.setModel(Build.MODEL);
        mCrashInfo.setCpu(Build.CPU_ABI);
    }

    /**
     * Fills mCrashInfo only. It runs before the trace file is opened, so these fields are set even
     * if creating the file throws afterwards.
     */
    private void dumpPhoneInfo() throws PackageManager.NameNotFoundException
    {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);

        mCrashInfo.setVersionName(pi.versionName);
        mCrashInfo.setVersionCode(pi.versionCode);
        mCrashInfo.setOs(Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT);
        mCrashInfo.setVendor(Build.MANUFACTURER);
        mCrashInfo.setModel(Build.MODEL);
        mCrashInfo.setCpu(Build.CPU_ABI);
    }

    public void uploadExceptionToServer(final AppErrorInfo info)
    {
        // Nothing is sent for a null info, or one whose OS or log content was never set.
        if (info == null)
        {
            return;
        }
        if (info.getOs() == null || info.getLogContent() == null)
        {
            return;
        }

        // The request runs on a new plain thread, so the caller returns at once and receives no
        // result.
        new Thread(new Runnable()
        {

            @Override
            public void run()
            {
                String url = "http://api.karaoke.example/?param=";

                HttpJsonClient hc = new HttpJsonClient();
                URLParam urlParam = new URLParam();
                urlParam.addParam("cmd", "exception._uploadException");
                urlParam.addParam("versionName", info.getVersionName());
                urlParam.addParam("versionCode", info.getVersionCode() + "");
                urlParam.addParam("vendor", info.getVendor());
                urlParam.addParam("model", info.getModel());
                urlParam.addParam("cpu", info.getCpu());
                urlParam.addParam("logTime", info.getLogTime());
                urlParam.addParam("logContent", info.getLogContent());
                urlParam.addParam("logType", "crash");
                String paramStr = urlParam.outputBase64Encode(true, true);

                // The two DEBUG checks exclude each other, so each call sends exactly one request.
                if (!DEBUG)
                {
                    hc.rqJsonData(url, "POST", paramStr);
                }
                if (DEBUG)
                {
                    try
                    {
                        // While DEBUG is set, the parameters are instead posted through HttpUtil
                        // to log the response. The response is cut to the first 1000 characters.
                        String ret = HttpUtil.readContentFromPost(url, paramStr);
                        if(ret.length() > 1000)
                        {
                            ret = ret.substring(0, 1000);
                        }
                        LogUtils.e(TAG, ret);
                    } catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }
}
