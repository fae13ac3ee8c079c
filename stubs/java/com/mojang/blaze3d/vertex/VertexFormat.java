// Stand-in for Blaze3D's VertexFormat (not on Maven Central): what a vertex carries and how vertices form primitives.
package com.mojang.blaze3d.vertex;

public final class VertexFormat {
    VertexFormat() {}

    public enum Mode { TRIANGLES }
}
