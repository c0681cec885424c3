package com.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the tasks it is given on a thread pool and keeps them, by task name, until they finish or
 * are deleted. Deleting an unfinished task cancels it; results reach their callers through the
 * tasks' own handlers.
 */
public class TaskManager {
    private static TaskManager sInstance;
    private final List<Task> mTasks = new ArrayList<Task>();
    private final ThreadLocal<Task> mCurrent = new ThreadLocal<Task>();
    private ExecutorService mExecutor;

    public static synchronized TaskManager getInstance() {
        if (sInstance == null) sInstance = new TaskManager();
        return sInstance;
    }

    /** threads: size of the pool; 0 or less gives a pool that grows as needed. */
    public synchronized void init(int threads) {
        if (mExecutor == null)
            mExecutor = threads > 0 ? Executors.newFixedThreadPool(threads) : Executors.newCachedThreadPool();
    }

    public void addTask(final Task task) {
        init(0);
        task.setTaskManager(this);
        synchronized (mTasks) {
            mTasks.add(task);
        }
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mCurrent.set(task);
                try {
                    task.run();
                } finally {
                    mCurrent.remove();
                    remove(task);
                }
            }
        });
    }

    private void remove(Task task) {
        synchronized (mTasks) {
            mTasks.remove(task);
        }
    }

    /** Removes the tasks of this name, cancelling those not yet finished. */
    public void delTask(int taskName) {
        Task current = mCurrent.get();
        if (current != null && current.getTaskName() == taskName) {
            // a task removing itself when it has finished
            remove(current);
            return;
        }
        List<Task> removed = new ArrayList<Task>();
        synchronized (mTasks) {
            for (Iterator<Task> it = mTasks.iterator(); it.hasNext(); ) {
                Task t = it.next();
                if (t.getTaskName() == taskName) {
                    it.remove();
                    removed.add(t);
                }
            }
        }
        for (Task t : removed) {
            if (t.isIdle() || t.isRunning()) t.cancelTask();
        }
    }

    /** Cancels and removes every task. */
    public void delAllTask() {
        List<Task> all;
        synchronized (mTasks) {
            all = new ArrayList<Task>(mTasks);
            mTasks.clear();
        }
        for (Task t : all) {
            if (t.isIdle() || t.isRunning()) t.cancelTask();
        }
    }
}
