/*
 * Holds the mod's settings in memory and serves them through static getters. reload() prepares the
 * config folder, writes a default properties file when none exists, loads it into the shared
 * PROPERTIES, migrates older layouts to version 10, and then rebuilds the power bands, race sets,
 * curated stage overrides and per-race rules from that state. The getters all read these static
 * collections, so their answers reflect the last reload() that got that far. Requirement profiles
 * combine the per-stage EP values with optional per-race rule files. Escalation helpers turn a
 * count of completed cross evolutions into a cost multiplier.
 */
package dev.jaldevik.crossevolution.config;

import dev.jaldevik.crossevolution.CrossEvolution;
import dev.jaldevik.crossevolution.engine.RAbilityPreservation;
import dev.jaldevik.crossevolution.path.PathPolicy;
import dev.jaldevik.crossevolution.path.PathRelation;
import dev.jaldevik.crossevolution.stage.PowerTierModel;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.FMLPaths;

public final class CrossEvolutionConfig {
    /**
     * Raw key/value state of the main file; it is cleared and refilled on each reload, and most
     * getters parse it on every call with a fallback value.
     */
    private static final Properties PROPERTIES = new Properties();
    /**
     * Per-race rules keyed by target id, rebuilt from the rules folder on each reload; a later
     * file with the same target replaces an earlier one.
     */
    private static final Map<ResourceLocation, RaceRule> RACE_RULES = new HashMap<>();
    /**
     * Stage overrides from a resource bundled with the mod, already clamped to 1..7.
     */
    private static final Map<ResourceLocation, Integer> CURATED_STAGE_OVERRIDES = new HashMap<>();
    private static final Set<ResourceLocation> EXCLUDED_RACES = new LinkedHashSet<>();
    private static final Set<ResourceLocation> STRUCTURAL_ONLY_RACES = new LinkedHashSet<>();
    /**
     * Fixed at class load and never touched by reload, so these races stay excluded whatever
     * excluded_races contains.
     */
    private static final Set<ResourceLocation> ADMINISTRATIVE_EXCLUDED_RACES = new LinkedHashSet<>();
    static {
        for (String raw : new String[] {
            "trstarlight:false_aspect_of_regression", "trstarlight:aspect_of_regression", "trstarlight:mythos",
            "trnightmare:meister", "trnightmare:evolved_meister", "trnightmare:witch_hunter_meister",
            "trnightmare:soul_witch"
        }) {
            // Entries that do not parse as a resource location are dropped instead of failing
            // class initialisation.
            final ResourceLocation id = ResourceLocation.tryParse(raw);
            if (id != null) ADMINISTRATIVE_EXCLUDED_RACES.add(id);
        }
    }

    /**
     * Default used when writing a fresh file, when migration finds excluded_races missing, and
     * when loading finds the legacy list.
     */
    private static final String DEFAULT_EXCLUDED_RACES = String.join(",",
            "trnightmare:soul_weapon",
            "trnightmare:evolved_weapon",
            "trnightmare:death_meister",
            "trstarlight:false_aspect_of_regression",
            "trnightmare:meister",
            "trnightmare:evolved_meister",
            "trnightmare:witch_hunter_meister",
            "trnightmare:soul_witch");

    private CrossEvolutionConfig() {
    }

    private static Path root() {
        // The rules subfolder lives under this directory; the main properties file sits beside it
        // in the config directory, not inside it.
        return FMLPaths.CONFIGDIR.get().resolve("cross_evolution");
    }

    private static Path mainFile() {
        return FMLPaths.CONFIGDIR.get().resolve("cross_evolution.properties");
    }

    private static Path rulesDirectory() {
        return root().resolve("rules");
    }

    /**
     * Synchronized so that two reloads cannot interleave their clear-and-refill steps. Any
     * exception is logged and the rest of the steps are skipped. Sets already rebuilt keep their
     * new contents, and the ones not yet reached keep their old contents.
     */
    public static synchronized void reload() {
        try {
            // Both folders must exist before loadRaceRules lists the rules folder, or Files.list
            // would throw.
            Files.createDirectories(root());
            Files.createDirectories(rulesDirectory());
            if (!Files.exists(mainFile()))
                writeDefaults();
            // Cleared first so that keys deleted from the file do not survive from the previous
            // load.
            PROPERTIES.clear();
            try (InputStream input = Files.newInputStream(mainFile())) {
                PROPERTIES.load(input);
            }
            // Migration runs before the loaders so they see rescaled stage and band values and the
            // keys it has filled in.
            migrateToVersion10();
            loadPowerBands();
            loadExcludedRaces();
            loadStructuralOnlyRaces();
            loadCuratedStageOverrides();
            loadRaceRules();
            // Called last, after every set it may depend on has been rebuilt.
            RAbilityPreservation.invalidateCache();
        } catch (Exception exception) {
            CrossEvolution.LOGGER.error("Failed loading Cross Evolution config", exception);
        }
    }

