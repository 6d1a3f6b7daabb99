/*
 * Version-specific setup steps that GlRenderer calls for init, textures and buffers.
 */
package com.zalvevik.gba.render;

interface RenderPath {
    void init();
    void bindTexture(GlTexture texture);
    void bindVertexBuffer(GlVertexBuffer buffer);
}
