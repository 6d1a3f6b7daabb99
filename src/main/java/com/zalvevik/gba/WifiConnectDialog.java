/*
 * Asks for a host address and port and passes them to the hosting EmulatorActivity's connectWifi
 * when Connect is tapped. The last entered address and port are kept in static fields, so
 * reopening the dialog in the same process refills both boxes. The port box hints the default
 * port.
 */
package com.zalvevik.gba;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gba.xl.kdyg.jgs00000.R;

public class WifiConnectDialog extends android.support.v4.app.DialogFragment implements DialogInterface.OnClickListener {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.wifi_connect, null);

        EditText portBox = (EditText) view.findViewById(com.kdssa.sdk.R.layout.tt_activity_videolandingpage);
        String hint = getActivity().getString(R.string.port_hint, DEFAULT_PORT);
        portBox.setHint(hint);

        // Both boxes stay empty until Connect has been tapped once and stored values.
        if (lastAddress != null) {
            TextView addressBox = (TextView) view.findViewById(com.kdssa.sdk.R.layout.tt_activity_ttlandingpage);
            addressBox.setText(lastAddress);
        }

        if (lastPort != null) {
            portBox.setText(lastPort);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        return builder
                .setTitle(R.string.wifi_client)
                .setView(view)
                .setPositiveButton(R.string.connect, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Views are looked up on the shown dialog because the inflated view is not kept.
        Dialog d = (Dialog) dialog;
        TextView addressBox = (TextView) d.findViewById(com.kdssa.sdk.R.layout.tt_activity_ttlandingpage);
        TextView portBox = (TextView) d.findViewById(com.kdssa.sdk.R.layout.tt_activity_videolandingpage);

        lastAddress = addressBox.getText();
        lastPort = portBox.getText();

        // Blank, non-numeric, zero or negative input all fall back to DEFAULT_PORT; e.g. "abc"
        // fails to parse, becomes 0, then 6374.
        int port;
        try {
            port = Integer.parseInt(lastPort.toString());
        } catch (NumberFormatException ex) {
            port = 0;
        }
        if (port <= 0) {
            port = DEFAULT_PORT;
        }

        ((EmulatorActivity) getActivity()).connectWifi(lastAddress.toString(), port);
    }

    private static final int DEFAULT_PORT = 6374;
    private static CharSequence lastAddress;
    private static CharSequence lastPort;

}
