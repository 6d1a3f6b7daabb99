/*
 * Takes the next key from a dialog through ICadeKeyRemapper. When that yields an event, it stores
 * the key code in the preference, confirms as if OK were pressed, and closes the dialog.
 */
package com.zalvevik.gba.settings;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.zalvevik.gba.input.ICadeKeyRemapper;

/**
 * Captures keyboard keys, from a hardware keyboard.
 */
class KeyCaptureListener implements DialogInterface.OnKeyListener {

  final KeyPreference preference;

  KeyCaptureListener(KeyPreference preference) {
    this.preference = preference;
  }

  @Override
  public boolean onKey(final DialogInterface di, final int keyCode, final KeyEvent event) {
    final KeyEvent remapped = ICadeKeyRemapper.remapIfNeeded(event);
    if (remapped != null) {
      preference.keyCode = remapped.getKeyCode();
      preference.onClick(di, DialogInterface.BUTTON_POSITIVE);
      di.dismiss();
    }
    // Every key is consumed, even one the remapper drops.
    return true;
  }
}