    /**
     * Writes the current default layout already at version 10. Migration then finds nothing to
     * change, apart from keys that only the migration adds.
     */
    private static void writeDefaults() throws IOException {
        Properties defaults = new Properties();
        defaults.setProperty("config_version", "10");
        // Some races are excluded out of the box.
        defaults.setProperty("excluded_races", DEFAULT_EXCLUDED_RACES);
        defaults.setProperty("structural_only_races", "mysticism:insect");
        defaults.setProperty("boss_health_threshold", "100.0");
        defaults.setProperty("page_size", "12");
        defaults.setProperty("native_multiplier", "1.0");
        defaults.setProperty("aligned_multiplier", "1.2");
        defaults.setProperty("related_multiplier", "1.5");
        defaults.setProperty("distant_multiplier", "2.0");
        defaults.setProperty("extreme_multiplier", "3.0");
        defaults.setProperty("commitment.multiplier.1", "1.0");
        defaults.setProperty("commitment.multiplier.2", "1.1");
        defaults.setProperty("commitment.multiplier.3", "1.35");
        defaults.setProperty("commitment.multiplier.4", "1.75");
        defaults.setProperty("commitment.multiplier.5", "2.5");
        defaults.setProperty("commitment.multiplier.6", "3.5");
        defaults.setProperty("commitment.multiplier.7", "5.0");
        // Seven-rank recommendation slots. Rank 7 exposes no cross recommendations.
        defaults.setProperty("recommendations.stage.1", "6");
        defaults.setProperty("recommendations.stage.2", "5");
        defaults.setProperty("recommendations.stage.3", "4");
        defaults.setProperty("recommendations.stage.4", "3");
        defaults.setProperty("recommendations.stage.5", "2");
        defaults.setProperty("recommendations.stage.6", "1");
        defaults.setProperty("recommendations.stage.7", "0");
        // Cross evolution preserves R Ability by default.
        defaults.setProperty("r_ability.preserve", "true");
        defaults.setProperty("r_ability.extra_races", "");
        defaults.setProperty("perks.enabled", "true");
        defaults.setProperty("cost.consume_ep", "true");
        defaults.setProperty("cost.respect_native_ep", "true");
        // Each completed cross evolution raises the EP cost of the next by
        // +percent, up to the cap (see escalationMultiplier).
        defaults.setProperty("cost.escalation.percent", "1.0");
        defaults.setProperty("cost.escalation.cap", "1.5");
        // Power bands go into the same file, so a fresh install gets the tier_2..tier_7 keys too.
        setPowerBands(defaults);
        setStage(defaults, 1, 5000L, 0, 0, 0, "");
        setStage(defaults, 2, 25000L, 0, 0, 0, "");
        setStage(defaults, 3, 100000L, 0, 0, 0, "");
        setStage(defaults, 4, 400000L, 0, 0, 0, "");
        setStage(defaults, 5, 1000000L, 0, 0, 0, "");
        setStage(defaults, 6, 2500000L, 0, 0, 0, "");
        setStage(defaults, 7, 5000000L, 0, 0, 0, "");
        store(defaults, "Tensura: Cross Evolution 0.10.1 - 7-rank system and EP-only cross scaling");
    }

