package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

/**
 * Shows a message with an OK button.
 */
public class MessageDialog extends android.support.v4.app.k {
  @Override
  public Dialog c(Bundle savedInstanceState) {
    return new AlertDialog.Builder(h())
        .setIcon(com.kdssa.sdk.R.attr.coordinatorLayoutStyle)
        .setTitle(com.kdssa.sdk.R.dimen.compat_button_inset_vertical_material)
        .setMessage(com.kdssa.sdk.R.dimen.compat_button_padding_vertical_material)
        .setPositiveButton(android.R.string.ok, null)
        .create();
  }
}
