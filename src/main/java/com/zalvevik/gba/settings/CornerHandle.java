/*
 * Draws the square handle beside the selected ControlItem and keeps it outside the item's corner
 * that faces the canvas centre. updateCorner encodes that corner in two bits: bit 1 when the
 * item's centre is in the left half, so the handle goes to the item's right, and bit 2 when it is
 * in the top half, so the handle goes below. It then calls reposition to turn the bits into
 * coordinates. ItemResizeHandler reads the same bits to pick which edges to move.
 */
package com.zalvevik.gba.settings;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

/**
 * The draggable corner handle.
 */
class CornerHandle {

  final ControlCanvas controlCanvas;
  private final Bitmap bitmap;
  private final Rect bounds;
  ControlItem item;
  int corner;

  public CornerHandle(final ControlCanvas controlCanvas, final Bitmap bitmap, final ControlItem item) {
    this.controlCanvas = controlCanvas;
    this.bitmap = bitmap;
    this.item = item;
    // The handle's size is fixed here from the bitmap; reposition only offsets it.
    this.bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
    updateCorner();
  }

  public Rect getBounds() {
    return bounds;
  }

  public void draw(final Canvas canvas) {
    canvas.drawBitmap(bitmap, bounds.left, bounds.top, null);
    canvas.drawRect(bounds.left + 1, bounds.top + 1, bounds.right - 1, bounds.bottom - 1, controlCanvas.paint);
  }

  public void updateCorner() {
    final Rect itemBounds = item.getBounds();
    corner = 0;
    // Ties count as left: on an 800-wide canvas, an item centred at x 400 gets bit 1.
    if (itemBounds.centerX() <= controlCanvas.getWidth() / 2) {
      corner |= 1;
    }
    if (itemBounds.centerY() <= controlCanvas.getHeight() / 2) {
      corner |= 2;
    }
    reposition();
  }

  public void reposition() {
    // place the handle outside the item's corner that faces the screen's center
    final Rect itemBounds = item.getBounds();
    final int handleWidth = this.bounds.width();
    final int handleHeight = this.bounds.height();
    int handleX;
    if ((corner & 1) == 0) {
      handleX = itemBounds.left - handleWidth;
      if (handleX < 0) {
        handleX = itemBounds.left; // intentionally overlap
      }
    } else {
      handleX = itemBounds.right;
      if (handleX > controlCanvas.getWidth() - handleWidth) {
        handleX = itemBounds.right - handleWidth; // intentionally overlap
      }
    }
    int handleY;
    if ((corner & 2) == 0) {
      handleY = itemBounds.top - handleHeight;
      if (handleY < 0) {
        handleY = itemBounds.top; // intentionally overlap
      }
    } else {
      handleY = itemBounds.bottom;
      if (handleY > controlCanvas.getHeight() - handleHeight) {
        handleY = itemBounds.bottom - handleHeight; // intentionally overlap
      }
    }
    this.bounds.offsetTo(handleX, handleY);
  }
}
