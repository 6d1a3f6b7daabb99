/*
 * Adds URI and application records to an NDEF message and reads URIs back.
 */
package com.zalvevik.gba.platform;

import android.net.Uri;

public interface NdefMessageBuilder {
    public void addUriRecord(Uri uri);
    public void addAppRecord(String packageName);
    public Uri getRecordUri(int index);
}
