/*
 * Sets AudioTrack volume with the single-value call, which Compat uses on API 21 and later.
 */
package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.media.AudioTrack;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
class LollipopCompat {
    public static void setVolume(AudioTrack track, float volume) {
        track.setVolume(volume);
    }
}
