/*
 * Routes platform queries and UI settings to helper classes chosen by the running API level, so
 * newer APIs are only touched on releases that have them. Each method tests Build.VERSION.SDK_INT
 * and, on older releases, falls back to a fixed answer or does nothing.
 */
package com.zalvevik.gba.platform;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;

import java.util.ArrayList;

public final class Compat {
    public static int getMultitouchLevel(Context context) {
        // 0 on releases before Eclair; otherwise 0, 1 or 2 from FroyoCompat, where 2 means
        // distinct multitouch.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR ? FroyoCompat.getMultitouchLevel(context) : 0;
    }

    public static boolean hasPermanentMenuKey(Context context) {
        // Without the ICS query, releases before Honeycomb are taken to have a menu key and
        // Honeycomb releases are not.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? IceCreamSandwichCompat.hasPermanentMenuKey(context) : Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean hasVibrator(Vibrator vibrator) {
        // Before Honeycomb there is no query, so a vibrator is assumed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? true : HoneycombCompat.hasVibrator(vibrator);
    }

    public static void hideWindowChrome(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Like any requestWindowFeature call, it must come before the content is set.
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            HoneycombCompat.hideActionBar(activity);
        }
    }

    public static void setImmersive(View decorView, boolean immersive) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A false flag still sets low-profile mode rather than restoring the default system
            // UI.
            IceCreamSandwichCompat.setLowProfile(decorView, immersive);
        }

    }

    public static void clearImmersive(View decorView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            IceCreamSandwichCompat.clearHideNavigation(decorView);
        }

    }

    public static Haptics createHaptics(View renderingView) {
        // Eclair and later use view haptics, which ignore user settings; older releases vibrate
        // through the Vibrator service.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR ? new ViewHaptics(renderingView) : new VibratorHaptics(renderingView.getContext());
    }

    public static void setTrackVolume(AudioTrack track, float volume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LollipopCompat.setVolume(track, volume);
        } else {
            // Before Lollipop the same volume is set on both stereo channels.
            track.setStereoVolume(volume, volume);
        }

    }

    public static boolean isKeyboardOpen(Configuration config) {
        // True while a hardware keyboard or navigation is exposed.
        return config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO || Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR && FroyoCompat.isNavigationExposed(config);
    }

    /**
     * Names of paired devices; the list is empty before Eclair or when there is no adapter.
     */
    public static ArrayList listBluetoothDevices() {
        ArrayList list = new ArrayList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            FroyoCompat.addBondedDeviceNames(list);
        }

        return list;
    }

    public static boolean hasBluetooth() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR ? FroyoCompat.hasBluetoothAdapter() : false;
    }

    public static boolean isBluetoothEnabled() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR ? FroyoCompat.isBluetoothEnabled() : false;
    }

    public static NfcSharingFactory createNfcSharing(Context context) {
        // Null below Jelly Bean or without an NFC adapter, so callers must check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? AndroidNfcSharingFactory.create(context) : null;
    }
}
