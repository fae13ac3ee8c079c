// Stand-in for Tensura's status screen (not on Maven Central): the player's name, race and energy in the menu panel.
package io.github.manasmods.tensura.client.screen;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.client.screen.templates.SimpleScreen;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class MainScreen extends SimpleScreen {
    public MainScreen() {
        super(Component.translatable("tensura.main_menu.status"), 256, 163);
    }

    @Override
    protected int selectedTab() {
        return 0;
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        graphics.drawString(font, player.getName(), guiLeft + 95, guiTop + 22, 0xFFFFFF);
        ManasRaceInstance race = RaceAPI.getRaceFrom(player).getRace().orElse(null);
        row(graphics, 48, "tensura.main_menu.race", race == null ? Component.translatable("tensura.main_menu.no_race")
                : race.getDisplayName());
        IExistence existence = TensuraStorages.getExistenceFrom(player);
        row(graphics, 62, "tensura.main_menu.ep", Component.literal(amount(EnergyHelper.getBaseMaxEP(player))));
        row(graphics, 76, "tensura.main_menu.magicule", Component.literal(amount(existence.getMagicule()) + " / "
                + amount(EnergyHelper.getMaxMagicule(player))));
        row(graphics, 90, "tensura.main_menu.aura", Component.literal(amount(existence.getAura()) + " / "
                + amount(EnergyHelper.getMaxAura(player))));
    }

    private void row(GuiGraphics graphics, int y, String labelKey, Component value) {
        graphics.drawString(font, Component.translatable(labelKey), guiLeft + 12, guiTop + y, 0xFF8FB8CC, false);
        graphics.drawString(font, value, guiLeft + 95, guiTop + y, 0xFFFFFF);
    }

    private static String amount(double value) {
        return String.format(Locale.ROOT, "%,d", (long) value);
    }
}
