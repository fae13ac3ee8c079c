// Stand-in for Blaze3D's Tesselator (not on Maven Central): hands out a fresh vertex buffer.
package com.mojang.blaze3d.vertex;

public final class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();

    public static Tesselator getInstance() {
        return INSTANCE;
    }

    // The only mode is triangles, in the only format, position and colour.
    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder();
    }
}
