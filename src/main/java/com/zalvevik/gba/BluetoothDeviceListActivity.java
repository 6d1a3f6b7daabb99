package com.zalvevik.gba;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import gba.xl.kdyg.jgs00000.R;

import java.util.Set;

/**
 * This activity is used to scan for Bluetooth devices
 * and display the results in a list.
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class BluetoothDeviceListActivity extends Activity {
    /**
     * Intent key that holds the address to return
     * once a device is selected.
     */
    public static String deviceAddressExtra = "device_address";

    /**
     * Listens for item clicks in the lists.
     */
    private AdapterView.OnItemClickListener itemClickListener =
            new DeviceClickListener(this);

    /**
     * Receiver for Bluetooth scan result notifications.
     */
    private final BroadcastReceiver discoveryReceiver =
        new BluetoothDiscoveryReceiver(this);

    /**
     * Adapter for the list of paired devices.
     */
    private ArrayAdapter pairedAdapter;

    /**
     * Adapter for the list of devices which have been
     * discovered during the current search operation.
     */
    ArrayAdapter newDevicesAdapter;

    /**
     * Access to the Bluetooth framework.
     */
    BluetoothAdapter bluetoothAdapter;

    /**
     * Builds the paired-device list and registers the discovery receiver. The result stays
     * canceled until a device is picked from either list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set up the window layout
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The progress feature requested just above must be requested before the content view is
        // set, because requesting it afterwards throws.
        setContentView(R.layout.bluetooth_device_list);

        // Set result CANCELED in case the user backs out
        setResult(RESULT_CANCELED);

        // Configure the button to perform the scan operation
        Button scanButton = (Button) findViewById(com.kdssa.sdk.R.layout.notification_media_cancel_action);
        scanButton.setOnClickListener(new ScanButtonListener(this));

        // Configure objects for holding paired
        // devices and newly-discovered devices.
        pairedAdapter =
            new ArrayAdapter(this, R.layout.bluetooth_device_name);
        newDevicesAdapter =
            new ArrayAdapter(this, R.layout.bluetooth_device_name);

        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(com.kdssa.sdk.R.layout.notification_action);
        pairedListView.setAdapter(pairedAdapter);
        pairedListView.setOnItemClickListener(itemClickListener);

        // Find and set up the ListView for newly discovered devices
        ListView newDevicesListView = (ListView) findViewById(com.kdssa.sdk.R.layout.notification_media_action);
        newDevicesListView.setAdapter(newDevicesAdapter);
        newDevicesListView.setOnItemClickListener(itemClickListener);

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver is registered once for each action, so it receives both broadcasts.
        // The single unregisterReceiver call in onDestroy removes both registrations.
        registerReceiver(discoveryReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, filter);

        // Use the local adapter
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        // If there are paired devices, add each one to the ArrayAdapter
        if (pairedDevices.size() > 0) {
            findViewById(com.kdssa.sdk.R.layout.appdownloader_notification_layout).setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                // Each entry holds the device name and its address on two separate lines.
                pairedAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        } else {
            String noDevices = getResources().getText(R.string.none_paired).toString();
            // With no paired devices this list holds one placeholder string, so an item in this
            // list is not always a device.
            pairedAdapter.add(noDevices);
        }
    }

    /**
     * Discovery is cancelled because it keeps running after the activity goes away. The receiver
     * registered in onCreate has to be unregistered here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null) {
            // bluetoothAdapter is assigned late in onCreate, so the check covers a destroy that
            // happens before that point.
            bluetoothAdapter.cancelDiscovery();
        }

        // Unregister broadcast listeners
        unregisterReceiver(discoveryReceiver);
    }

    /**
     * Starts a search for devices.
     */
    final void startScan() {
        // Indicate scanning in the title
        setProgressBarIndeterminateVisibility(true);
        // Called for each scan request. Repeated scans reuse the same adapter and receiver.
        setTitle(R.string.scanning);

        // Turn on sub-title for new devices
        findViewById(com.kdssa.sdk.R.layout.notification_action_tombstone).setVisibility(View.VISIBLE);

        // If we're already discovering, stop it
        if (bluetoothAdapter.isDiscovering()) {
            // A search that is already running is cancelled first, so startDiscovery always begins
            // a fresh search.
            bluetoothAdapter.cancelDiscovery();
        }

        // Request discovery from the Bluetooth adapter
        bluetoothAdapter.startDiscovery();
    }
}
