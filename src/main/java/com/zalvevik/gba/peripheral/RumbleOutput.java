/*
 * Forwards console rumble to the device vibrator. The constructor enables rumble and installs a
 * frame listener, and after each frame a pattern reported by the console is played. detach undoes
 * both steps.
 */
package com.zalvevik.gba.peripheral;

import android.os.Vibrator;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.EmulatorRunner;
import com.zalvevik.gba.FrameListener;

public final class RumbleOutput implements InputLifecycle, FrameListener {

    private final EmulatorRunner emulator;
    private final Console console;

    private final Vibrator vibrator;

    /**
     * Buffer passed to getRumblePattern on every frame.
     */
    private final long[] rumblePattern = new long[32];

    public RumbleOutput(Vibrator vibrator, EmulatorRunner emulator) {
        this.vibrator = vibrator;
        this.emulator = emulator;

        this.emulator.setFrameListener(this);

        this.console = this.emulator.getConsole();
        this.console.enableRumble(true);
    }

    @Override
    public void detach() {
        emulator.setFrameListener(null);
        console.enableRumble(false);
    }

    @Override
    public void onFrame() {
        if (console.getRumblePattern(rumblePattern)) {
            // Repeat index -1 plays the pattern once without looping.
            vibrator.vibrate(rumblePattern, -1);
        }
    }

}
