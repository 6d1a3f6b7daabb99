package com.zalvevik.gba;

/**
 * Keeps the console running at the correct speed.
 */
public final class FrameThrottle {
  private long frameIndex;
  private int skippedFrames;
  private int maxFrameSkip = 2;
  private long startTime;
  private int fps = 60;

  /**
   * Sets how many frames in a row may be skipped to catch up.
   */
  public void setMaxFrameSkip(int maxFrameSkip) {
    this.maxFrameSkip = maxFrameSkip;
  }

  /**
   * Sets the target frame rate.
   */
  public void setFps(int fps) {
    this.fps = fps;
  }

  /**
   * Zeros the frame counters.
   */
  public void reset() {
    startTime = System.currentTimeMillis();
    skippedFrames = 0;
    frameIndex = 0;
  }

  /**
   * Waits for the next frame or reports that it should be skipped.
   *
   * @return <code>true</code> if the frame should be skipped to catch up
   */
  public boolean waitForFrame() {
    // Example: at 60 fps, 500 ms after reset, 30 frames are expected.
    final long expectedAbsolute = ((System.currentTimeMillis() - startTime) * fps) / 1000;
    ++frameIndex;
    if (expectedAbsolute < frameIndex) { // Ahead
      // Example: frameIndex 33 against 30 expected at 60 fps gives a 50 ms sleep. Gaps under 20 ms
      // do not sleep.
      long ms = ((frameIndex - expectedAbsolute) * 1000) / fps;
      if (ms >= 20) {
        try {
          Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
      }
    } else {
      boolean frameSkip = expectedAbsolute > frameIndex;
      if (frameSkip && (skippedFrames < maxFrameSkip)) { // Too Far Behind
        // Skip frame if we haven't exceeded the max number of missing frames
        skippedFrames += 1;
      } else { // Just Right
        // Once the skip budget is spent, the index jumps to the expected frame so the backlog is
        // dropped instead of chased.
        frameIndex = expectedAbsolute;
        skippedFrames = 0;
      }
    }
    return skippedFrames > 0;
  }
}
