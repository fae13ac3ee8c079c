// Stand-in for Blaze3D's BufferBuilder (not on Maven Central): collects positioned, coloured vertices.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class BufferBuilder {
    private final List<MeshData.Vertex> vertices = new ArrayList<>();

    BufferBuilder() {}

    public BufferBuilder addVertex(Matrix4f matrix, float x, float y, float z) {
        Vector3f p = matrix.transformPosition(x, y, z, new Vector3f());
        // The z coordinate is dropped here, unlike Blaze3D, which keeps it in the vertex.
        vertices.add(new MeshData.Vertex(p.x, p.y, 0xFFFFFFFF));
        return this;
    }

    public BufferBuilder setColor(int argb) {
        MeshData.Vertex v = vertices.removeLast();
        vertices.add(new MeshData.Vertex(v.x(), v.y(), argb));
        return this;
    }

    public MeshData build() {
        return vertices.isEmpty() ? null : new MeshData(List.copyOf(vertices));
    }
}
