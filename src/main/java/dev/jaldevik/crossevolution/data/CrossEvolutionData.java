/*
 * Static accessors over the CompoundTag of a race instance, keeping each value under a fixed key.
 * Lists are stored as ';'-joined strings, and integer maps as key-sorted "key=value" pairs joined
 * by ';'. Every read re-parses the stored string, and every write re-encodes the whole value.
 * Mutators call markDirty after writing. The exceptions are sealPath when the id is already sealed
 * and the affinity adders when they return early, since those write nothing. recordEvolution is
 * the main mutator: it extends the history, bumps the counters, seals paths on a cross and clears
 * the selection.
 */
package dev.jaldevik.crossevolution.data;

import dev.jaldevik.crossevolution.family.RaceFamily;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Typed NBT storage for racial path, lineage, test, and mutation state. */
public final class CrossEvolutionData {
    private static final String SELECTED = "cross_evolution_selected";
    private static final String KILLS = "cross_evolution_kills";
    private static final String BOSS_KILLS = "cross_evolution_boss_kills";
    private static final String KILL_MAP = "cross_evolution_kill_map";
    private static final String HISTORY = "cross_evolution_history";
    private static final String CROSS_COUNT = "cross_evolution_cross_count";
    private static final String EVOLUTION_COUNT = "cross_evolution_evolution_count";
    private static final String LAST_CROSS_FROM = "cross_evolution_last_cross_from";
    private static final String AFFINITY = "cross_evolution_affinity";
    private static final String FAMILY_AFFINITY = "cross_evolution_family_affinity";
    private static final String TEST_MODE = "cross_evolution_test_mode";
    private static final String SEALED_PATHS = "cross_evolution_sealed_paths";
    private static final String MUTATION_ORIGIN = "ce_mutation_origin";
    private static final String MUTATION_COLOR = "ce_mutation_color";
    private static final String MUTATION_PERK = "ce_mutation_perk";

    private CrossEvolutionData() {
    }

    /**
     * getOrCreateTag lets getters on a fresh instance read the tag defaults: 0, "" and false.
     */
    private static CompoundTag tag(ManasRaceInstance instance) {
        return instance.getOrCreateTag();
    }

    public static ResourceLocation selected(ManasRaceInstance instance) {
        String value = tag(instance).getString(SELECTED);
        // A blank value means "cleared"; tryParse also yields null for text that is not a valid
        // id.
        return value == null || value.isBlank() ? null : ResourceLocation.tryParse(value);
    }

    public static void setSelected(ManasRaceInstance instance, ResourceLocation target) {
        // Null is stored as an empty string, so selected() reads it back as null.
        tag(instance).putString(SELECTED, target == null ? "" : target.toString());
        instance.markDirty();
    }

    public static int totalKills(ManasRaceInstance instance) {
        return tag(instance).getInt(KILLS);
    }

    public static int bossKills(ManasRaceInstance instance) {
        return tag(instance).getInt(BOSS_KILLS);
    }

    public static int crossCount(ManasRaceInstance instance) {
        return tag(instance).getInt(CROSS_COUNT);
    }

    public static int evolutionCount(ManasRaceInstance instance) {
        return tag(instance).getInt(EVOLUTION_COUNT);
    }

    public static boolean testMode(ManasRaceInstance instance) {
        // A null instance counts as test mode off instead of failing.
        return instance != null && tag(instance).getBoolean(TEST_MODE);
    }

    public static void setTestMode(ManasRaceInstance instance, boolean enabled) {
        if (instance == null) return;
        tag(instance).putBoolean(TEST_MODE, enabled);
        instance.markDirty();
    }

    public static void addKill(ManasRaceInstance instance, ResourceLocation entityType, boolean boss) {
        CompoundTag data = tag(instance);
        data.putInt(KILLS, data.getInt(KILLS) + 1);
        if (boss) data.putInt(BOSS_KILLS, data.getInt(BOSS_KILLS) + 1);
        // The per-type kill map is decoded, changed and re-encoded on each kill. For example,
        // "minecraft:zombie=2" becomes "minecraft:zombie=3". A null entity type still raises the
        // totals above.
        Map<String, Integer> kills = parseIntMap(data.getString(KILL_MAP));
        if (entityType != null) kills.merge(entityType.toString(), 1, Integer::sum);
        data.putString(KILL_MAP, encodeIntMap(kills));
        instance.markDirty();
    }

