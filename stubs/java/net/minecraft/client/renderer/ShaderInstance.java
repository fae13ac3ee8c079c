// Stand-in for Minecraft's ShaderInstance (not on Maven Central): a named shader program; the plain painter needs no program.
package net.minecraft.client.renderer;

public record ShaderInstance(String name) {}
