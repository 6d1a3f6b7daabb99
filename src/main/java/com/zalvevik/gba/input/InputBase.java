/*
 * Holds one input source's button bitmask and the listener to notify. Subclasses change value and
 * report it; the lifecycle and preference hooks do nothing unless overridden.
 */
package com.zalvevik.gba.input;

import android.content.SharedPreferences;

public class InputBase {

    protected InputListener listener;

    protected int value;

    /**
     * Returns the current driver value.
     */
    public final int getValue() {
        return value;
    }

    public void setListener(InputListener listener) {
        this.listener = listener;
    }

    public void clearListener() {
        this.listener = null;
    }

    public void loadPreferences(SharedPreferences prefs) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Skips unchanged values; otherwise the listener must already be set.
     */
    protected void setValue(int newValue) {
        if (value != newValue) {
            value = newValue;
            listener.onInputChanged();
        }
    }

}
