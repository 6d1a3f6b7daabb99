/*
 * Wraps the device NFC adapter to create NDEF message builders and to register NDEF push callbacks
 * for an activity. Builders from this factory are NdefMessageBuilderImpl objects, which
 * NfcPushCallbacks later casts back to build the outgoing message.
 */
package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Parcelable;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
final class AndroidNfcSharingFactory implements NfcSharingFactory {

    private final NfcAdapter nfcAdapter;

    public static NfcSharingFactory create(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // Null when the device has no NFC adapter, so callers get no factory at all.
        return adapter == null ? null : new AndroidNfcSharingFactory(adapter);
    }

    private AndroidNfcSharingFactory(NfcAdapter nfcAdapter) {
        this.nfcAdapter = nfcAdapter;
    }

    @Override
    public NdefMessageBuilder newMessageBuilder() {
        return new NdefMessageBuilderImpl();
    }

    @Override
    public NdefMessageBuilder fromParcelable(Parcelable parcelable) {
        // The parcelable must be an NdefMessage; any other type throws ClassCastException.
        return new NdefMessageBuilderImpl((NdefMessage) parcelable);
    }

    @Override
    public void enablePush(NfcPushSource pushSource, Activity activity) {
        // One object serves as both the message callback and the completion callback.
        NfcPushCallbacks callbacks = new NfcPushCallbacks(pushSource);
        nfcAdapter.setNdefPushMessageCallback(callbacks, activity);
        nfcAdapter.setOnNdefPushCompleteCallback(callbacks, activity);
    }
}
