/*
 * Draws textured rectangles on a SurfaceHolder through EGL and OpenGL ES, preferring a 2.0 context
 * and falling back to 1.1 when none can be made. The constructor picks a RenderPath for the chosen
 * version and makes the context current, so later calls must run on the thread that built the
 * renderer. Callers create textures and build quads with updateQuad from pixel rectangles; each
 * frame they bind a texture, draw quads and swap buffers. Textures are padded to power-of-two
 * sizes, and each quad owns a 64-byte GL buffer whose id is recycled through a free list.
 */
package com.zalvevik.gba.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.os.Build;
import android.view.SurfaceHolder;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public final class GlRenderer implements Renderer {
    /**
     * Ids of released quad buffers, reused last-in first-out by obtainBuffer before any new GL
     * buffer is generated.
     */
    private final ArrayList freeBufferIds = new ArrayList(10);
    /**
     * Scratch out-parameter for glGenTextures and glGenBuffers; only index 0 is read.
     */
    private final int[] tempInts = new int[1];
    /**
     * The EGL handle and default display are fetched while fields initialize, before the
     * constructor body runs eglInitialize.
     */
    private EGL10 egl = (EGL10) EGLContext.getEGL();
    private EGLDisplay eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    private EGLSurface eglSurface;
    private EGLContext eglContext;
    /**
     * Half the viewport size in pixels, set by setViewport and used by updateQuad to map pixels to
     * clip space.
     */
    private float halfWidth;
    private float halfHeight;
    /**
     * Version-specific setup, ShaderPipeline for a 2.0 context or GlFixedPipeline for 1.1, chosen
     * once in the constructor.
     */
    private RenderPath renderPath;
    /**
     * The last texture passed to bindTexture; uploadSubImage writes into it, so a texture must be
     * bound first.
     */
    private GlTexture currentTexture;
    /**
     * True when the GL renderer string names Android PixelFlinger.
     */
    private boolean pixelFlinger;

    public GlRenderer(SurfaceHolder surfaceHolder) {
        // Initialize.
        EGLConfig config = null;
        // The two-element array receives the EGL major and minor version, which are not read.
        egl.eglInitialize(eglDisplay, new int[2]);

        // First, attempt to create a GLES 2.0 context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            config = chooseConfig(egl, eglDisplay, 2);
            if (config != null) {
                eglContext = egl.eglCreateContext(eglDisplay, config, EGL10.EGL_NO_CONTEXT, new int[]{
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL10.EGL_NONE
                });
            }
        }
        // A null context means no 2.0 config was found, and EGL_NO_CONTEXT that creation failed;
        // either way the 1.1 path is used.
        if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT) {
            renderPath = new ShaderPipeline();
        } else {
            // Fall back to GLES 1.1.
            android.util.Log.i("myboy", "OpenGL ES 2.0 is not supported! Fall back to 1.1.");
            renderPath = new GlFixedPipeline();
            // The 1.1 config drops the renderable-type requirement, and a null attribute list
            // gives the default client version, 1.
            config = chooseConfig(egl, eglDisplay, 1);
            eglContext = egl.eglCreateContext(eglDisplay, config, EGL10.EGL_NO_CONTEXT, null);
        }
        // The surface uses the config that produced the context, so the two agree.
        eglSurface = egl.eglCreateWindowSurface(eglDisplay, config, surfaceHolder, null);
        egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        // Queried after eglMakeCurrent because glGetString needs a current context; a null result
        // leaves pixelFlinger false.
        String renderer = android.opengl.GLES11.glGetString(android.opengl.GLES11.GL_RENDERER);
        pixelFlinger = (renderer != null && renderer.indexOf("Android PixelFlinger") >= 0);

        // Initialize states.
        android.opengl.GLES11.glBlendFunc(android.opengl.GLES11.GL_SRC_ALPHA, android.opengl.GLES11.GL_ONE_MINUS_SRC_ALPHA);
        // The blend function is set once here; bindTexture only switches GL_BLEND on or off for
        // each texture.
        renderPath.init();
    }   
    
    public boolean isPixelFlinger() {
    	return pixelFlinger;
    }

    @Override
    public void destroy() {
        // Unbinding first lets the surface and context be destroyed while not current; the fields
        // are then cleared, so no method may be called after destroy.
        egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(eglDisplay, eglSurface);
        egl.eglDestroyContext(eglDisplay, eglContext);
        egl.eglTerminate(eglDisplay);
        eglSurface = null;
        eglContext = null;
        eglDisplay = null;
        egl = null;
    }

    @Override
    public void setViewport(int width, int height) {
        // Float halves: an odd width of 801 gives 400.5, so pixels map to clip space exactly.
        halfWidth = width / 2.0f;
        halfHeight = height / 2.0f;
        // updateQuad divides by these halves, so this must run before quads are built, and quads
        // built earlier keep their old mapping.
        android.opengl.GLES11.glViewport(0, 0, width, height);
    }

    @Override
    public TextureHandle createTextureFromBitmap(Bitmap image, boolean linear) {
        GlTexture texture = allocateTexture(image.getWidth(), image.getHeight(), linear);
        // Allocates the whole padded texture with no data, then texSubImage2D copies the bitmap
        // into its top-left corner; a 240 by 160 bitmap fills the first 240 columns and 160 rows
        // of a 256 by 256 texture.
        android.opengl.GLES11.glTexImage2D(android.opengl.GLES11.GL_TEXTURE_2D, 0, android.opengl.GLES11.GL_RGBA, texture.texWidth, texture.texHeight, 0,
                android.opengl.GLES11.GL_RGBA, android.opengl.GLES11.GL_UNSIGNED_BYTE, null);
        try {
            // GLUtils throws IllegalArgumentException for bitmaps it can't upload, and the catch
            // handles that by redrawing.
            android.opengl.GLUtils.texSubImage2D(android.opengl.GLES11.GL_TEXTURE_2D, 0, 0, 0, image);
        } catch (IllegalArgumentException ex) {
            // Copy the source into an ARGB_8888 bitmap and upload that instead.
            Bitmap noHwImage = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
            new Canvas(noHwImage).drawBitmap(image, 0, 0, null);
            android.opengl.GLUtils.texSubImage2D(android.opengl.GLES11.GL_TEXTURE_2D, 0, 0, 0, noHwImage);
            image = noHwImage;
        }
        // Read from the bitmap actually uploaded; bindTexture turns blending on only when this is
        // true.
        texture.hasAlpha = image.hasAlpha();
        return texture;
    }

    @Override
    public TextureHandle createEmptyTexture(int width, int height, boolean linear) {
        GlTexture texture = allocateTexture(width, height, linear);
        ShortBuffer texBuffer = null;
        // A padded texture gets a zeroed buffer with one short per 5-6-5 pixel, so the area
        // outside the content is black; an exact power-of-two size passes null and leaves the
        // contents undefined until uploadSubImage fills them.
        if (texture.texWidth != texture.contentWidth || texture.texHeight != texture.contentHeight) {
            texBuffer = ShortBuffer.wrap(new short[texture.texWidth * texture.texHeight]);
        }
        android.opengl.GLES11.glTexImage2D(android.opengl.GLES11.GL_TEXTURE_2D, 0, android.opengl.GLES11.GL_RGB, texture.texWidth, texture.texHeight, 0, android.opengl.GLES11.GL_RGB,
                android.opengl.GLES11.GL_UNSIGNED_SHORT_5_6_5, texBuffer);
        return texture;
    }

    private GlTexture allocateTexture(int width, int height, boolean linear) {
        int powOf2Width;
        // Rounds each side up to the next power of two: 240 becomes 256 after doubling through 1,
        // 2, ..., 128, 256, and a side of 0 or 1 stays 1.
        for (powOf2Width = 1; powOf2Width < width; powOf2Width <<= 1) ;

        int powOf2Height;
        for (powOf2Height = 1; powOf2Height < height; powOf2Height <<= 1) ;

        android.opengl.GLES11.glGenTextures(1, tempInts, 0);
        int textureId = tempInts[0];
        // Left bound so that the caller's glTexImage2D applies to this texture.
        android.opengl.GLES11.glBindTexture(android.opengl.GLES11.GL_TEXTURE_2D, textureId);
        int filter;
        if (linear) {
            filter = android.opengl.GLES11.GL_LINEAR;
        } else {
            filter = android.opengl.GLES11.GL_NEAREST;
        }
        android.opengl.GLES11.glTexParameteri(android.opengl.GLES11.GL_TEXTURE_2D, android.opengl.GLES11.GL_TEXTURE_MIN_FILTER, filter);
        android.opengl.GLES11.glTexParameteri(android.opengl.GLES11.GL_TEXTURE_2D, android.opengl.GLES11.GL_TEXTURE_MAG_FILTER, filter);
        android.opengl.GLES11.glTexParameteri(android.opengl.GLES11.GL_TEXTURE_2D, android.opengl.GLES11.GL_TEXTURE_WRAP_S, android.opengl.GLES11.GL_REPEAT);
        android.opengl.GLES11.glTexParameteri(android.opengl.GLES11.GL_TEXTURE_2D, android.opengl.GLES11.GL_TEXTURE_WRAP_T, android.opengl.GLES11.GL_REPEAT);

        // contentWidth and contentHeight keep the requested size, so texture coordinates and
        // uploads cover only the real image.
        GlTexture texture = new GlTexture(textureId);
        texture.filter = filter;
        texture.texWidth = powOf2Width;
        texture.texHeight = powOf2Height;
        texture.contentWidth = width;
        texture.contentHeight = height;
        return texture;
    }

    private GlVertexBuffer obtainBuffer() {
        // Obtain a buffer ID and bind to it.
        int bufferId;
        if (!freeBufferIds.isEmpty()) {
            // Takes the most recently released id.
            bufferId = ((Integer) freeBufferIds.remove(freeBufferIds.size() - 1)).intValue();
        } else {
            android.opengl.GLES11.glGenBuffers(1, tempInts, 0);
            bufferId = tempInts[0];
        }
        android.opengl.GLES11.glBindBuffer(android.opengl.GLES11.GL_ARRAY_BUFFER, bufferId);

        // Allocate buffer space for four vertices with 4 values each (x, y, u, v).
        android.opengl.GLES11.glBufferData(android.opengl.GLES11.GL_ARRAY_BUFFER, 64, null, android.opengl.GLES11.GL_STATIC_DRAW);
        // glBufferData runs for reused ids too, so each handed-out buffer gets fresh 64-byte
        // storage, 16 floats of 4 bytes.
        return new GlVertexBuffer(bufferId);
    }

    @Override
    public QuadHandle updateQuad(QuadHandle quadHandle, RectF bounds, Rect srcRect, TextureHandle textureHandle) {
        GlTexture texture = (GlTexture) textureHandle;
        float texWidth = texture.texWidth;
        float texHeight = texture.texHeight;
        float texLeft;
        float texRight;
        float texTop;
        float texBottom;
        // With no source rectangle the quad shows the whole content and none of the padding, e.g.
        // 240/256 = 0.9375 across; a given srcRect is in texels of the padded texture.
        if (srcRect == null) {
            texLeft = 0.0F;
            texRight = texture.contentWidth / texWidth;
            texTop = 0.0F;
            texBottom = texture.contentHeight / texHeight;
        } else {
            texLeft = srcRect.left / texWidth;
            texRight = srcRect.right / texWidth;
            texTop = srcRect.top / texHeight;
            texBottom = srcRect.bottom / texHeight;
        }
        // Maps pixels to clip space and flips y: with a 480 by 320 viewport (halves 240 and 160),
        // left 0 gives -1, right 480 gives 1, top 0 gives 1 and bottom 320 gives -1.
        float left = (bounds.left - halfWidth) / halfWidth;
        float right = (bounds.right - halfWidth) / halfWidth;
        float top = (halfHeight - bounds.top) / halfHeight;
        float bottom = (halfHeight - bounds.bottom) / halfHeight;
        // Four x, y, u, v vertices in the order top-left, top-right, bottom-left, bottom-right,
        // which drawQuad draws as a triangle strip of two triangles.
        float vertices[] = new float[16];
        vertices[0] = left;
        vertices[1] = top;
        vertices[2] = texLeft;
        vertices[3] = texTop;
        vertices[4] = right;
        vertices[5] = top;
        vertices[6] = texRight;
        vertices[7] = texTop;
        vertices[8] = left;
        vertices[9] = bottom;
        vertices[10] = texLeft;
        vertices[11] = texBottom;
        vertices[12] = right;
        vertices[13] = bottom;
        vertices[14] = texRight;
        vertices[15] = texBottom;
        // A direct buffer in native byte order, which GL can read from native memory.
        FloatBuffer verticesBuffer = ByteBuffer.allocateDirect(4 * vertices.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
        verticesBuffer.put(vertices).position(0);

        // Obtain or update an existing buffer.
        GlVertexBuffer buffer = (GlVertexBuffer) quadHandle;
        // A null handle gets a new or recycled GL buffer; a non-null handle is overwritten in
        // place and returned unchanged.
        if (buffer == null) {
            buffer = obtainBuffer();
        }
        // Width and height in pixels are stored on the handle, which drawQuad passes to the render
        // path.
        buffer.width = bounds.width();
        buffer.height = bounds.height();

        // Upload vertices.
        android.opengl.GLES11.glBindBuffer(android.opengl.GLES11.GL_ARRAY_BUFFER, buffer.bufferId);
        // Writes all 64 bytes from offset 0, filling the storage obtainBuffer reserved.
        android.opengl.GLES11.glBufferSubData(android.opengl.GLES11.GL_ARRAY_BUFFER, 0, 16 * 4, verticesBuffer);
        return buffer;
    }

    @Override
    public TextureLoader getTextureLoader() {
        // Null unless the chosen render path also implements TextureLoader, so callers must check.
        return (renderPath instanceof TextureLoader) ? (TextureLoader) renderPath : null;
    }

    @Override
    public void releaseQuad(QuadHandle quadHandle) {
        // The GL buffer is not deleted; its id goes to the free list and is handed to the next
        // quad obtainBuffer creates, so the released handle must not be drawn again.
        freeBufferIds.add(((GlVertexBuffer) quadHandle).bufferId);
    }

    @Override
    public void bindTexture(TextureHandle textureHandle) {
        currentTexture = (GlTexture) textureHandle;
        // The render path gets the texture before the GL bind; blending then follows the texture's
        // alpha flag, so opaque textures draw without blending.
        renderPath.bindTexture(currentTexture);
        android.opengl.GLES11.glBindTexture(android.opengl.GLES11.GL_TEXTURE_2D, currentTexture.textureId);
        if (currentTexture.hasAlpha) {
            android.opengl.GLES11.glEnable(android.opengl.GLES11.GL_BLEND);
        } else {
            android.opengl.GLES11.glDisable(android.opengl.GLES11.GL_BLEND);
        }
    }

    @Override
    public void uploadSubImage(Buffer texBuffer) {
        // Replaces the content area of the bound texture, from its origin, with 5-6-5 pixels; the
        // buffer needs contentWidth times contentHeight shorts, 38400 for 240 by 160, matching
        // textures from createEmptyTexture.
        android.opengl.GLES11.glTexSubImage2D(android.opengl.GLES11.GL_TEXTURE_2D, 0, 0, 0, currentTexture.contentWidth, currentTexture.contentHeight,
                android.opengl.GLES11.GL_RGB, android.opengl.GLES11.GL_UNSIGNED_SHORT_5_6_5, texBuffer);
    }

    @Override
    public void drawQuad(QuadHandle quadHandle) {
        GlVertexBuffer buffer = (GlVertexBuffer) quadHandle;

        // Bind to the buffer.
        android.opengl.GLES11.glBindBuffer(android.opengl.GLES11.GL_ARRAY_BUFFER, buffer.bufferId);
        // The buffer is bound before the render path is told about it, so it is the current array
        // buffer during that call.
        renderPath.bindVertexBuffer(buffer);
        // Draw.
        android.opengl.GLES11.glDrawArrays(android.opengl.GLES11.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void clearScreen(boolean setBlack) {
        if (setBlack) {
            // A false argument skips the clear entirely and leaves whatever the color buffer
            // holds.
            android.opengl.GLES11.glClear(android.opengl.GLES11.GL_COLOR_BUFFER_BIT);
        }
    }

    @Override
    public void swapBuffers() {
        // Shows the frame drawn since the last swap on the window surface.
        egl.eglSwapBuffers(eglDisplay, eglSurface);
    }

    private static EGLConfig chooseConfig(EGL10 egl, EGLDisplay eglDisplay, int targetVersion) {
        // Requests RGB 5-6-5 with no alpha, depth or stencil, and the ES 2 renderable type.
        int configAttribs[] = new int[]{
                EGL10.EGL_RED_SIZE, 5,
                EGL10.EGL_GREEN_SIZE, 6,
                EGL10.EGL_BLUE_SIZE, 5,
                EGL10.EGL_ALPHA_SIZE, 0,
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE};
        if (targetVersion < 2) {
            // Index 12 holds EGL_RENDERABLE_TYPE; writing EGL_NONE there ends the list early, so
            // version 1 configs skip that requirement.
            configAttribs[12] = EGL10.EGL_NONE;
        }

        int configCount[] = new int[1];
        // This first call passes no array and only counts matching configs; the second call fills
        // an array of that size.
        egl.eglChooseConfig(eglDisplay, configAttribs, null, 0, configCount);

        if (configCount[0] <= 0) {
            // Null means no match, which makes the constructor fall back to 1.1 when targetVersion
            // is 2.
            return null;
        }
        int configSize = configCount[0];

        EGLConfig[] configs = new EGLConfig[configSize];
        egl.eglChooseConfig(eglDisplay, configAttribs, configs, configSize, configCount);

        return pickBestConfig(egl, eglDisplay, configs);
    }

    private static EGLConfig pickBestConfig(EGL10 egl, EGLDisplay eglDisplay, EGLConfig[] configs) {
        // The starting score for the search; a config must score below it to be picked, and if
        // none does the result is null.
        int bestDiff = 1000;
        EGLConfig bestConfig = null;

        // Pick closest to target values.
        for (EGLConfig config : configs) {
            int depth = getConfigAttrib(egl, eglDisplay, config, EGL10.EGL_DEPTH_SIZE, 0);
            int stencil = getConfigAttrib(egl, eglDisplay, config, EGL10.EGL_STENCIL_SIZE, 0);
            if (depth < 0 || stencil < 0) {
                continue;
            }
            int r = getConfigAttrib(egl, eglDisplay, config, EGL10.EGL_RED_SIZE, 0);
            int g = getConfigAttrib(egl, eglDisplay, config, EGL10.EGL_GREEN_SIZE, 0);
            int b = getConfigAttrib(egl, eglDisplay, config, EGL10.EGL_BLUE_SIZE, 0);
            int a = getConfigAttrib(egl, eglDisplay, config, EGL10.EGL_ALPHA_SIZE, 0);

            // Distance from 5-6-5 with no alpha: a 5-6-5 config scores 0 and an RGBA 8888 one
            // scores 3+2+3+8 = 16; ties keep the earlier config, since only a smaller score
            // replaces it.
            int diff = Math.abs(r - 5) + Math.abs(g - 6) + Math.abs(b - 5) + Math.abs(0 + a);

            if (diff < bestDiff) {
                bestDiff = diff;
                bestConfig = config;
            }
        }

        return bestConfig;
    }

    private static int getConfigAttrib(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig, int attributeId, int defValue) {
        int[] value = new int[1];
        // Falls back to defValue when the query fails, so a failed read counts as 0 bits in
        // pickBestConfig.
        if (egl.eglGetConfigAttrib(eglDisplay, eglConfig, attributeId, value)) {
            return value[0];
        } else {
            return defValue;
        }
    }
}
