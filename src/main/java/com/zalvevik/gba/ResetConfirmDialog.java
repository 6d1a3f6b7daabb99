/*
 * Confirms a reset: the positive button calls resetConsole on the hosting activity, while cancel
 * has no listener and only dismisses the dialog.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The hosting activity must be an EmulatorActivity, because onClick casts getActivity() to that
 * type.
 */
public class ResetConfirmDialog extends android.support.v4.app.DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getActivity();

        return new AlertDialog.Builder(context)
            .setTitle(com.kdssa.sdk.R.dimen.notification_action_text_size)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(gba.xl.kdyg.jgs00000.R.string.confirm_reset)
            .setPositiveButton(com.kdssa.sdk.R.dimen.notification_action_text_size, this)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ((EmulatorActivity)getActivity()).resetConsole();
    }
}
