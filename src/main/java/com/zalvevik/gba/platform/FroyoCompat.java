/*
 * Answers touch, navigation and Bluetooth queries with APIs from Eclair onward, and Compat calls
 * it only after its own version checks. Each Bluetooth call fetches the default adapter again and
 * treats a missing adapter as no devices and not enabled.
 */
package com.zalvevik.gba.platform;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

@TargetApi(Build.VERSION_CODES.ECLAIR)
final class FroyoCompat {
    @SuppressLint({"InlinedApi"})
    public static int getMultitouchLevel(Context context) {
        // Returns 2 for distinct multitouch, which needs Froyo, 1 for basic multitouch, and 0
        // otherwise.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            PackageManager pm = context.getPackageManager();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT)) {
                return 2;
            }

            if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH)) {
                return 1;
            }
            return 0;
        }

        // Feature queries are not available before API 7; assume basic multitouch.
        return 1;
    }

    public static boolean isNavigationExposed(Configuration config) {
        return config.navigationHidden == Configuration.NAVIGATIONHIDDEN_NO;
    }

    public static void addBondedDeviceNames(List names) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            try {
                // Listing bonded devices needs the Bluetooth permission; a SecurityException ends
                // the scan quietly and keeps the names added so far.
                Set bondedDevices = adapter.getBondedDevices();
                if (bondedDevices != null) {
                    Iterator devices = bondedDevices.iterator();

                    while (devices.hasNext()) {
                        BluetoothDevice device = (BluetoothDevice) devices.next();
                        String name = device.getName();
                        // Devices with no readable name are left out.
                        if (name != null) {
                            names.add(name);
                        }
                    }
                }
            } catch (SecurityException e) {
            }
        }

    }

    public static boolean hasBluetoothAdapter() {
        // Only tests that an adapter exists; it may still be switched off.
        return BluetoothAdapter.getDefaultAdapter() != null;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null ? adapter.isEnabled() : false;
    }
}
