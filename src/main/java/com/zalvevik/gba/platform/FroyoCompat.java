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

@TargetApi(5)
final class FroyoCompat {
    @SuppressLint({"InlinedApi"})
    public static int getMultitouchLevel(Context context) {
        if (Build.VERSION.SDK_INT >= 7) {
            PackageManager pm = context.getPackageManager();
            // 2 means distinct multitouch, which needs API 8; 1 means basic multitouch.
            if (Build.VERSION.SDK_INT >= 8 && pm.hasSystemFeature("android.hardware.touchscreen.multitouch.distinct")) {
                return 2;
            }

            if (pm.hasSystemFeature("android.hardware.touchscreen.multitouch")) {
                return 1;
            }
            return 0;
        }

        // Feature queries are not available before API 7; assume basic multitouch.
        return 1;
    }

    public static boolean isNavigationHidden(Configuration config) {
        return config.navigationHidden == 1;
    }

    public static void addBondedDeviceNames(List names) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            try {
                Set bondedDevices = adapter.getBondedDevices();
                if (bondedDevices != null) {
                    Iterator devices = bondedDevices.iterator();

                    while (devices.hasNext()) {
                        BluetoothDevice device = (BluetoothDevice) devices.next();
                        String name = device.getName();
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
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null;
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null ? adapter.isEnabled() : false;
    }
}
