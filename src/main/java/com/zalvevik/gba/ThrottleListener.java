package com.zalvevik.gba;

/**
 * Called after each frame that the throttle does not skip.
 */
public interface ThrottleListener {
  /**
   * Runs on the emulator thread right after a drawn frame is emulated.
   */
  void onFrameReady();
}
