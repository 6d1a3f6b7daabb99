/*
 * Shows a non-cancelable alert asking for the game file. The positive button opens the activity's
 * file browser and the negative button disconnects the link; both share this listener, which
 * switches on the button constant.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Prompts the user to find the ROM for a link session.
 */
public class LocateRomDialog extends android.support.v4.app.DialogFragment implements
        DialogInterface.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Because the dialog is non-cancelable, back or an outside tap cannot close it, so the
        // user must choose one of the two buttons.
        setCancelable(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Context context = getActivity();

        return new AlertDialog.Builder(context)
            .setTitle(com.kdssa.sdk.R.dimen.tt_video_container_minheight)
            .setMessage(gba.xl.kdyg.jgs00000.R.string.link_load_rom_message)
            .setPositiveButton(gba.xl.kdyg.jgs00000.R.string.locate_game, this)
            .setNegativeButton(com.kdssa.sdk.R.dimen.tt_video_cover_padding_horizon, this)
            .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        EmulatorActivity activity = (EmulatorActivity)getActivity();

        switch (which) {

            case Dialog.BUTTON_POSITIVE:
                activity.openFileBrowser(7, gba.xl.kdyg.jgs00000.R.string.locate_game_title);
                break;

            case Dialog.BUTTON_NEGATIVE:
                activity.disconnectLink();
                break;
        }
    }
}
