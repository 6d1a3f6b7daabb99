package com.zalvevik.gba;

/**
 * Emulator frame listener.
 */
public interface FrameListener {
  /**
   * Called on the emulator thread once per frame, before the throttle wait.
   */
  void onFrame();
}
