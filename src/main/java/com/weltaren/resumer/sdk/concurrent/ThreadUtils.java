package com.weltaren.resumer.sdk.concurrent;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts work onto the Android main thread.
 */
public final class ThreadUtils {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private ThreadUtils() {
    }

    /**
     * Runs the task on the main thread as soon as it gets to it.
     */
    public static void post(Runnable task) {
        MAIN_HANDLER.post(task);
    }

    /**
     * Runs the task on the main thread after the given delay in milliseconds.
     */
    public static void postDelayed(Runnable task, long delayMillis) {
        MAIN_HANDLER.postDelayed(task, delayMillis);
    }
}
