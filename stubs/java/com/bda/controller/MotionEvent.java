package com.bda.controller;

/**
 * Stand-in for the MOGA controller SDK's motion event: the stick axes, -1 to 1 (0 x, 1 y).
 */
public final class MotionEvent {
    private final float[] axes;

    public MotionEvent(float... axes) {
        this.axes = axes;
    }

    public float getAxisValue(int axis) {
        return axis < axes.length ? axes[axis] : 0;
    }
}
