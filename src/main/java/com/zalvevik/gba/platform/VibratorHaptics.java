/*
 * Gives haptic feedback through the Vibrator system service, which Compat uses before Eclair.
 */
package com.zalvevik.gba.platform;

import android.content.Context;
import android.os.Vibrator;

class VibratorHaptics implements Haptics {
    private final Vibrator vibrator;

    public VibratorHaptics(Context context) {
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void performFeedback() {
        // A fixed 33 millisecond pulse.
        this.vibrator.vibrate(33L);
    }
}
