/*
 * Hosts control items on one view that the user can select, drag and resize. A press first checks
 * the selected item's resize handle, then hit-tests the items from last to first. The match
 * becomes the current item, and a resize or move handler receives the following move and up
 * events. The order of the items list is also the drawing order. The current item gets a hairline
 * outline and a corner handle drawn over everything else. Size changes go out through the size
 * listener, and notifyItemChanged forwards item edits to the item listener.
 */
package com.zalvevik.gba.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;

import com.kdssa.sdk.R;

import java.util.ArrayList;
import java.util.List;

public final class ControlCanvas extends View {
    /**
     * Drawn from index 0 upward, so later entries appear on top; findItemAt walks the list in
     * reverse to match that.
     */
    private final ArrayList items;
    final Paint paint;

    private DragHandler gesture;
    ControlItem currentItem;
    CornerHandle resizeHandle;
    private OnSizeChangeListener sizeListener;
    private OnItemChangeListener itemListener;

    /**
     * Snap step in pixels; it must stay nonzero because snapToGrid takes a remainder by it.
     */
    private int gridSize;
    private final Bitmap anchorBitmap;

    public ControlCanvas(Context context) {
        super(context);
        items = new ArrayList();

        paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0);
        paint.setColor(Color.GREEN);

        gridSize = 16;
        anchorBitmap = BitmapFactory.decodeResource(
                context.getResources(),
                R.attr.layout_anchor);
    }

    public void setOnSizeChangeListener(OnSizeChangeListener listener) {
        sizeListener = listener;
    }

    public void setOnItemChangeListener(OnItemChangeListener listener) {
        itemListener = listener;
    }

    public void setGridSize(int gridSize) {
        this.gridSize = gridSize;
    }

    public List getAllItems() {
        return items;
    }

    public ControlItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The old item is invalidated while it is still current, so its handle area is repainted too;
     * the new item gets a fresh handle built around it.
     */
    public void setCurrentItem(ControlItem item) {
        if (currentItem != item) {
            if (currentItem != null) {
                invalidateItem(currentItem);
            }
            currentItem = item;
            resizeHandle = null;
            if (item != null) {
                resizeHandle = new CornerHandle(this, anchorBitmap, item);
                invalidateItem(item);
            }
        }
    }

    public ControlItem addItem(Bitmap icon, Rect bounds) {
        ControlItem controlItem = new ControlItem(this, icon, bounds);
        items.add(controlItem);
        invalidate(bounds);
        return controlItem;
    }

    /**
     * Invalidation runs before currentItem is cleared, so the handle region is repainted as well;
     * removing the current item also drops any drag in progress.
     */
    public void removeItem(ControlItem item) {
        invalidateItem(item);
        items.remove(item);
        if (currentItem == item) {
            currentItem = null;
            resizeHandle = null;
            gesture = null;
        }
    }

    /**
     * Index 0 is drawn first and hit-tested last, so the item ends up beneath all others; an item
     * that is not in the list is left out.
     */
    public void moveItemToFront(ControlItem item) {
        if (items.remove(item)) {
            items.add(0, item);
            invalidateItem(item);
        }
    }

    public void clearItems() {
        items.clear();
        currentItem = null;
        resizeHandle = null;
        gesture = null;
    }

    private ControlItem findItemAt(int x, int y) {
        for (int i = items.size() - 1; i >= 0; i--) {
            ControlItem item = (ControlItem) items.get(i);
            if (item.getBounds().contains(x, y)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Relies on resizeHandle being set whenever currentItem is, which setCurrentItem, removeItem
     * and clearItems keep true.
     */
    void invalidateItem(ControlItem item) {
        invalidate(item.getBounds());
        if (item == currentItem) {
            invalidate(resizeHandle.getBounds());
        }
    }

    void notifyItemChanged(ControlItem item) {
        if (itemListener != null) {
            itemListener.onItemChanged(item);
        }
    }

    /**
     * Clamps to min..max, rounds down to a multiple of gridSize, then jumps to max when within one
     * step of it; with grid 16 and max 100, 70 gives 64, while 99 gives 96, which exceeds 84 and
     * so becomes 100.
     */
    final int snapToGrid(int proposedValue, int min, int max) {
        int val = proposedValue < min ? min : proposedValue;
        val = val > max ? max : val;
        val = val - (val % gridSize);
        return val > max - gridSize ? max : val;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        if (sizeListener != null) {
            sizeListener.onLayoutSizeChanged(width, height, oldWidth, oldHeight);
        }
    }

    @Override
    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        ControlMenuInfo info = new ControlMenuInfo();
        info.item = currentItem;
        return info;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x;
        int y;
        switch (event.getAction()) {
            // The handle is tested first, so a press on it resizes even where it overlaps another
            // item; a press on empty space leaves no item selected and starts no drag.
            case MotionEvent.ACTION_DOWN: {
                x = ((int) event.getX());
                y = ((int) event.getY());
                if (resizeHandle != null && resizeHandle.getBounds().contains(x, y)) {
                    gesture = new ItemResizeHandler(this, resizeHandle);
                } else {
                    setCurrentItem(findItemAt(x, y));
                    if (currentItem != null) {
                        gesture = new ItemMoveHandler(this, currentItem);
                    }
                }
                if (gesture != null) {
                    gesture.startDrag(x, y);
                }
                // Only moves fall through so that a long press can open the context menu
                if (gesture instanceof ItemMoveHandler) {
                    return super.onTouchEvent(event);
                }
                // Returning true keeps the following move and up events coming to this view.
                return true;
            }

            case MotionEvent.ACTION_MOVE: {
                if (gesture != null) {
                    gesture.drag((int) event.getX(), (int) event.getY());
                }
                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (gesture != null) {
                    gesture.endDrag();
                    gesture = null;
                }
                break;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (ControlItem item : (ArrayList<ControlItem>) items) {
            item.draw(canvas, paint);
        }
        if (currentItem != null) {
            Rect bounds = currentItem.getBounds();
            // Inset by one pixel so the hairline outline lies inside the item's bounds.
            canvas.drawRect(bounds.left + 1, bounds.top + 1, bounds.right - 1, bounds.bottom - 1, paint);
            resizeHandle.draw(canvas);
        }
    }
}
