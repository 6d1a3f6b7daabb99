/*
 * Passes each message posted to this handler to the emulator activity. It holds the activity only
 * weakly, so a queued message doesn't keep a finished activity alive; messages that arrive after
 * it is collected are dropped.
 */
package com.zalvevik.gba;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class EmulatorHandler extends Handler {

    private final WeakReference activityRef;

    public EmulatorHandler(EmulatorActivity activity) {
        activityRef = new WeakReference(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        EmulatorActivity activity = (EmulatorActivity) activityRef.get();
        if (activity != null) {
            activity.handleEmulatorMessage(msg);
        }
    }

}
