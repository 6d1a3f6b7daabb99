/*
 * Turns a touch on the directional pad, as a position scaled to -1..1 across its bounds with y
 * rising upward, into a mask of direction keys.
 */
package com.zalvevik.gba.input.touch;

class DpadControl extends TouchControl {

  // the key mask for the 4 directions
  private final int left, right, down, up;
  private boolean fourWay;
  
  public DpadControl(int left, int right, int up, int down) {
    this.left = left;
    this.right = right;
    this.down = down;
    this.up = up;
  }
  
  public final void setFourWay(boolean enable) {
    fourWay = enable;
  }

  @Override
  protected int keyAt(float x, float y) {
    int mask = 0;
    if (fourWay) {
      // pick a single direction along the dominant axis
      if (Math.abs(x) >= Math.abs(y)) {
        mask = x < 0 ? left : right;
      } else {
        mask = y < 0 ? down : up;
      }
    } else {
      // use an 8-way pattern
      if (x < -1.0f / 3.0f) {
        mask |= left;
      } else if (x > 1.0f / 3.0f) {
        mask |= right;
      }

      if (y < -1.0f / 3.0f) {
        mask |= down;
      } else if (y > 1.0f / 3.0f) {
        mask |= up;
      }
    }
    return mask;
  }
}
