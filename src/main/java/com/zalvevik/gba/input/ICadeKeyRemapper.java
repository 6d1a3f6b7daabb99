package com.zalvevik.gba.input;

import android.annotation.SuppressLint;
import android.view.KeyEvent;

import com.zalvevik.gba.platform.Compat;

import java.util.ArrayList;

/**
 * Converts iCade letter key events into button key events.
 * <p/>
 * Mapped letter keys are swallowed when pressed and turned into a single button event when
 * released. The high byte of an entry holds the action of that event, the rest its key code.
 */
public final class ICadeKeyRemapper {

    /**
     * Indexed by letter minus KEYCODE_A, so it must keep exactly 26 entries. The value 0 means the
     * letter passes through unchanged.
     */
    @SuppressLint("InlinedApi")
    private static final int[] KEY_CODE_MAP = {
            KeyEvent.KEYCODE_DPAD_LEFT, // A
            0, // B
            KeyEvent.ACTION_UP << 24 | KeyEvent.KEYCODE_DPAD_RIGHT, // C
            KeyEvent.KEYCODE_DPAD_RIGHT, // D
            KeyEvent.ACTION_UP << 24 | KeyEvent.KEYCODE_DPAD_UP, // E
            KeyEvent.ACTION_UP << 24 | KeyEvent.KEYCODE_BUTTON_START, // F
            KeyEvent.ACTION_UP << 24 | KeyEvent.KEYCODE_BUTTON_A, // G
            KeyEvent.KEYCODE_BUTTON_L1, // H
            KeyEvent.KEYCODE_BUTTON_X, // I
            KeyEvent.KEYCODE_BUTTON_R1, // J
            KeyEvent.KEYCODE_BUTTON_Y, // K
            KeyEvent.KEYCODE_BUTTON_B, // L
            KeyEvent.ACTION_UP << 24 | KeyEvent.KEYCODE_BUTTON_X, // M
            KeyEvent.ACTION_UP << 24 | KeyEvent.KEYCODE_BUTTON_R1, // N
            KeyEvent.KEYCODE_BUTTON_A, // O
            KeyEvent.ACTION_UP << 24 | KeyEvent.KEYCODE_BUTTON_Y, // P
            KeyEvent.ACTION_UP << 24 | KeyEvent.KEYCODE_DPAD_LEFT, // Q
            KeyEvent.ACTION_UP << 24 | KeyEvent.KEYCODE_BUTTON_L1, // R
            0, // S
            KeyEvent.ACTION_UP << 24 | KeyEvent.KEYCODE_BUTTON_SELECT, // T
            KeyEvent.KEYCODE_BUTTON_START, // U
            KeyEvent.ACTION_UP << 24 | KeyEvent.KEYCODE_BUTTON_B, // V
            KeyEvent.KEYCODE_DPAD_UP, // W
            KeyEvent.KEYCODE_DPAD_DOWN, // X
            KeyEvent.KEYCODE_BUTTON_SELECT, // Y
            KeyEvent.ACTION_UP << 24 | KeyEvent.KEYCODE_DPAD_DOWN, // Z
    };

    private static boolean isIcadeDeviceName(String name) {
        // The spaces are part of the match, so the word must appear between spaces in the device
        // name.
        return name.contains(" 8-bitty ") || name.contains(" iCade ");
    }

    private static boolean isIcadeAvailable() {
        // Check for an iCade device.
        for (String deviceName : (ArrayList<String>) Compat.listBluetoothDevices()) {
            if (isIcadeDeviceName(deviceName)) {
                return true;
            }
        }
        return false;
    }

    public static ICadeKeyRemapper createIfSupported() {
        return isIcadeAvailable() ? new ICadeKeyRemapper() : null;
    }

    /**
     * Checks the Bluetooth device list on every call.
     */
    public static KeyEvent remapIfNeeded(KeyEvent event) {
        return (isIcadeAvailable()) ? translateKeyEvent(event) : event;
    }

    private ICadeKeyRemapper() {
    }

    public KeyEvent remapEvent(KeyEvent event) {
        return translateKeyEvent(event);
    }

    // ======================== private methods ========================

    private static KeyEvent translateKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
            int entry = KEY_CODE_MAP[keyCode - KeyEvent.KEYCODE_A];
            if (entry != 0) {
                // A mapped key press is swallowed by returning null, so callers must handle null.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    event = null;
                } else {
                    // The action comes from the high byte and the key code from the low 24 bits.
                    // For example, an entry of ACTION_UP<<24|DPAD_UP gives an up event for
                    // DPAD_UP.
                    event = new KeyEvent(entry >> 24, entry & 0x00FFFFFF);
                }
            }
        }
        return event;
    }

}
