/*
 * Handles a pick from the console list: the clicked index selects a console from
 * activity.link.getConsoles(), and startConsole receives its duplicate rather than the listed
 * instance.
 */
package com.zalvevik.gba;

import android.content.DialogInterface;

/**
 * Responds when a console is selected.
 */
class CheatSelectListener implements DialogInterface.OnClickListener {

    final EmulatorActivity activity;

    CheatSelectListener(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        Console console =
            (Console)activity.link.getConsoles().get(which);

        activity.startConsole(console.duplicate());
    }
}
