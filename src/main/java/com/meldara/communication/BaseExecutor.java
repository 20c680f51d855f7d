/*
 * Runs ExecTask callbacks off the main thread and delivers their outcomes on it through
 * TaskHandler, which is bound to the main looper. postTask sends a LAUNCH_TASK_WITH_THREADPOOL
 * message, and the handler then submits the task to a cached thread pool, where tasks run in
 * parallel and ExecFuture.done posts each result. A LAUNCH_TASK_WITH_QUEUE message instead appends
 * to taskQueue, which one LinkedTask drains in order, publishing each result as progress. In both
 * cases postResult routes the result to the callback's onResult or onError with the task's param.
 */
package com.meldara.communication;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * 上层任务支持类
 *
 */
class BaseExecutor {

    private TaskHandler handler = new TaskHandler();
    /**
     * Created lazily by enqueueTask and discarded in onPostExecute; the main thread appends to it
     * while the AsyncTask's background thread reads from it.
     */
    private LinkedList<ExecTask> taskQueue;
    /**
     * True from starting a LinkedTask until its onPostExecute, so enqueueTask runs at most one
     * drain at a time.
     */
    private boolean running = false;
    private ExecutorService executor;
    private LinkedTask linkedTask;

    /**
     * 获取任务执行器
     *
     * @return
     */
    public ExecutorService getExecutor() {
        // A cached pool starts a thread whenever none is idle, so pooled tasks run concurrently
        // without a fixed limit.
        if (executor == null) {
            executor = Executors.newCachedThreadPool();
        }
        return executor;
    }

    /**
     * 发起异步任务并按队列进行调度
     *
     * @param task
     */
    private void enqueueTask(ExecTask task) {
        if (task == null || task.callback == null) {
            return;
        }
        if (taskQueue == null) {
            taskQueue = new LinkedList<ExecTask>();
        }
        taskQueue.add(task);
        // An AsyncTask can execute only once, so each drain needs a new LinkedTask; while one
        // runs, a new task is just appended and its loop picks it up.
        if (!running) {
            linkedTask = new LinkedTask();
            running = true;
            linkedTask.execute();
        }
    }

    class LinkedTask extends AsyncTask<Object, TaskResult, ExecTask> {

        @Override
        protected void onProgressUpdate(TaskResult... values) {
            TaskResult result = values[0];
            postResult(result);
        }

        @Override
        protected ExecTask doInBackground(Object... params) {
            ExecTask task = null;
            // Tasks are taken one at a time, so queued tasks run strictly in order on one
            // background thread; entries without a callback are skipped.
            while (!taskQueue.isEmpty() && running) {
                task = taskQueue.removeFirst();
                if (task == null || task.callback == null) {
                    continue;
                }
                TaskResult result = new TaskResult();
                result.task = task;
                try {
                    // The exception is stored, not thrown, so one failure doesn't stop the rest of
                    // the queue.
                    result.result = result.task.callback.request(task.param);
                } catch (Exception e) {
                    result.exception = e;
                }
                // onProgressUpdate runs on the main thread and passes the result to postResult.
                publishProgress(result);
            }
            return task;
        }

        @Override
        protected void onPostExecute(ExecTask task) {
            super.onPostExecute(task);
            // The next enqueueTask then builds a fresh list and a fresh LinkedTask.
            running = false;
            if (taskQueue != null) {
                taskQueue.clear();
                taskQueue = null;
            }
        }

    }

    private class CallableTask implements Callable {

        private TaskResult result;

        public CallableTask(ExecTask task) {
            result = new TaskResult();
            result.task = task;
        }

        public TaskResult runTask() {
            try {
                // The priority stays on the reused pool thread after this callback returns.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                result.result = result.task.callback.request(result.task.param);
            } catch (Exception e) {
                result.exception = e;
            }
            return result;
        }

        @Override
        public Object call() {
            return runTask();
        }
    }

    private class ExecFuture extends FutureTask<TaskResult> {

        private ExecTask task;

        public ExecFuture(ExecTask task, CallableTask callable) {
            super(callable);
            this.task = task;
        }

        @Override
        protected void done() {
            TaskResult result = null;
            try {
                // runTask already catches callback exceptions, so get() fails only when the future
                // itself fails, such as on cancellation, and that case builds a result holding the
                // exception. done() runs on the pool thread; postResult hands the result to the
                // main thread.
                result = get();
            } catch (Exception e) {
                result = new TaskResult();
                result.task = task;
                result.exception = e;
            }
            postResult(result);
        }

    }

    public void postTask(ExecTask task) {
        if (handler != null) {
            Message message = handler.obtainMessage();
            message.obj = task;
            message.what = TaskHandler.LAUNCH_TASK_WITH_THREADPOOL;
            message.sendToTarget();
        }
    }

    /**
     * 发起异步任务并执行
     *
     * @param task
     */
    private void submitTask(ExecTask task) {
        if (task == null || task.callback == null) {
            return;
        }
        CallableTask callable = new CallableTask(task);
        ExecFuture future = new ExecFuture(task, callable);
        getExecutor().submit(future);
    }

    private void postResult(TaskResult result) {
        if (handler != null && result != null) {
            Message message = handler.obtainMessage();
            message.obj = result;
            // Results with an exception are routed to onError, and all others to onResult.
            if (result.exception == null) {
                message.what = TaskHandler.TASK_COMPLETE;
            } else {
                message.what = TaskHandler.TASK_FAILD;
            }
            message.sendToTarget();
        }
    }

    private class TaskHandler extends Handler {

        public static final int TASK_COMPLETE = 1;
        public static final int TASK_FAILD = 2;
        public static final int LAUNCH_TASK_WITH_THREADPOOL = 3;
        public static final int LAUNCH_TASK_WITH_QUEUE = 4;

        public TaskHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case TASK_COMPLETE:
                    final TaskResult result = (TaskResult) msg.obj;
                    try {
                        result.task.callback.onResult(result.result, result.task.param);
                    } catch (Exception exception) {
                        // An exception thrown by onResult is passed to onError of the same
                        // callback with the same param.
                        result.task.callback.onError(exception, result.task.param);
                    }
                    break;
                case TASK_FAILD:
                    TaskResult r = (TaskResult) msg.obj;
                    r.task.callback.onError(r.exception, r.task.param);
                    break;
                case LAUNCH_TASK_WITH_THREADPOOL:
                    ExecTask task = (ExecTask) msg.obj;
                    // Submission happens on the main thread, in the order the messages were
                    // posted.
                    submitTask(task);
                    break;
                case LAUNCH_TASK_WITH_QUEUE:
                    task = (ExecTask) msg.obj;
                    enqueueTask(task);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Holds the task with either its return value or the exception caught while running it.
     */
    private class TaskResult {
        ExecTask task;
        Object result;
        Exception exception;
    }
}
