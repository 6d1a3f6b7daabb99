/*
 * Resizes a ControlItem by dragging its corner handle. The handle's corner bits, copied at
 * construction, choose which edges move: with bit 1 clear the left edge moves, otherwise the
 * right; with bit 2 clear the top moves, otherwise the bottom. Each drag rebuilds the rectangle
 * from the bounds copied at startDrag plus the total finger movement, so snapping does not build
 * up across events.
 */
package com.zalvevik.gba.settings;

import android.graphics.Rect;

/**
 * A control drag-resize handler.
 */
class ItemResizeHandler implements DragHandler {

  final ControlCanvas controlCanvas;
  private final ControlItem item;
  private final CornerHandle handle;
  private final int corner;
  private Rect startBounds;
  private int startX;
  private int startY;
  private final Rect tempBounds;

  public ItemResizeHandler(final ControlCanvas controlCanvas, final CornerHandle handle) {
    this.controlCanvas = controlCanvas;
    this.tempBounds = new Rect();
    this.handle = handle;
    this.corner = handle.corner;
    this.item = handle.item;
  }

  @Override
  public void startDrag(final int x, final int y) {
    startBounds = new Rect(item.getBounds()); // retain a copy
    startX = x;
    startY = y;
  }

  @Override
  public void drag(final int x, final int y) {
    final int diffX = x - startX;
    final int diffY = y - startY;
    // Example: starting from left 100 and right 200 with bit 1 set, a +30 move snaps the right
    // edge from 230 and leaves the left at 100.
    tempBounds.set(startBounds);
    if ((corner & 1) == 0) {
      tempBounds.left = controlCanvas.snapToGrid(diffX + tempBounds.left, 0, controlCanvas.getWidth());
    } else {
      tempBounds.right = controlCanvas.snapToGrid(diffX + tempBounds.right, 0, controlCanvas.getWidth());
    }
    if ((corner & 2) == 0) {
      tempBounds.top = controlCanvas.snapToGrid(diffY + tempBounds.top, 0, controlCanvas.getHeight());
    } else {
      tempBounds.bottom = controlCanvas.snapToGrid(diffY + tempBounds.bottom, 0, controlCanvas.getHeight());
    }
    if (!tempBounds.equals(item.getBounds())) {
      controlCanvas.invalidateItem(item);
      item.anchorTo(tempBounds, corner);
      handle.reposition();
      controlCanvas.invalidateItem(item);
      controlCanvas.notifyItemChanged(item);
    }
  }

  @Override
  public void endDrag() {
    controlCanvas.invalidateItem(item);
    // Only here may the handle switch corners, if the item's centre has crossed the canvas middle
    // during the drag.
    handle.updateCorner();
    controlCanvas.invalidateItem(item);
  }
}
