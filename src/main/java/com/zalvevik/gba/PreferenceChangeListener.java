package com.zalvevik.gba;

import android.content.SharedPreferences;

/**
 * Responds to changes of the user preferences.
 */
class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

    final EmulatorActivity owner;

    PreferenceChangeListener(EmulatorActivity owner) {
        this.owner = owner;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {

        // The emulator thread is paused while the change is handled and resumed afterwards,
        // unless the emulator screen is not in front.
        owner.emulatorThread.pause();
        owner.onPreferenceChanged(preferences, key);
        if (owner.resumed) {
            owner.emulatorThread.resume();
        }
    }
}
