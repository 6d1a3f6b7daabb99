package com.zalvevik.gba.settings;

import android.graphics.Rect;

/**
 * A control drag-move handler.
 */
class ItemMoveHandler implements DragHandler {

  final ControlCanvas activity;
  private final ControlItem item;
  private int offsetX;
  private int offsetY;

  public ItemMoveHandler(final ControlCanvas activity, final ControlItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public void startDrag(final int x, final int y) {
    final Rect bounds = item.getBounds();
    // The grab offset keeps the touched point under the finger, so the item doesn't jump to the
    // touch.
    offsetX = x - bounds.left;
    offsetY = y - bounds.top;
  }

  @Override
  public void drag(final int x, final int y) {
    final Rect bounds = item.getBounds();
    // The largest position is canvas size minus item size on each axis.
    final int itemX = activity.snapToGrid(x - offsetX, 0, activity.getWidth() - bounds.width());
    final int itemY = activity.snapToGrid(y - offsetY, 0, activity.getHeight() - bounds.height());
    // Only a change of snapped position redraws, and moving cancels any pending long press.
    if (itemX != bounds.left || itemY != bounds.top) {
      activity.invalidateItem(item);
      bounds.offsetTo(itemX, itemY);
      // This uses updateCorner, not reposition, because the centre may have crossed the canvas
      // midline.
      activity.resizeHandle.updateCorner();
      activity.invalidateItem(item);
      activity.notifyItemChanged(item);
      activity.cancelLongPress();
    }
  }

  @Override
  public void endDrag() {
  }
}
