package com.zalvevik.gba.peripheral;

import android.os.Vibrator;

import com.zalvevik.gba.Console;
import com.zalvevik.gba.InputHub;
import com.zalvevik.gba.RumbleListener;

/**
 * Plays the console's rumble pattern on the device vibrator. Rumble is enabled on the console only
 * while this is attached.
 */
public final class RumbleOutput implements InputLifecycle, RumbleListener {

    private final InputHub inputHub;
    private final Console console;

    private final Vibrator vibrator;

    /**
     * A fixed buffer of 32 entries that getRumblePattern fills.
     */
    private final long[] rumblePattern = new long[32];

    public RumbleOutput(Vibrator vibrator, InputHub inputHub) {
        this.vibrator = vibrator;
        this.inputHub = inputHub;

        this.inputHub.setRumbleListener(this);

        this.console = this.inputHub.getConsole();
        this.console.enableRumble(true);
    }

    @Override
    public void detach() {
        inputHub.setRumbleListener((RumbleListener) null);
        console.enableRumble(false);
    }

    @Override
    public void rumble() {
        if (console.getRumblePattern(rumblePattern)) {
            // A repeat index of -1 plays the pattern once.
            vibrator.vibrate(rumblePattern, -1);
        }
    }

}
