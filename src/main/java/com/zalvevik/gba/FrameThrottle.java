package com.zalvevik.gba;

/**
 * Keeps the console running at the correct speed.
 */
public final class FrameThrottle {
  private long frameIndex;
  private int frameCounter;
  private int maxLead = 2;
  private long startTime;
  private int fps = 60;

  /**
   * Sets how many frames in a row may be skipped to catch up.
   */
  public void setMaxLead(int maxLead) {
    this.maxLead = maxLead;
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
    frameCounter = 0;
    frameIndex = 0;
  }

  /**
   * Waits for the next frame or reports that it should be skipped.
   *
   * @return <code>true</code> if the frame should be skipped to catch up
   */
  public boolean waitForFrame() {
    final long expectedAbsolute = ((System.currentTimeMillis() - startTime) * fps) / 1000;
    ++frameIndex;
    if (expectedAbsolute < frameIndex) { // Ahead
      long ms = ((frameIndex - expectedAbsolute) * 1000) / fps;
      if (ms >= 20) {
        try {
          Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
      }
    } else {
      boolean frameSkip = expectedAbsolute > frameIndex;
      if (frameSkip && (frameCounter < maxLead)) { // Too Far Behind
        // Skip frame if we haven't exceeded the max number of missing frames
        frameCounter += 1;
      } else { // Just Right
        frameIndex = expectedAbsolute;
        frameCounter = 0;
      }
    }
    return frameCounter > 0;
  }
}
