/*
 * A Thread subclass that runs either a supplied Runnable or a loop that waits until over() is
 * called, then posts a completion message. Results go back through a Handler created with the
 * BaseThread, so listener callbacks run on the thread that constructed it rather than on the
 * worker. The volatile running flag is shared by begin, over, end and the default loop, while
 * progress and completion travel as Messages that the Handler routes to onHandleMessage and on to
 * the registered listeners.
 */
package com.utils;

import android.os.Handler;
import android.os.Message;

import com.obtalin.template.OnCompletionListener;
import com.obtalin.template.OnProgressListener;

import java.lang.ref.WeakReference;

/**
 * 
 * 线程基类. 实现一些线程添加的统一操作（如：线程是否终止，消息处理等）
 * */
public class BaseThread extends Thread {
    private static final String TAG = BaseThread.class.getSimpleName();

    public static final int MSG_THREAD_END = 1;
    public static final int MSG_THREAD_PROGRESS = 2;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the BaseThread must be
     * built on a thread that has one; the Handler holds the thread only weakly.
     */
    protected MessageHandler mHandler = new MessageHandler(this);
    private Runnable mRunnable = null;
    private volatile boolean bRunning = false;

    protected OnCompletionListener<Long> completionListener = null;
    protected OnProgressListener<Long, Long> progressListener = null;

    public void tiggerMessage(int icmd, int iarg1, int iarg2) {
        if (mHandler != null) {
            Message msg = mHandler.obtainMessage(icmd, iarg1, iarg2);
            msg.sendToTarget();
        }
    }

    protected void onHandleMessage(Message msg) {
        if (msg.what == MSG_THREAD_END) {
            onThreadEnd();
        } else if (msg.what == MSG_THREAD_PROGRESS) {
            // The int arguments from tiggerProgress are widened to Long here, so progress values
            // are limited to the int range.
            onThreadProgress(Long.valueOf(msg.arg1), Long.valueOf(msg.arg2));
        }
    }

    public void onThreadEnd() {
        if (completionListener != null) {
            // Completion reports the thread id rather than any result value.
            completionListener.onCompletion(this.getId());
        }
    }

    public void onThreadProgress(Long cur, Long all) {
        if (progressListener != null) {
            progressListener.onProgress(cur, all);
        }
    }

    public void setOnThreadCompletionListener(OnCompletionListener<Long> listener) {
        this.completionListener = listener;
    }

    public void setOnProgressListener(OnProgressListener<Long, Long> listener) {
        this.progressListener = listener;
    }

    public void setRunnable(Runnable r) {
        mRunnable = r;
    }

    public void over() {
        bRunning = false;
    }

    public void begin() {
        bRunning = true;
    }

    public void tiggerProgress(int cur, int all) {
        if (mHandler != null) {
            tiggerMessage(MSG_THREAD_PROGRESS, cur, all);
        }
    }

    public void end() {
        bRunning = false;

        if (mHandler != null) {
            Message msg = Message.obtain(mHandler, MSG_THREAD_END);
            msg.sendToTarget();
        }
        LogUtils.d(TAG, "end:" + this.getClass().getSimpleName());
    }

    public boolean isRunning() {
        return bRunning;
    }

    public void run() {
        begin();

        if (mRunnable != null) {
            mRunnable.run();
        } else {
            run2();
        }

        // end runs only if the body returns normally; an exception from the Runnable skips the
        // completion message.
        end();
    }

    public void run2() {
        // spin until over() is called
        while (isRunning()) {
        }
    }

    private static class MessageHandler extends Handler {
        private final WeakReference<BaseThread> baseThreadRef;

        public MessageHandler(BaseThread baseThread) {
            baseThreadRef = new WeakReference<BaseThread>(baseThread);
        }

        public void handleMessage(Message msg) {
            BaseThread baseThread = baseThreadRef.get();
            if (baseThread != null) {
                baseThread.onHandleMessage(msg);
            }
        }
    }
}
