/*
 * Bridges NDEF push events to an NfcPushSource: it asks the source for a builder when a push
 * starts and tells the source when the push finishes.
 */
package com.zalvevik.gba.platform;

import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;

class NfcPushCallbacks implements NfcAdapter.CreateNdefMessageCallback,
        NfcAdapter.OnNdefPushCompleteCallback {

    private final NfcPushSource pushSource;

    public NfcPushCallbacks(NfcPushSource pushSource) {
        this.pushSource = pushSource;
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent nfcEvent) {
        NdefMessageBuilder builder = pushSource.getMessageBuilder();
        // The builder must come from this package's factory; a null builder sends nothing.
        return builder == null ? null : ((NdefMessageBuilderImpl) builder).build();
    }

    @Override
    public void onNdefPushComplete(NfcEvent nfcEvent) {
        pushSource.onPushComplete();
    }
}
