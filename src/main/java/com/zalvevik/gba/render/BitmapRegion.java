/*
 * Canvas-path quad: destination bounds, source clip and an optional pre-scaled copy.
 */
package com.zalvevik.gba.render;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

class BitmapRegion implements QuadHandle {
    RectF bounds;
    Rect clip;
    Bitmap scaledBitmap;
}