    /**
     * Brings a loaded file up to version 10 in memory. Each step either checks whether a key is
     * missing or compares against a known legacy value, so a second run over an already migrated
     * file changes nothing.
     */
    private static void migrateToVersion10() throws IOException {
        boolean changed = false;
        // A missing version reads as "0", which counts as outdated.
        final String loadedConfigVersion = PROPERTIES.getProperty("config_version", "0");
        if (!"10".equals(loadedConfigVersion)) {
            PROPERTIES.setProperty("config_version", "10");
            changed = true;
        }

        // Only the exact legacy table is rescaled; any custom table stays unchanged.
        final long[] legacy = new long[] {20_000L, 100_000L, 500_000L, 2_000_000L, 10_000_000L, 50_000_000L, 5_000_000L};
        // The legacy and balanced tables match at stage 7, both 5,000,000. Only stages 1 to 6
        // really change when the legacy table is found.
        final long[] balanced = new long[] {5_000L, 25_000L, 100_000L, 400_000L, 1_000_000L, 2_500_000L, 5_000_000L};
        boolean exactLegacyTable = true;
        for (int stage = 1; stage <= 7; stage++) {
            // Long.MIN_VALUE as the fallback makes a missing or unparsable stage key fail the
            // match. A file with stages 1 to 6 at legacy values and no stage 7 key is not
            // rescaled.
            exactLegacyTable &= getLong("stage." + stage + ".ep", Long.MIN_VALUE) == legacy[stage - 1];
        }

        if (exactLegacyTable) {
            for (int stage = 1; stage <= 7; stage++)
                setStage(PROPERTIES, stage, balanced[stage - 1], 0, 0, 0, "");
            changed = true;
        }

        // Fills only stages 5 to 7. An older file missing stage 1 to 4 keys still gets the
        // defaults in profile() through getLong's fallback.
        if (!PROPERTIES.containsKey("stage.7.ep")) {
            setStage(PROPERTIES, 7, 5_000_000L, 0, 0, 0, "");
            changed = true;
        }
        if (!PROPERTIES.containsKey("stage.6.ep")) {
            setStage(PROPERTIES, 6, 2_500_000L, 0, 0, 0, "");
            changed = true;
        }
        if (!PROPERTIES.containsKey("stage.5.ep")) {
            setStage(PROPERTIES, 5, 1_000_000L, 0, 0, 0, "");
            changed = true;
        }
        // Path multipliers are filled in when absent.
        if (!PROPERTIES.containsKey("aligned_multiplier")) {
            PROPERTIES.setProperty("aligned_multiplier", "1.2");
            PROPERTIES.setProperty("related_multiplier", "1.5");
            PROPERTIES.setProperty("distant_multiplier", "2.0");
            PROPERTIES.setProperty("extreme_multiplier", "3.0");
            changed = true;
        }
        for (int rank = 1; rank <= 7; rank++) {
            final String key = "commitment.multiplier." + rank;
            if (!PROPERTIES.containsKey(key)) {
                // Same ladder as writeDefaults: rank 1 gives 1.0 and rank 7 gives 5.0. Any rank
                // above 6 takes the final 5.0 branch.
                final double multiplier = rank == 1 ? 1.0 : rank == 2 ? 1.1 : rank == 3 ? 1.35 : rank == 4 ? 1.75 : rank == 5 ? 2.5 : rank == 6 ? 3.5 : 5.0;
                PROPERTIES.setProperty(key, Double.toString(multiplier));
                changed = true;
            }
        }
        if (!PROPERTIES.containsKey("recommendations.stage.7")) {
            // Without a rank 7 limit, ranks 6 and 7 get their defaults.
            PROPERTIES.setProperty("recommendations.stage.6", "1");
            PROPERTIES.setProperty("recommendations.stage.7", "0");
            changed = true;
        }
        if (!PROPERTIES.containsKey("excluded_races")) {
            PROPERTIES.setProperty("excluded_races", DEFAULT_EXCLUDED_RACES);
            changed = true;
        }
        if (!PROPERTIES.containsKey("structural_only_races")) {
            PROPERTIES.setProperty("structural_only_races", "mysticism:insect"); // structural-only default
            changed = true;
        }
        // Each setDefault returns true only when it actually added the key, so a file that already
        // has it is not marked as changed.
        changed |= setDefault("cost.consume_ep", "true");
        changed |= setDefault("cost.respect_native_ep", "true");
        changed |= setDefault("cost.escalation.percent", "1.0");
        changed |= setDefault("cost.escalation.cap", "1.5");
        // Removed outright; nothing in this class reads this key.
        if (PROPERTIES.remove("cost.materialization.multiplier") != null) changed = true;
        // Cross requirements are EP-only; old material requirement keys are
        // stripped from the stage entries.
        for (int stage = 1; stage <= 7; stage++) {
            final String prefix = "stage." + stage + ".";
            if (PROPERTIES.remove(prefix + "kills") != null) changed = true;
            if (PROPERTIES.remove(prefix + "boss_kills") != null) changed = true;
            if (PROPERTIES.remove(prefix + "mastered_skills") != null) changed = true;
            if (PROPERTIES.remove(prefix + "items") != null) changed = true;
        }
        // Rescales the ranking bands only when all six equal the old table, the same rule as for
        // the stage table above.
        changed |= migrateRequirementPowerBands(PROPERTIES);
        // The file is rewritten only when some step changed a key, so an up-to-date file is never
        // touched.
        // A failed write keeps the migrated keys in memory, so the loaders after this still run.
        if (changed) {
            // Writes the whole PROPERTIES map. Properties.store does not keep the order of the
            // file's keys or any comments in it, apart from the new header.
            try {
                store(PROPERTIES, "Tensura: Cross Evolution 1.0.8 - migrated configuration v10");
            } catch (IOException exception) {
                CrossEvolution.LOGGER.error("Failed writing the migrated Cross Evolution config", exception);
            }
        }
    }

