package com.zalvevik.gba;

import com.zalvevik.gba.input.InputBase;
import com.zalvevik.gba.input.InputListener;

/**
 * Called when an input component's state changes; sends the current input state to the emulator.
 */
class InputStatePoller implements InputListener {

    final EmulatorActivity activity;
    private int lastState;

    InputStatePoller(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onInputChanged() {

        // The state is the OR of the values of all input components.
        int state = 0;

        for (Object item : activity.components) {
            InputBase c = (InputBase)item;
            state |= c.getValue();
        }

        // Set bits mark inputs that changed since the last call. Example: last 0x10001, now
        // 0x00001 gives diff 0x10000, a hotkey change.
        int diff = lastState ^ state;
        lastState = state;

        // handle hotkeys (bits above the low 16)
        if ((diff & 0xffff0000) != 0) {
            // Hotkeys are handled only on change. Buttons are sent on every call.
            activity.handleHotkeys(state, diff);
        }

        // pass the button bits to the emulator
        activity.emulatorThread.setKeys(state & 0xffff);
    }
}
