/*
 * Handles Bluetooth discovery broadcasts for the device list activity. Each found device that is
 * not already bonded is appended to the activity's new-devices adapter as its name, a newline and
 * its address. When discovery finishes, the progress indicator is hidden and the title is reset.
 */
package com.zalvevik.gba;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import gba.xl.kdyg.jgs00000.R;

/**
 * Receives broadcasts from discovery of new devices.
 */
class BluetoothDiscoveryReceiver extends BroadcastReceiver {

    final BluetoothDeviceListActivity activity;

    BluetoothDiscoveryReceiver(BluetoothDeviceListActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        if (BluetoothDevice.ACTION_FOUND.equals(action)) {

            // add a device to the list
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Bonded devices are skipped, so this list only receives devices that are not yet
            // paired.
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {

                activity.newDevicesAdapter.add(
                    device.getName() + "\n" + device.getAddress());
            }

        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {

            activity.setProgressBarIndeterminateVisibility(false);
            activity.setTitle(R.string.select_device);

            // The none_found text is added only when discovery produced no entries, so it never
            // sits beside real devices.
            if (activity.newDevicesAdapter.getCount() == 0) {

                String none = activity.getResources().getText(
                    R.string.none_found).toString();

                activity.newDevicesAdapter.add(none);
            }
        }
    }
}
