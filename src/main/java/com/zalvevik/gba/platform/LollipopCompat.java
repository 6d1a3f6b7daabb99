package com.zalvevik.gba.platform;

import android.annotation.TargetApi;
import android.media.AudioTrack;

@TargetApi(21)
class LollipopCompat {
    public static void setVolume(AudioTrack track, float volume) {
        track.setVolume(volume);
    }
}
