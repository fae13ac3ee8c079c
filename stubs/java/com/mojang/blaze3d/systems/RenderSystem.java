// Stand-in for Blaze3D's RenderSystem (not on Maven Central): the render state; here it only holds the frame being painted.
package com.mojang.blaze3d.systems;

import java.awt.Graphics2D;
import java.util.function.Supplier;

import net.minecraft.client.renderer.ShaderInstance;

public final class RenderSystem {
    // The canvas of the frame being painted, at its resting (GUI scale) transform; set by GuiGraphics.
    public static Graphics2D target;

    private RenderSystem() {}

    // Blending is always on and culling never applies in the plain painter, so these change nothing.
    public static void enableBlend() {}
    public static void defaultBlendFunc() {}
    public static void enableCull() {}
    public static void disableCull() {}
    /**
     * The shader is ignored; the game's RenderSystem sets it.
     */
    public static void setShader(Supplier<ShaderInstance> shader) {}
}
