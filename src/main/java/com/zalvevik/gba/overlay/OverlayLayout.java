/*
 * Declares the layout contract: both methods map control names to screen rectangles for a canvas
 * size and keyboard state. The shared Rects give each control's reference size in unscaled pixels.
 * DefaultOverlayLayout reads only their width and height, scaled by density, and never their
 * positions.
 */
package com.zalvevik.gba.overlay;

import android.graphics.Rect;

import java.util.Map;

public interface OverlayLayout {

    // Reference bounds of the on-screen controls.
    public static final Rect dpadBounds        = new Rect(0,          0,   120, 120);
    /**
     * abBounds spans both single buttons: B covers 144-192 and A 208-256, leaving a 16-pixel gap
     * between them.
     */
    public static final Rect abBounds          = new Rect(144,        0,   256,  48);
    public static final Rect aButtonBounds     = new Rect(208,        0,   256,  48);
    public static final Rect bButtonBounds     = new Rect(144,        0,   192,  48);
    public static final Rect turboAbBounds     = new Rect(144,       48,   256,  96);
    public static final Rect startBounds       = new Rect(166,       96,   256, 128);
    public static final Rect tlBounds          = new Rect(0,        120,    64, 160);
    public static final Rect trBounds          = new Rect(64,       120,   128, 160);

    /**
     * These final fields still refer to mutable Rect objects shared by every user, so changing one
     * alters every layout computed after it.
     */
    public static final Rect aPlusBBounds      = new Rect(0,        176,    48, 224);
    public static final Rect tlPlusTrBounds    = new Rect(48,       176,    96, 224);
    public static final Rect tlPlusABounds     = new Rect(96,       176,   144, 224);
    public static final Rect tlPlusBBounds     = new Rect(144,      176,   192, 224);
    public static final Rect trPlusABounds     = new Rect(192,      176,   240, 224);
    public static final Rect trPlusBBounds     = new Rect(192,      128,   240, 176);

    public static final Rect fastForwardBounds = new Rect(0,        224,    32, 256);
    public static final Rect loadStateBounds   = new Rect(32,       224,    64, 256);
    public static final Rect saveStateBounds   = new Rect(64,       224,    96, 256);
    public static final Rect menuBounds        = new Rect(96,       224,   128, 256);
    public static final Rect screenshotBounds  = new Rect(128,      224,   160, 256);

    Map getLayout(int canvasWidth, int canvasHeight, boolean isKeyboardOpen);
    Map getLayoutWithCache(int canvasWidth, int canvasHeight, boolean isKeyboardOpen);

}
