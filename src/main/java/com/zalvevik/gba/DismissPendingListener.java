/*
 * Clears the activity's progress dialog reference and then disconnects the link, ignoring which
 * button was clicked.
 */
package com.zalvevik.gba;

import android.content.DialogInterface;

/**
 * Clears the pending dialog and disconnects the link.
 */
class DismissPendingListener implements DialogInterface.OnClickListener {

    final EmulatorActivity activity;

    DismissPendingListener(EmulatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.progressDialog = null;
        activity.disconnectLink();
    }
}
