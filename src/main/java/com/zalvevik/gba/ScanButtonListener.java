/*
 * Starts a scan on the device list activity and hides the clicked button with GONE, so it takes no
 * layout space and cannot be pressed again.
 */
package com.zalvevik.gba;

import android.view.View;

/**
 * The click listener for the scan button.
 */
class ScanButtonListener implements View.OnClickListener {

    final BluetoothDeviceListActivity activity;

    ScanButtonListener(BluetoothDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startScan();
        v.setVisibility(View.GONE);
    }
}
