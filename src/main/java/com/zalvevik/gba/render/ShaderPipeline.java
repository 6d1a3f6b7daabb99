/*
 * Runs frame drawing through OpenGL ES 2.0 programs. init builds a passthrough program. loadShader
 * reads a shader description from an XML asset, compiles and links it, and attaches a ShaderPass
 * to the GlTexture; the pass may carry an intermediate framebuffer, a ring of history textures and
 * extra image textures. For each draw, bindTexture picks the program and rotates the history ring.
 * bindVertexBuffer then sets the vertex pointers; for a pass with a framebuffer it first renders
 * offscreen, then leaves the base program set up to draw that result. Every call needs a current
 * GL context.
 */
package com.zalvevik.gba.render;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
class ShaderPipeline implements RenderPath, TextureLoader {

    /**
     * Static, so every instance shares this one scratch array for the viewport saved before an
     * intermediate pass and restored after it.
     */
    private static int[] savedViewport = new int[4];

    // OpenGL shader objects
    private int vertexShader;
    private int fragmentShader;
    private int program;
    /**
     * Set by bindTexture and read by bindVertexBuffer, so the two must be called in that order;
     * null means only the base program is used.
     */
    private ShaderPass pass;

    @Override
    public void init() {
        // Builds the passthrough program used for textures without a shader and for the final draw
        // after an intermediate pass. This vertex shader is also the default for shader files that
        // have no vertex element.
        vertexShader = compileShader(
            GLES20.GL_VERTEX_SHADER,
            "attribute vec2 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "gl_Position = vec4(aPosition, 0.0, 1.0);\n" +
            "vTexCoord = aTexCoord;\n" +
            "}\n");
        fragmentShader = compileShader(
            GLES20.GL_FRAGMENT_SHADER,
            "precision mediump float;\n" +
            "uniform sampler2D rubyTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
                "gl_FragColor = texture2D(rubyTexture, vTexCoord);\n" +
            "}\n");
        this.program = linkProgram(vertexShader, fragmentShader);
        // linkProgram fixes attribute locations 0 and 1 for every program, so these two arrays are
        // enabled once for all of them.
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
    }

