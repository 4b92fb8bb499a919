/*
 * Lazily creates one thread pool for the whole process and runs submitted Runnables on it.
 * getInstance uses double-checked locking on a volatile field, so concurrent first calls still
 * build only one instance.
 */
package com.dorronia.support;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final int corePoolSize = cpuCount + 1;
    private static final int maxPoolSize = (cpuCount * 2) + 1;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private static volatile TaskExecutor instance = null;
    private BlockingQueue<Runnable> workQueue;
    private ThreadPoolExecutor executor;

    private TaskExecutor() {
        this.workQueue = new LinkedBlockingQueue<>();
        // Threads beyond corePoolSize start only when the queue refuses a task, which this
        // unbounded queue never does, so at most corePoolSize threads run. For example, 4 CPUs
        // give 5 threads.
        this.executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, 1, keepAliveUnit, this.workQueue);
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public void execute(final Runnable runnable) {
        this.executor.execute(runnable);
    }
}
