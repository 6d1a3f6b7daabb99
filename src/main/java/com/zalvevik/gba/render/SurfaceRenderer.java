/*
 * Draws through a locked Canvas on a SurfaceHolder instead of OpenGL; textures are Bitmaps and
 * quads are BitmapRegions. Each frame needs clearScreen first to lock the canvas, then drawQuad
 * calls, then swapBuffers to post and release it. bindTexture must set the frame bitmap before
 * uploadSubImage, or before a drawQuad with no pre-scaled bitmap.
 */
package com.zalvevik.gba.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;

import java.nio.Buffer;

public class SurfaceRenderer implements Renderer {

    private SurfaceHolder holder;
    private Canvas canvas;
    private Bitmap frame;

    public SurfaceRenderer(SurfaceHolder holder) {
        this.holder = holder;
    }

    @Override
    public TextureLoader getTextureLoader() {
        // No loader is offered, so shaders cannot be loaded on this path.
        return null;
    }

    @Override
    public void destroy() {
        this.frame = null;
        this.holder = null;
    }

    @Override
    public void setViewport(int width, int height) {
        // Canvas drawing needs no viewport.
    }

    @Override
    public TextureHandle createTextureFromBitmap(Bitmap bitmap, boolean smooth) {
        return new BitmapImage(bitmap);
    }

    @Override
    public TextureHandle createEmptyTexture(int width, int height, boolean smooth) {
        // RGB_565 uses two bytes per pixel, and the buffer given to uploadSubImage must match that
        // layout.
        return new BitmapImage(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
    }

    @Override
    public QuadHandle updateQuad(QuadHandle quadIn, RectF bounds, Rect clip, TextureHandle texture) {
        BitmapRegion quad = (BitmapRegion)quadIn;
        if (quad == null) {
            quad = new BitmapRegion();
        }
        quad.bounds = bounds;
        quad.clip = clip;

        // The scaled copy is made only once per quad; later calls with new bounds update bounds
        // but keep the old copy. Example: a 240x160 clip drawn into 480x320 bounds scales by 2.
        if (clip != null && quad.scaledBitmap == null) {
            Matrix m = new Matrix();
            m.postScale(bounds.width() / clip.width(), bounds.height() / clip.height());
            quad.scaledBitmap = Bitmap.createBitmap(
                ((BitmapImage)texture).bitmap,
                clip.left, clip.top,
                clip.width(), clip.height(),
                m, true);
        }

        return quad;
    }

    @Override
    public void releaseQuad(QuadHandle quad) {}

    @Override
    public void bindTexture(TextureHandle texture) {
        this.frame = ((BitmapImage)texture).bitmap;
    }

    @Override
    public void uploadSubImage(Buffer buffer) {
        frame.copyPixelsFromBuffer(buffer);
    }

    @Override
    public void drawQuad(QuadHandle quadIn) {
        BitmapRegion quad = (BitmapRegion)quadIn;
        // Without a clip, src is null, so the whole frame is stretched into bounds.
        if (quad.scaledBitmap == null) {
            canvas.drawBitmap(frame, quad.clip, quad.bounds, null);
        } else {
            canvas.drawBitmap(quad.scaledBitmap, quad.bounds.left, quad.bounds.top, null);
        }
    }

    @Override
    public void clearScreen(boolean clear) {
        canvas = holder.lockCanvas();
        if (clear) {
            canvas.drawColor(Color.BLACK);
        }
    }

    @Override
    public void swapBuffers() {
        holder.unlockCanvasAndPost(canvas);
        canvas = null;
    }

}
