package com.weltaren.resumer.sdk.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A serial background executor: tasks run one at a time, in the order they were given, on a single
 * background thread of this instance.
 */
public final class TaskExecutor {

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Queues a task behind the ones already given to this executor.
     */
    public void execute(Runnable task) {
        executor.execute(task);
    }
}
