package com.zalvevik.gba;

import android.content.DialogInterface;

/**
 * Passes the clicked console to the activity and closes the dialog.
 */
class ConsoleRemoveListener implements DialogInterface.OnClickListener {

    final EmulatorActivity activity;

    ConsoleRemoveListener(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        // which indexes the link's console list in dialog order.
        Console console =
            (Console)activity.link.getConsoles().get(which);

        activity.setActiveConsole(console);

        // Dismissed explicitly once the console is active.
        dialog.dismiss();
    }
}
