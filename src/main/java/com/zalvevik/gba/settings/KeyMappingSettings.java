package com.zalvevik.gba.settings;

import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.zalvevik.gba.GbaStorage;

import gba.xl.kdyg.jgs00000.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Writer;
import java.util.Properties;

/**
 * Edits the keys of one key profile, named by the "profile-name" extra. Each profile is a
 * properties file in the layouts directory, one "name=keyCode" line per entry of keyNames, with
 * 0 for an unbound key. A profile without a file, or a name missing from it, gets the default
 * keys.
 */
public class KeyMappingSettings extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    /**
     * Set whenever a profile's keys or the chosen profile change; KeyboardInput reloads its key
     * map and clears it.
     */
    public static boolean profilesChanged;

    /**
     * The button bits, index for index with keyNames: the GBA keys, turbo A and B, then the
     * hotkeys quick load, quick save, fast forward, screenshot and menu.
     */
    public static final int[] keyMasks = new int[]{
            0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100, 0x200,
            0x1000, 0x2000,
            0x10000, 0x20000, 0x40000, 0x80000, 0x100000
    };

    /**
     * Preference keys in key_mapping.xml, which are also the names in the profile files.
     */
    static final String[] keyNames = new String[]{
            "A", "B", "select", "start", "right", "left", "up", "down", "R", "L",
            "turboA", "turboB",
            "quickLoad", "quickSave", "fastForward", "screenshot", "menu"
    };

    /**
     * Turbo A and B and the first four hotkeys start unbound (0); menu defaults to the MENU key.
     */
    private static final int[] defaultKeys = new int[]{
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B,
            KeyEvent.KEYCODE_BUTTON_SELECT, KeyEvent.KEYCODE_BUTTON_START,
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L1,
            0, 0,
            0, 0, 0, 0, KeyEvent.KEYCODE_MENU
    };

    static {
        // The three tables are read index for index; a length mismatch fails when the class loads.
        if (keyNames.length != keyMasks.length || defaultKeys.length != keyMasks.length) {
            throw new AssertionError("Key tables are not consistent");
        }
    }

    private String profileName;
    private int[] keys;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The profile name is also the title and picks the file to read and write.
        profileName = getIntent().getStringExtra("profile-name");
        setTitle(profileName);
        addPreferencesFromResource(R.xml.key_mapping);

        // keys[i] belongs to keyNames[i] and keyMasks[i].
        keys = loadProfileKeys(profileName);
        for (int i = 0; i < keyNames.length; i++) {
            // Every name in keyNames needs a KeyPreference of the same key in key_mapping.xml, or
            // this cast or setValue fails.
            KeyPreference preference = (KeyPreference) findPreference(keyNames[i]);
            preference.setValue(keys[i]);
            preference.setOnPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // The whole profile is written on each change, so the file always holds every key.
        for (int i = 0; i < keyNames.length; i++) {
            if (keyNames[i].equals(preference.getKey())) {
                // KeyPreference reports its new key code as an Integer.
                keys[i] = (Integer) value;
            }
        }
        // Write errors are only printed; the new value is still accepted on screen.
        saveProfileKeys(profileName, keys);
        profilesChanged = true;
        return true;
    }

    /**
     * E.g. "My pad" gives keys-My%20pad.properties. The name never ends in ".xml", so no layout
     * profile's file filter takes it.
     */
    static File profileFile(String profileName) {
        // Uri.encode keeps the name usable as a file name, e.g. "a/b" becomes
        // "keys-a%2Fb.properties".
        return new File(GbaStorage.getLayoutsDir(), "keys-" + Uri.encode(profileName) + ".properties");
    }

    /**
     * One Android key code per entry of keyMasks, 0 where the key is unbound. Read errors are
     * printed and leave the defaults.
     */
    public static int[] loadProfileKeys(String profileName) {
        // Cloned, so the defaults themselves are never changed.
        int[] result = defaultKeys.clone();
        Properties properties = new Properties();
        InputStream stream = null;
        try {
            stream = new BufferedInputStream(new FileInputStream(profileFile(profileName)));
            properties.load(stream);
        } catch (FileNotFoundException ignore) {
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Each name stands alone: missing or unparseable values keep their default, e.g. " 30 "
        // reads as 30 and "x" keeps the default.
        for (int i = 0; i < keyNames.length; i++) {
            String value = properties.getProperty(keyNames[i]);
            if (value != null) {
                try {
                    result[i] = Integer.parseInt(value.trim());
                } catch (NumberFormatException ignore) {
                }
            }
        }
        return result;
    }

    private static void saveProfileKeys(String profileName, int[] keys) {
        Writer writer = null;
        try {
            // FileWriter replaces the whole file; if a write fails partway, the names not written
            // load as defaults.
            writer = new FileWriter(profileFile(profileName));
            for (int i = 0; i < keyNames.length; i++) {
                // One "name=value" line each, which Properties.load reads back.
                writer.write(keyNames[i] + "=" + keys[i] + "\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