    /**
     * Adds a key only when it is absent, so a value the user set stays as it is even if it is
     * blank or malformed.
     */
    private static boolean setDefault(final String key, final String value) {
        if (PROPERTIES.containsKey(key)) return false;
        PROPERTIES.setProperty(key, value);
        return true;
    }

    /**
     * Arrays are indexed by tier minus 2. For example, tier 2 maps to index 0, giving base 5,000
     * and requirement 25,000.
     */
    private static void setPowerBands(final Properties properties) {
        final long[] base = new long[] {5_000L, 30_000L, 150_000L, 750_000L, 2_500_000L, 10_000_000L};
        final long[] requirement = new long[] {25_000L, 100_000L, 400_000L, 1_000_000L, 2_500_000L, 5_000_000L};
        for (int tier = 2; tier <= 7; tier++) {
            properties.setProperty("ranking.base_ep.tier_" + tier, Long.toString(base[tier - 2]));
            properties.setProperty("ranking.original_ep.tier_" + tier, Long.toString(requirement[tier - 2]));
        }
    }

    /**
     * A missing or unparsable band key takes the matching fallback, so PowerTierModel always
     * receives six values in each array.
     */
    private static void loadPowerBands() {
        final double[] base = new double[6];
        final double[] requirement = new double[6];
        final long[] baseFallback = {5_000L, 30_000L, 150_000L, 750_000L, 2_500_000L, 10_000_000L};
        final long[] requirementFallback = {25_000L, 100_000L, 400_000L, 1_000_000L, 2_500_000L, 5_000_000L};
        for (int tier = 2; tier <= 7; tier++) {
            base[tier - 2] = getDouble("ranking.base_ep.tier_" + tier, baseFallback[tier - 2]);
            requirement[tier - 2] = getDouble("ranking.original_ep.tier_" + tier, requirementFallback[tier - 2]);
        }
        PowerTierModel.configure(base, requirement);
    }

    /**
     * All six original_ep tiers must equal the legacy values before anything is rewritten. A
     * single customised tier leaves all of them unchanged and returns false.
     */
    private static boolean migrateRequirementPowerBands(final Properties properties) {
        final long[] legacy = new long[] {20_000L, 100_000L, 500_000L, 2_000_000L, 5_000_000L, 15_000_000L};
        final long[] aligned = new long[] {25_000L, 100_000L, 400_000L, 1_000_000L, 2_500_000L, 5_000_000L};
        boolean untouched = true;
        for (int tier = 2; tier <= 7; tier++) {
            untouched &= getLong("ranking.original_ep.tier_" + tier, Long.MIN_VALUE) == legacy[tier - 2];
        }
        // Returning false here keeps migrateToVersion10 from rewriting a file it did not change.
        if (!untouched) return false;
        for (int tier = 2; tier <= 7; tier++) {
            properties.setProperty("ranking.original_ep.tier_" + tier, Long.toString(aligned[tier - 2]));
        }
        return true;
    }

    private static void loadExcludedRaces() {
        EXCLUDED_RACES.clear();
        String encoded = PROPERTIES.getProperty("excluded_races", DEFAULT_EXCLUDED_RACES);
        // A file still holding exactly the old three-race list gets the current default in memory;
        // the file itself keeps the old text.
        if (encoded.equals(LEGACY_EXCLUDED_RACES)) encoded = DEFAULT_EXCLUDED_RACES;
        // Entries are trimmed, and ones that do not parse are dropped. For example, "a:b, bad id
        // ,c:d" yields a:b and c:d.
        for (final String raw : encoded.split(",")) {
            final ResourceLocation id = ResourceLocation.tryParse(raw.trim());
            if (id != null) EXCLUDED_RACES.add(id);
        }
    }

