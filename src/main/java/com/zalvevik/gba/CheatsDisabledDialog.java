/*
 * Shows a yes/no alert with a cheats warning. Yes stores true under the enableCheats key in the
 * default shared preferences; no has no listener and only closes the dialog.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Warns that cheats are disabled and offers to enable them.
 */
public class CheatsDisabledDialog extends android.support.v4.app.DialogFragment implements
        DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getActivity();

        return new AlertDialog.Builder(context)
            .setTitle(android.R.string.dialog_alert_title)
            .setMessage(gba.xl.kdyg.jgs00000.R.string.cheats_disabled_warning)
            .setPositiveButton(android.R.string.yes, this)
            .setNegativeButton(android.R.string.no, null)
            .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // commit writes synchronously, so the preference is stored before this handler returns.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).
            edit().putBoolean("enableCheats", true).commit();
    }
}
