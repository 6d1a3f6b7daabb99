/*
 * Handles a tap in the Bluetooth device list by reading the tapped row's text, taking the device
 * address from it, stopping discovery and finishing the activity with that address as its result.
 */
package com.zalvevik.gba;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

class DeviceClickListener implements AdapterView.OnItemClickListener {
    final BluetoothDeviceListActivity activity;

    DeviceClickListener(BluetoothDeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        String desc = ((TextView) v).getText().toString();
        // The address is the text after the last newline, so a row without a newline is ignored
        // and the activity stays open.
        int i = desc.lastIndexOf('\n');
        if (i >= 0) {
            String deviceAddress = desc.substring(i + 1);
            activity.bluetoothAdapter.cancelDiscovery();
            Intent intent = new Intent();
            intent.putExtra(BluetoothDeviceListActivity.deviceAddressExtra, deviceAddress);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
    }
}
