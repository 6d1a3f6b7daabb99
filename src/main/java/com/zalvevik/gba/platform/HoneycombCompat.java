/*
 * Wraps vibrator and action bar calls that first exist in Honeycomb; Compat reaches it only on
 * Honeycomb or later.
 */
package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.os.Vibrator;
import android.view.Window;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
class HoneycombCompat {
    public static boolean hasVibrator(Vibrator vibrator) {
        return vibrator.hasVibrator();
    }

    public static void hideActionBar(Activity activity) {
        // Requested before getActionBar so there is a bar to hide.
        activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);
        ActionBar actionBar = activity.getActionBar();
        // Without an action bar there is nothing to hide.
        if (actionBar != null) {
            actionBar.hide();
        }

    }
}
