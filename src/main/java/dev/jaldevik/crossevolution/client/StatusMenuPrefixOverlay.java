package dev.jaldevik.crossevolution.client;

import dev.architectury.registry.registries.Registrar;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.client.screen.MainScreen;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Draws the player's mutation name on the status menu, just above the
 * normal race-name line.
 */
@EventBusSubscriber(modid = "cross_evolution", value = Dist.CLIENT)
public final class StatusMenuPrefixOverlay {

    /** Captured on render so the post-render hook can draw at the panel. */
    public static int lastGuiLeft;
    /**
     * Zero in both means no render has stored a position yet, so the post-render hook falls back
     * to centring a 256x163 panel.
     */
    public static int lastGuiTop;
    public static boolean panelWindow;

    private StatusMenuPrefixOverlay() {}

    /** Registered race names maintained from the Tensura registry (cached). */
    private static volatile Set<String> registeredRaceNames;
    /** Per-word frequency across the registered race names (cached, same pass). */
    private static volatile Map<String, Integer> wordFrequencies;

    /**
     * An empty result is never cached, so a registry that is not ready yet is scanned again on the
     * next call instead of staying empty for the session.
     */
    private static Set<String> registeredRaceNames() {
        Set<String> cached = registeredRaceNames;
        if (cached != null && !cached.isEmpty()) return cached;
        Set<String> names = new HashSet<>();
        // Counts each occurrence of a word across all cleaned names, lower-cased; a word repeated
        // inside one name is counted each time.
        Map<String, Integer> df = new HashMap<>();
        try {
            Registrar<ManasRace> registry = RaceAPI.getRaceRegistry();
            for (ResourceLocation id : registry.getIds()) {
                ManasRace race = registry.get(id);
                if (race == null) continue;
                String clean;
                try {
                    clean = MutationLabels.cleanRaceName(race.getName().getString());
                } catch (Throwable ignored) {
                    continue; // race with no resolvable display name
                }
                if (clean.isEmpty()) continue;
                names.add(clean.toLowerCase(Locale.ROOT));
                for (String word : clean.toLowerCase(Locale.ROOT).split("\\s+")) {
                    df.merge(word, 1, Integer::sum);
                }
            }
        } catch (Throwable ignored) {
            // Registry unavailable; keep whatever was collected and retry next call.
        }
        // Both caches are published together only after a non-empty pass, so readers never see
        // names from one scan with frequencies from another.
        if (!names.isEmpty()) {
            registeredRaceNames = names;
            wordFrequencies = df;
        }
        return names;
    }

    /** The mutation label for an origin, using the cached Tensura registry. */
    public static String mutationLabel(String originName) {
        Set<String> names = registeredRaceNames();
        // Frequencies are read after the names call, so a first call fills them; if the registry
        // gave nothing they fall back to an empty map and every word counts zero.
        Map<String, Integer> cachedFreq = wordFrequencies;
        final Map<String, Integer> freq = cachedFreq == null ? Map.of() : cachedFreq;
        return MutationLabels.mutationLabel(originName, new MutationLabels.Context() {
            public boolean isRegisteredRace(String cleanedLowerName) {
                return names.contains(cleanedLowerName);
            }
            public int wordFrequency(String word) {
                return freq.getOrDefault(word.toLowerCase(Locale.ROOT), 0);
            }
        });
    }

    /**
     * Builds "[Origin] [Current race]" for the status panel. Returns
     * {@code null} when no mutation is recorded or the current race is on the
     * origin's tree (caller keeps the default line).
     */
    public static MutableComponent buildPanelDisplayName(ManasRaceInstance instance, MutableComponent original) {
        // Returns null whenever the default line should stay: no player, no recorded mutation, no
        // resolvable origin label, an empty race name, or a race on the origin's tree.
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return null;
        ResourceLocation originId = MutationSyncData.originId(player.getUUID());
        int mutationColor = MutationSyncData.mutationColor(player.getUUID());
        // Players without a recorded mutation keep the plain Tensura name.
        if (originId == null || mutationColor == 0) return null;

        Registrar<ManasRace> raceRegistry = RaceAPI.getRaceRegistry();
        ManasRace originRace = raceRegistry.get(originId);
        if (originRace == null) return null;
        String originLabel = mutationLabel(originRace.getName().getString());
        if (originLabel.isEmpty()) return null;

        String raceName = original.getString();
        if (raceName.isEmpty()) return null;
        // Same race or same tree as the origin: the prefix would be redundant,
        // so the caller keeps the default line.
        if (originId.equals(instance.getRaceId()) || MutationLabels.isSameTree(raceName, originLabel)) return null;
        // For example, an origin label "Dragon" and a current name "Slime" give "Dragon Slime".
        return Component.literal(originLabel + " " + raceName);
    }

    /**
     * Draws the mutation name on the status menu. Runs at lowest priority so
     * the screen renders first and the line is drawn on top.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        // Only the Tensura main status screen gets the line; every other screen returns before any
        // lookup.
        if (!(event.getScreen() instanceof MainScreen)) return;
        try {
            LocalPlayer player = Minecraft.getInstance().player;
            if (player == null) return;
            // Only players with a recorded origin and rolled color get the line.
            ResourceLocation originId = MutationSyncData.originId(player.getUUID());
            int mutationColor = MutationSyncData.mutationColor(player.getUUID());
            if (originId == null || mutationColor == 0) return;

            // The player may have no race yet, in which case nothing is drawn.
            ManasRaceInstance instance = RaceAPI.getRaceFrom(player).getRace().orElse(null);
            if (instance == null) return;

            ManasRace originRace = RaceAPI.getRaceRegistry().get(originId);
            if (originRace == null) return;
            String originLabel = mutationLabel(originRace.getName().getString());
            if (originLabel.isEmpty()) return;

            // On the origin's tree the cleaned current race name is drawn;
            // off the tree the origin label is drawn instead.
            String drawnName = instance.getDisplayName().getString();
            boolean sameTree = originId.equals(instance.getRaceId())
                    || MutationLabels.isSameTree(drawnName, originLabel);
            // Both branches can yield an empty string after cleaning, and an empty name is never
            // drawn.
            String toDraw = sameTree ? MutationLabels.cleanRaceName(drawnName) : originLabel;
            if (toDraw.isEmpty()) return;

            int guiLeft = StatusMenuPrefixOverlay.lastGuiLeft;
            int guiTop = StatusMenuPrefixOverlay.lastGuiTop;
            if (guiLeft == 0 && guiTop == 0) {
                // For example, a 854x480 screen gives a left of 299 and a top of 158.
                guiLeft = (event.getScreen().width - 256) / 2;
                guiTop = (event.getScreen().height - 163) / 2;
            }
            GuiGraphics graphics = event.getGuiGraphics();
            Font font = Minecraft.getInstance().font;
            // Animated mutation name in the panel's top-left box.
            graphics.drawString(font,
                    AnimatedEvolutionText.mutationName(toDraw, mutationColor),
                    guiLeft + 95, guiTop + 36, 0xFFFFFF);
        } catch (Throwable ignored) {
        }
    }
}
