/*
 * Opens the activity's file browser with 3 and the load_rom string on any button click.
 */
package com.zalvevik.gba;

import android.content.DialogInterface;

import gba.xl.kdyg.jgs00000.R;

/**
 * Responds when a user presses the load button.
 */
class LoadRomClickListener implements DialogInterface.OnClickListener {

    final EmulatorActivity activity;

    LoadRomClickListener(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.openFileBrowser(3, R.string.load_rom);
    }
}
