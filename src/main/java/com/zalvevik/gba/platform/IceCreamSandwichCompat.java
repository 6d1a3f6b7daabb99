package com.zalvevik.gba.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewConfiguration;

@TargetApi(14)
class IceCreamSandwichCompat {
    public static boolean hasPermanentMenuKey2(Context context) {
        return ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    @SuppressLint({"InlinedApi"})
    public static void setLowProfile(View view, boolean immersive) {
        if (immersive && Build.VERSION.SDK_INT >= 19) {
            // Immersive flags need API 19; older releases, or a false immersive flag, get only
            // low-profile mode, value 1.
            view.setSystemUiVisibility(5894);
        } else {
            view.setSystemUiVisibility(1);
        }

    }

    public static void clearLowProfile(View view) {
        int flags = view.getSystemUiVisibility();
        // Clears only bit 2, hide-navigation, and leaves the other flags as they are.
        if ((flags & 2) != 0) {
            view.setSystemUiVisibility(flags & -3);
        }

    }
}
