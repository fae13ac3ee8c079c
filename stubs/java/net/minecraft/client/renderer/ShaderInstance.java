// Stand-in for Minecraft's ShaderInstance (not on Maven Central): a shader program; the plain painter needs none.
package net.minecraft.client.renderer;

public final class ShaderInstance {}
