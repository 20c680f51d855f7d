/*
 * Lazy singleton over BaseExecutor; execute packs the callback and its arguments into an ExecTask
 * and hands it to postTask.
 */
package com.meldara.communication;

/**
 * The one BaseExecutor of the library.
 */
class TaskManager extends BaseExecutor {
    private static TaskManager instance = null;

    private TaskManager() {
    }

    /**
     * Synchronized so that two threads making the first call still build just one instance.
     */
    public static synchronized TaskManager getInstance() {
        if (instance == null) {
            instance = new TaskManager();
        }
        return instance;
    }

    /**
     * Runs callback.request(params) on the pool; onResult or onError follow on the main thread.
     */
    public void execute(TaskCallback callback, Object... params) {
        ExecTask task = new ExecTask();
        task.callback = callback;
        task.param = params;
        postTask(task);
    }
}