    public static void recordEvolution(ManasRaceInstance destination, ResourceLocation from, ResourceLocation to, boolean cross) {
        CompoundTag data = tag(destination);
        // History is oldest-first; only the source race is appended here.
        List<String> history = parseList(data.getString(HISTORY));
        if (from != null) history.add(from.toString());
        // Keeps only the newest 64 entries. With 65 entries, subList(1, 65) drops the oldest one.
        if (history.size() > 64) history = new ArrayList<>(history.subList(history.size() - 64, history.size()));
        data.putString(HISTORY, String.join(";", history));
        // The evolution count rises on every call, whether or not it is a cross.
        data.putInt(EVOLUTION_COUNT, data.getInt(EVOLUTION_COUNT) + 1);
        if (cross) {
            data.putInt(CROSS_COUNT, data.getInt(CROSS_COUNT) + 1);
            if (from != null) data.putString(LAST_CROSS_FROM, from.toString());
            // A cross seals every race in the history except the origin
            // (the first entry), plus the race being left.
            List<String> sealed = parseList(data.getString(SEALED_PATHS));
            // The origin is the oldest entry that is still retained, so after trimming at 64 it is
            // no longer the very first race recorded.
            String origin = history.isEmpty() ? null : history.get(0);
            // The contains check keeps sealed ids unique even when a race appears in the history
            // more than once.
            for (String past : history) if (!past.equals(origin) && !sealed.contains(past)) sealed.add(past);
            if (from != null) {
                String fromId = from.toString();
                if (!fromId.equals(origin) && !sealed.contains(fromId)) sealed.add(fromId);
            }
            data.putString(SEALED_PATHS, String.join(";", sealed));
        }
        // The pending selection is cleared after every recorded evolution, so a target must be
        // chosen again.
        data.putString(SELECTED, "");
        destination.markDirty();
    }

    public static ResourceLocation lastCrossFrom(ManasRaceInstance instance) {
        String value = tag(instance).getString(LAST_CROSS_FROM);
        return value == null || value.isBlank() ? null : ResourceLocation.tryParse(value);
    }

    public static List<ResourceLocation> history(ManasRaceInstance instance) {
        List<ResourceLocation> result = new ArrayList<>();
        // Entries that fail to parse as ids are skipped, not returned as null.
        for (String value : parseList(tag(instance).getString(HISTORY))) {
            ResourceLocation id = ResourceLocation.tryParse(value);
            if (id != null) result.add(id);
        }
        return result;
    }

    /** Branches permanently sealed by a crossing. */
    public static List<ResourceLocation> sealedPaths(ManasRaceInstance instance) {
        List<ResourceLocation> result = new ArrayList<>();
        for (String value : parseList(tag(instance).getString(SEALED_PATHS))) {
            ResourceLocation id = ResourceLocation.tryParse(value);
            if (id != null) result.add(id);
        }
        return result;
    }

    /** True when {@code raceId} is a sealed branch that can no longer be entered. */
    public static boolean isPathSealed(ManasRaceInstance instance, ResourceLocation raceId) {
        // Null inputs mean "not sealed".
        if (instance == null || raceId == null) return false;
        // This is an exact string match against the stored ids, with no parsing.
        return parseList(tag(instance).getString(SEALED_PATHS)).contains(raceId.toString());
    }

    /**
     * Permanently seals {@code raceId} so it can never be entered again.
     * Cross-evolution also seals branches automatically via {@link #recordEvolution}.
     */
    public static void sealPath(ManasRaceInstance instance, ResourceLocation raceId) {
        if (instance == null || raceId == null) return;
        CompoundTag data = tag(instance);
        List<String> sealed = parseList(data.getString(SEALED_PATHS));
        // Sealing an id that is already sealed writes nothing and does not mark the instance
        // dirty.
        if (!sealed.contains(raceId.toString())) {
            sealed.add(raceId.toString());
            data.putString(SEALED_PATHS, String.join(";", sealed));
            instance.markDirty();
        }
    }

    public static Map<ResourceLocation, Integer> affinities(ManasRaceInstance instance) {
        Map<ResourceLocation, Integer> result = new HashMap<>();
        // Keys that do not parse as ids are dropped from the result.
        parseIntMap(tag(instance).getString(AFFINITY)).forEach((key, value) -> {
            ResourceLocation id = ResourceLocation.tryParse(key);
            if (id != null) result.put(id, value);
        });
        return result;
    }

