// Stand-in for Minecraft's GameRenderer (not on Maven Central): the shaders the GUI code asks for.
package net.minecraft.client.renderer;

public final class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance();

    private GameRenderer() {}

    public static ShaderInstance getPositionColorShader() {
        return POSITION_COLOR;
    }
}
