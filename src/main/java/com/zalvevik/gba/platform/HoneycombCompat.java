package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Vibrator;

@TargetApi(11)
class HoneycombCompat {
    public static boolean hasVibrator(Vibrator vibrator) {
        return vibrator.hasVibrator();
    }

    public static void hideActionBar(Activity activity) {
        // Feature id 8 is Window.FEATURE_ACTION_BAR, requested before getActionBar so there is a
        // bar to hide.
        activity.requestWindowFeature(8);
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

    }
}
