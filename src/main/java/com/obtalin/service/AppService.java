package com.obtalin.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.obtalin.R;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.task.HttpFileDownloadTask;
import com.utils.LogUtils;
import com.utils.ThreadID;

import de.greenrobot.event.EventBus;

import java.io.File;

public class AppService extends Service
{
	public static final String TAG = "RCShowService";
	
	private ApiCoreWrap _ApiCoreWrap;
	private ThreadID _threadChecker;
	private FileDownloadHandler mFileDownloadHandler;
	
	private PhoneStateListener mPhoneStateListener;
	private TelephonyManager mTelephonyManager;

	/** 
	 * Called by the system when the service is first created. Do not call this method directly.
	 */
	@Override
	public void onCreate()
	{
		Log.e("RCShowService", "onCreate");
		
		_threadChecker = new ThreadID(TAG);
		_ApiCoreWrap = new ApiCoreWrap();
		
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(FileDownloadHandler.TAG, 0);
		
		mTelephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new PhoneStateListener()
		{
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				LogUtils.e(TAG, "onCallStateChanged");
				// Both ringing and off-hook count, so B_STOP_RECORD is posted for incoming and
				// active calls.
				if (state != TelephonyManager.CALL_STATE_IDLE) {
					//来电
					EventBus.getDefault().post(new EventData(ShowEvent.B_STOP_RECORD));
		        }
			}
		};
		
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * Called by the system to notify a Service that it is no longer used and will be destroyed. Do not call this method directly.
	 */
	@Override
	public void onDestroy()
	{
		LogUtils.i(TAG, "onDestroy");
		// Unregisters the listener that onCreate attached, so it does not outlive the service.
		mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Return the communication channel to the service. May return null if clients can not bind to the service.
	 * 
	 * The returned IBinder is usually for a complex interface that has been described using AIDL.
	 * 
	 * @param intent The Intent that was used to bind to this service, as given to Context.bindService.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		_threadChecker.checkIsOwnerThread("onBind");
		LogUtils.i(TAG, "onBind");
		return _ApiCoreWrap;
	}
	
	/**
	 * Called by the system when all clients have disconnected from a particular interface published by the service. The default implementation does nothing and returns false.
	 * 
	 * @param intent The Intent that was used to bind to this service, as given to Context.bindService or Context.unbindService.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		LogUtils.i(TAG, "onUnbind");
		_threadChecker.checkIsOwnerThread("onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		_threadChecker.checkIsOwnerThread("onStartCommand");
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * WiFi is checked first, then mobile. A null WiFi NetworkInfo counts as not connected to WiFi;
	 * any exception, including a null mobile NetworkInfo, makes this return false.
	 */
	protected boolean isNetworkConnected(Context context) {
        boolean isConnected = false; // Boolean to store connection status
        try {
            ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            State wifii = null != netInfo ? netInfo.getState() : null;
            if (State.CONNECTED == wifii) // Here if condition checks for wifi if it's conntected or not
            {
                isConnected = true; // Return true if connected
                LogUtils.d(TAG,"您的网络已连接，正在使用WIFI网络");
            } else // If wasn't connected to WIFI then check for internet connection
            {
                netInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                State mobile = netInfo.getState();
                if (State.CONNECTED == mobile) {
                    isConnected = true;
                    LogUtils.d(TAG,"您的网络已连接，正在使用GPRS网络");
                }
            }
            if (isConnected ==false){
            	LogUtils.d(TAG,"您的网络连接已中断");
            }
        } catch (Exception ex) {

        }
        return isConnected; // Return the boolean status
    }
	
	class FileDownloadHandler implements HttpFileDownloadTask.HttpDownloadHandler
	{
		public static final String TAG = "FileDownloadHandler";
		
		private HttpFileDownloadTask mHttpFileDownloadTask;
		private NotificationManager mNotificationManager;
		private Notification mNotification;
		private int lastPercent = 0;
		
