// Stand-in for Tensura's evolution screen (not on Maven Central): lists the player's next evolutions, shows the selected
// one's requirements and progress, and sends the evolution request when Evolve is pressed.
package io.github.manasmods.tensura.client.screen;

import dev.architectury.networking.NetworkManager;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.client.screen.templates.SimpleScreen;
import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;
import io.github.manasmods.tensura.network.c2s.RequestEvolutionPacket;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.client.RenderHelper;

import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class EvolutionScreen extends SimpleScreen {
    private static final int ROW_HEIGHT = 12;
    private static final int ROWS = 9;
    protected ManasRaceInstance playerRace;
    protected ManasRace selectedEvolution;
    protected int textStartIndex;
    private LocalPlayer player;
    private List<ManasRace> shownEvolutions;
    private SimpleButton evolveButton;

    public EvolutionScreen() {
        super(Component.translatable("tensura.evolution_menu.title"), 256, 163);
    }

    @Override
    protected int selectedTab() {
        return 1;
    }

    @Override
    protected void init() {
        super.init();
        player = minecraft.player;
        playerRace = player == null ? null : RaceAPI.getRaceFrom(player).getRace().orElse(null);
        shownEvolutions = playerRace == null ? List.of() : playerRace.getNextEvolutions(player);
        if (selectedEvolution == null && player != null) {
            selectedEvolution = TensuraStorages.getPlayerDataFrom(player).getTrackedEvolution();
        }
        evolveButton = addRenderableWidget(new SimpleButton(guiLeft + 120, guiTop + 142, 62, 16,
                ResourceLocation.fromNamespaceAndPath("tensura", "textures/gui/evolution/evolve_button.png"),
                Component.translatable("tensura.evolution_menu.evolve"), null, button -> evolve()));
        evolveButton.active = false;
    }

    // The panel: the current race, the next evolutions (the selected one marked), the selected one's name, its
    // requirements (Tensura races) and its progress bar.
    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(graphics, mouseX, mouseY, partialTick);
        if (player == null || playerRace == null) return;
        graphics.drawString(font, playerRace.getDisplayName(), guiLeft + 8, guiTop + 20, 0xFFFFE08A, false);
        shownEvolutions = playerRace.getNextEvolutions(player);
        if (selectedEvolution != null && !shownEvolutions.contains(selectedEvolution)) selectedEvolution = null;
        for (int i = 0; i < Math.min(ROWS, shownEvolutions.size()); i++) {
            ManasRace race = shownEvolutions.get(i);
            int y = guiTop + 34 + i * ROW_HEIGHT;
            boolean hovered = mouseX >= guiLeft + 6 && mouseX < guiLeft + 88 && mouseY >= y && mouseY < y + ROW_HEIGHT;
            if (race == selectedEvolution || hovered) {
                graphics.fill(guiLeft + 6, y, guiLeft + 88, y + ROW_HEIGHT - 1, race == selectedEvolution ? 0x806EA0BE : 0x40FFFFFF);
            }
            graphics.drawString(font, font.plainSubstrByWidth(race.getName().getString(), 78), guiLeft + 8, y + 2,
                    0xFFFFFF, false);
        }
        if (shownEvolutions.isEmpty()) {
            graphics.drawString(font, Component.translatable("tensura.evolution_menu.no_evolution"), guiLeft + 8,
                    guiTop + 36, 0xFF8FB8CC, false);
        }
        if (selectedEvolution != null) {
            RenderHelper.drawCenteredText(graphics, font, selectedEvolution.getName(), guiLeft + 94, guiTop + 30, 114,
                    0xFFFFFFFF, true);
            if (selectedEvolution instanceof TensuraRace race) renderEvolution(graphics, race, mouseX, mouseY);
        }
        renderProgressBar(graphics);
    }

    // Tensura's own requirement box: each requirement with its progress, three lines on view, scrolled by the wheel.
    protected void renderEvolution(GuiGraphics graphics, TensuraRace race, int mouseX, int mouseY) {
        Map<EvolutionRequirement, Float> requirements = race.getEvolutionRequirements(playerRace, player);
        MutableComponent body = Component.empty();
        boolean first = true;
        for (EvolutionRequirement requirement : requirements.keySet()) {
            int progress = (int) (Math.min(1F, requirement.getProgress(playerRace, player)) * 100F);
            if (!first) body.append("\n");
            body.append(Component.literal("- ")).append(requirement.getRequirementComponent(playerRace, player))
                    .append(Component.literal(" [" + progress + "%]").withColor(progress >= 100 ? 0x55FF55 : 0xFFFFFF));
            first = false;
        }
        List<FormattedCharSequence> lines = font.split(body, 107);
        textStartIndex = Math.max(0, Math.min(textStartIndex, lines.size() - 3));
        boolean hovered = mouseX >= guiLeft + 97 && mouseX < guiLeft + 204 && mouseY >= guiTop + 105 && mouseY < guiTop + 136;
        graphics.fill(guiLeft + 94, guiTop + 92, guiLeft + 208, guiTop + 139, 0xC0101822);
        graphics.renderOutline(guiLeft + 94, guiTop + 92, 114, 47, 0xFF3B5566);
        RenderHelper.drawCenteredText(graphics, font, Component.translatable("tensura.evolution_menu.requirements"),
                guiLeft + 95, guiTop + 94, 111, 0xFFC7E8F3, false);
        RenderHelper.drawScrollableTextInAreaSetHighlight(graphics, font, lines, guiLeft + 97, guiTop + 105, 107, 31, 1,
                textStartIndex, Math.min(textStartIndex + 3, lines.size()), hovered, 0xFFC7E8F3, 0xB80C1621);
    }

    // The selected evolution's progress; Evolve is enabled only at 100%.
    protected void renderProgressBar(GuiGraphics graphics) {
        List<ManasRace> next = playerRace.getNextEvolutions(player);
        boolean ready = false;
        if (selectedEvolution != null && next.contains(selectedEvolution)) {
            float progress = Math.max(0F, Math.min(100F, playerRace.getEvolutionProgress(player, selectedEvolution)));
            int x = guiLeft + 94;
            int y = guiTop + 70;
            graphics.fill(x, y, x + 114, y + 8, 0xFF0C1621);
            graphics.fill(x + 1, y + 1, x + 1 + (int) (112 * progress / 100F), y + 7, progress >= 100F ? 0xFF55CC55 : 0xFF9B59B6);
            RenderHelper.drawCenteredText(graphics, font, Component.literal((int) progress + "%"), x, y + 10, 114,
                    0xFFFFFFFF, true);
            ready = progress >= 100F;
        }
        evolveButton.active = ready;
    }

    private void evolve() {
        if (selectedEvolution == null) return;
        NetworkManager.sendToServer(new RequestEvolutionPacket(selectedEvolution.getRegistryName()));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (super.mouseClicked(mouseX, mouseY, button)) return true;
        int row = (int) Math.floor((mouseY - guiTop - 34) / ROW_HEIGHT);
        if (button == 0 && mouseX >= guiLeft + 6 && mouseX < guiLeft + 88 && row >= 0 && row < Math.min(ROWS, shownEvolutions.size())) {
            selectedEvolution = shownEvolutions.get(row);
            textStartIndex = 0;
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mouseX >= guiLeft + 94 && mouseX < guiLeft + 208 && mouseY >= guiTop + 92 && mouseY < guiTop + 139) {
            textStartIndex = Math.max(0, textStartIndex - (int) Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }
}
