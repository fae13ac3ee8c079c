// Stand-in for Blaze3D's VertexFormat (not on Maven Central): names what a vertex carries and how vertices form primitives.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    public enum Mode {
        TRIANGLES(3), QUADS(4);

        final int size;

        Mode(int size) {
            this.size = size;
        }
    }

    private final String name;

    VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
