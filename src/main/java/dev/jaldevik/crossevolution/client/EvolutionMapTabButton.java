package dev.jaldevik.crossevolution.client;

import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/**
 * A tab on Tensura's menu rack that opens the evolution map, drawn with its own frame texture and icon.
 */
public final class EvolutionMapTabButton extends SimpleButton {
    private static final ResourceLocation TAB_TEXTURE = ResourceLocation
            .fromNamespaceAndPath("cross_evolution", "textures/gui/cross_evolution_tab_frame.png");
    private static final ResourceLocation DNA_ICON = ResourceLocation
            .fromNamespaceAndPath("cross_evolution", "textures/gui/cross_evolution_tab_icon.png");

    /**
     * The 21x24 size must match TAB_WIDTH and TAB_HEIGHT in the integration, which uses them for
     * overlap checks.
     */
    public EvolutionMapTabButton(int tabX, int tabY, Button.OnPress onPress) {
        super(
                tabX,
                tabY,
                21,
                24,
                TAB_TEXTURE,
                Component.empty(),
                Component.translatable("cross_evolution.map.open"),
                onPress);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderWidget(graphics, mouseX, mouseY, partialTick);
        // Draw the icon after the frame so the hovered state cannot cover it.
        graphics.blit(DNA_ICON, getX() + 1, getY() + 4, 0.0F, 0.0F, 16, 16, 16, 16);
    }
}