    /**
     * Static finals are initialised in textual order during class initialisation, so this has its
     * value before any reload() call can reach loadExcludedRaces.
     */
    private static final String LEGACY_EXCLUDED_RACES = String.join(",",
            "trnightmare:soul_weapon",
            "trnightmare:evolved_weapon",
            "trnightmare:death_meister");

    private static void loadStructuralOnlyRaces() {
        STRUCTURAL_ONLY_RACES.clear();
        // Same parsing rules as the excluded list. A key present with an empty value yields no
        // structural-only races, not the default.
        final String encoded = PROPERTIES.getProperty("structural_only_races", "mysticism:insect");
        for (final String raw : encoded.split(",")) {
            final ResourceLocation id = ResourceLocation.tryParse(raw.trim());
            if (id != null) STRUCTURAL_ONLY_RACES.add(id);
        }
    }

    /** True for races excluded by config or by the built-in administrative list. */
    public static boolean isRaceExcluded(final ResourceLocation id) {
        // Config exclusions and the built-in administrative list are checked together; a null id
        // is never excluded.
        return id != null
                && (EXCLUDED_RACES.contains(id) || ADMINISTRATIVE_EXCLUDED_RACES.contains(id));
    }

    /**
     * Read-only view, not a copy, so it shows the contents after later reloads.
     */
    public static Set<ResourceLocation> excludedRaces() {
        return Collections.unmodifiableSet(EXCLUDED_RACES);
    }

    /**
     * Races flagged structural-only, driven by {@code structural_only_races};
     * defaults to {@code mysticism:insect}.
     */
    public static boolean isStructuralOnly(final ResourceLocation id) {
        return id != null && STRUCTURAL_ONLY_RACES.contains(id);
    }

    /**
     * String form of the check; text that does not parse counts as not structural-only instead of
     * throwing.
     */
    public static boolean isStructuralOnly(final String id) {
        if (id == null) return false;
        final ResourceLocation loc = ResourceLocation.tryParse(id);
        return loc != null && STRUCTURAL_ONLY_RACES.contains(loc);
    }

    public static Set<ResourceLocation> structuralOnlyRaces() {
        return Collections.unmodifiableSet(STRUCTURAL_ONLY_RACES);
    }

    /**
     * The kill, boss, skill and item arguments are accepted but not written.
     */
    private static void setStage(final Properties properties, final int stage, final long ep, final int kills, final int bosses, final int skills, final String items) {
        final String prefix = "stage." + stage + ".";
        properties.setProperty(prefix + "ep", Long.toString(ep));
        // Only EP is stored; old material requirement keys are removed.
        properties.remove(prefix + "kills");
        properties.remove(prefix + "boss_kills");
        properties.remove(prefix + "mastered_skills");
        properties.remove(prefix + "items");
    }

    /**
     * Files.newOutputStream with no options truncates an existing file, so the store replaces the
     * whole file.
     */
    private static void store(final Properties properties, final String comment) throws IOException {
        try (OutputStream output = Files.newOutputStream(mainFile())) {
            properties.store(output, comment);
        }
    }

    /**
     * Rebuilds rules from every .properties file directly in the rules folder. Each file needs a
     * parsable target, and may set stage, ep and items.
     */
    private static void loadRaceRules() throws IOException {
        RACE_RULES.clear();
        try (Stream<Path> paths = Files.list(rulesDirectory())) {
            // Each file has its own try block, so a malformed file is logged and skipped without
            // stopping the others.
            paths.filter(path -> path.getFileName().toString().endsWith(".properties")).forEach(path -> {
                Properties properties = new Properties();
                try (InputStream input = Files.newInputStream(path)) {
                    properties.load(input);
                    // A file without a parsable target is skipped silently; it is not logged.
                    ResourceLocation target = ResourceLocation.tryParse(properties.getProperty("target", ""));
                    // A non-numeric stage or ep throws inside nullableInt or nullableLong and
                    // sends the file to the warning below. An items key that is present but blank
                    // yields an empty list, not null, so it still replaces the profile's item
                    // list.
                    if (target != null) RACE_RULES.put(target, new RaceRule(target, nullableInt(properties, "stage"), nullableLong(properties, "ep"), properties.containsKey("items") ? parseItems(properties.getProperty("items")) : null));
                } catch (Exception exception) {
                    CrossEvolution.LOGGER.warn("Bad Cross Evolution rule {}: {}", path, exception.getMessage());
                }
            });
        }
    }

