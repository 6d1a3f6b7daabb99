package com.zalvevik.gba.render;

import android.content.res.AssetManager;

/**
 * Fills an existing texture from an asset file and reports whether it succeeded.
 */
public interface TextureLoader {
    boolean loadTexture(TextureHandle texture, String assetFileName, AssetManager assetManager);
}
