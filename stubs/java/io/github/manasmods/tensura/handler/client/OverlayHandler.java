// Stand-in for Tensura's OverlayHandler (not on Maven Central): the entity analysis overlay, a box at the top of the
// screen naming the looked-at entity, its race and its EP.
package io.github.manasmods.tensura.handler.client;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

public final class OverlayHandler {
    private OverlayHandler() {}

    public static void renderEntityAnalysis(GuiGraphics graphics, LivingEntity entity) {
        Font font = Minecraft.getInstance().font;
        List<Component> lines = new ArrayList<>();
        lines.add(entity.getName());
        ManasRaceInstance instance = RaceAPI.getRaceFrom(entity).getRace().orElse(null);
        if (instance != null) {
            ManasRace race = instance.getRace();
            lines.add(Component.translatable("tensura.analysis.race", race.getName()));
        }
        lines.add(Component.translatable("tensura.analysis.ep",
                String.format(Locale.ROOT, "%,d", (long) EnergyHelper.getBaseMaxEP(entity))));
        int width = 0;
        for (Component line : lines) width = Math.max(width, font.width(line));
        int x = (graphics.guiWidth() - width) / 2;
        int y = 8;
        graphics.fill(x - 4, y - 4, x + width + 4, y + lines.size() * 10 + 2, 0xB0101822);
        graphics.renderOutline(x - 4, y - 4, width + 8, lines.size() * 10 + 6, 0xFF6EA0BE);
        for (Component line : lines) {
            graphics.drawString(font, line, x, y, 0xFFFFFF);
            y += 10;
        }
    }
}
