/*
 * Supplies the message for an NDEF push and hears when it completes.
 */
package com.zalvevik.gba.platform;

public interface NfcPushSource {
    public NdefMessageBuilder getMessageBuilder();
    public void onPushComplete();
}
