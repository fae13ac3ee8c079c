package dev.jaldevik.crossevolution.engine;

import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.data.TensuraRaceTags;

import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/**
 * Preserves creative-flight and glide capabilities that were earned cumulatively across
 * multiple cross-evolutions.
 *
 * <p>This works by stamping persistent boolean flags on the {@link ManasRaceInstance}'s NBT
 * whenever the race (or a race in its history) has the {@code HAS_CREATIVE_FLIGHT} or
 * {@code CAN_GLIDE} tag. Flags are carried forward from the old race instance to the new one.
 */
public final class FlightPreservation {

    /** NBT flag: race has historically had the creative-flight tag. */
    public static final String EVER_FLIGHT_FLAG = "ce_ever_flight";

    /** NBT flag: race has historically had the glide tag. */
    public static final String EVER_GLIDE_FLAG = "ce_ever_glide";

    private FlightPreservation() {}

    // -----------------------------------------------------------------------
    // Public API — these touch TensuraRaceTags so they are only safe at runtime
    // -----------------------------------------------------------------------

    /**
     * Returns {@code true} if the given destination race should preserve flight.
     * Combines (a) the user-facing config switch and (b) the per-race NBT flag.
     */
    public static boolean preserved(ManasRaceInstance instance, String flagKey, boolean configEnabled) {
        // The config switch is checked first, so the NBT flag has no effect while preservation is
        // disabled.
        if (!configEnabled || instance == null) return false;
        try {
            // A missing key reads as false, so races that were never stamped do not preserve
            // flight.
            return instance.getOrCreateTag().getBoolean(flagKey);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Reads the destination race's current tags and, if it has the creative-flight or can-glide tag,
     * sets the corresponding flag on the race instance's NBT so future evolutions retain it.
     * Idempotent — calling this on a race that already has the flag set is a no-op.
     */
    public static void updateFlags(ManasRaceInstance instance) {
        updateFlags(null, instance);
    }

    /**
     * Aggregates flight/glide capabilities from BOTH old and new races (if tags are available),
     * then stamps the destination so future evolutions retain them.
     */
    public static void updateFlags(ManasRaceInstance oldRace, ManasRaceInstance newRace) {
        // Without a destination instance there is nowhere to stamp flags, so the old flags are
        // dropped.
        if (newRace == null) return;
        try {
            // 1. Promote from old instance (historical capability)
            if (oldRace != null) {
                // Flags are only ever set to true and never cleared. Once earned, a capability
                // follows every later race instance.
                CompoundTag oldTag = oldRace.getOrCreateTag();
                CompoundTag newTag = newRace.getOrCreateTag();
                if (oldTag.getBoolean(EVER_FLIGHT_FLAG)) newTag.putBoolean(EVER_FLIGHT_FLAG, true);
                if (oldTag.getBoolean(EVER_GLIDE_FLAG)) newTag.putBoolean(EVER_GLIDE_FLAG, true);
            }

            // 2. Check current race capabilities and stamp flags
            if (newRace.is(TensuraRaceTags.HAS_CREATIVE_FLIGHT)) {
                newRace.getOrCreateTag().putBoolean(EVER_FLIGHT_FLAG, true);
            }
            if (newRace.is(TensuraRaceTags.CAN_GLIDE)) {
                newRace.getOrCreateTag().putBoolean(EVER_GLIDE_FLAG, true);
            }
        } catch (Throwable ignored) {
            // Tag lookup failed — silent.
        }
    }

    /**
     * Backfill for players who have ever held flight/glide races.
     * Checks the current race and the entire history to see if they have ever had
     * these capabilities, and stamps the NBT flags on the current instance if so.
     */
    public static void syncFromHistory(ManasRaceInstance current) {
        if (current == null) return;

        // 1. Check current
        updateFlags(current);

        // 2. Check history
        try {
            // Every history entry is checked, not just the first match, so flight and glide can
            // come from different past races.
            for (ResourceLocation id : CrossEvolutionData.history(current)) {
                Holder<ManasRace> holder = RaceAPI.getRaceRegistry().getHolder(id);
                // History ids that are no longer registered are skipped rather than ending the
                // scan.
                if (holder == null) continue;

                if (holder.is(TensuraRaceTags.HAS_CREATIVE_FLIGHT)) {
                    current.getOrCreateTag().putBoolean(EVER_FLIGHT_FLAG, true);
                }
                if (holder.is(TensuraRaceTags.CAN_GLIDE)) {
                    current.getOrCreateTag().putBoolean(EVER_GLIDE_FLAG, true);
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Convenience read-only access to the creative-flight config switch. */
    public static boolean preserveFlightConfig() {
        return CrossEvolutionConfig.preserveCreativeFlight();
    }

    public static boolean preserveGlideConfig() {
        return CrossEvolutionConfig.preserveGlide();
    }

    // -----------------------------------------------------------------------
    // Pure helpers
    // -----------------------------------------------------------------------

    /**
     * Pure helper: returns true if {@code actual} is non-null and equal to {@code expected}.
     */
    public static boolean isTag(TagKey<ManasRace> actual, TagKey<ManasRace> expected) {
        // The null check on actual comes first, so a null actual gives false even when expected is
        // also null.
        return actual != null && actual.equals(expected);
    }
}
