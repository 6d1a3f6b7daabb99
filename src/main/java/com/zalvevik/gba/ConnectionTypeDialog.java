/*
 * Lists connection types and routes the choice to the activity. The two Wi-Fi entries are always
 * present, and two Bluetooth entries are added when Compat.hasBluetooth() is true. The click index
 * maps straight to an action, so the order of adding must match the switch cases.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zalvevik.gba.platform.Compat;

import java.util.ArrayList;

/**
 * Prompts the user to select a connection type.
 */
public class ConnectionTypeDialog extends android.support.v4.app.DialogFragment implements
        DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ArrayList items = new ArrayList();
        items.add(getString(gba.xl.kdyg.jgs00000.R.string.wifi_server));
        items.add(getString(gba.xl.kdyg.jgs00000.R.string.wifi_client));

        // are there bluetooth options?
        if (Compat.hasBluetooth()) {
            // The two Bluetooth items take indexes 2 and 3, which match the server and client
            // cases in onClick.
            items.add(getString(
            		com.kdssa.sdk.R.dimen.tt_video_cover_padding_vertical));

            items.add(getString(gba.xl.kdyg.jgs00000.R.string.bluetooth_client));
        }

        // The sized array only gives toArray its element type; toArray fills it with every item.
        CharSequence[] charItems = new CharSequence[items.size()];

        return new AlertDialog.Builder(getActivity())
                .setTitle(com.kdssa.sdk.R.dimen.tt_video_container_minheight)
                .setItems((CharSequence[])items.toArray(charItems), this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        EmulatorActivity activity = (EmulatorActivity)getActivity();

        switch (which) {

            case 0:     // wifi server
                activity.hostWifiLink();
                break;

            case 1:     // wifi client
                activity.showWifiConnectDialog(new WifiConnectDialog());
                break;

            case 2:     // bluetooth server
                // The Bluetooth actions run only when requestBluetoothEnabled returns true, and
                // the server and client pass different numbers to it.
                if (activity.requestBluetoothEnabled(4)) {
                    activity.hostBluetoothLink();
                }
                break;

            case 3:     // bluetooth client
                if (activity.requestBluetoothEnabled(5)) {
                    activity.pickBluetoothDevice();
                }
                break;
        }
    }
}
