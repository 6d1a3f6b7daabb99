package com.zalvevik.gba.input.touch;

class FixedControl extends TouchControl {

  // the key mask for the button to press
  private int keyMask;
  
  public FixedControl(int keyMask) {
    this.keyMask = keyMask;
  }

  @Override
  protected int keyAt(float x, float y) {
    // The touch position is ignored, so any touch that lands on this control presses the whole
    // mask.
    return keyMask;
  }
}
