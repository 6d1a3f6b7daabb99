package com.zalvevik.gba.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.zalvevik.gba.platform.Compat;
import com.zalvevik.gba.settings.EmulatorSettings;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the layout from canvas size and display density alone.
 */
public class DefaultOverlayLayout implements OverlayLayout {
    
    /**
     * Static and shared by all instances. paddingDp is the unit for margins and thresholds;
     * buttonScale multiplies reference button sizes.
     */
    public static int paddingDp = 10;
    public static float buttonScale = 1.2f;

    private final DisplayMetrics metrics;
    private final boolean showMenu;

    public DefaultOverlayLayout(Context context) {
        this.metrics = context.getResources().getDisplayMetrics();
        // Devices with a hardware menu key get no on-screen menu button.
        this.showMenu = !Compat.hasPermanentMenuKey(context);
    }

    @Override
    public Map getLayout(int canvasWidth, int canvasHeight, boolean isKeyboardOpen) {
        return getLayoutWithCache(canvasWidth, canvasHeight, isKeyboardOpen);
    }

    @Override
    public Map getLayoutWithCache(int canvasWidth, int canvasHeight, boolean isKeyboardOpen) {
        Map map = new HashMap();
        Rect videoRect = videoRect(canvasWidth, canvasHeight);
        // Centered horizontally, pinned to the top.
        videoRect.offsetTo((canvasWidth - videoRect.width()) / 2, 0);
        map.put("video", videoRect);
        // With the keyboard open on this device, only the video rect is returned.
        if (isKeyboardOpen && EmulatorSettings.isSonyR800()) {
            return map;
        }

        // Scale the buttons to match the screen density.
        float scale = buttonScale * metrics.density;

        // Calculate the bounds that we give to controls.
        Rect bounds = controlsArea(canvasWidth, canvasHeight);

        // Routines for placing buttons.
        Rect dpadRect = placeButton(bounds, dpadBounds, scale, 17);
        // Alignments: dpad 17 = left|bottom, 18 = right|bottom, 9 = left|top, 10 = right|top, 20 =
        // bottom and horizontally centered (the 4 bit is not read).
        Rect abRect   = placeButton(bounds, abBounds, scale, 18);
        Rect tlRect   = placeButton(bounds, tlBounds, scale, 9);
        Rect trRect   = placeButton(bounds, trBounds, scale, 10);
        Rect startRect = placeButton(bounds, startBounds, scale, 20);

        // Move the start button if necessary.
        if (dpadRect.right > startRect.left) {
            // move the start button to the right side.
            int top = bounds.centerY() - (startRect.height() / 2);
            // When the dpad reaches past start's left edge, start moves to the right edge and is
            // centered vertically in the controls area.
            startRect.offsetTo(bounds.right - startRect.width(), top);
        } else {
            // Keep the start button's left edge at most the gap away from the right edge.
            int gap = (int)(paddingDp * 32 * metrics.density);
            int xOffset = (bounds.right - startRect.left) - gap;
            if(xOffset > 0) {
                startRect.offset(xOffset, 0); // move it to the right.
            }
        }
        // Add buttons to the map;
        map.put("dpad", dpadRect);
        map.put("ab", abRect);
        map.put("tl", tlRect);
        map.put("tr", trRect);
        map.put("start", startRect);
        if(showMenu) {
            // Menu button for devices without a menu key.
            Rect menuRect = placeButton(bounds, menuBounds, scale, 12);
            // Only when the top-centered menu button ends above the video's bottom edge.
            if (menuRect.bottom < videoRect.bottom) {
                // if the button overlaps the screen, move it to the top edge.
                menuRect.bottom = menuRect.height();
                menuRect.top = 0;
                if(tlRect.top > menuRect.bottom) {
                    // align it to the left edge when the L button lies below it.
                    menuRect.right = bounds.left + menuRect.width();
                    menuRect.left = bounds.left;
                }
            }
            map.put("menu", menuRect);
        }
        return map;
    }

    private static Rect videoRect(int canvasWidth, int canvasHeight) {
        // Keeps 3:2. Example: 1280x720 gives 1080x720; 800x600 would need 900 wide, so it becomes
        // 800x533.
        int width = (canvasHeight * 240) / 160;
        int height = canvasHeight;
        if (width > canvasWidth) {
            width = canvasWidth;
            height = (canvasWidth * 160) / 240;
        }
        return new Rect(0, 0, width, height);
    }

    /**
     * Margins on left, right and bottom only. Areas taller than 400 dp shrink to the bottom 240
     * dp; at density 2 the margin is 20 px, threshold 800 px, height 480 px.
     */
    private Rect controlsArea(int canvasWidth, int canvasHeight) {
        Rect bounds = new Rect(0, 0, canvasWidth, canvasHeight);

        // Give a small margin between the bounds and the control.
        int hMargin = (int)(paddingDp * metrics.density);
        bounds.left += hMargin;
        bounds.right -= hMargin;
        bounds.bottom -= hMargin;

        // If there is enough vertical space, restrict the controls to the bottom part.
        if(bounds.height() > paddingDp * 40 * metrics.density) {
            int height = (int)(paddingDp * 24 * metrics.density);
            if(bounds.height() > height) {
                bounds.top = bounds.bottom - height;
            }
        }
        return bounds;
    }

    // Alignment bits: 1 left, 2 right, 8 top, 0x10 bottom; otherwise centered.
    private Rect placeButton(
        Rect bounds, Rect referenceSize, float scale, int alignment) {
        int width = (int)(referenceSize.width() * scale);
        int height = (int)(referenceSize.height() * scale);
        int left;
        if ((alignment & 1) != 0) {
            left = bounds.left;
        } else if ((alignment & 2) != 0) {
            left = bounds.right - width;
        } else {
            left = bounds.centerX() - (width / 2);
        }
        int top;
        if ((alignment & 8) != 0) {
            top = bounds.top;
        } else if ((alignment & 0x10) != 0) {
            top = bounds.bottom - height;
        } else {
            top = bounds.centerY() - (height / 2);
        }
        return new Rect(left, top, left + width, top + height);
    }

}
