// Stand-in for Tensura's SimpleButton (not on Maven Central): a textured button with an optional message and a tooltip
// shown while hovered.
package io.github.manasmods.tensura.client.screen.widgets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class SimpleButton extends Button {
    private final ResourceLocation texture;
    private final Component tooltip;

    public SimpleButton(int x, int y, int width, int height, ResourceLocation texture, Component message,
                        Component tooltip, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.texture = texture;
        this.tooltip = tooltip;
    }

    // An inactive button (also the open screen's own tab) is dimmed and takes no clicks.
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        graphics.blit(texture, x, y, 0.0F, 0.0F, width, height, width, height);
        if (isHovered()) graphics.fill(x, y, x + width, y + height, 0x40FFFFFF);
        Minecraft minecraft = Minecraft.getInstance();
        if (!getMessage().getString().isEmpty()) {
            graphics.drawCenteredString(minecraft.font, getMessage(), x + width / 2, y + (height - 8) / 2, 0xFFFFFF);
        }
        if (!active) graphics.fill(x, y, x + width, y + height, 0x80000000);
        if (isHovered() && tooltip != null) graphics.renderTooltip(minecraft.font, tooltip, mouseX, mouseY);
    }
}
