/*
 * Base Runnable for background work identified by an int name: subclasses put their work in
 * doTask, and run executes it at background thread priority. State moves from idle to running to
 * complete, or to cancel through cancelTask. A task cancelled before run starts does nothing.
 * Named tasks use positive ids and anonymous ones get negative ids; a finished task removes itself
 * by name from its TaskManager when one is set and the task is not cancelled.
 */
package com.task;

public class Task implements Runnable {

    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_COMPLETE = 2;
    public static final int STATE_CANCEL = 3;
    public static final int TASK_ANONYMOUSE = 0;
    protected int _nState = STATE_IDLE;
    protected int _taskName;
    protected TaskManager _taskMgr = null;
    static int ANONIMOUSE_ID = 0;

    /**
     * 构造匿名任务
     */
    public Task() {
        ANONIMOUSE_ID ++;
        // The shared counter makes the first anonymous task -1 and the next -2, keeping anonymous
        // ids apart from the positive ids that Task(int) requires.
        _taskName = TASK_ANONYMOUSE - ANONIMOUSE_ID;//与有效名字区别开来
    }

    /**
     * 构造函数
     *
     * @param taskName 任务名称
     */
    public Task(int taskName) {
        super();
        // Zero is TASK_ANONYMOUSE and negatives belong to anonymous tasks, so only positive names
        // are accepted.
        if (taskName<= 0)
            throw new RuntimeException("task id must more than 0!");
        _taskName = taskName;
    }

    /**
     * 获取任务管理器
     *
     * @return
     */
    public TaskManager getTaskManager() {
        return _taskMgr;
    }

    /**
     * 设置任务管理器
     *
     * @param taskMgr 任务管理器
     */
    public void setTaskManager(TaskManager taskMgr) {
        _taskMgr = taskMgr;
    }

    /**
     * 获取任务名称
     *
     * @return
     */
    public int getTaskName() {
        return _taskName;
    }

    /**
     * 执行任务，具体执行代码实现
     * <p/>
     * 一般子类重载
     */
    protected void doTask() {
    }

    /**
     * 中止任务
     */
    public void cancelTask() {
        _nState = STATE_CANCEL;
    }

    /**
     * 是否为空闲
     *
     * @return true-空闲
     */
    public boolean isIdle() {
        return _nState == STATE_IDLE;
    }

    /**
     * 是否被中止
     *
     * @return true-中止
     */
    public boolean isCancel() {
        return _nState == STATE_CANCEL;
    }

    /**
     * 是否在运行中
     *
     * @return true-运行中
     */
    public boolean isRunning() {
        return _nState == STATE_RUNNING;
    }

    /**
     * 运行，由线程维护
     * <p/>
     * 执行完成后若任务未被中止，则从任务管理器中删除
     */
    @Override
    public void run() {
        if (!isCancel()) {
            // This lowers the priority of whichever thread executes the task, and the change lasts
            // beyond this call on that thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            _nState = STATE_RUNNING;
            doTask();
            _nState = STATE_COMPLETE;
            // Removal is by name, so the manager drops whatever task is registered under this
            // name.
            if (_taskMgr != null && !isCancel())
                _taskMgr.delTask(_taskName);
        }
    }
}
