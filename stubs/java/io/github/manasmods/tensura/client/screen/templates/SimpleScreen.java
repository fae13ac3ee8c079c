// Stand-in for Tensura's SimpleScreen (not on Maven Central): a menu screen with a centred panel and the tab rack.
package io.github.manasmods.tensura.client.screen.templates;

import io.github.manasmods.tensura.util.client.ScreenHelper;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class SimpleScreen extends Screen {
    protected final int imageWidth;
    protected final int imageHeight;
    protected int guiLeft;
    protected int guiTop;

    protected SimpleScreen(Component title, int imageWidth, int imageHeight) {
        super(title);
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    // This screen's tab in the rack.
    protected abstract int selectedTab();

    @Override
    protected void init() {
        guiLeft = (width - imageWidth) / 2;
        guiTop = (height - imageHeight) / 2;
        ScreenHelper.getMenuTabs(selectedTab(), guiLeft, guiTop).forEach(this::addRenderableWidget);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        graphics.fill(guiLeft, guiTop, guiLeft + imageWidth, guiTop + imageHeight, 0xF0182434);
        graphics.renderOutline(guiLeft, guiTop, imageWidth, imageHeight, 0xFF6EA0BE);
        graphics.drawString(font, title, guiLeft + 8, guiTop + 8, 0xFFC7E8F3, false);
    }
}
