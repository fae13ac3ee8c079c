// Stand-in for Blaze3D's MeshData (not on Maven Central): a built vertex buffer of triangles, ready to draw.
package com.mojang.blaze3d.vertex;

import java.util.List;

public record MeshData(List<Vertex> vertices) {
    // A vertex's position (already through the pose matrix) and ARGB colour.
    public record Vertex(float x, float y, int argb) {}
}
