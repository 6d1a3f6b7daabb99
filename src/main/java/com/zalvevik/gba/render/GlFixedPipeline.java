/*
 * Fixed-function OpenGL ES 1.1 path: init enables texturing and both client arrays, and vertices
 * are read as 16 bytes of x, y, u, v floats.
 */
package com.zalvevik.gba.render;

import android.opengl.GLES11;

class GlFixedPipeline implements RenderPath {

    @Override
    public void init() {
        GLES11.glEnable(GLES11.GL_TEXTURE_2D);
        GLES11.glEnableClientState(GLES11.GL_VERTEX_ARRAY);
        GLES11.glEnableClientState(GLES11.GL_TEXTURE_COORD_ARRAY);
    }

    @Override
    public void bindTexture(GlTexture texture) {}

    @Override
    public void bindVertexBuffer(GlVertexBuffer buffer) {
        GLES11.glVertexPointer(2, GLES11.GL_FLOAT, 16, 0);
        GLES11.glTexCoordPointer(2, GLES11.GL_FLOAT, 16, 8);
    }

}
