/*
 * Robolectric tests for key profiles: choosing, editing and deleting them in KeyProfilesActivity,
 * capturing a key into a profile's key file with KeyMappingSettings, and KeyboardInput turning key
 * events into a button mask read from that file. The second test shares a View and a KeyboardInput
 * through the two fields, and key() needs both set first. Profile lists and preferences come from
 * SettingsTest's static helpers, so each test writes the profile XML or the keyProfile preference
 * before it launches an activity.
 */
package com.zalvevik.gba.settings;

import static com.zalvevik.gba.settings.SettingsTest.contextItem;
import static com.zalvevik.gba.settings.SettingsTest.idle;
import static com.zalvevik.gba.settings.SettingsTest.items;
import static com.zalvevik.gba.settings.SettingsTest.launch;
import static com.zalvevik.gba.settings.SettingsTest.prefs;
import static com.zalvevik.gba.settings.SettingsTest.press;
import static com.zalvevik.gba.settings.SettingsTest.writeProfiles;
import static com.zalvevik.gba.settings.SettingsTest.started;
import static com.zalvevik.gba.settings.SettingsTest.tap;
import static android.view.KeyEvent.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.zalvevik.gba.input.InputListener;
import com.zalvevik.gba.input.KeyboardInput;

import gba.xl.kdyg.jgs00000.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;

/** Key profiles, capturing a key for a profile, and the keyboard input that plays with it. */
@RunWith(RobolectricTestRunner.class)
public class KeyMappingTest {

    /**
     * Reads the key file KeyMappingSettings keeps for the profile as properties, one entry per
     * button key holding a key code in decimal; the finally closes the stream even when load
     * fails.
     */
    private static Properties keys(String profile) throws Exception {
        Properties keys = new Properties();
        InputStream in = new FileInputStream(KeyMappingSettings.profileFile(profile));
        try {
            keys.load(in);
        } finally {
            in.close();
        }
        return keys;
    }

    private View view;
    private KeyboardInput input;

    /**
     * Feeds one key event straight to the keyboard input and returns the button mask afterwards,
     * e.g. 0x1 while A's mapped key is held and 0 once it is released.
     */
    private int key(int action, int code) {
        input.onKey(view, code, new KeyEvent(action, code));
        return input.getValue();
    }

    private static String summary(KeyMappingSettings activity, String key) {
        return activity.findPreference(key).getSummary().toString();
    }

    /** The key's name as the platform gives it (the host has no native key names: "96"). */
    private static String name(int code) {
        // The summary assertions compare against this same string, so they hold whether the
        // platform gives a symbolic name or a bare number.
        return KeyEvent.keyCodeToString(code).replace("KEYCODE_", "");
    }

    @Test
    public void keyProfilesStoreTheChoiceEditAndDeleteTheirKeyFile() throws Exception {
        writeProfiles("keyprofiles.xml", "Default", "My pad", "Other");
        File mine = KeyMappingSettings.profileFile("My pad");
        File other = KeyMappingSettings.profileFile("Other");
        assertTrue(mine.createNewFile() && other.createNewFile());
        KeyProfilesActivity activity = launch(KeyProfilesActivity.class, null);
        // Cleared first so the assertion below proves that this click set the static flag.
        KeyMappingSettings.profilesChanged = false;
        // Position 1 in the list Default, My pad, Other is "My pad".
        activity.getListView().performItemClick(null, 1, 0);
        idle();
        assertEquals("My pad", prefs().getString("keyProfile", null));
        assertTrue(KeyMappingSettings.profilesChanged);

        // The edit item opens KeyMappingSettings for the profile now chosen, passing its name in
        // the profile-name extra.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_edit_profile));
        Intent edit = started(activity);
        assertEquals(KeyMappingSettings.class.getName(), edit.getComponent().getClassName());
        assertEquals("My pad", edit.getStringExtra("profile-name"));

        // Deleting row 1 drops "My pad"; since it was the chosen profile the preference falls back
        // to Default, and only that profile's key file is removed while Other's stays.
        contextItem(activity, R.id.menu_delete_profile, 1);
        assertEquals(Arrays.asList("Default", "Other"), items(activity.adapter));
        assertEquals("Default", prefs().getString("keyProfile", null));
        assertFalse(mine.exists());
        assertTrue(other.exists());
    }

