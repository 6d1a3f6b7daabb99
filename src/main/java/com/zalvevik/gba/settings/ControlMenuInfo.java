package com.zalvevik.gba.settings;

import android.view.ContextMenu;

/**
 * Menu info of the control canvas: the item that was current at the long press.
 */
class ControlMenuInfo implements ContextMenu.ContextMenuInfo {
    /**
     * The control the context menu acts on.
     */
    ControlItem item;
}
