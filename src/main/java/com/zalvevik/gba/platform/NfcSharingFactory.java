/*
 * Creates NDEF builders, new or from a received parcelable, and enables NDEF push for an activity.
 */
package com.zalvevik.gba.platform;

import android.app.Activity;
import android.os.Parcelable;

public interface NfcSharingFactory {
    public NdefMessageBuilder newMessageBuilder();
    public NdefMessageBuilder fromParcelable(Parcelable parcelable);
    public void enablePush(NfcPushSource pushSource, Activity activity);
}