    public static void addAffinity(ManasRaceInstance instance, Collection<ResourceLocation> roots, int amount) {
        // A non-positive amount or an empty collection leaves the tag untouched.
        if (amount <= 0 || roots == null || roots.isEmpty()) return;
        Map<ResourceLocation, Integer> affinities = affinities(instance);
        // Amounts are summed per root: a stored 3 plus an amount of 2 gives 5. A root listed twice
        // in the collection is added twice.
        roots.forEach(root -> affinities.merge(root, amount, Integer::sum));
        Map<String, Integer> encoded = new HashMap<>();
        affinities.forEach((key, value) -> encoded.put(key.toString(), value));
        tag(instance).putString(AFFINITY, encodeIntMap(encoded));
        instance.markDirty();
    }

    public static Map<RaceFamily, Integer> familyAffinities(ManasRaceInstance instance) {
        Map<RaceFamily, Integer> result = new HashMap<>();
        parseIntMap(tag(instance).getString(FAMILY_AFFINITY)).forEach((key, value) -> {
            try {
                // valueOf throws for names that are not enum constants, and those are skipped;
                // UNKNOWN is also excluded from the result.
                RaceFamily family = RaceFamily.valueOf(key);
                if (family != RaceFamily.UNKNOWN) result.put(family, value);
            } catch (IllegalArgumentException ignored) {}
        });
        return result;
    }

    public static void addFamilyAffinity(ManasRaceInstance instance, Collection<RaceFamily> families, int amount) {
        if (amount <= 0 || families == null || families.isEmpty()) return;
        Map<RaceFamily, Integer> affinities = familyAffinities(instance);
        // UNKNOWN is filtered out here, so it is never written.
        families.stream().filter(family -> family != RaceFamily.UNKNOWN)
                .forEach(family -> affinities.merge(family, amount, Integer::sum));
        Map<String, Integer> encoded = new HashMap<>();
        affinities.forEach((family, value) -> encoded.put(family.name(), value));
        tag(instance).putString(FAMILY_AFFINITY, encodeIntMap(encoded));
        instance.markDirty();
    }

    private static List<String> parseList(String value) {
        // The result is wrapped in a new ArrayList so callers can add to it; blank input yields an
        // empty mutable list.
        return value == null || value.isBlank() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(";")));
    }

    // ---- Mutation state -------------------------------------------------

    public static ResourceLocation mutationOrigin(ManasRaceInstance instance) {
        String value = tag(instance).getString(MUTATION_ORIGIN);
        return value == null || value.isBlank() ? null : ResourceLocation.tryParse(value);
    }

    public static void setMutationOrigin(ManasRaceInstance instance, ResourceLocation id) {
        // Null clears the origin, so mutationOrigin then returns null.
        tag(instance).putString(MUTATION_ORIGIN, id == null ? "" : id.toString());
        instance.markDirty();
    }

    public static int mutationColor(ManasRaceInstance instance) {
        // Returns 0 when no color has been stored.
        return tag(instance).getInt(MUTATION_COLOR);
    }

    public static void setMutationColor(ManasRaceInstance instance, int color) {
        tag(instance).putInt(MUTATION_COLOR, color);
        instance.markDirty();
    }

    public static String mutationPerk(ManasRaceInstance instance) {
        String value = tag(instance).getString(MUTATION_PERK);
        return value == null ? "" : value;
    }

    public static void setMutationPerk(ManasRaceInstance instance, String perkId) {
        // Null is stored as an empty string, which mutationPerk returns unchanged.
        tag(instance).putString(MUTATION_PERK, perkId == null ? "" : perkId);
        instance.markDirty();
    }

    private static Map<String, Integer> parseIntMap(String value) {
        Map<String, Integer> result = new HashMap<>();
        if (value == null || value.isBlank()) return result;
        for (String entry : value.split(";")) {
            // The last '=' is the separator, so keys may themselves contain '='.
            int separator = entry.lastIndexOf('=');
            // Entries with no '=' or an empty key are skipped. For example, "a=1;=3;b" parses to
            // {a=1}.
            if (separator <= 0) continue;
            try {
                // Entries whose value is not an integer are dropped; the other entries are kept.
                result.put(entry.substring(0, separator), Integer.parseInt(entry.substring(separator + 1)));
            } catch (NumberFormatException ignored) {}
        }
        return result;
    }

    private static String encodeIntMap(Map<String, Integer> values) {
        // Sorting by key makes the encoding deterministic: {b=2, a=1} becomes "a=1;b=2", and an
        // empty map becomes "".
        return values.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .map(entry -> entry.getKey() + "=" + entry.getValue())
                .reduce((left, right) -> left + ";" + right)
                .orElse("");
    }
}
