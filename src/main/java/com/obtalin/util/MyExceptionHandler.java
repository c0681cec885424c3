/*
 * Handles uncaught exceptions for the process. It logs the stack trace, then writes it with the
 * time and every public Build field to a trace file on external storage. It then starts two
 * threads: one shows a toast, and one waits two seconds, fills an AppErrorInfo from package and
 * device data, hands it to uploadExceptionToServer and kills the process. getInstance keeps the
 * first Context it is given, which dumpPhoneInfo and restartApp rely on.
 */
package com.obtalin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.obtalin.activity.MainActivity;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.manager.ActivityManager;
import com.obtalin.model.AppErrorInfo;
import com.utils.LogUtils;
import com.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * UncaughtException异常处理类,当程序发生Uncaught异常的时候,由该类来接管程序,并记录错误报告.
 */
public class MyExceptionHandler implements Thread.UncaughtExceptionHandler {
	private static MyExceptionHandler mHandler;
	private static Context mContext;
	private AlertDialog dialog;

	private MyExceptionHandler() {

	}

	/**
	 * Only the first call stores its context. Later contexts are ignored because the instance
	 * already exists.
	 */
	public synchronized static MyExceptionHandler getInstance(Context context) {
		if (mHandler == null) {
			mHandler = new MyExceptionHandler();
			mContext = context;
		}
		return mHandler;
	}

	/**
	 * Computed once at class load, so the log dir follows the external storage path as it was at
	 * that moment.
	 */
	private static final String PATH = Environment.getExternalStorageDirectory().getPath() + "/show/log/";
	private static final String FILE_NAME = "crash";
	// 文件名的后缀
	private static final String FILE_NAME_SUFFIX = ".trace";

	/**
	 * Logs, writes a trace file and starts threads; the report thread then ends the process. If
	 * any of that throws, the process ends at once.
	 */
	@Override
	public void uncaughtException(Thread thread, final Throwable ex) {
		final String errorMsg = Utils.getError(ex);
		FileOutputStream fos = null;
		try {
			StringWriter stackTrace = new StringWriter();
			PrintWriter writer = new PrintWriter(stackTrace);
			// 将异常转换成字符串。
			ex.printStackTrace(writer);
			LogUtils.println("错误信息" + stackTrace.toString());
			// The formatted time, with dashes as separators, goes between "crash" and ".trace" in
			// the file name.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			// 转换成时间字符串
			String time = sdf.format(new Date(System.currentTimeMillis()));
			// 命名文件
			File trace = new File(PATH + FILE_NAME + time + FILE_NAME_SUFFIX);
			trace.getParentFile().mkdirs();
			// 转化成输出流。
			fos = new FileOutputStream(trace);
			// 现将系统时间写入文件
			fos.write(("time:" + System.currentTimeMillis() + "\n").getBytes());
			fos.flush();
			// 写入异常
			fos.write(stackTrace.toString().getBytes());
			fos.flush();
			// 采集手机信息
			Field[] buildFields = Build.class.getFields();
			// Writes each public Build field as key=value. A field whose value is null throws
			// here, which goes to the catch and ends the process before either thread starts.
			for (Field field : buildFields) {
				field.setAccessible(true);
				String key = field.getName();
				String value = field.get(null).toString();
				fos.write((key + "=" + value + "\n").getBytes());
				fos.flush();
			}
			new Thread() {
				@Override
				public void run() {
					// The thread gets its own Looper so the toast can be posted from it, and
					// loop() keeps it alive until the process is killed.
					Looper.prepare();
					TipHelper.showShort("啾咪运行遇到了麻烦！");
					Looper.loop();
				};
			}.start();
			new Thread() {
				@Override
				public void run() {
					try {
						// The two-second wait gives the toast time to show before the kill below.
						Thread.sleep(2000);
						AppErrorInfo errorInfo = new AppErrorInfo();
						dumpPhoneInfo(errorInfo);
						long timestamp = System.currentTimeMillis();
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String time = sdf.format(new Date(timestamp));
						errorInfo.setLogTime(time);
						errorInfo.setLogContent(errorMsg);
						uploadExceptionToServer(errorInfo);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Sits outside the try, so it also runs after an interruption.
					android.os.Process.killProcess(android.os.Process.myPid());
				};
			}.start();

			LogUtils.println("程序发生了异常,但是被哥捕获了");
		} catch (Exception e) {
			e.printStackTrace();
			android.os.Process.killProcess(android.os.Process.myPid());
		} finally {
			IoUtils.closeQuietly(fos);
		}
	}

	/**
	 * 等待做异常上报服务器系统
	 * 
	 * @param errorInfo
	 */
	@Deprecated
	public void uploadExceptionToServer(AppErrorInfo errorInfo) {
	}

	/**
	 * Shows a non-cancelable warning dialog over the current activity from a new Looper thread.
	 * Its button dismisses the dialog and clears the field. Nothing is shown when there is no
	 * current activity.
	 */
	private void showExceptionDialog() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				Activity activity = ActivityManager.getInstance().currentActivity();
				if (activity != null) {
					LogUtils.println(">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>><<<<<<<<<<<<<<<<<<<<<<<<<");
					dialog = Alert.show(activity, "警告", "啾咪出现错误，请重新开启", "确定", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							dialog = null;
						}
					});
					dialog.setCancelable(false);
				}
				Looper.loop();
			}
		}).start();
	}

	/**
	 * Version name and code stay unset if the package lookup fails. The os value is RELEASE and
	 * SDK_INT joined by an underscore, such as "9_28".
	 */
	private void dumpPhoneInfo(AppErrorInfo errorInfo) {
		PackageManager pm = mContext.getPackageManager();
		try {
			PackageInfo pi = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
			errorInfo.setVersionName(pi.versionName);
			errorInfo.setVersionCode(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		errorInfo.setOs(Build.VERSION.RELEASE + "_" + Build.VERSION.SDK_INT);
		String vendor = Build.MANUFACTURER;
		errorInfo.setVendor(vendor);
		String model = Build.MODEL;
		errorInfo.setModel(model);
		String cpu = Build.CPU_ABI;
		errorInfo.setCpu(cpu);
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets the start come from a non-activity context. The process is
	 * killed right after the start request.
	 */
	private void restartApp() {
		Intent intent = new Intent();
		intent.setClass(mContext, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
