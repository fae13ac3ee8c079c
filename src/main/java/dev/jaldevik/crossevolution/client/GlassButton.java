package dev.jaldevik.crossevolution.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * A button drawn in the map's translucent glass style instead of the vanilla sprite: a dark
 * gradient body, a thin border and an inner highlight, brighter when hovered and dimmed when
 * inactive.
 */
public class GlassButton extends Button {
    public GlassButton(int x, int y, int width, int height, Component message, Button.OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // Hover counts only on an active button, so an inactive one under the cursor never gets
        // the brighter body, cyan border, accent or bright text.
        boolean hovered = this.active && isHovered();
        if (this.active) {
            // A lift of 0 leaves the theme's panel colours as they are, so only the hovered button
            // is lifted.
            int lift = hovered ? 0x18 : 0;
            graphics.fillGradient(x, y, x + w, y + h,
                    CrossEvolutionTheme.lighten(CrossEvolutionTheme.PANEL_TOP, lift),
                    CrossEvolutionTheme.lighten(CrossEvolutionTheme.PANEL_BOTTOM, lift));
            graphics.renderOutline(x, y, w, h, hovered ? CrossEvolutionTheme.CYAN : CrossEvolutionTheme.BORDER);
            // The highlight runs from x + 1 to x + w - 2, inside the one-pixel outline at both
            // ends.
            graphics.hLine(x + 1, x + w - 2, y + 1, CrossEvolutionTheme.INNER_HIGHLIGHT);
            // A purple accent under the label marks the hovered button.
            if (hovered) graphics.hLine(x + 2, x + w - 3, y + h - 2, CrossEvolutionTheme.ACCENT);
        } else {
            // Inactive: a flatter, more transparent body with the soft border and no highlight.
            graphics.fill(x, y, x + w, y + h, CrossEvolutionTheme.withAlpha(CrossEvolutionTheme.PANEL_BOTTOM, 0x80));
            graphics.renderOutline(x, y, w, h, CrossEvolutionTheme.BORDER_SOFT);
        }
        int color = !this.active ? CrossEvolutionTheme.MUTED
                : hovered ? CrossEvolutionTheme.TEXT_BRIGHT : CrossEvolutionTheme.TEXT;
        // (h - 8) / 2 centres an 8-pixel line of text: a 20-pixel button draws it 6 pixels below
        // its top.
        graphics.drawCenteredString(Minecraft.getInstance().font, getMessage(), x + w / 2, y + (h - 8) / 2, color);
    }
}
