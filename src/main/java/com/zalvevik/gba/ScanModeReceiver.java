/*
 * Turns the neutral button of the activity's progress dialog on or off from the scan mode that
 * each received broadcast carries.
 */
package com.zalvevik.gba;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * Keeps the "make discoverable" button of the Bluetooth host's dialog until the device can be
 * found.
 */
class ScanModeReceiver extends BroadcastReceiver {

    final EmulatorActivity activity;

    ScanModeReceiver(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity.progressDialog != null) {
            // The button is enabled for every mode but connectable-discoverable; a broadcast
            // without the extra reads as 0, which enables it.
            activity.progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(
                    intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, 0)
                            != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        }
    }
}
