package dev.jaldevik.crossevolution.engine;

import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * Tracks the <em>source race ID</em> of the R ability across cross-evolutions by stamping an
 * NBT string on the {@link ManasRaceInstance}. On every cross-evolution, {@link #onEvolution} checks:
 *
 * <ol>
 *   <li>Does the stored source race carry the ability?
 *       → Keep source as-is.</li>
 *   <li>Else, does the new destination race itself carry the ability?
 *       → Set source to that race.</li>
 *   <li>Else, neither carries it → Clear source.</li>
 * </ol>
 *
 * <p>Also backfilled from the race history via {@link #syncFromHistory}.
 *
 * <p>The ability-race set is built from a built-in set of race IDs plus any extra race IDs
 * supplied through {@link CrossEvolutionConfig#extraRAbilityRaces()}.
 */
public final class RAbilityPreservation {

    /** NBT key used to store the R-source race ID on a race instance. */
    public static final String SOURCE_KEY = "ce_r_ability_source";

    /**
     * Built-in set of race ID strings that carry the R ability.
     * Additional IDs are added from the config in {@link #abilityRaces()}.
     */
    private static final Set<String> BUILTIN_ABILITY_RACES = Set.of(
            "tensura:lesser_demon",
            "tensura:harpy",
            "tensura:slime",
            "tensura:ghoul",
            "tensura:vampire",
            "mysticism:lesser_angel",
            "mysticism:direwolf"
    );

    /**
     * Lazily resolved merge of the built-in set and the configured extra races;
     * {@code null} until first resolved or after {@link #invalidateCache()}.
     */
    private static volatile Set<String> resolvedAbilityRaces = null;

    private RAbilityPreservation() {}

    // ── Resolved ability-race set ─────────────────────────────────────────────

    /**
     * Returns the effective set of race IDs that carry R, combining the built-in list with
     * any additional IDs from the config. Built on first call and cached.
     */
    private static Set<String> abilityRaces() {
        // Double-checked locking: the volatile field is read once without the lock, and the lock
        // is taken only when nothing is cached.
        Set<String> cached = resolvedAbilityRaces;
        if (cached != null) return cached;
        synchronized (RAbilityPreservation.class) {
            // This is checked again under the lock, so concurrent first callers build the set only
            // once.
            if (resolvedAbilityRaces != null) return resolvedAbilityRaces;

            Set<String> merged = new HashSet<>(BUILTIN_ABILITY_RACES);

            for (ResourceLocation id : CrossEvolutionConfig.extraRAbilityRaces()) {
                // Extra ids are compared as strings, in the same namespace:path form as the
                // built-in entries.
                merged.add(id.toString());
            }
            
            // The result is an immutable copy, so callers cannot change the shared cached set.
            resolvedAbilityRaces = Set.copyOf(merged);
            return resolvedAbilityRaces;
        }
    }

    /**
     * Clears any cached resolution of the ability-race set so it is rebuilt on the next
     * call to {@link #abilityRaces()}.
     */
    public static void invalidateCache() {
        // The set is built from the config on first use. Config changes made after that are seen
        // only once this has been called.
        resolvedAbilityRaces = null;
    }

    // ── Static helpers ────────────────────────────────────────────────────────

    /** Returns true if the race object carries R. */
    public static boolean hasAbility(ManasRace race) {
        if (race == null) return false;
        ResourceLocation id = race.getRegistryName();
        return id != null && abilityRaces().contains(id.toString());
    }

    /** Returns true if the given race ID string carries R. */
    public static boolean hasAbility(String raceId) {
        return raceId != null && abilityRaces().contains(raceId);
    }

    /** Returns the stored R-source {@link ResourceLocation} from the
     *  instance NBT, or {@code null} if not set. Does NOT check universal config. */
    public static ResourceLocation getSource(ManasRaceInstance instance) {
        if (instance == null) return null;
        try {
            String raw = instance.getOrCreateTag().getString(SOURCE_KEY);
            // A missing key reads as empty and is treated as no source.
            if (raw == null || raw.isEmpty()) return null;
            // An id that does not parse gives null, not an exception.
            return ResourceLocation.tryParse(raw);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Returns the R-source as a {@link ManasRace} object from the instance NBT, or
     *  {@code null} if not set or unresolvable. Does NOT check universal config. */
    public static ManasRace getSourceRace(ManasRaceInstance instance) {
        ResourceLocation id = getSource(instance);
        if (id == null) return null;
        try {
            return RaceAPI.getRaceRegistry().get(id);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Stamps the given race as the R-source on {@code instance}. */
    public static void setSource(ManasRaceInstance instance, ManasRace race) {
        if (instance == null || race == null) return;
        ResourceLocation id = race.getRegistryName();
        // A race without a registry name is ignored, so the existing source is left in place.
        if (id == null) return;
        instance.getOrCreateTag().putString(SOURCE_KEY, id.toString());
        instance.markDirty();
    }

    /** Removes the R-source mark from {@code instance}. */
    public static void clearSource(ManasRaceInstance instance) {
        if (instance == null) return;
        instance.getOrCreateTag().remove(SOURCE_KEY);
        instance.markDirty();
    }

    // ── Lifecycle hooks ───────────────────────────────────────────────────────

    /**
     * Called after a cross-evolution is applied with the new race's instance.
     *
     * <p>Checks (in order):
     * <ol>
     *   <li>If the new instance has no source but the old instance has an R-carrying one → copy it forward.</li>
     *   <li>If the current source already carries R → keep it.</li>
     *   <li>If the destination race itself carries R → use it as the new source.</li>
     *   <li>Neither → clear source.</li>
     * </ol>
     *
     * <p>Does nothing when {@link #preserveConfig()} is {@code false}.
     */
    public static void onEvolution(ManasRaceInstance newRace) {
        onEvolution(null, newRace);
    }

    public static void onEvolution(ManasRaceInstance oldRace, ManasRaceInstance newRace) {
        if (newRace == null) return;
        // With preservation disabled, the stored source is not updated or cleared.
        if (!preserveConfig()) return;
        try {
            // 0. If we don't have a source yet, but the old instance had one, copy it forward.
            if (getSource(newRace) == null && oldRace != null) {
                ResourceLocation oldSource = getSource(oldRace);
                if (oldSource != null && hasAbility(oldSource.toString())) {
                    ManasRace race = RaceAPI.getRaceRegistry().get(oldSource);
                    if (race != null) setSource(newRace, race);
                }
            }

            // 1. Check if we already have an R-carrying source stored.
            ResourceLocation storedId = getSource(newRace);
            // A stored source whose race no longer carries R counts as absent. It is then replaced
            // or cleared below.
            boolean storedHasAbility = hasAbility(storedId != null ? storedId.toString() : null);

            // 2. Check if the *new* race itself carries R.
            ResourceLocation newId = newRace.getRaceId();
            boolean newHasAbility = hasAbility(newId != null ? newId.toString() : null);

            // An existing R-carrying source always wins over the destination. The earliest R race
            // in the chain stays as the source.
            if (storedHasAbility) {
                // Already have an R-carrying source — keep it.
                return;
            }

            if (newHasAbility) {
                // New race is the first R-carrying step in this chain — store it as source.
                ManasRace race = RaceAPI.getRaceRegistry().get(newId);
                // If the destination id does not resolve in the registry, the stored source is
                // neither replaced nor cleared.
                if (race != null) setSource(newRace, race);
            } else {
                // Neither source nor new race carries R.
                clearSource(newRace);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Backfill: if the current instance has no R-carrying source, scans the history and
     * stamps the first R-carrying race found as the source.
     * Does nothing when {@link #preserveConfig()} is {@code false}.
     */
    public static void syncFromHistory(ManasRaceInstance current) {
        if (current == null) return;
        if (!preserveConfig()) return;
        try {
            // 1. If we already have a source, don't re-scan (shortcut)
            ResourceLocation existing = getSource(current);
            // A source that is set but no longer carries R does not end the scan, so it can be
            // replaced from history.
            if (hasAbility(existing != null ? existing.toString() : null)) return;

            // 2. Scan the history for the first race that carries R.
            for (ResourceLocation id : CrossEvolutionData.history(current)) {
                if (hasAbility(id != null ? id.toString() : null)) {
                    ManasRace race = RaceAPI.getRaceRegistry().get(id);
                    if (race != null) {
                        // If the first matching race does not resolve, the scan still stops here
                        // without setting a source, and later matches are not tried.
                        setSource(current, race);
                    }
                    return; // first match wins
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Convenience read-only access to the universal config switch. */
    public static boolean preserveConfig() {
        return CrossEvolutionConfig.preserveRAbility();
    }
}
