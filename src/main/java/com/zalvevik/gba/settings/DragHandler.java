package com.zalvevik.gba.settings;

/**
 * One touch gesture on the control canvas: a start, any number of moves, then an end.
 */
interface DragHandler {

    void startDrag(int x, int y);

    void drag(int x, int y);

    /**
     * No position is given; the last drag point is the final one.
     */
    void endDrag();
}
