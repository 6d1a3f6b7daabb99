/*
 * Contract for drawing textured quads: create textures, build quads from destination and source
 * rectangles, bind, upload, draw and swap. Handles from one renderer go back only to that
 * renderer, since GlRenderer casts them to its own types.
 */
package com.zalvevik.gba.render;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

import java.nio.Buffer;

public interface Renderer {
    void setViewport(int width, int height);
    void bindTexture(TextureHandle textureHandle);
    TextureLoader getTextureLoader();
    TextureHandle createEmptyTexture(int width, int height, boolean linear);
    QuadHandle updateQuad(QuadHandle quad, RectF destRect, Rect srcRect, TextureHandle srcTexture);
    void releaseQuad(QuadHandle quad);
    void uploadSubImage(Buffer subImage);
    void drawQuad(QuadHandle quad);
    void clearScreen(boolean clear);
    void swapBuffers();
    void destroy();
	TextureHandle createTextureFromBitmap(Bitmap image,
			boolean linear);
}
