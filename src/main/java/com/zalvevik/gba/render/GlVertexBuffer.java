/*
 * Holds a quad's GL buffer id and its pixel width and height.
 */
package com.zalvevik.gba.render;

class GlVertexBuffer implements QuadHandle {
    final int bufferId;
    float width;
    float height;

    GlVertexBuffer(int bufferId) {
        this.bufferId = bufferId;
    }
}
