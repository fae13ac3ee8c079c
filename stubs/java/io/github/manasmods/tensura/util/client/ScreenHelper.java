// Stand-in for Tensura's ScreenHelper (not on Maven Central): the tab rack beside Tensura's menu screens.
package io.github.manasmods.tensura.util.client;

import io.github.manasmods.tensura.client.screen.EvolutionScreen;
import io.github.manasmods.tensura.client.screen.MainScreen;
import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class ScreenHelper {
    private static final ResourceLocation TAB = ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/menu/tab.png");

    private ScreenHelper() {}

    // Tabs sit in a column at the panel's right edge: the status tab on top, then a slot every 26 pixels; the tab of
    // the open screen (selectedTab) is inactive. The last slot is a placeholder for a menu not made yet.
    public static List<SimpleButton> getMenuTabs(int selectedTab, int guiLeft, int guiTop) {
        int x = guiLeft + 233;
        SimpleButton status = tab(x, guiTop + 2, "tensura.main_menu.status",
                () -> Minecraft.getInstance().setScreen(new MainScreen()));
        SimpleButton evolution = tab(x, guiTop + 30, "tensura.evolution_menu.title",
                () -> Minecraft.getInstance().setScreen(new EvolutionScreen()));
        SimpleButton comingSoon = new SimpleButton(x, guiTop + 56, 21, 24, TAB, Component.empty(),
                getComingSoonComponent(), button -> {});
        List<SimpleButton> tabs = List.of(status, evolution, comingSoon);
        tabs.get(selectedTab).active = false;
        return tabs;
    }

    private static SimpleButton tab(int x, int y, String tooltipKey, Runnable open) {
        return new SimpleButton(x, y, 21, 24, TAB, Component.empty(), Component.translatable(tooltipKey),
                button -> clicked(open));
    }

    // A tab click: the game plays the click sound, then the action runs.
    public static void clicked(Runnable action) {
        action.run();
    }

    public static Component getComingSoonComponent() {
        return Component.translatable("tensura.main_menu.coming_soon");
    }
}
