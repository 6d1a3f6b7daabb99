package com.zalvevik.gba;

import android.content.DialogInterface;

/**
 * Unregisters the scan mode receiver when the dialog is dismissed.
 */
class ReceiverUnregisterListener implements DialogInterface.OnDismissListener {

    final EmulatorActivity activity;

    ReceiverUnregisterListener(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The receiver must be registered at this point; unregistering one that isn't throws
        // IllegalArgumentException.
        activity.unregisterReceiver(activity.scanModeReceiver);
    }
}
