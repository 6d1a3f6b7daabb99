package com.zalvevik.gba.render;

import android.content.res.AssetManager;

/**
 * Loads a shader asset file for the texture and reports whether it succeeded.
 */
public interface TextureLoader {
    boolean loadShader(TextureHandle texture, String assetFileName, AssetManager assetManager);
}