    /**
     * Loads the shipped per-race stage overrides, clamped to stages 1..7.
     */
    private static void loadCuratedStageOverrides() throws IOException {
        CURATED_STAGE_OVERRIDES.clear();
        // The resource is read from the classpath, so these overrides cannot be edited through the
        // config folder.
        try (InputStream input = CrossEvolutionConfig.class.getResourceAsStream("/cross_evolution/curated_stage_overrides.properties")) {
            // If the mod ships no such resource, the map stays empty and only user rules can
            // override stages.
            if (input == null) return;
            final Properties curated = new Properties();
            curated.load(input);
            for (final String key : curated.stringPropertyNames()) {
                final ResourceLocation id = ResourceLocation.tryParse(key);
                if (id == null) continue;
                try {
                    // Clamping example: a value of 9 becomes 7, 0 becomes 1, and " 4 " becomes 4
                    // after trimming.
                    final int stage = Math.max(1, Math.min(7, Integer.parseInt(curated.getProperty(key).trim())));
                    CURATED_STAGE_OVERRIDES.put(id, stage);
                } catch (final NumberFormatException exception) {
                    CrossEvolution.LOGGER.warn("Bad curated stage override {}={}", key, curated.getProperty(key));
                }
            }
        }
    }

    /** Returns the user rule for a race, or null when there is none. */
    public static RaceRule rule(ResourceLocation id) {
        return RACE_RULES.get(id);
    }

    /** Per-race stage override; user rule beats shipped curated default beats nothing. */
    public static Integer stageOverride(final ResourceLocation id) {
        final RaceRule userRule = RACE_RULES.get(id);
        // A user rule without a stage key falls through to the curated value. User stage values
        // are returned as written, without the 1..7 clamp.
        return userRule != null && userRule.stageOverride() != null ? userRule.stageOverride() : CURATED_STAGE_OVERRIDES.get(id);
    }

    public static Collection<RaceRule> rules() {
        return Collections.unmodifiableCollection(RACE_RULES.values());
    }

    public static int pageSize() {
        return getInt("page_size", 12);
    }

    /** Number of cross recommendations shown at a stage, between 0 and 12. */
    public static int recommendationLimit(int stage) {
        // Stage is clamped first, so stage 0 reads rank 1's key and stage 12 reads rank 7's key.
        int bounded = Math.max(1, Math.min(7, stage));
        int fallback = switch (bounded) {
            case 1 -> 6;
            case 2 -> 5;
            case 3 -> 4;
            case 4 -> 3;
            case 5 -> 2;
            case 6 -> 1;
            default -> 0; // 7 = T7 pinnacle, no cross recommendations
        };
        // The configured value is clamped to 0..12. For example, a setting of 20 gives 12, -3
        // gives 0, and an unparsable value gives the per-rank fallback.
        return Math.max(0, Math.min(12, getInt("recommendations.stage." + bounded, fallback)));
    }

    public static double bossHealthThreshold() {
        return getDouble("boss_health_threshold", 100.0);
    }

    public static int greaterAffinitySlots() {
        return getInt("greater_affinity_slots", 2);
    }

    /**
     * Always returns PathPolicy.defaults(); no key in the properties file affects it.
     */
    public static PathPolicy pathPolicy() {
        return PathPolicy.defaults();
    }

    /**
     * Boolean form: true maps to DISTANT and false to ALIGNED, with rank 1.
     */
    public static RequirementProfile profile(ResourceLocation target, int stage, boolean distant) {
        return profile(target, stage, distant ? PathRelation.DISTANT : PathRelation.ALIGNED, 1);
    }

    public static RequirementProfile profile(ResourceLocation target, int stage, PathRelation relation) {
        return profile(target, stage, relation, 1);
    }

    /**
     * The EP value comes only from the stage key or the rule. In this body, relation and
     * currentRank do not change the result, and the multiplier is always 1.0.
     */
    public static RequirementProfile profile(ResourceLocation target, int stage, PathRelation relation, int currentRank) {
        // Absolute EP requirement of the destination rank; a user rule may
        // replace the EP and supply items.
        final int boundedStage = Math.max(1, Math.min(7, stage));
        // Out-of-range stages are clamped before the key is built, so stage 9 reads stage.7.ep.
        final String prefix = "stage." + boundedStage + ".";
        final long defaultEp = switch (boundedStage) {
            case 1 -> 5_000L;
            case 2 -> 25_000L;
            case 3 -> 100_000L;
            case 4 -> 400_000L;
            case 5 -> 1_000_000L;
            case 6 -> 2_500_000L;
            case 7 -> 5_000_000L;
            default -> 5_000L;
        };
        // An unparsable stage value falls back to the table above instead of failing.
        long ep = getLong(prefix + "ep", defaultEp);
        List<ItemRequirement> items = List.of();
        
        RaceRule rule = rule(target);
        if (rule != null) {
            // A rule's EP replaces the stage EP entirely; it is not scaled.
            if (rule.ep() != null) ep = rule.ep();
            if (rule.items() != null) items = validateNativeItems(rule.items());
        }
        // The item list in the profile is an immutable copy.
        return new RequirementProfile(target, ep, List.copyOf(items), 1.0);
    }

