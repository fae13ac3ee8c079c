// Stand-in for Blaze3D's BufferUploader (not on Maven Central): draws a built buffer; here its triangles are painted
// flat (the first vertex's colour) onto the frame being painted. Like the game's, it takes no null mesh.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.systems.RenderSystem;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

public final class BufferUploader {
    private BufferUploader() {}

    public static void drawWithShader(MeshData mesh) {
        Graphics2D g = RenderSystem.target;
        for (int i = 0; i + 3 <= mesh.vertices().size(); i += 3) {
            Path2D.Float shape = new Path2D.Float();
            for (int k = 0; k < 3; k++) {
                MeshData.Vertex v = mesh.vertices().get(i + k);
                if (k == 0) shape.moveTo(v.x(), v.y()); else shape.lineTo(v.x(), v.y());
            }
            shape.closePath();
            // The game's position-colour shader blends all three vertex colours instead.
            g.setColor(new Color(mesh.vertices().get(i).argb(), true));
            g.fill(shape);
        }
    }
}
