package com.zalvevik.gba.settings;

/**
 * Told when a control on the canvas is moved or resized.
 */
public interface OnItemChangeListener {

    /**
     * Only the changed control is passed; the rest of the layout must be read elsewhere.
     */
    void onItemChanged(ControlItem item);
}