    // Drops item requirements without an item id or with a non-positive count.
    private static List<ItemRequirement> validateNativeItems(final List<ItemRequirement> items) {
        // Keeps entries with a non-null id and a count of at least 1, in their original order.
        if (items == null) return List.of();
        return items.stream()
            .filter(req -> req.itemId() != null)
            .filter(req -> req.count() > 0)
            .toList();
    }

    /**
     * Parses a comma-separated list of "namespace:path*count", with an optional "!keep" suffix
     * that makes the item not consumed. For example, "minecraft:diamond*3!keep, minecraft:stick"
     * gives a kept diamond requirement with count 3 and a consumed stick requirement with count 1.
     */
    public static List<ItemRequirement> parseItems(String encoded) {
        if (encoded == null || encoded.isBlank()) return List.of();
        List<ItemRequirement> result = new ArrayList<>();
        for (String raw : encoded.split(",")) {
            String value = raw.trim();
            if (value.isEmpty()) continue;
            boolean consume = true;
            // The suffix is checked only at the very end of the entry, after trimming.
            if (value.endsWith("!keep")) {
                consume = false;
                value = value.substring(0, value.length() - "!keep".length());
            }
            String[] parts = value.split("\\*");
            ResourceLocation id = ResourceLocation.tryParse(parts[0].trim());
            // An id that does not parse drops the entry instead of failing the whole list.
            if (id == null) continue;
            // A non-numeric count, such as "*abc", silently drops just that entry. A count of 0 or
            // less becomes 1.
            try {
                // An omitted or non-positive count means exactly one item.
                final int count = parts.length > 1 ? Math.max(1, Integer.parseInt(parts[1].trim())) : 1;
                result.add(new ItemRequirement(id, count, consume));
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    private static Integer nullableInt(Properties properties, String key) {
        String value = properties.getProperty(key);
        // Unlike the getters below, this throws on a bad number, so loadRaceRules can reject the
        // whole rule file.
        return value == null ? null : Integer.parseInt(value.trim());
    }

    private static Long nullableLong(Properties properties, String key) {
        String value = properties.getProperty(key);
        return value == null ? null : Long.parseLong(value.trim());
    }

    /**
     * Missing and unparsable values both return the fallback, so callers never see a parse error.
     */
    private static int getInt(String key, int fallback) { try { return Integer.parseInt(PROPERTIES.getProperty(key, Integer.toString(fallback)).trim()); } catch (Exception ignored) { return fallback; } }
    private static long getLong(String key, long fallback) { try { return Long.parseLong(PROPERTIES.getProperty(key, Long.toString(fallback)).trim()); } catch (Exception ignored) { return fallback; } }
    private static boolean getBoolean(String key, boolean fallback) {
        String value = PROPERTIES.getProperty(key);
        if (value == null) return fallback;
        // Only a case-insensitive "true" counts as true. A present value such as "yes" or "1"
        // reads as false rather than as the fallback.
        return value.trim().equalsIgnoreCase("true");
    }

    /** Preserve a Tensura creative-flight holder across cross-species evolution. */
    public static boolean preserveCreativeFlight() {
        // These flight flags are not written by writeDefaults, so they stay true unless a user
        // adds them.
        return getBoolean("flight.preserve_creative_flight", true);
    }
    /** Preserve Tensura gliding across cross-species evolution. */
    public static boolean preserveGlide() {
        return getBoolean("flight.preserve_glide", true);
    }
    /** Whether a cross evolution consumes EP when it completes (default: yes). */
    public static boolean consumeEvolutionEp() {
        return getBoolean("cost.consume_ep", true);
    }
    /** Whether the EP cost respects the race's native EP. */
    public static boolean respectNativeEp() {
        return getBoolean("cost.respect_native_ep", true);
    }

    public static boolean preserveRAbility() {
        return getBoolean("r_ability.preserve", true);
    }

    /**
     * Parses the key again on each call and returns a fresh mutable set; changes to it do not
     * affect the config.
     */
    public static Set<ResourceLocation> extraRAbilityRaces() {
        final Set<ResourceLocation> result = new LinkedHashSet<>();
        final String encoded = PROPERTIES.getProperty("r_ability.extra_races", "");
        // A missing key takes the "" fallback and returns an empty set.
        if (encoded == null || encoded.isBlank()) return result;
        for (final String raw : encoded.split(",")) {
            final ResourceLocation id = ResourceLocation.tryParse(raw.trim());
            if (id != null) result.add(id);
        }
        return result;
    }

    /** Whether persistent perks for committed cross-species paths are enabled. */
    public static boolean perksEnabled() {
        return getBoolean("perks.enabled", true);
    }

    /**
     * Admin override of a race's mutation family. Key {@code family.override.<raceId>}
     * (or the older {@code mutation.family_override.<raceId>}) with a family name;
     * null when absent or blank.
     */
    public static String familyOverride(ResourceLocation raceId) {
        if (raceId == null) return null;
        String value = PROPERTIES.getProperty("family.override." + raceId);
        // A blank value under the newer key also falls back to the older key.
        if (value == null || value.isBlank()) {
            value = PROPERTIES.getProperty("mutation.family_override." + raceId);
        }
        // The older key may also be blank; trimming leaves it empty, and the method returns null.
        if (value == null) return null;
        value = value.trim();
        return value.isEmpty() ? null : value;
    }
    private static double getDouble(String key, double fallback) { try { return Double.parseDouble(PROPERTIES.getProperty(key, Double.toString(fallback)).trim()); } catch (Exception ignored) { return fallback; } }

    /**
     * Returns the configured base EP requirement for a rank, without any tier
     * multipliers.
     */
    public static double getRankBaseEp(ResourceLocation targetId, int stage) {
        // Unlike profile(), the stage is not clamped, and targetId has no effect on the result.
        // Stage 9 reads stage.9.ep and otherwise falls back to 5,000.
        final String prefix = "stage." + stage + ".";
        final long defaultEp = switch (stage) {
            case 1 -> 5_000L;
            case 2 -> 25_000L;
            case 3 -> 100_000L;
            case 4 -> 400_000L;
            case 5 -> 1_000_000L;
            case 6 -> 2_500_000L;
            case 7 -> 5_000_000L;
            default -> 5_000L;
        };
        return getLong(prefix + "ep", defaultEp);
    }

    /**
     * Pure escalation multiplier: 1 + count × percent/100, capped by
     * {@code capMultiplier} (no cap when non-positive), never below 1.
     */
    public static double escalationOf(int count, double percentPerEvolution, double capMultiplier) {
        if (count <= 0 || percentPerEvolution <= 0.0) return 1.0;
        // Example with count 30 and percent 1.0: 1 + 30/100 = 1.3. With count 60, raw is 1.6,
        // which the 1.5 cap reduces to 1.5.
        double raw = 1.0 + (count * percentPerEvolution) / 100.0;
        // A cap of 0 or below removes the upper bound, so raw grows with count without limit.
        double cap = capMultiplier > 0.0 ? capMultiplier : Double.MAX_VALUE;
        // The lower clamp matters only when capMultiplier is positive but below 1; the result is
        // then 1.0, not the cap.
        return Math.max(1.0, Math.min(cap, raw));
    }

    /** The escalation applied to the EP cost of the next evolution. */
    public static double escalationMultiplier(int evolutionCount) {
        // Percent and cap are read from the properties on each call, with fallbacks 1.0 and 1.5.
        return escalationOf(evolutionCount, escalationPercent(), escalationCap());
    }

    public static double escalationPercent() {
        return getDouble("cost.escalation.percent", 1.0);
    }

    public static double escalationCap() {
        return getDouble("cost.escalation.cap", 1.5);
    }

    public static double applyCostMath(final double baseEp, final PathRelation relation, final int commitment) {
        // Returns baseEp rounded half up to a whole number. For example, 1234.5 gives 1235.0;
        // relation and commitment do not change the result.
        return Math.round(baseEp);
    }

    public static boolean isCrossTarget(final ManasRaceInstance instance, final LivingEntity entity, final ResourceLocation targetId) {
        // Of the three arguments, only targetId is used. Any non-null id that is not excluded
        // counts as a cross target.
        if (targetId == null) return false;
        
        // Excluded races are never cross targets
        if (isRaceExcluded(targetId)) return false;
        return true;
    }

}
