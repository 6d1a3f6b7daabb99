package com.zalvevik.gba.settings;

/**
 * Told when the control canvas changes size; the old size is 0x0 on the first layout.
 */
public interface OnSizeChangeListener {

    /**
     * An old size of 0x0 marks the first layout, not a shrink.
     */
    void onLayoutSizeChanged(int width, int height, int oldWidth, int oldHeight);
}
