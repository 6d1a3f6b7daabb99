/*
 * Builds an alert with an icon, title, message and an OK button that only dismisses it, all from
 * fixed resource IDs. It reads no arguments, so every instance shows the same content.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Shows a message with an OK button.
 */
public class MessageDialog extends android.support.v4.app.DialogFragment {
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    return new AlertDialog.Builder(getActivity())
        .setIcon(com.kdssa.sdk.R.attr.coordinatorLayoutStyle)
        .setTitle(com.kdssa.sdk.R.dimen.compat_button_inset_vertical_material)
        .setMessage(com.kdssa.sdk.R.dimen.compat_button_padding_vertical_material)
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
