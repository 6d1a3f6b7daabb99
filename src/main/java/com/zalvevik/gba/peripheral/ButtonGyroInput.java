/*
 * Registers as the emulator's key listener and turns the left and right buttons into a fixed gyro
 * rate on the console, with bit 0x2 choosing the faster rate. detach removes the listener.
 */
package com.zalvevik.gba.peripheral;

import com.zalvevik.gba.KeyChangeListener;
import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorRunner;

/**
 * Simulates gyro input with the left/right buttons; holding B rotates faster.
 */
public final class ButtonGyroInput implements InputLifecycle, KeyChangeListener {

    private final EmulatorRunner emulator;
    private final Console console;

    public ButtonGyroInput(EmulatorRunner emulator) {
        this.emulator = emulator;

        this.emulator.setKeyListener(this);
        this.console = this.emulator.getConsole();
    }

    @Override
    public void detach() {
        emulator.setKeyListener(null);
    }

    @Override
    public void onKeysChanged(int newButtons, int oldButtons) {
        // Acts only when 0x20, 0x10 or 0x2 changed. 0x20 wins when both directions are held, and
        // releasing both sends 0. For example, 0x20 with 0x2 gives -200.
        if (((newButtons ^ oldButtons) & 0x32) != 0) {
            int value = 0;

            boolean fast = (newButtons & 0x2) != 0;

            if ((newButtons & 0x20) != 0) {
                value = fast ? -200 : -50;
            } else if ((newButtons & 0x10) != 0) {
                value = fast ? 200 : 50;
            }

            console.setGyroValue(value);
        }
    }

}
