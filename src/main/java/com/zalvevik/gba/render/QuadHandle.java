/*
 * Opaque handle that a Renderer returns for a drawable quad.
 */
package com.zalvevik.gba.render;

public interface QuadHandle {
}
