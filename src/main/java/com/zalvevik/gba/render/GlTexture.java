/*
 * Holds a GL texture id with its filter, padded power-of-two size, real content size and alpha
 * flag.
 */
package com.zalvevik.gba.render;

class GlTexture implements TextureHandle {
    int textureId;
    int filter;
    int texWidth;
    int texHeight;
    int contentWidth;
    int contentHeight;
    boolean hasAlpha;
    Object shaderPass;

    GlTexture(int textureId) {
        this.textureId = textureId;
    }
}
