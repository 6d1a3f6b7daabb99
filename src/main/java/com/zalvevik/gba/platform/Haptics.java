/*
 * Single-method contract for one short haptic pulse.
 */
package com.zalvevik.gba.platform;

public interface Haptics {
    void performFeedback();
}
