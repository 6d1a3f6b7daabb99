/*
 * Asks for a profile name in an OK/Cancel dialog whose text field starts with the default name. On
 * OK, it finds the field again in the shown dialog and passes its text to the host activity's
 * createProfile, which trims and validates it.
 */
package com.zalvevik.gba.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import gba.xl.kdyg.jgs00000.R;

/**
 * A dialog asking for the new profile name.
 */
public class NewProfileDialog extends DialogFragment implements DialogInterface.OnClickListener {

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.rename_dialog, null);
    final TextView dialogText = (TextView) dialogView.findViewById(com.kdssa.sdk.R.layout.notification_template_lines_media);
    dialogText.setText(R.string.profile_name_default);

    return new AlertDialog.Builder(getActivity())
        .setTitle(R.string.new_profile)
        .setView(dialogView)
        .setPositiveButton(android.R.string.ok, this)
        .setNegativeButton(android.R.string.cancel, null)
        .create();
  }

  @Override
  public void onClick(final DialogInterface di, final int which) {
    final Dialog dialog = (Dialog) di;
    final TextView dialogText = (TextView) dialog.findViewById(com.kdssa.sdk.R.layout.notification_template_lines_media);
    final String input = dialogText.getText().toString();
    // The host must be a ProfileListActivity, or this cast throws; a rejected name only shows a
    // toast, and the dialog still closes.
    final ProfileListActivity activity = (ProfileListActivity) getActivity();
    activity.createProfile(input);
  }
}
