/*
 * Moves a ControlItem by dragging it, keeping the touch point at the same place inside the item.
 * startDrag records the touch offset from the item's top-left corner. Each drag then places that
 * corner at the touch minus the offset, passed through snapToGrid with a range of 0 to canvas size
 * minus item size.
 */
package com.zalvevik.gba.settings;

import android.graphics.Rect;

/**
 * A control drag-move handler.
 */
class ItemMoveHandler implements DragHandler {

  final ControlCanvas controlCanvas;
  private final ControlItem item;
  private int offsetX;
  private int offsetY;

  public ItemMoveHandler(final ControlCanvas controlCanvas, final ControlItem item) {
    this.controlCanvas = controlCanvas;
    this.item = item;
  }

  @Override
  public void startDrag(final int x, final int y) {
    final Rect bounds = item.getBounds();
    offsetX = x - bounds.left;
    offsetY = y - bounds.top;
  }

  @Override
  public void drag(final int x, final int y) {
    final Rect bounds = item.getBounds();
    final int itemX = controlCanvas.snapToGrid(x - offsetX, 0, controlCanvas.getWidth() - bounds.width());
    final int itemY = controlCanvas.snapToGrid(y - offsetY, 0, controlCanvas.getHeight() - bounds.height());
    // When the position is unchanged, the redraw, handle update, notification and long-press
    // cancel are all skipped.
    if (itemX != bounds.left || itemY != bounds.top) {
      controlCanvas.invalidateItem(item);
      bounds.offsetTo(itemX, itemY);
      controlCanvas.resizeHandle.updateCorner();
      controlCanvas.invalidateItem(item);
      controlCanvas.notifyItemChanged(item);
      controlCanvas.cancelLongPress();
    }
  }

  @Override
  public void endDrag() {
  }
}