    @Override
    public void bindTexture(GlTexture texture) {
        // loadShaderElement stored this pass; a texture never given a shader has null here and
        // draws with the base program.
        this.pass = (ShaderPass)texture.shaderPass;
        if (pass == null) {
            GLES20.glUseProgram(program);
        } else {
            GLES20.glUseProgram(pass.program);
            if (pass.historyTextures != null) {
                // Example with history 2 (ring of 3) and historyIndex 0: the texture takes slot 0,
                // unit 1 gets slot 2 and unit 2 gets slot 1, and historyIndex becomes 1. On the
                // next call the texture takes slot 1, unit 1 gets slot 0 and unit 2 gets slot 2,
                // so unit 1 always holds the slot used one call earlier.
                int slot = pass.historyIndex;
                texture.textureId = pass.historyTextures[slot]; // Point texture at history texture.
                // Older frames go to texture units 1 and up.
                for (int i = 0, unit = GLES20.GL_TEXTURE1; i < pass.historyTextures.length; i++, unit++) {
                    if (--slot < 0) {
                        slot = pass.historyTextures.length - 1;
                    }
                    if (slot == pass.historyIndex) {
                        break;
                    }
                    GLES20.glActiveTexture(unit);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pass.historyTextures[slot]);
                }
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                // Advancing here makes the next call hand the texture the following ring slot.
                if (++pass.historyIndex >= pass.historyTextures.length) {
                    pass.historyIndex = 0;
                }
            }
        }
    }

    @Override
    public void bindVertexBuffer(GlVertexBuffer buffer) {
        // Vertices are interleaved x, y, u, v floats, 16 bytes each. Attribute 1 (texture
        // coordinates) reads at byte offset 8 from whichever array buffer is bound on entry.
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 8);
        if (pass != null) {
            if (pass.outputSizeUniform != -1) {
                // Set while the pass program is current, as bindTexture left it.
                GLES20.glUniform2f(pass.outputSizeUniform, buffer.width, buffer.height);
            }
            if (pass.framebuffer != 0) {
                // Render to intermediate buffer.
                GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, savedViewport, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, pass.framebuffer);
                GLES20.glViewport(0, 0, pass.width, pass.height);
                // Offscreen, positions come from the pass's full-screen quad while texture
                // coordinates still come from the caller's buffer. The input's content area
                // therefore fills the whole intermediate target.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, pass.vertexBuffer);
                GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0); // Output buffer vertex.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                // Switch back to normal surface rendering and bind intermediate texture.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
                // The second stage samples the whole intermediate texture with the base program.
                // Attribute 1 is re-pointed while the pass quad is still bound, because a vertex
                // attribute pointer captures the buffer bound at the time of the call.
                GLES20.glUseProgram(program);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pass.outputTexture);
                GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, 8);
                // Rebinding the caller's buffer lets the pointer call below take positions from
                // it, so a draw issued after this call places the result at the caller's quad.
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, buffer.bufferId);
            }
        }
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, 0); // Input vertex.
    }

    /**
     * Parses a shader XML asset and hands its root to loadShaderElement. Any failure, including a
     * missing asset or malformed XML, is printed and reported as false, and the stream is closed
     * either way.
     */
    @Override
    public boolean loadShader(TextureHandle texture, String name, AssetManager assets) {
        try {
            InputStream inputStream = assets.open(name);
            try {
                Element shaderElement = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(inputStream).getDocumentElement();
                return loadShaderElement(texture, shaderElement, assets);
            } finally {
                inputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean loadShaderElement(
        TextureHandle inputTexture, Element shaderElement, AssetManager assets) {
        // Expects a root named shader with a required fragment element and an optional vertex
        // element, using the first of each. On success the texture gets a ShaderPass and the new
        // program stays current. On a compile or link failure it returns false and deletes only
        // shaders it created here, never the built-in vertex shader.
        if (!"shader".equals(shaderElement.getTagName())) {
            return false;
        }
        Element fragmentShaderElement =
            (Element)shaderElement.getElementsByTagName("fragment").item(0);
        if (fragmentShaderElement == null) {
            return false;
        }
        Element vertexShaderElement  =
            (Element)shaderElement.getElementsByTagName("vertex").item(0);
        int vertexShaderId = this.vertexShader;
        if (vertexShaderElement != null) {
            vertexShaderId = compileShader(
                GLES20.GL_VERTEX_SHADER, vertexShaderElement.getTextContent());
            if (vertexShaderId == 0) {
                return false;
            }
        }
        int fragmentShaderId = compileShader(
            GLES20.GL_FRAGMENT_SHADER, fragmentShaderElement.getTextContent());
        if (fragmentShaderId == 0) {
            if (vertexShaderId != vertexShader) {
                GLES20.glDeleteShader(vertexShaderId);
            }
            return false;
        }
        int programId = linkProgram(vertexShaderId, fragmentShaderId);
        if (programId == 0) {
            if (vertexShaderId != vertexShader) {
                GLES20.glDeleteShader(vertexShaderId);
            }
            GLES20.glDeleteShader(fragmentShaderId);
            return false;
        }

        // Get texture and setup sampler.
        GlTexture texture = (GlTexture)inputTexture;
        // getAttribute gives an empty string for a missing attribute. Any value other than nearest
        // or linear keeps the texture's own filter and leaves its parameters unchanged. An
        // explicit value is applied to the input texture and reused for the history and image
        // textures.
        String filterAttr = fragmentShaderElement.getAttribute("filter");
        int filter = 0;
        if ("nearest".equals(filterAttr)) {
            filter = GLES20.GL_NEAREST;
        } else if ("linear".equals(filterAttr)) {
            filter = GLES20.GL_LINEAR;
        }
        if (filter == 0) {
            filter = texture.filter;
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.textureId);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        }

        // These sizes are set once here; uniform values stay with their program, so they are not
        // refreshed per frame. A location of -1 means the shader does not use that uniform.
        int textureSizeUniform = GLES20.glGetUniformLocation(programId, "rubyTextureSize");
        int inputSizeUniform   = GLES20.glGetUniformLocation(programId, "rubyInputSize");
        GLES20.glUseProgram(programId);
        if (textureSizeUniform != -1) {
            GLES20.glUniform2f(textureSizeUniform, texture.texWidth, texture.texHeight);
        }
        if (inputSizeUniform != -1) {
            GLES20.glUniform2f(inputSizeUniform, texture.contentWidth, texture.contentHeight);
        }

        ShaderPass pass = new ShaderPass(this);
        texture.shaderPass = pass;
        pass.program = programId;
        pass.outputSizeUniform = GLES20.glGetUniformLocation(programId, "rubyOutputSize");
        // Example: output_width "50%" with a content width of 240 gives 120, while "480" gives 480
        // directly.
        pass.width = parseSize(fragmentShaderElement.getAttribute("output_width"), texture.contentWidth);
        pass.height = parseSize(fragmentShaderElement.getAttribute("output_height"), texture.contentHeight);
        // Both sizes must be nonzero. A missing or unparsable attribute gives 0, and the pass then
        // draws straight to the current target without an intermediate framebuffer.
        if (pass.width != 0 && pass.height != 0) {
            // Create an intermediate framebuffer with its own texture and quad.
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            pass.framebuffer = ids[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, pass.framebuffer);
            GLES20.glGenTextures(1, ids, 0);
            pass.outputTexture = ids[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pass.outputTexture);
            // Null data allocates storage without contents; the framebuffer draw fills it.
            GLES20.glTexImage2D(
                GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                pass.width, pass.height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, pass.outputTexture, 0);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, texture.filter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, texture.filter);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Texture v runs from 1 at the top to 0 at the bottom, matching the bottom-left origin
            // of GL textures, so the intermediate image reads back without a flip.
            float[] quadVertices = new float[]{
                // vertex normalized device coordinates, texture coordinates.
                -1.0f,  1.0f, 0.0f, 1.0f,
                 1.0f,  1.0f, 1.0f, 1.0f,
                -1.0f, -1.0f, 0.0f, 0.0f,
                 1.0f, -1.0f, 1.0f, 0.0f};
            FloatBuffer quadBuffer = ByteBuffer.allocateDirect(quadVertices.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
            quadBuffer.put(quadVertices).position(0);
            GLES20.glGenBuffers(1, ids, 0);
            pass.vertexBuffer = ids[0];
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, pass.vertexBuffer);
            GLES20.glBufferData(
                GLES20.GL_ARRAY_BUFFER, quadVertices.length * 4,
                quadBuffer, GLES20.GL_STATIC_DRAW);
            // Back to the screen, so that nothing drawn before the first pass lands here.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        // Load history buffers.
        int history = 0;
        try {
            // A missing or non-numeric history attribute leaves 0, which turns history off.
            history = Integer.parseInt(fragmentShaderElement.getAttribute("history"));
        } catch (NumberFormatException e) {}
        if (history > 0) {
            // History textures are made only when the shader declares historyTexture. Otherwise
            // historyTextures stays null and bindTexture skips the ring, though image textures
            // still start after the history units.
            int historyUniform = GLES20.glGetUniformLocation(pass.program, "historyTexture");
            if (historyUniform != -1) {
                int[] inputs = new int[history];
                for (int i = 0; i < inputs.length; i++) {
                    inputs[i] = i + 1;
                }
                // The sampler array reads units 1..history, the same units bindTexture fills with
                // past frames.
                GLES20.glUniform1iv(historyUniform, inputs.length, inputs, 0);

                // Slot 0 holds the input texture and slots 1..history the generated ones, so the
                // ring has history + 1 entries.
                pass.historyTextures = new int[history + 1];
                pass.historyTextures[0] = texture.textureId; // Input texture is the latest frame.
                GLES20.glGenTextures(history, pass.historyTextures, 1);

                // Zero-filled data when the texture is larger than its content.
                ShortBuffer data = null;
                // One 16-bit short per 5-6-5 pixel: a 256x256 texture with 240x160 content gets
                // 65536 zeroed shorts. When the sizes match, null is passed instead.
                if (texture.texWidth != texture.contentWidth || texture.texHeight != texture.contentHeight) {
                    data = ShortBuffer.wrap(new short[texture.texWidth * texture.texHeight]);
                }

                // Setup history buffers.
                for (int i = 1; i < pass.historyTextures.length; i++) {
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, pass.historyTextures[i]);
                    GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D,
                        0, GLES20.GL_RGB, // target, level, internalFormat,
                        texture.texWidth, texture.texHeight, 0, // width, height, border
                        GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, data); // format, type, pixels
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
                }
            }
        }

        // Load image textures.
        String textureAttr;
        int textureIndex = 0;
        // Reads texture0, texture1, ... in order; the loop ends at the first missing attribute, which
        // reads as "", or at the first asset that fails to open.
        while ((textureAttr = fragmentShaderElement.getAttribute("texture" + textureIndex)).length() != 0) {
            try {
                InputStream textureStream = assets.open(textureAttr);
                // Image textures take the units after the history ones, so with history 2,
                // texture0 and texture1 go to units 3 and 4. The loop advances even when a bitmap
                // fails to decode, which keeps each unit number tied to its attribute index.
                loadImageTexture(textureStream, history + 1 + textureIndex, filter);
                textureStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
            textureIndex++;
        }
        if (textureIndex > 0) {
            // The textures sampler array receives the same unit numbers that were used for
            // loading.
            int textureUniform = GLES20.glGetUniformLocation(pass.program, "textures");
            if (textureUniform != -1) {
                int[] units = new int[textureIndex];
                for (int i = 0; i < units.length; i++) {
                    units[i] = history + 1 + i;
                }
                GLES20.glUniform1iv(textureUniform, units.length, units, 0);
            }
            // Switch back to the base texture.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }

        return true;
    }

    /**
     * Decodes at the file's own pixel size in ARGB_8888 and uploads into a new texture on the
     * given unit, leaving that unit active. Returns false without touching GL when decoding fails.
     */
    private boolean loadImageTexture(InputStream inputStream, int unit, int filter) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false; // No pre-scaling
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        if (bitmap == null) {
            return false;
        }

        int[] textureIds = new int[1];
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        return true;
    }

    /**
     * Returns an absolute pixel count, or a percentage of sourceSize truncated toward zero, so 33%
     * of 160 gives 52. Null, empty or unparsable input gives 0.
     */
    private static int parseSize(String size, float sourceSize) {
        int s = 0;
        try {
            if (size != null) {
                if (size.endsWith("%")) {
                    s = (int)((Integer.parseInt(size.substring(0, size.length() - 1)) / 100f) * sourceSize);
                } else {
                    s = Integer.parseInt(size);
                }
            }
        } catch (NumberFormatException e) {}
        return s;
    }

    /**
     * Returns the shader id, or 0 if creation or compilation fails. A failed shader is deleted
     * after its info log is written, so callers test only for 0.
     */
    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e("myboy", "Could not compile shader:\n" + GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

    private static int linkProgram(int vertexShader, int fragmentShader) {
        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            // Locations are bound before linking so every program, built-in or loaded, reads
            // positions from attribute 0 and texture coordinates from attribute 1, as init and
            // bindVertexBuffer assume.
            GLES20.glBindAttribLocation(program, 0, "aPosition");
            GLES20.glBindAttribLocation(program, 1, "aTexCoord");
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // On failure the program is deleted and 0 returned; the attached shaders are left for
            // the caller to delete.
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e("myboy", "Could not link program:\n" + GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        return program;
    }

}
