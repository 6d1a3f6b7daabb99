/*
 * One texture's shader state: program, optional offscreen framebuffer with output texture and
 * quad, and history ring.
 */
package com.zalvevik.gba.render;

class ShaderPass {
    final ShaderPipeline pipeline;
    int program;
    int outputSizeUniform;
    int framebuffer;
    int width;
    int height;
    int outputTexture;
    int vertexBuffer;
    int historyIndex;
    int[] historyTextures;

    ShaderPass(ShaderPipeline pipeline) {
        this.pipeline = pipeline;
    }
}
