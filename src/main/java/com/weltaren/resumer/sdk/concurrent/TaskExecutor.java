package com.weltaren.resumer.sdk.concurrent;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A serial background executor: tasks run one at a time, in the order they were given, on a single
 * background thread of this instance. The thread ends after a while without work and a new one is
 * started for the next task.
 */
public final class TaskExecutor {

    private final ThreadPoolExecutor executor;

    public TaskExecutor() {
        executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r, "TaskExecutor");
                        thread.setDaemon(true);
                        return thread;
                    }
                });
        executor.allowCoreThreadTimeOut(true);
    }

    /**
     * Queues a task behind the ones already given to this executor.
     */
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
