package com.zalvevik.gba;

/**
 * Emulator playback state listener.
 */
public interface PlaybackListener {
  /**
   * Called only when pause or resume changes the running state.
   */
  void onStart();
  void onStop();
}
