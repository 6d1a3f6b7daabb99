/*
 * Builds a confirmation alert whose body is inflated from the close_rom_dialog layout, which
 * contains a check box. On the positive button, the box's state is read from the shown dialog and
 * passed to the activity's handleCloseChoice; cancel only dismisses.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

/**
 * Shows a confirmation before closing the ROM. The state of the dialog's check box is
 * passed on to the activity.
 */
public class CloseRomDialog extends android.support.v4.app.DialogFragment implements
        DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getActivity();

        return new AlertDialog.Builder(context)
            .setTitle(com.kdssa.sdk.R.dimen.notification_large_icon_width)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setView(getActivity().getLayoutInflater().inflate(
                gba.xl.kdyg.jgs00000.R.layout.close_rom_dialog, null))
            .setPositiveButton(com.kdssa.sdk.R.dimen.notification_large_icon_width, this)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	
        // The view is looked up at click time, so the value reflects the user's last tick, and the
        // host must be an EmulatorActivity for the cast.
        boolean saveAutoState = ((CheckBox)((Dialog)dialog).findViewById(com.kdssa.sdk.R.layout.notification_template_big_media_custom)).isChecked();
        ((EmulatorActivity)getActivity()).handleCloseChoice(saveAutoState);
    }
}
