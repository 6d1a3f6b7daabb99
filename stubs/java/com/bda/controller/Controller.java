package com.bda.controller;

import android.content.Context;
import android.os.Handler;

/**
 * Stand-in for the MOGA controller SDK's service connection (a device SDK that is not available
 * here). No controller is ever connected: init() fails, no events are sent and every key reads as
 * released.
 */
public final class Controller {

    private ControllerListener listener;

    private Controller() {
    }

    public static Controller getInstance(Context context) {
        return new Controller();
    }

    /**
     * Would bind to the controller service; there is none.
     */
    public boolean init() {
        return false;
    }

    public void setListener(ControllerListener listener, Handler handler) {
        this.listener = listener;
    }

    public void exit() {
        listener = null;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Returns 0 for a held key and 1 for a released one; with no controller every key is up.
     */
    public int getKeyCode(int keyCode) {
        return 1;
    }
}
