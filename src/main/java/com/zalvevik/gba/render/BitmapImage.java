/*
 * Canvas-path texture handle wrapping the Bitmap that frames are drawn from.
 */
package com.zalvevik.gba.render;

import android.graphics.Bitmap;

class BitmapImage implements TextureHandle {
    final Bitmap bitmap;

    BitmapImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
