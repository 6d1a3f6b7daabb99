package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;

import gba.xl.kdyg.jgs00000.R;

/**
 * One key of a key profile. The dialog waits for a key press, which becomes the new value. The
 * value is not persisted here: the owner saves it from its change listener.
 */
public class KeyPreference extends DialogPreference {

    /**
     * The key the dialog will store, set by KeyCaptureListener before it clicks OK.
     */
    int keyCode;

    /**
     * Bound key code, 0 when unbound.
     */
    private int value;

    public KeyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Nothing goes to SharedPreferences; KeyMappingSettings writes the profile file.
        setPersistent(false);
        setDialogMessage(R.string.keymap_press_prompt);
        // A key press closes the dialog, so there is no OK button.
        setPositiveButtonText(null);
        setNegativeButtonText(android.R.string.cancel);
    }

    public void setValue(int value) {
        this.value = value;
        setSummary(keyName(value));
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Starts from the current value each time the dialog opens, so a key caught for an earlier
        // dialog is not reused.
        keyCode = value;
        builder.setOnKeyListener(new KeyCaptureListener(this));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The value and summary change only when the owner's listener accepts the key.
        if (positiveResult && callChangeListener(keyCode)) {
            setValue(keyCode);
        }
    }

    /**
     * E.g. KEYCODE_BUTTON_A gives "BUTTON_A". keyCodeToString exists from API 12; older devices
     * show the number.
     */
    private CharSequence keyName(int code) {
        // 0 is the unbound marker used in the profile files.
        if (code == 0) {
            return getContext().getText(R.string.keymap_unbound);
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
            return Integer.toString(code);
        }
        String name = KeyEvent.keyCodeToString(code);
        // 8 is the length of "KEYCODE_".
        return name.startsWith("KEYCODE_") ? name.substring(8) : name;
    }
}
