// Stand-in for Tensura's RenderHelper (not on Maven Central): centred text and a scrollable text area.
package io.github.manasmods.tensura.util.client;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class RenderHelper {
    private RenderHelper() {}

    public static void drawCenteredText(GuiGraphics graphics, Font font, Component text, int x, int y, int width,
                                        int color, boolean shadow) {
        graphics.drawString(font, text, x + (width - font.width(text)) / 2, y, color, shadow);
    }

    // Draws lines [start, end) one every lineHeight + lineSpacing inside the area; while hovered the area is backed by
    // the highlight colour, and a scroll bar shows the position when not every line fits.
    public static void drawScrollableTextInAreaSetHighlight(GuiGraphics graphics, Font font,
                                                            List<FormattedCharSequence> lines, int x, int y, int width,
                                                            int height, int lineSpacing, int start, int end,
                                                            boolean hovered, int color, int highlight) {
        if (hovered) graphics.fill(x - 1, y - 1, x + width + 1, y + height + 1, highlight);
        graphics.enableScissor(x, y, x + width, y + height);
        int lineY = y + lineSpacing;
        for (int i = start; i < end; i++) {
            graphics.drawString(font, lines.get(i), x + 1, lineY, color, false);
            lineY += font.lineHeight + lineSpacing;
        }
        graphics.disableScissor();
        int shown = end - start;
        if (lines.size() > shown && shown > 0) {
            int thumb = Math.max(4, height * shown / lines.size());
            int thumbY = y + (height - thumb) * start / (lines.size() - shown);
            graphics.fill(x + width - 2, y, x + width, y + height, 0x40FFFFFF);
            graphics.fill(x + width - 2, thumbY, x + width, thumbY + thumb, 0xC0FFFFFF);
        }
    }
}