    @Test
    public void aCapturedKeyGoesToTheProfileAndDrivesTheKeyboardInput() throws Exception {
        view = new View(RuntimeEnvironment.getApplication());
        input = new KeyboardInput(view);
        // A one-element array lets the anonymous listener count; one press and one release of A
        // make two changes.
        final int[] changes = {0};
        input.setListener(new InputListener() {
            @Override
            public void onInputChanged() {
                changes[0]++;
            }
        });
        // loadPreferences takes the profile name from the preferences, so it is stored before the
        // load.
        prefs().edit().putString("keyProfile", "Pad").commit();
        input.loadPreferences(prefs());
        // No key file yet: the default keys.
        assertEquals(0x1, key(ACTION_DOWN, KEYCODE_BUTTON_A));
        assertEquals(0, key(ACTION_UP, KEYCODE_BUTTON_A));
        assertEquals(2, changes[0]);
        // The menu key is left to the activity.
        assertFalse(input.onKey(view, KEYCODE_MENU, new KeyEvent(ACTION_DOWN, KEYCODE_MENU)));

        KeyMappingSettings activity = launch(KeyMappingSettings.class, "Pad");
        assertEquals(name(KEYCODE_BUTTON_A), summary(activity, "A"));
        // Tapping the A entry opens the capture dialog; the first key pressed in it is taken,
        // closes the dialog and is written to the key file at once.
        AlertDialog dialog = tap(activity, "A");
        dialog.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_X));
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(name(KEYCODE_X), summary(activity, "A"));
        // The key file holds the code in decimal under the button key, and untouched buttons such
        // as B are written out with their defaults too.
        assertEquals(String.valueOf(KEYCODE_X), keys("Pad").getProperty("A"));
        assertEquals(String.valueOf(KEYCODE_BUTTON_B), keys("Pad").getProperty("B"));

        // Cancel keeps a key.
        press(tap(activity, "start"), AlertDialog.BUTTON_NEGATIVE);
        // Start still holds its default code after Cancel.
        assertEquals(String.valueOf(KEYCODE_BUTTON_START), keys("Pad").getProperty("start"));
        // A fresh activity reads the file back and still shows the X captured for A.
        assertEquals(name(KEYCODE_X), summary(launch(KeyMappingSettings.class, "Pad"), "A"));

        // Reloading picks up the new file: X now sets A's bit, and the old BUTTON_A key maps to
        // nothing.
        input.loadPreferences(prefs());
        assertEquals(0x1, key(ACTION_DOWN, KEYCODE_X));
        assertEquals(0, key(ACTION_UP, KEYCODE_X));
        assertEquals(0, key(ACTION_DOWN, KEYCODE_BUTTON_A));

        // Without a change of profile or keys the map is not read again.
        prefs().edit().putString("keyProfile", "Default").commit();
        input.loadPreferences(prefs());
        assertEquals(0x1, key(ACTION_DOWN, KEYCODE_X));
    }

    @Test
    public void withAnICadePairedItsLetterIsCapturedAsTheButtonItStandsFor() throws Exception {
        // The Bluetooth connect permission is granted so the bonded devices and their names can be
        // read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // A bonded device with this name is what makes the capture dialog translate its letter
        // keys into the buttons they stand for.
        shadowOf(device).setName("ION iCade Core");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        KeyMappingSettings activity = launch(KeyMappingSettings.class, "Pad");
        AlertDialog dialog = tap(activity, "L");
        // The joystick's "up" sends W; its press is swallowed and its release stands for DPAD_UP.
        dialog.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, KEYCODE_W));
        assertTrue(dialog.isShowing());
        dialog.dispatchKeyEvent(new KeyEvent(ACTION_UP, KEYCODE_W));
        idle();
        assertFalse(dialog.isShowing());
        // L stores DPAD_UP's code, not W's.
        assertEquals(String.valueOf(KEYCODE_DPAD_UP), keys("Pad").getProperty("L"));
    }
}
