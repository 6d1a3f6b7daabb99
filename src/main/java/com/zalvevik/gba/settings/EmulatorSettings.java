package com.zalvevik.gba.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import gba.xl.kdyg.jgs00000.R;

/**
 * The emulator's settings screen. The values go to the default shared preferences, where the
 * emulator screen and its inputs read them; the layout and key profile lists open from here.
 */
public class EmulatorSettings extends PreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Values are stored by the preference framework itself; this screen only shows them.
        addPreferencesFromResource(R.xml.settings);
    }

    /**
     * True on the R800 phone, whose slide-out gamepad makes on-screen controls unneeded while it
     * is open. Models are e.g. "R800i" and "R800a".
     */
    public static boolean isSonyR800() {
        // Both MODEL and DEVICE are checked, since either may carry the name.
        return contains(Build.MODEL, "R800") || contains(Build.DEVICE, "R800");
    }

    private static boolean contains(String value, String part) {
        // Build fields can be null on some devices.
        return value != null && value.contains(part);
    }
}
