package com.zalvevik.gba.peripheral;

import com.zalvevik.gba.ButtonListener;
import com.zalvevik.gba.Console;
import com.zalvevik.gba.InputHub;

/**
 * Simulates gyro input with the left/right buttons; holding B rotates faster.
 */
public final class ButtonGyroInput implements InputLifecycle, ButtonListener {

    private final InputHub inputHub;
    private final Console console;

    public ButtonGyroInput(InputHub inputHub) {
        this.inputHub = inputHub;

        this.inputHub.setButtonListener(this);
        this.console = this.inputHub.getConsole();
    }

    @Override
    public void detach() {
        inputHub.setButtonListener((ButtonListener) null);
    }

    @Override
    public void onButtonsChanged(int newButtons, int oldButtons) {
        // Acts only when a bit in 0x32 (0x20, 0x10 or 0x2) changes, so releasing a direction
        // resets the gyro to 0.
        if (((newButtons ^ oldButtons) & 0x32) != 0) {
            int value = 0;

            boolean fast = (newButtons & 0x2) != 0;

            // If both 0x20 and 0x10 are held, 0x20 wins.
            if ((newButtons & 0x20) != 0) {
                value = fast ? -200 : -50;
            } else if ((newButtons & 0x10) != 0) {
                value = fast ? 200 : 50;
            }

            console.setGyroValue(value);
        }
    }

}
