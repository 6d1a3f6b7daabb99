/*
 * Collects NDEF records into one NdefMessage, or wraps a received message so its records can be
 * read. The message is built once and then cached.
 */
package com.zalvevik.gba.platform;

import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import java.util.ArrayList;

class NdefMessageBuilderImpl implements NdefMessageBuilder {
    /**
     * Either the wrapped message or the one build produced; getRecordUri reads only this.
     */
    private NdefMessage message;
    private ArrayList records;

    public NdefMessageBuilderImpl() {
        this(null);
    }

    public NdefMessageBuilderImpl(NdefMessage message) {
        this.message = message;
    }

    public NdefMessage build() {
        // Built once, so records added after the first build are left out of the returned message.
        if (message == null) {
            message = new NdefMessage((NdefRecord[]) records.toArray(new NdefRecord[records.size()]));
        }
        return message;
    }

    @Override
    public void addUriRecord(Uri uri) {
        getOrCreateRecords().add(NdefRecord.createUri(uri));
    }

    @Override
    public void addAppRecord(String packageName) {
        getOrCreateRecords().add(NdefRecord.createApplicationRecord(packageName));
    }

    @Override
    public Uri getRecordUri(int index) {
        // Reads from the built or wrapped message, so a new builder must call build first.
        return message.getRecords()[index].toUri();
    }

    private ArrayList getOrCreateRecords() {
        if (records == null) {
            records = new ArrayList();
        }
        return records;
    }
}
