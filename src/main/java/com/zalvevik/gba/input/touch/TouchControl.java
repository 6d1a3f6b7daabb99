package com.zalvevik.gba.input.touch;

import android.graphics.Rect;
import android.graphics.RectF;

import com.zalvevik.gba.render.QuadHandle;
import com.zalvevik.gba.render.Renderer;
import com.zalvevik.gba.render.TextureHandle;

abstract class TouchControl {

  // the spatial bounds of the control
  private RectF bounds;
  // the source rectangle for drawing the control
  private Rect sourceRect;
  // the weight applied to the distance from this control
  private int priority;
  
  // the quad to draw the control with
  private QuadHandle quad;
  
  /**
   * Maps lower..upper onto -1..1. For example, 150 in 100..200 gives 0 and 200 gives 1. Points
   * outside the bounds fall beyond that range.
   */
  private static float normalize(float value, float lower, float upper) {
    return (value - lower) / (upper - lower) * 2.0f - 1.0f;
  }

  public final void setup(Rect bounds, Rect source, int priority) {
    this.bounds = new RectF(bounds);
    this.sourceRect = source;
    this.priority = priority;
  }
  
  /**
   * Coordinates are relative to the bounds given to setup. Y is negated, so the top edge maps to 1
   * and the bottom edge to -1.
   */
  public final int getKeys(float x, float y) {
    return keyAt(
      normalize(x, bounds.left, bounds.right),
      -normalize(y, bounds.top, bounds.bottom));
  }

  public void onReset() {
    // default behavior does nothing
  }

  /**
   * This is the sum of the horizontal and vertical gaps to the rectangle, and it is 0 inside or on
   * the edge. For example, 5 left and 3 above with priority 10 gives 80.
   */
  public final int distanceTo(float x, float y) {
    float ydist = 0;
    float xdist = 0;

    if (x < bounds.left) {
      xdist = bounds.left - x;
    } else if (x > bounds.right) {
      xdist = x - bounds.right;
    }

    if (y < bounds.top) {
      ydist = bounds.top - y;
    } else if (y > bounds.bottom) {
      ydist = y - bounds.bottom;
    }
    
    // The sum is truncated before scaling, so points less than one pixel outside still count as a
    // hit. A larger priority makes the control lose out to nearer ones.
    return (int)(xdist + ydist) * priority;
  }
  
  public final void updateQuad(Renderer renderer, TextureHandle overlay) {
    // create or update the quad for this control
    quad = renderer.updateQuad(quad, bounds, sourceRect, overlay);
  }
  
  public final void releaseQuad(Renderer renderer) {
    // Clearing quad makes a second call do nothing.
    if (quad != null) {
      renderer.releaseQuad(quad);
      quad = null;
    }
  }
  
  public final void drawQuad(Renderer renderer) {
    renderer.drawQuad(quad);
  }

  protected abstract int keyAt(float x, float y);
}
