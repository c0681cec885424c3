/*
 * Loads the obtalin-jni native library when the class is first used and exposes native calls for
 * login, logout and configuration. startThread runs the native start on a new Loop thread and
 * waits on the shared monitor_ until that thread has set running_. stopThread calls the native
 * stop, then waits until the Loop thread clears running_ after start returns.
 */
package com.obtalin.protocol;

import com.obtalin.util.ExceptionLogUtil;
import com.utils.LogUtils;

public class RCNative
{
	public static final String TAG = "RCNative";
	static 
	{
		LogUtils.d(TAG, "loadLibrary(obtalin-jni) in...");
		System.loadLibrary("obtalin-jni");
		LogUtils.d(TAG, "loadLibrary(obtalin-jni) out...");
	}
	
	public static void startThread() 
	{
		(new Thread(new Loop())).start();
        synchronized(monitor_) 
        {
            // The loop re-checks the flag after every wakeup. An interrupt is only logged, and
            // waiting goes on.
            while (!running_) 
            {
                try 
                {
                    monitor_.wait();
                } catch (InterruptedException e) 
                {
                	ExceptionLogUtil.logException(e);
                }
            }
        }
		
	}
	
	public static void stopThread() 
	{
		stop();
        synchronized(monitor_) 
        {
            // If no Loop thread ever ran, running_ is already false and this returns at once.
            while (running_) 
            {
                try 
                {
                    monitor_.wait();
                } 
                catch (InterruptedException e) 
                {
                	ExceptionLogUtil.logException(e);
                }
            }
        }
		
	}

	public native static void init();
	public native static void unInit();
	public native static void loginByAccount(String Account, String pwd);
	public native static void loginByToken(int category, String userID, String key);
	public native static void logout();
	public native static void setLbsAddress(String addr);
	public native static void setProtoLogListener(ProtoLogListener listener);
	
	private native static void start();
	private native static void stop();
	/**
	 * running_ is read and written only while holding monitor_, so both waiting methods see the
	 * Loop thread's updates.
	 */
	private static boolean running_ = false;
    private static Object monitor_ = new Object();
	
	static class Loop implements Runnable
	{
		@Override
		public void run() 
		{
	        synchronized(monitor_) 
	        {
	            running_ = true;
	            monitor_.notify();
	        }
	        
			// start runs outside the lock, so the waiters in startThread and stopThread are not
			// blocked while it runs.
			start();
	        
	        synchronized(monitor_) 
	        {
	            running_ = false;
	            monitor_.notify();
	        }
		}

	}
	
	public interface ProtoLogListener
	{
		void onLog(String log);
	}
}
