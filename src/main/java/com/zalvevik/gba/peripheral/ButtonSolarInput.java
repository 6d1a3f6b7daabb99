/*
 * Keeps a solar level from 0 to 10 that button presses step down or up. It sends the matching
 * LightSensorInput.SOLAR_LEVELS value to the console only when the level changes. The constructor
 * registers this object as the emulator's key listener; detach removes it.
 */
package com.zalvevik.gba.peripheral;

import com.zalvevik.gba.KeyChangeListener;
import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorRunner;

/**
 * Simulates a solar sensor with buttons.
 * While L is held, pressing left decreases the level and pressing right increases it.
 */
public final class ButtonSolarInput implements InputLifecycle, KeyChangeListener {

    private final EmulatorRunner emulator;
    private final Console console;

    /**
     * Starts at 0 and nothing is sent until the first change.
     */
    private int solarLevel;

    public ButtonSolarInput(EmulatorRunner emulator) {
        this.emulator = emulator;

        this.emulator.setKeyListener(this);
        this.console = this.emulator.getConsole();
    }

    public void setSolarLevel(int level) {
        // Clamped, so presses past either end are ignored.
        if (level < 0) {
            level = 0;
        }
        if (level > 10) {
            level = 10;
        }

        if (this.solarLevel != level) {
            this.solarLevel = level;
            this.console.setSolarValue(LightSensorInput.SOLAR_LEVELS[level]);
        }
    }

    @Override
    public void detach() {
        emulator.setKeyListener(null);
    }

    @Override
    public void onKeysChanged(int newButtons, int oldButtons) {
        // Only buttons that were just pressed
        int changed = (newButtons ^ oldButtons) & newButtons & 0x30;
        if (changed != 0 && (newButtons & 0x200) != 0) {
            int newSolar = solarLevel;
            if ((changed & 0x20) != 0) {
                newSolar--;
            } else {
                newSolar++;
            }
            setSolarLevel(newSolar);
        }
    }

}
