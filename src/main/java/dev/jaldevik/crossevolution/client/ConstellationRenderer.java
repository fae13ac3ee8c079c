/*
 * Draws filled circles, thick line segments and arc bands as coloured triangles in GUI space. Each
 * public draw call batches its whole list into one buffer: begin sets the blend, cull and shader
 * state and opens a TRIANGLES buffer, the add helpers append vertices transformed by the current
 * pose, and finish draws the mesh and turns culling back on. Quads become two triangles, and
 * circles become a fan of wedges.
 */
package dev.jaldevik.crossevolution.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;

import org.joml.Matrix4f;

public final class ConstellationRenderer {
    private ConstellationRenderer() { }

    /**
     * Centre and radius are in GUI units before the pose transform, and argb is a packed 32-bit
     * colour given to every vertex.
     */
    public record Orb(double x, double y, double radius, int argb) { }
    public record Line(double x1, double y1, double x2, double y2, double width, int argb) { }
    /**
     * Angles are in radians because they feed Math.cos and Math.sin, and the sweep goes from
     * startAngle towards endAngle after the normalisation in addArc.
     */
    public record Arc(double centerX, double centerY, double radius, double startAngle, double endAngle,
            double width, int argb, boolean dashed) { }

    /**
     * Returning before begin on an empty list leaves the render state alone and opens no buffer,
     * so begin and finish stay paired.
     */
    public static void drawOrbs(GuiGraphics graphics, List<Orb> orbs) {
        if (orbs.isEmpty()) {
            return;
        }

        // Vertices are transformed by the pose on top of the stack when they are added, so
        // translations and scales pushed on graphics before this call apply to every item.
        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder buffer = begin();
        for (Orb orb : orbs) {
            fillCircle(buffer, matrix, orb.x(), orb.y(), orb.radius(), orb.argb());
        }
        finish(buffer);
    }

    public static void drawLines(GuiGraphics graphics, List<Line> lines) {
        if (lines.isEmpty()) {
            return;
        }

        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder buffer = begin();
        for (Line line : lines) {
            addLine(buffer, matrix, line);
        }
        finish(buffer);
    }

    public static void drawArcs(GuiGraphics graphics, List<Arc> arcs) {
        if (arcs.isEmpty()) {
            return;
        }

        Matrix4f matrix = graphics.pose().last().pose();
        BufferBuilder buffer = begin();
        for (Arc arc : arcs) {
            addArc(buffer, matrix, arc);
        }
        finish(buffer);
    }

