/*
 * Maps key codes from one view to button masks through a table rebuilt from the selected key
 * profile, and keeps the pressed masks in InputBase.value. The constructor installs this object as
 * the view's key listener and raises KeyMappingSettings.profilesChanged, so the first
 * loadPreferences call builds the table. Later calls rebuild it only when that flag is raised
 * again. Masks carrying bit 0x100000 are pulsed: they are pressed and released within a single
 * key-down event.
 */
package com.zalvevik.gba.input;

import android.content.SharedPreferences;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;

import com.zalvevik.gba.platform.Compat;
import com.zalvevik.gba.settings.KeyMappingSettings;
import com.zalvevik.gba.settings.KeyProfilesActivity;

/**
 * Listens for keyboard events and converts key codes into internal buttons.
 */
public final class KeyboardInput extends InputBase implements View.OnKeyListener {

    private final View view;

    /**
     * Maps each key code to the OR of every mask bound to it. The table is empty until loadKeyMap
     * runs, so until then every key except menu passes through unhandled.
     */
    private SparseIntArray keyMap = new SparseIntArray(32);

    public KeyboardInput(View view) {
        this.view = view;
        this.view.setOnKeyListener(this);
        KeyMappingSettings.profilesChanged = true;
    }

    /**
     * True when some key mapped with 0x100000 can be pressed. The menu key counts only if the device
     * has a permanent menu key.
     */
    public boolean hasMenuKeyMapped() {
        for (int i = keyMap.size() - 1; i >= 0; i--) {
            int mask = keyMap.valueAt(i);
            if ((mask & 0x100000) != 0) {
                int code = keyMap.keyAt(i);
                if (code != KeyEvent.KEYCODE_MENU || Compat.hasPermanentMenuKey(view.getContext())) {
                    return true;
                }
            }
        }
        return false;
    }

    // ======================== InputBase methods ========================

    @Override
    public void clearListener() {
        super.clearListener();
        view.setOnKeyListener(null);
    }

    @Override
    public void loadPreferences(SharedPreferences prefs) {
        if (KeyMappingSettings.profilesChanged) {
            loadKeyMap(prefs);
            KeyMappingSettings.profilesChanged = false;
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // The return value tells the view whether the key is consumed, so unmapped keys other than
        // menu return false and reach the rest of the system.
        boolean handled = false;
        int mask = keyMap.get(keyCode);
        if (mask == 0) {
            // An unmapped menu key is consumed
            if (keyCode == KeyEvent.KEYCODE_MENU) {
                handled = true;
            }
        } else {
            // The menu key with bit 0x100000 is left unconsumed so the activity still sees it. If
            // that bit was its only mapping nothing else happens; otherwise the remaining bits act
            // as an ordinary held button.
            if ((mask & 0x100000) != 0 && keyCode == KeyEvent.KEYCODE_MENU) {
                mask &= ~0x100000;
                if (mask == 0) {
                    // Let the activity handle the menu key.
                    return handled;
                }
            } else {
                handled = true;
            }

            // Auto-repeat events are ignored, so holding a key sends one press.
            if (event.getRepeatCount() == 0) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        value |= mask;
                        listener.onInputChanged();
                        // For example, mask 0x100001 sets both bits, notifies, clears them and
                        // notifies again, so the listener sees a one-event press.
                        if ((mask & 0x100000) == 0) {
                            return handled;
                        }
                        // Masks with bit 0x100000 are released right after being pressed
                        value &= ~mask;
                        listener.onInputChanged();
                        break;
                    case KeyEvent.ACTION_UP:
                        value &= ~mask;
                        listener.onInputChanged();
                        break;
                    default:
                        break;
                }
            }
        }
        return handled;
    }

    // ======================== private methods ========================

    private void loadKeyMap(SharedPreferences prefs) {
        String profileName = KeyProfilesActivity.readProfileName(prefs);

        int[] keys = KeyMappingSettings.loadProfileKeys(profileName);
        int[] masks = KeyMappingSettings.keyMasks;

        // Cleared first so that keys dropped from the profile stop mapping.
        keyMap.clear();

        // keys and masks are parallel arrays indexed by setting, so keys must be at least as long
        // as masks. A key code of 0 means the setting is unbound. Settings that share a key are
        // ORed together; for example, masks 1 and 2 on the same key give 3.
        for (int i = 0; i < masks.length; i++) {
            if (keys[i] != 0) {
                keyMap.put(keys[i], masks[i] | keyMap.get(keys[i]));
            }
        }
    }

}
