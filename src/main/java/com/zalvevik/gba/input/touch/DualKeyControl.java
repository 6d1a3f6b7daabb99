/*
 * Turns a touch on a two-key button into a mask of its left key, its right key, or both.
 */
package com.zalvevik.gba.input.touch;

class DualKeyControl extends TouchControl {

  // the key mask for the first and second positions
  private final int firstKey, secondKey;
  private boolean pressMode;
  
  public DualKeyControl(int firstKey, int secondKey) {
    this.firstKey = firstKey;
    this.secondKey = secondKey;
  }
  
  public void setPressMode(boolean enable) {
    pressMode = enable;
  }

  @Override
  protected int keyAt(float x, float y) {
    int mask = 0;
    if (pressMode) {
      // The two ranges overlap for x between -0.2 and 0.2, so a press near the centre sends both
      // keys.
      if (x < 0.2f) {
        mask |= firstKey;
      }
      if (x > -0.2f) {
        mask |= secondKey;
      }
    } else {
      mask = x < 0 ? firstKey : secondKey;
    }
    return mask;
  }
}
