package com.zalvevik.gba.settings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * A control, whose bounds can be modified.
 */
public final class ControlItem {

  final ControlCanvas controlCanvas;
  private final Bitmap bitmap;
  private final Rect bounds;
  private int minWidth;
  private int minHeight;
  private boolean aspectLocked;
  private Object tag;

  /**
   * Aspect locking starts on. The rect is stored as given, so getBounds() and the drag handlers
   * all change this same object.
   */
  ControlItem(final ControlCanvas controlCanvas, final Bitmap bitmap, final Rect bounds) {
    this.controlCanvas = controlCanvas;
    this.aspectLocked = true;
    this.bitmap = bitmap;
    this.bounds = bounds;
  }

  /**
   * Sets the control's minimum width/height.
   */
  public void setMinSize(final int minWidth, final int minHeight) {
    this.minWidth = minWidth;
    this.minHeight = minHeight;
  }

  /**
   * Retrieves whether this item's aspect ratio is locked.
   */
  public boolean isAspectLocked() {
    return aspectLocked;
  }

  /**
   * Sets whether this item's aspect ratio is locked.
   */
  public void setAspectLocked(final boolean value) {
    aspectLocked = value;
    if (aspectLocked) {
      // resize to the aspect ratio and center the control
      int width = bounds.width();
      // Height follows width by the bitmap's ratio, truncated. For example, width 100 on a 64x32
      // bitmap gives height 50. If that is taller than the canvas, height is capped and width is
      // derived back from it.
      int height = width * bitmap.getHeight() / bitmap.getWidth();
      if (height > controlCanvas.getHeight()) {
        height = controlCanvas.getHeight();
        width = height * bitmap.getWidth() / bitmap.getHeight();
      }
      // The allowed range is 0 to canvas size minus item size, and the item stays centred on its
      // old centre.
      final int x = controlCanvas.snapToGrid(bounds.centerX() - width / 2, 0, controlCanvas.getWidth() - width);
      final int y = controlCanvas.snapToGrid(bounds.centerY() - height / 2, 0, controlCanvas.getHeight() - height);
      setBounds(x, y, width, height);
    }
  }

  /**
   * Updates the aspect-locked state, based on its current bounds.
   */
  public void updateAspectLocked() {
    // This uses the same truncated formula as the resize, so a 100-wide item on a 64x32 bitmap
    // counts as locked only at height exactly 50.
    aspectLocked = (bounds.width() * bitmap.getHeight() / bitmap.getWidth()) == bounds.height();
  }

  /**
   * Retrieves this item's bounds.
   */
  public Rect getBounds() {
    return bounds;
  }

  /**
   * Sets this item's bounds.
   */
  public void setBounds(final int x, final int y, final int width, final int height) {
    // Nothing is invalidated or reported when the rect is unchanged. Otherwise the old area is
    // invalidated before the change and the new area after it.
    if (bounds.left != x || bounds.top != y || bounds.width() != width || bounds.height() != height) {
      controlCanvas.invalidateItem(this);
      bounds.left = x;
      bounds.top = y;
      bounds.right = x + width;
      bounds.bottom = y + height;
      // Only the current item owns the resize handle.
      if (controlCanvas.currentItem == this) {
        // repositions the handle
        controlCanvas.resizeHandle.updateCorner();
      }
      controlCanvas.invalidateItem(this);
      controlCanvas.notifyItemChanged(this);
    }
  }

  /**
   * A custom tag, for client use.
   */
  public void setTag(final Object tag) {
    this.tag = tag;
  }

  /**
   * A custom tag, for client use.
   */
  public Object getTag() {
    return tag;
  }

  /**
   * Anchors this item to a specific side.
   * <p>
   * This method enforces the minimum size.
   */
  void anchorTo(final Rect anchor, final int corner) {
    int height = anchor.height();
    int width = anchor.width();
    if (width < minWidth) {
      width = minWidth;
    }
    if (aspectLocked) {
      height = width * bitmap.getHeight() / bitmap.getWidth();
      if (height > controlCanvas.getHeight()) {
        height = controlCanvas.getHeight();
        width = height * bitmap.getWidth() / bitmap.getHeight();
      }
    }
    if (height < minHeight) {
      height = minHeight;
    }
    if ((corner & 1) == 0) {
      anchor.left = anchor.right - width;
    } else {
      anchor.right = anchor.left + width;
    }
    if ((corner & 2) == 0) {
      anchor.top = anchor.bottom - height;
    } else {
      anchor.bottom = anchor.top + height;
    }
    bounds.set(anchor);
  }

  /**
   * Renders this item on a canvas, using a given paint.
   */
  void draw(final Canvas canvas, final Paint paint) {
    // A null source rect scales the whole bitmap into bounds.
    canvas.drawBitmap(bitmap, null, bounds, paint);
  }
}
