/*
 * Turns events from a BDA controller into the button bitmask kept in InputBase.value and notifies
 * the listener. Key events set or clear a mask found through a code-to-mask table that is built on
 * first use. Analog motion replaces only the four direction bits (0xf0). A state event either
 * clears every button or rebuilds the mask by polling the controller. The constructor registers
 * this object with the controller, and onResume, onPause and clearListener forward to the
 * controller, so the owner must relay those calls. setListener must be called before events
 * arrive, because the handlers call the listener directly.
 */
package com.zalvevik.gba.input;

import android.content.Context;
import android.os.Handler;
import android.util.SparseIntArray;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.KeyEvent;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

/**
 * Receives BDA controller events and converts key codes and motion into internal buttons.
 */
public class ControllerInput extends InputBase implements ControllerListener {

    // Pairs of controller key code and button mask.
    private static final int[] BUTTON_MAP = {
            android.view.KeyEvent.KEYCODE_DPAD_LEFT, 32,
            android.view.KeyEvent.KEYCODE_DPAD_RIGHT, 16,
            android.view.KeyEvent.KEYCODE_DPAD_UP, 64,
            android.view.KeyEvent.KEYCODE_DPAD_DOWN, 128,
            android.view.KeyEvent.KEYCODE_BUTTON_SELECT, 4,
            android.view.KeyEvent.KEYCODE_BUTTON_START, 8,
            android.view.KeyEvent.KEYCODE_BUTTON_A, 2,
            android.view.KeyEvent.KEYCODE_BUTTON_B, 1,
            android.view.KeyEvent.KEYCODE_BUTTON_X, 8192,
            android.view.KeyEvent.KEYCODE_BUTTON_Y, 4096,
            android.view.KeyEvent.KEYCODE_BUTTON_L1, 512,
            android.view.KeyEvent.KEYCODE_BUTTON_R1, 256,
            android.view.KeyEvent.KEYCODE_BUTTON_L2, 512,
            android.view.KeyEvent.KEYCODE_BUTTON_R2, 256
    };

    private final Controller controller;

    /**
     * Built from BUTTON_MAP on first use. L2 and R2 reuse the L1 and R1 masks, so either key of a
     * pair presses the same button.
     */
    private SparseIntArray keyMapCache;

    public ControllerInput(Context context) {
        controller = Controller.getInstance(context);
        controller.init();
        // A Handler built with no arguments binds to the current thread's looper, so this
        // constructor must run on a thread that has one.
        controller.setListener(this, new Handler());
    }

    // ======================== InputBase methods ========================

    @Override
    public void clearListener() {
        controller.exit();
    }

    @Override
    public void onResume() {
        controller.onResume();
    }

    @Override
    public void onPause() {
        controller.onPause();
    }

    // ======================== ControllerListener interface ========================

    @Override
    public void onKeyEvent(KeyEvent event) {
        // SparseIntArray.get returns 0 for absent codes, so keys missing from BUTTON_MAP are
        // ignored.
        int mask = getKeyMap().get(event.getKeyCode());
        if (mask != 0) {
            // Down sets the mask and up clears it, and the listener is called even when the bit
            // already had that state; other actions change nothing.
            switch (event.getAction()) {
                case android.view.KeyEvent.ACTION_DOWN:
                    value |= mask;
                    listener.onInputChanged();
                    break;
                case android.view.KeyEvent.ACTION_UP:
                    value &= ~mask;
                    listener.onInputChanged();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onMotionEvent(MotionEvent event) {
        float x = event.getAxisValue(0);
        float y = event.getAxisValue(1);

        // Keeps every bit except the directions. For example, value 0x21 (left plus B) with x =
        // 0.5 becomes 0x01 | 0x10 = 0x11.
        int buttons = value & ~0xf0;
        // Each axis has a dead zone of one third, so a reading between -0.333 and 0.333 leaves
        // that axis with no direction.
        if (x < -0.33333334f) {
            buttons |= 0x20;
        } else if (x > 0.33333334f) {
            buttons |= 0x10;
        }
        if (y < -0.33333334f) {
            buttons |= 0x40;
        } else if (y > 0.33333334f) {
            buttons |= 0x80;
        }
        setValue(buttons);
    }

    @Override
    public void onStateEvent(StateEvent event) {
        // Acts only for state 1: action 0 clears every button and action 1 rebuilds the mask from
        // the controller's key states.
        if (event.getState() == 1) {
            switch (event.getAction()) {
                case 0:
                    setValue(0);
                    break;
                case 1:
                    pollHeldKeys();
                    break;
                default:
                    break;
            }
        }
    }

    // ======================== private methods ========================

    private void pollHeldKeys() {
        // ORs the mask of each listed key whose controller key state is 0. Because L2 and R2 share
        // masks with L1 and R1, either key of a pair sets the same bit.
        int buttons = 0;
        for (int i = 0; i < BUTTON_MAP.length; i += 2) {
            if (controller.getKeyCode(BUTTON_MAP[i]) == 0) {
                buttons |= BUTTON_MAP[i + 1];
            }
        }
        setValue(buttons);
    }

    private SparseIntArray getKeyMap() {
        if (keyMapCache == null) {
            keyMapCache = new SparseIntArray(32);
            for (int i = 0; i < BUTTON_MAP.length; i += 2) {
                keyMapCache.put(BUTTON_MAP[i], BUTTON_MAP[i + 1]);
            }
        }
        return keyMapCache;
    }

}
