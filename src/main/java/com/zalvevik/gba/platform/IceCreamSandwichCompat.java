/*
 * Wraps ICS view APIs for the menu key query and for the system UI visibility flags behind
 * Compat's immersive calls.
 */
package com.zalvevik.gba.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewConfiguration;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
class IceCreamSandwichCompat {
    public static boolean hasPermanentMenuKey(Context context) {
        // Asks the view configuration whether the device has a hardware menu key.
        return ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    @SuppressLint({"InlinedApi"})
    public static void setLowProfile(View view, boolean immersive) {
        if (immersive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Immersive flags need API 19; older releases, or a false immersive flag, get only
            // low-profile mode.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            // This replaces every flag with low-profile alone, so it also clears immersive flags
            // set by an earlier call with true.
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

    }

    public static void clearHideNavigation(View view) {
        int flags = view.getSystemUiVisibility();
        // Clears only hide-navigation and leaves the other flags as they are.
        if ((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0) {
            // For example, hide-navigation plus fullscreen leaves just fullscreen.
            view.setSystemUiVisibility(flags & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }

    }
}
