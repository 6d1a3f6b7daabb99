/*
 * Asks for confirmation with a cancel button and a positive button. Only the positive button has a
 * listener, and it finishes the hosting activity.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * The "close all" confirmation dialog.
 */
public class CloseAllDialog extends android.support.v4.app.DialogFragment implements
        DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getActivity();

        return new AlertDialog.Builder(context)
            .setTitle(com.kdssa.sdk.R.dimen.notification_top_pad_large_text)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(gba.xl.kdyg.jgs00000.R.string.confirm_close_all)
            .setPositiveButton(
            		com.kdssa.sdk.R.dimen.notification_top_pad_large_text, this)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // finish closes the whole activity, not just this dialog; cancel only dismisses the
        // dialog.
        getActivity().finish();
    }
}
