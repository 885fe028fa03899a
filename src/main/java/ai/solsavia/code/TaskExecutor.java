/*
 * Holds the shared threading objects: a main-thread Handler, an empty lock object, and a scheduled
 * pool with five core threads. Tasks the pool rejects are logged and then discarded. All of these
 * are static and are built when the class loads.
 */
package ai.solsavia.code;

import ai.solsavia.common.log.DevLogKt;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * SDK 使用的线程池与主线程 Handler
 */
public final class TaskExecutor {

    public static final ExecutorLock lock = new ExecutorLock();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static ThreadPoolExecutor.DiscardPolicy discardPolicy = new ThreadPoolExecutor.DiscardPolicy();
    public static ScheduledThreadPoolExecutor executor;

    static {
        executor = new ScheduledThreadPoolExecutor(5);
        // The keep-alive time applies only to threads above the five core threads, because core
        // threads are not set to time out here.
        executor.setKeepAliveTime(30, TimeUnit.SECONDS);

        if (executor != null) {
            executor.setMaximumPoolSize(100);
        }

        if (executor != null) {
            executor.setRejectedExecutionHandler(TaskExecutor::onTaskRejected);
        }
    }

    public static final class ExecutorLock {
    }

    /**
     * A rejected task is logged and then silently dropped by DiscardPolicy, so the caller gets no
     * exception.
     */
    public static final void onTaskRejected(Runnable runnable, ThreadPoolExecutor executor) {
        DevLogKt.logW("Executor Rejected");
        if (discardPolicy != null) {
            discardPolicy.rejectedExecution(runnable, executor);
        }
    }

}