		/**
		 * The handler and notification are set up before the thread starts, so early progress
		 * callbacks always find mNotification.
		 */
		public void startDownload(String title, String desc, String url, String saveFilePath)
		{
			LogUtils.i(TAG, "startDownload:" + url);
			
			mHttpFileDownloadTask = new HttpFileDownloadTask(url, saveFilePath, true, 0);
			mHttpFileDownloadTask.addHandler(this);
			initNotificationBar(title, desc);
			(new Thread(mHttpFileDownloadTask)).start();
		}
		
		
		private void initNotificationBar(String title, String desc)
		{
			mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			
			mNotification = new Notification();
			mNotification.icon = R.drawable.rc_icon_small;
			mNotification.tickerText = desc;
			
			mNotification.contentView = new RemoteViews(getPackageName(), R.layout.file_download_view);
			mNotification.contentView.setTextViewText(R.id.file_download_title, title);
			mNotification.contentView.setTextViewText(R.id.file_download_desc, desc);
			// The bar starts at 1 of 100. Later updates use the same max of 100.
			mNotification.contentView.setProgressBar(R.id.file_download_progress, 100, 1, false);   
			
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			mNotification.flags |= Notification.FLAG_NO_CLEAR;
			mNotificationManager.notify(TAG, 0, mNotification);
		}
		
		public boolean isDownloading()
		{
			return null != mHttpFileDownloadTask && mHttpFileDownloadTask.isRunning();
		}
		
		@Override
		public void onFileDownloadFinish(int id, int state, String fileUrl, String saveFilePath)
		{
			LogUtils.i(TAG, "onFileDownloadFinish:" + fileUrl);
			
			// Only state 200 counts as success. Any other value shows the error text instead.
			if (200 == state)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(saveFilePath)), "application/vnd.android.package-archive");
				// Required when starting an activity from a Service context rather than an
				// Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				mNotificationManager.cancel(FileDownloadHandler.TAG, 0);
			}
			else
			{
				mNotification.contentView.setTextViewText(R.id.file_download_desc, getText(R.string.update_download_error));
				mNotification.contentView.setViewVisibility(R.id.file_download_progress, View.INVISIBLE);
				// Assigned rather than OR'd, which drops ONGOING and NO_CLEAR so the user can
				// dismiss the error.
				mNotification.flags = Notification.FLAG_AUTO_CANCEL;
				mNotificationManager.notify(TAG, 0, mNotification);
			}
			
			// Makes isDownloading() false whether the download succeeded or failed.
			mHttpFileDownloadTask = null;
		}
		
		@Override
		public void onFileStateChanged(int id, int state, String fileUrl)
		{
		}


		@Override
		public void onFileDownLoading(int id, long total, long size, String app) 
		{
			// A total of zero or less (unknown length) is skipped, which also avoids dividing by
			// zero.
			if (null != mNotification && total > 0)
			{
				// Computed in long before the cast. For example, 5,242,880 of 10,485,760 bytes
				// gives 50.
				int percent = (int)(size * 100 / total);
				
				// The notification is reposted only when the whole percent changes, at most about
				// 101 times per download.
				if (lastPercent != percent)
				{
					lastPercent = percent;
					mNotification.contentView.setProgressBar(R.id.file_download_progress, 100 , lastPercent, false);   
					mNotificationManager.notify(TAG, 0, mNotification);
				}
			}
		}
	}
	
	public static final String DOWNLOAD_FLAG = "DOWNLOAD_FLAG";
	public static final String DOWNLOAD_TITLE = "DOWNLOAD_TITLE";
	public static final String DOWNLOAD_DESC = "DOWNLOAD_DESC";
	public static final String DOWNLOAD_URL = "DOWNLOAD_URL";
	public static final String DOWNLOAD_SAVE_PATH = "DOWNLOAD_SAVE_PATH";
}