    /**
     * Culling is turned off so triangles show whatever their winding is. The winding flips for
     * lines drawn right to left and for negative arc sweeps.
     */
    private static BufferBuilder begin() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        return Tesselator.getInstance().begin(VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR);
    }

    private static void finish(BufferBuilder buffer) {
        // Must follow every begin, or culling stays off for the rest of the frame. A buffer whose
        // items were all skipped builds no mesh, and there is nothing to draw.
        MeshData mesh = buffer.build();
        if (mesh != null) BufferUploader.drawWithShader(mesh);
        RenderSystem.enableCull();
    }

    /**
     * Builds a rectangle around the segment, using the unit perpendicular (-dy, dx) / length
     * scaled by half the clamped width. For (0,0) to (10,0) with width 2, the width clamps to 1.2
     * and px=0, py=0.6, giving corners (0,0.6), (10,0.6), (10,-0.6) and (0,-0.6).
     */
    private static void addLine(BufferBuilder buffer, Matrix4f matrix, Line line) {
        double dx = line.x2() - line.x1();
        double dy = line.y2() - line.y1();
        double length = Math.hypot(dx, dy);
        // Segments shorter than a quarter unit are skipped, which also keeps the division by
        // length away from zero.
        if (length < 0.25D) {
            return;
        }

        double width = Math.max(0.3D, Math.min(1.2D, line.width()));
        double half = width / 2.0D;
        double px = -dy / length * half;
        double py = dx / length * half;
        quad(buffer, matrix,
                line.x1() + px, line.y1() + py,
                line.x2() + px, line.y2() + py,
                line.x2() - px, line.y2() - py,
                line.x1() - px, line.y1() - py,
                line.argb());
    }

    /**
     * A non-positive radius draws nothing.
     */
    private static void addArc(BufferBuilder buffer, Matrix4f matrix, Arc arc) {
        if (arc.radius() <= 0.0D) {
            return;
        }

        double rawDelta = arc.endAngle() - arc.startAngle();
        double delta;
        // Sweeps within a hair of a full turn are drawn as complete circles.
        if (Math.abs(rawDelta) >= 6.283184307179586D) {
            delta = Math.copySign(Math.PI * 2.0D, rawDelta == 0.0D ? 1.0D : rawDelta);
        } else {
            // atan2(sin, cos) wraps the sweep into (-π, π], so an arc is drawn the short way
            // round. For start 0 and end 4.712 the delta becomes about -1.571, a quarter turn
            // clockwise.
            delta = Math.atan2(Math.sin(rawDelta), Math.cos(rawDelta));
        }
        // Sweeps that are nearly zero add no quads.
        if (Math.abs(delta) < 0.0001D) {
            return;
        }

        int segments = arcSegments(arc.radius(), delta);
        // The band's half width is at least 0.175. The inner radius is floored at 0, so a band
        // wider than the radius fills in towards the centre.
        double half = Math.max(0.35D, arc.width()) / 2.0D;
        double inner = Math.max(0.0D, arc.radius() - half);
        double outer = arc.radius() + half;

        for (int i = 0; i < segments; i++) {
            // Dashes repeat every 7 segments: indexes 0 to 2 are drawn and 3 to 6 are skipped.
            if (arc.dashed() && i % 7 >= 3) {
                continue;
            }

            // Angles step from startAngle by the normalised delta, so a wrapped sweep does not end
            // at endAngle itself.
            double a1 = arc.startAngle() + delta * i / segments;
            double a2 = arc.startAngle() + delta * (i + 1) / segments;
            quad(buffer, matrix,
                    arc.centerX() + Math.cos(a1) * inner, arc.centerY() + Math.sin(a1) * inner,
                    arc.centerX() + Math.cos(a1) * outer, arc.centerY() + Math.sin(a1) * outer,
                    arc.centerX() + Math.cos(a2) * outer, arc.centerY() + Math.sin(a2) * outer,
                    arc.centerX() + Math.cos(a2) * inner, arc.centerY() + Math.sin(a2) * inner,
                    arc.argb());
        }
    }

    /**
     * The count is ceil(|delta| × max(10, radius / 7)), clamped to 4..192. For radius 35 and delta
     * π that is ceil(31.4) = 32. For radius 140 and a full turn it is ceil(20 × 6.283) = 126.
     */
    static int arcSegments(double radius, double delta) {
        return Math.max(4, Math.min(192, (int) Math.ceil(Math.abs(delta) * Math.max(10.0D, radius / 7.0D))));
    }

    /**
     * Corners must be given in order around the quad's edge, because the two triangles are (1,2,3)
     * and (1,3,4).
     */
    private static void quad(BufferBuilder buffer, Matrix4f matrix,
            double x1, double y1, double x2, double y2,
            double x3, double y3, double x4, double y4, int color) {
        buffer.addVertex(matrix, (float) x1, (float) y1, 0.0f).setColor(color);
        buffer.addVertex(matrix, (float) x2, (float) y2, 0.0f).setColor(color);
        buffer.addVertex(matrix, (float) x3, (float) y3, 0.0f).setColor(color);

        buffer.addVertex(matrix, (float) x1, (float) y1, 0.0f).setColor(color);
        buffer.addVertex(matrix, (float) x3, (float) y3, 0.0f).setColor(color);
        buffer.addVertex(matrix, (float) x4, (float) y4, 0.0f).setColor(color);
    }

    /**
     * Each orb uses this many wedges, so it adds 60 vertices.
     */
    private static final int CIRCLE_SEGMENTS = 20;

    /**
     * TRIANGLES mode has no fan, so every wedge repeats the centre vertex alongside two points on
     * the rim.
     */
    private static void fillCircle(BufferBuilder buffer, Matrix4f matrix,
            double centerX, double centerY, double radius, int argb) {
        for (int i = 0; i < CIRCLE_SEGMENTS; i++) {
            double a1 = Math.PI * 2.0D * i / CIRCLE_SEGMENTS;
            double a2 = Math.PI * 2.0D * (i + 1) / CIRCLE_SEGMENTS;
            buffer.addVertex(matrix, (float) centerX, (float) centerY, 0.0f).setColor(argb);
            buffer.addVertex(matrix, (float) (centerX + Math.cos(a1) * radius),
                    (float) (centerY + Math.sin(a1) * radius), 0.0f).setColor(argb);
            buffer.addVertex(matrix, (float) (centerX + Math.cos(a2) * radius),
                    (float) (centerY + Math.sin(a2) * radius), 0.0f).setColor(argb);
        }
    }
}
