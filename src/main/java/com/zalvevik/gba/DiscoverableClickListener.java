package com.zalvevik.gba;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.view.View;

/**
 * The click listener for the "make discoverable" button.
 */
class DiscoverableClickListener implements View.OnClickListener {
    
    final EmulatorActivity activity;

    DiscoverableClickListener(EmulatorActivity activity) {
        this.activity = activity;
    }

    @SuppressLint("InlinedApi")
    @Override
    public void onClick(View v) {

        // make discoverable (opens a dialog)
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        // The system asks the user and uses its default duration, since none is given. Nothing
        // waits for the answer, because this is startActivity, not startActivityForResult.
        activity.startActivity(intent);
    }
}
