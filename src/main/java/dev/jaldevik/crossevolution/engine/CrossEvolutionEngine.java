package dev.jaldevik.crossevolution.engine;

import dev.jaldevik.crossevolution.CrossEvolutionServices;
import dev.jaldevik.crossevolution.client.CrossEvolutionTheme;
import dev.jaldevik.crossevolution.compat.GreatSageAnimation;
import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.config.RequirementProfile;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;
import dev.jaldevik.crossevolution.engine.perks.PerkEngine;
import dev.jaldevik.crossevolution.family.RaceFamily;
import dev.jaldevik.crossevolution.path.PathDecision;
import dev.jaldevik.crossevolution.path.PathLockResolver;
import dev.jaldevik.crossevolution.path.PathPolicy;
import dev.jaldevik.crossevolution.path.PathRelation;
import dev.jaldevik.crossevolution.recommendation.RecommendationCandidate;
import dev.jaldevik.crossevolution.recommendation.RecommendationGenerator;
import dev.jaldevik.crossevolution.requirement.CEAwakeningRequirement;
import dev.jaldevik.crossevolution.requirement.MaterializationGate;
import dev.jaldevik.crossevolution.requirement.RequirementEvaluator;
import dev.jaldevik.crossevolution.requirement.UnifiedRequirementModel;
import dev.jaldevik.crossevolution.scan.RaceCatalogEntry;
import dev.jaldevik.crossevolution.scan.RaceScanResult;
import dev.jaldevik.crossevolution.stage.EvolutionStage;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.manascore.race.api.Races;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The cross-evolution core: which races a player may cross into, how they are ranked and gated,
 * and what an evolution records. Everything is read from the scanned catalog and the state stored
 * on the race instance's tag, so the server and the client answer alike.
 *
 * <p>A native route is a race's own next evolution, or any child the scan linked to it (previous
 * links and special paths included); it is NATIVE and never a cross candidate. Every other
 * catalog race is a cross target, judged by {@link PathLockResolver} and the configured
 * {@link PathPolicy}, on top of the stored history, sealed paths and the wastelander gate.
 */
public final class CrossEvolutionEngine {
    public static final ResourceLocation WASTELANDER_RACE = ResourceLocation.fromNamespaceAndPath("mortal_cultivation", "wastelander_race");
    public static final ResourceLocation HUMAN_RACE = ResourceLocation.fromNamespaceAndPath("tensura", "human");

    /**
     * Global rather than per thread, so a scan running on one side hands the other side the last
     * snapshot instead of starting a second scan.
     */
    private static final AtomicInteger RACE_SCANS = new AtomicInteger();
    /**
     * Depth of native-only sections on this thread: while it is above 0 the next-evolution hooks
     * leave the native list alone, so asking a race for its own next races never recurses.
     */
    private static final ThreadLocal<int[]> NATIVE_ONLY = ThreadLocal.withInitial(() -> new int[1]);
    private static final PathLockResolver RESOLVER = new PathLockResolver();

    /**
     * The tag keys of data/CrossEvolutionData.java that follow the player from one race instance to
     * the next. The selection is left behind (every evolution clears it), and the mutation keys
     * move only along a native route: a cross starts a new mutation with a new perk.
     */
    private static final List<String> CARRIED_TEXT = List.of("cross_evolution_history", "cross_evolution_kill_map",
            "cross_evolution_last_cross_from", "cross_evolution_affinity", "cross_evolution_family_affinity",
            "cross_evolution_sealed_paths");
    private static final List<String> CARRIED_COUNTS = List.of("cross_evolution_kills", "cross_evolution_boss_kills",
            "cross_evolution_cross_count", "cross_evolution_evolution_count");
    private static final String CARRIED_TEST_MODE = "cross_evolution_test_mode";
    private static final List<String> MUTATION_TEXT = List.of("ce_mutation_origin", "ce_mutation_perk");
    private static final String MUTATION_COLOR = "ce_mutation_color";

    private CrossEvolutionEngine() {
    }

    // ---- Scan guard -------------------------------------------------------

    public static void beginRaceScan() {
        RACE_SCANS.incrementAndGet();
    }

    public static void endRaceScan() {
        // Never below 0, so an unmatched end cannot hide the next scan.
        RACE_SCANS.updateAndGet(count -> Math.max(0, count - 1));
    }

    public static boolean raceScanInProgress() {
        return RACE_SCANS.get() > 0;
    }

    // ---- Native routes ----------------------------------------------------

    /**
     * The race's own next evolutions, asked of the entity's instance when it holds that race and
     * of a default instance otherwise; the appended cross targets are never part of it.
     */
    public static Collection<ResourceLocation> nativeNextIds(ResourceLocation currentRaceId, LivingEntity entity) {
        ManasRace race = currentRaceId == null ? null : RaceAPI.getRaceRegistry().get(currentRaceId);
        if (race == null) return new LinkedHashSet<>();
        ManasRaceInstance held = held(entity);
        try {
            // The held instance is asked only when it is this very race, so its stored state
            // counts; any failure gives an empty set rather than breaking the caller.
            return nativeNext(race, held != null && currentRaceId.equals(held.getRaceId()) ? held : race.createDefaultInstance(), entity);
        } catch (Throwable ignored) {
            return new LinkedHashSet<>();
        }
    }

    private static Set<ResourceLocation> nativeNext(ManasRace race, ManasRaceInstance instance, LivingEntity entity) {
        Set<ResourceLocation> result = new LinkedHashSet<>();
        // Inside a native-only section the hooks return the plain native list; a failure partway
        // keeps the ids already collected, since nativeOnly swallows it.
        nativeOnly(() -> {
            List<ManasRace> next = race.getNextEvolutions(instance, entity);
            if (next != null) next.stream().filter(Objects::nonNull).map(ManasRace::getRegistryName).filter(Objects::nonNull).forEach(result::add);
        });
        return result;
    }

    private static void nativeOnly(Runnable action) {
        // Each thread has its own counter, changed in place so sections can nest; the finally
        // restores the depth even when the action throws.
        int[] depth = NATIVE_ONLY.get();
        depth[0]++;
        try {
            action.run();
        } catch (Throwable ignored) {
        } finally {
            depth[0]--;
        }
    }

    // ---- Candidates, recommendations and paths ---------------------------

    /**
     * Everything one question needs, read once: the catalog, the current race's entry, its native
     * routes and the stored history and affinities (roots keyed by string, as the resolver takes
     * them).
     */
    private record Context(ManasRaceInstance current, Map<String, RaceCatalogEntry> catalog, RaceCatalogEntry here,
                           Set<ResourceLocation> natives, List<ResourceLocation> history, boolean testMode,
                           Map<String, Integer> rootAffinities, Map<RaceFamily, Integer> familyAffinities) {
        boolean nativeRoute(ResourceLocation target) {
            // The hook's natives and the scan's children both count; a race outside the catalog
            // has only its hook natives.
            return natives.contains(target) || here != null && here.children().contains(target.toString());
        }
    }

    private static Context context(ManasRaceInstance current, LivingEntity entity) {
        Map<String, RaceCatalogEntry> catalog = catalog(entity);
        Map<String, Integer> roots = new HashMap<>();
        // The resolver keys roots by string, so each root is converted once here.
        CrossEvolutionData.affinities(current).forEach((root, value) -> roots.put(root.toString(), value));
        Set<ResourceLocation> natives = current.getRace() == null ? Set.of() : nativeNext(current.getRace(), current, entity);
        // here is null when the current race is missing from the catalog; decide then allows
        // native routes only.
        return new Context(current, catalog, catalog.get(current.getRaceId().toString()), natives,
                CrossEvolutionData.history(current), CrossEvolutionData.testMode(current), roots,
                CrossEvolutionData.familyAffinities(current));
    }

    private static Map<String, RaceCatalogEntry> catalog(LivingEntity entity) {
        try {
            // Any failure reading the scan gives an empty catalog: no candidates, and every cross
            // is refused as missing-path-context.
            return CrossEvolutionServices.get(entity).entries();
        } catch (Throwable ignored) {
            return Map.of();
        }
    }

    /** Every race the player may cross into now, by id; native routes and excluded races are never in it. */
    public static Collection<ResourceLocation> candidates(ManasRaceInstance current, LivingEntity entity) {
        return current == null ? List.of() : candidates(context(current, entity));
    }

    private static List<ResourceLocation> candidates(Context ctx) {
        // Sorting by id keeps the order stable between calls and sides; unparsable keys are
        // dropped and native next races are refused.
        return ctx.catalog().keySet().stream().sorted().map(ResourceLocation::tryParse).filter(Objects::nonNull)
                .filter(id -> block(ctx, id, false) == null).toList();
    }

    /** The candidates ranked and capped by RecommendationGenerator with the current tier's slot count. */
    public static List<ResourceLocation> recommendations(ManasRaceInstance current, LivingEntity entity) {
        return current == null ? List.of() : recommendations(context(current, entity));
    }

    private static List<ResourceLocation> recommendations(Context ctx) {
        // A current race outside the catalog is ranked as DORMANT.
        int tier = ctx.here() == null ? EvolutionStage.DORMANT.tier() : tier(ctx.here());
        List<RecommendationCandidate> pool = new ArrayList<>();
        for (ResourceLocation id : candidates(ctx)) {
            RaceCatalogEntry entry = ctx.catalog().get(id.toString());
            PathDecision decision = decide(ctx, id);
            pool.add(new RecommendationCandidate(id.toString(), tier(entry), decision.relation(), decision.supportScore(),
                    entry.family() == null ? null : entry.family().primary(),
                    entry.lineage() == null ? null : entry.lineage().primaryRoot(), entry.resolved().confidenceScore()));
        }
        return RecommendationGenerator.select(tier, CrossEvolutionConfig.recommendationLimit(tier), pool).stream()
                .map(candidate -> ResourceLocation.tryParse(candidate.id())).filter(Objects::nonNull).toList();
    }

    /** Never null: a locked decision names its rule as the first evidence entry. */
    public static PathDecision pathDecision(ManasRaceInstance current, LivingEntity entity, ResourceLocation target) {
        if (current == null || target == null) return closed("missing-path-context");
        return decide(context(current, entity), target);
    }

    private static PathDecision decide(Context ctx, ResourceLocation target) {
        if (CrossEvolutionConfig.isRaceExcluded(target)) return closed("excluded-race");
        if (target.equals(ctx.current().getRaceId())) return closed("current-race");
        RaceCatalogEntry there = ctx.catalog().get(target.toString());
        boolean nativeRoute = ctx.nativeRoute(target);
        if (ctx.here() == null || there == null) {
            // Without both catalog entries the resolver cannot be asked: a native route passes
            // with zero scores, anything else is closed.
            return nativeRoute ? new PathDecision(true, PathRelation.NATIVE, 0, 0, 0, List.of("native-route")) : closed("missing-path-context");
        }
        PathDecision raw = RESOLVER.evaluate(tier(ctx.here()), tier(there), roots(ctx.here()), roots(there),
                families(ctx.here()), families(there), ctx.rootAffinities(), ctx.familyAffinities(), CrossEvolutionConfig.pathPolicy());
        // A native route keeps the resolver's support and commitment but never meets the policy,
        // so it needs 0.
        if (nativeRoute) return new PathDecision(true, PathRelation.NATIVE, raw.supportScore(), 0, raw.commitment(), List.of("native-route"));
        PathDecision decision = applyPolicy(raw, tier(there), CrossEvolutionConfig.pathPolicy());
        if (decision.allowed() || !ctx.testMode()) return decision;
        // Test mode opens every locked path; the rule that locked it stays in the evidence.
        List<String> evidence = new ArrayList<>(decision.evidence());
        evidence.add("test-mode");
        // An opened LOCKED path is shown as EXTREME, never as locked; other relations are kept.
        return new PathDecision(true, decision.relation() == PathRelation.LOCKED ? PathRelation.EXTREME : decision.relation(),
                decision.supportScore(), decision.requiredSupport(), decision.commitment(), evidence);
    }

    /**
     * The resolver leaves the policy to its caller: a target of a higher stage needs more support
     * (Supreme and up the greater threshold, Transcendent its own, Awakened and Ascended one only
     * for a player whose commitment reached the awakened threshold). Identical lineages (ALIGNED)
     * pass whatever their support.
     */
    private static PathDecision applyPolicy(PathDecision raw, int targetTier, PathPolicy policy) {
        if (!raw.allowed()) return raw;
        // The stages are checked from the highest down. A target below AWAKENED needs 0, as does
        // an awakened-range target while commitment is under the threshold. Example: support 3
        // against 5 locks with "insufficient-support=3/5".
        int required = targetTier >= EvolutionStage.SUPREME.tier() ? policy.greaterRequiredSupport()
                : targetTier >= EvolutionStage.TRANSCENDENT.tier() ? policy.transcendentRequiredSupport()
                : targetTier >= EvolutionStage.AWAKENED.tier() && raw.commitment() >= policy.awakenedCommitmentThreshold()
                ? policy.awakenedRequiredSupport() : 0;
        if (raw.relation() == PathRelation.ALIGNED || raw.supportScore() >= required) {
            return new PathDecision(true, raw.relation(), raw.supportScore(), required, raw.commitment(), raw.evidence());
        }
        // The shortfall goes first so that lockCode reports it as the block code.
        List<String> evidence = new ArrayList<>();
        evidence.add("insufficient-support=" + raw.supportScore() + "/" + required);
        evidence.addAll(raw.evidence());
        return new PathDecision(false, PathRelation.LOCKED, raw.supportScore(), required, raw.commitment(), evidence);
    }

    private static PathDecision closed(String reason) {
        return new PathDecision(false, PathRelation.LOCKED, 0, 0, 0, List.of(reason));
    }

    /**
     * Null when the target may be entered now, otherwise the rule that refuses it, in the order
     * they are checked. Test mode lifts every rule but exclusion.
     */
    private static String block(Context ctx, ResourceLocation target, boolean allowNative) {
        // Exclusion and the current race are checked before test mode, so test mode never opens
        // them.
        if (CrossEvolutionConfig.isRaceExcluded(target)) return "excluded-race";
        if (target.equals(ctx.current().getRaceId())) return "current-race";
        boolean nativeNext = ctx.natives().contains(target);
        // This holds even in test mode, which keeps native next races out of the candidate list.
        if (nativeNext && !allowNative) return "native-evolution";
        RaceCatalogEntry there = ctx.catalog().get(target.toString());
        // In test mode a target needs only a native link or a catalog entry.
        if (ctx.testMode()) return nativeNext || there != null ? null : "missing-path-context";
        if (isWastelanderLocked(ctx.current().getRaceId())) return "wastelander-native-meridian-gate";
        if (ctx.history().contains(target)) return "already-visited";
        if (CrossEvolutionData.isPathSealed(ctx.current(), target)) return "sealed-abandoned-path";
        // A native next race needs no catalog entry and no resolver decision.
        if (nativeNext) return null;
        if (ctx.here() == null || there == null) return "missing-path-context";
        // A child the scan linked to this race (a special path, a previous link) is its own route.
        if (ctx.nativeRoute(target)) return null;
        // A race reached through a parent's special path also needs one of its parents in the
        // history, for example "native-route-requires-history=a:x or a:y".
        if (specialRoute(ctx.catalog(), there)) {
            List<ResourceLocation> parents = there.parents().stream().sorted().map(ResourceLocation::tryParse).filter(Objects::nonNull).toList();
            if (parents.stream().noneMatch(ctx.history()::contains)) {
                return "native-route-requires-history=" + parents.stream().map(ResourceLocation::toString).collect(Collectors.joining(" or "));
            }
        }
        PathDecision decision = decide(ctx, target);
        return decision.allowed() ? null : lockCode(decision);
    }

    // The resolver's lock evidence becomes a block code; tier locks carry their delta.
    private static String lockCode(PathDecision decision) {
        // Empty evidence gives "path-locked". "tier-jump" with "tier-delta=2" gives "tier-jump=2",
        // and "tier-jump=?" when no delta is recorded.
        String first = decision.evidence().isEmpty() ? "path-locked" : decision.evidence().getFirst();
        if (!first.equals("tier-jump") && !first.equals("tier-regression")) return first;
        return first + "=" + decision.evidence().stream().filter(entry -> entry.startsWith("tier-delta="))
                .map(entry -> entry.substring("tier-delta=".length())).findFirst().orElse("?");
    }

    public static boolean isLegalCandidate(ManasRaceInstance current, LivingEntity entity, ResourceLocation target) {
        return current != null && target != null && block(context(current, entity), target, false) == null;
    }

    /** Any race other than the current one that is not one of its native next races and not excluded. */
    public static boolean isCrossTarget(ManasRaceInstance current, LivingEntity entity, ResourceLocation target) {
        // History, sealed paths and the resolver are not consulted here, so this accepts more
        // targets than isLegalCandidate.
        return current != null && CrossEvolutionConfig.isCrossTarget(current, entity, target)
                && !target.equals(current.getRaceId()) && !nativeNextIds(current.getRaceId(), entity).contains(target);
    }

    /** Null allows Tensura's own evolution request; test mode allows everything. */
    @Nullable
    public static String strictBlockReason(ManasRaceInstance current, Player player, ResourceLocation target) {
        if (current == null || target == null || current.getRaceId() == null) return "missing-path-context";
        // allowNative is true, so Tensura's native evolutions pass the same checks, the
        // wastelander gate, history and sealing included.
        return block(context(current, player), target, true);
    }

    /**
     * Only this exact id is gated; for it, block refuses every target outside test mode, native
     * ones included, and evolutionProgress reports 0.
     */
    public static boolean isWastelanderLocked(ResourceLocation raceId) {
        return WASTELANDER_RACE.equals(raceId);
    }

    /** True when a parent reaches this race only through a special path (default, awakening, harvest festival). */
    public static boolean isSpecialNativeRoute(RaceCatalogEntry entry) {
        // Reads the latest scan snapshot rather than the entity's service; without a snapshot
        // nothing counts as special.
        return entry != null && specialRoute(CrossEvolutionServices.latest().map(RaceScanResult::entries).orElse(Map.of()), entry);
    }

    private static boolean specialRoute(Map<String, RaceCatalogEntry> catalog, RaceCatalogEntry entry) {
        // Only parents present in the catalog count, and only through an error entry starting
        // "special-path:" and ending "->" plus this id.
        String marker = "->" + entry.id();
        return entry.parents().stream().map(catalog::get).filter(Objects::nonNull).anyMatch(parent ->
                parent.scanErrors().stream().anyMatch(error -> error.startsWith("special-path:") && error.endsWith(marker)));
    }

    // ---- Target selection and requirements -------------------------------

    public static boolean choose(ManasRaceInstance current, LivingEntity entity, ResourceLocation target) {
        // The selection is stored only when legal now; appendRecommendedTargets checks it again
        // before listing it.
        if (!isLegalCandidate(current, entity, target)) return false;
        CrossEvolutionData.setSelected(current, target);
        markDirty(entity);
        return true;
    }

    /** The race tracked in Tensura's evolution screen, when it is a cross target. */
    @Nullable
    public static ResourceLocation trackedCrossTarget(ManasRaceInstance current, LivingEntity entity) {
        if (current == null || !(entity instanceof Player player)) return null;
        try {
            ManasRace tracked = TensuraStorages.getPlayerDataFrom(player).getTrackedEvolution();
            ResourceLocation id = tracked == null ? null : tracked.getRegistryName();
            // A tracked native race returns null, which is why clear leaves it tracked.
            return id != null && isCrossTarget(current, entity, id) ? id : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Drops the selection and a tracked cross target; a tracked native race stays tracked. */
    public static void clear(ManasRaceInstance current, LivingEntity entity) {
        if (current == null) return;
        CrossEvolutionData.setSelected(current, null);
        if (entity instanceof Player player && trackedCrossTarget(current, entity) != null) {
            var data = TensuraStorages.getPlayerDataFrom(player);
            data.setTrackedEvolution(null);
            data.markDirty();
        }
        markDirty(entity);
    }

    /**
     * The config profile of the target's tier (a race rule's EP and items come first), with the EP
     * set to the unified model's final figure so every screen shows the one the gate uses.
     */
    public static RequirementProfile profileFor(ManasRaceInstance current, LivingEntity entity, ResourceLocation target) {
        RaceCatalogEntry there = catalog(entity).get(target.toString());
        // A target outside the catalog takes the DORMANT profile. The fixed ALIGNED relation and 1
        // keep the profile independent of the path decision, and only its items and distance
        // multiplier are used.
        RequirementProfile base = CrossEvolutionConfig.profile(target, there == null ? EvolutionStage.DORMANT.tier() : tier(there),
                PathRelation.ALIGNED, 1);
        // The unified EP figure is rounded to the nearest whole EP.
        long ep = Math.round(UnifiedRequirementModel.calculate(current, entity, target).finalCeEp());
        return new RequirementProfile(target, ep, base.items(), base.distanceMultiplier());
    }

    /**
     * A percentage: the lower of Tensura's own progress (with the mod's EP cost) and the profile's
     * strict gate. Test mode gives 100; an excluded target and a wastelander's evolutions 0.
     */
    public static float evolutionProgress(ManasRaceInstance current, LivingEntity entity, ManasRace target) {
        if (current == null || target == null) return 0.0F;
        // Test mode is checked before the id, so even an excluded target shows 100.
        if (CrossEvolutionData.testMode(current)) return 100.0F;
        ResourceLocation id = target.getRegistryName();
        if (id == null || CrossEvolutionConfig.isRaceExcluded(id) || isWastelanderLocked(current.getRaceId())) return 0.0F;
        float host;
        try {
            // A failure here counts as 0, which makes the result 0.
            host = current.getEvolutionProgress(entity, target);
        } catch (Throwable ignored) {
            host = 0.0F;
        }
        float gate = RequirementEvaluator.evaluate(current, entity, profileFor(current, entity, id)).progress() * 100.0F;
        // Example: host 80 and a gate progress of 0.5 (50) give 50; the result always stays within
        // 0 to 100.
        return Math.max(0.0F, Math.min(100.0F, Math.min(host, gate)));
    }

    /** True when the unified model asks this target for an awakening the player lacks. */
    public static boolean supremeAwakenUnmet(ManasRaceInstance current, LivingEntity entity, ResourceLocation target) {
        // In test mode an awakening is never reported as unmet.
        if (current == null || target == null || CrossEvolutionData.testMode(current)) return false;
        CEAwakeningRequirement gate = UnifiedRequirementModel.calculate(current, entity, target).ceAwakeningRequirement();
        return gate != null && !gate.isSatisfied(current, entity);
    }

    /** Tensura's own requirements of the target, or null for a race that has none. */
    @Nullable
    public static Map<EvolutionRequirement, Float> officialRequirements(ManasRace target, ManasRaceInstance current, LivingEntity entity) {
        if (!(target instanceof TensuraRace race)) return null;
        try {
            return race.getEvolutionRequirements(current, entity);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // ---- Route planning ---------------------------------------------------

    /** nextStep is the step to take now; only a direct route evolves; preview is [current, ..., target]. */
    public record RoutePlan(ResourceLocation nextStep, boolean direct, List<ResourceLocation> preview) {
        public RoutePlan {
            preview = List.copyOf(preview);
        }
    }

    /**
     * A target that can be entered now is a direct route. Otherwise the shortest chain of catalog
     * links that ends in the target and starts with a race enterable now; null when there is none.
     */
    @Nullable
    public static RoutePlan planRoute(ManasRaceInstance current, LivingEntity entity, @Nullable ResourceLocation target) {
        if (current == null || target == null || target.equals(current.getRaceId()) || CrossEvolutionConfig.isRaceExcluded(target)) return null;
        Context ctx = context(current, entity);
        ResourceLocation here = current.getRaceId();
        // A direct plan's preview is just [current, target].
        if (block(ctx, target, true) == null) return new RoutePlan(target, true, List.of(here, target));
        // Breadth-first from the target back over parents, so the first enterable race found is
        // the start of a shortest route; each race remembers its child towards the target.
        Map<String, String> towardTarget = new HashMap<>();
        // The null child on the target ends the preview walk.
        towardTarget.put(target.toString(), null);
        Deque<String> queue = new ArrayDeque<>(List.of(target.toString()));
        while (!queue.isEmpty()) {
            RaceCatalogEntry entry = ctx.catalog().get(queue.poll());
            if (entry == null) continue;
            for (String parent : entry.parents().stream().sorted().toList()) {
                ResourceLocation id = ResourceLocation.tryParse(parent);
                // A race already reached, the current race and excluded races never join a chain.
                if (id == null || towardTarget.containsKey(parent) || id.equals(here) || CrossEvolutionConfig.isRaceExcluded(id)) continue;
                // Outside test mode, visited and sealed races are neither a first step nor passed
                // through.
                if (!ctx.testMode() && (ctx.history().contains(id) || CrossEvolutionData.isPathSealed(current, id))) continue;
                // The link is recorded before the check so the preview can walk through this race.
                towardTarget.put(parent, entry.id());
                // Breadth-first, the first enterable parent is at the shortest distance. Example:
                // target T, parent P, enterable grandparent G gives nextStep G and preview [here,
                // G, P, T].
                if (block(ctx, id, true) == null) {
                    List<ResourceLocation> preview = new ArrayList<>(List.of(here));
                    for (String step = parent; step != null; step = towardTarget.get(step)) preview.add(ResourceLocation.tryParse(step));
                    return new RoutePlan(id, false, preview);
                }
                queue.add(parent);
            }
        }
        return null;
    }

    // ---- Evolution hooks --------------------------------------------------

    /** The native list plus the recommended targets and the selected one; the native list itself while a scan runs. */
    public static List<ManasRace> appendRecommendedTargets(ManasRaceInstance current, LivingEntity entity, List<ManasRace> nativeList) {
        // During a scan or a native-only section the caller's list comes back as given, even when
        // it is null.
        if (raceScanInProgress() || NATIVE_ONLY.get()[0] > 0) return nativeList;
        // The caller's list is copied, never changed.
        List<ManasRace> result = new ArrayList<>(nativeList == null ? List.of() : nativeList);
        if (current == null || entity == null) return result;
        nativeOnly(() -> {
            Context ctx = context(current, entity);
            Set<ResourceLocation> ids = new LinkedHashSet<>(recommendations(ctx));
            ResourceLocation selected = CrossEvolutionData.selected(current);
            // A stale selection that is blocked now is left out, and a native one is never added
            // twice.
            if (selected != null && block(ctx, selected, false) == null) ids.add(selected);
            for (ResourceLocation id : ids) {
                ManasRace race = RaceAPI.getRaceRegistry().get(id);
                // Unregistered ids and races already listed are skipped.
                if (race != null && !result.contains(race)) result.add(race);
            }
        });
        return result;
    }

    /** The native previous races plus every race in the stored history. */
    public static List<ManasRace> appendHistoricalPrevious(ManasRaceInstance current, List<ManasRace> nativeList) {
        List<ManasRace> result = new ArrayList<>(nativeList == null ? List.of() : nativeList);
        if (current == null) return result;
        for (ResourceLocation id : CrossEvolutionData.history(current)) {
            // The current race is never listed as its own previous race.
            ManasRace race = id.equals(current.getRaceId()) ? null : RaceAPI.getRaceRegistry().get(id);
            if (race != null && !result.contains(race)) result.add(race);
        }
        return result;
    }

    /**
     * Runs once the old instance has handed over to the new one. The state moves first, then the
     * evolution is recorded (a cross also seals the native branch it abandons and starts a mutation
     * from the race left), the lineage and family entered gain affinity, and the other steps
     * follow: flight, R ability, the perk (after the origin is set), materialization, the Great
     * Sage animation, the profile's consumed items taken (not in test mode), and the EP snapshot
     * restored, less the paid cost when a cross consumes EP.
     */
    public static void onRaceEvolution(ManasRaceInstance previous, LivingEntity entity, ManasRaceInstance next) {
        if (previous == null || entity == null || next == null) return;
        ResourceLocation from = previous.getRaceId();
        ResourceLocation to = next.getRaceId();
        if (from == null || to == null) return;
        Context ctx = context(previous, entity);
        // The context is built from the race left, so its natives decide whether this is a cross.
        boolean cross = !ctx.nativeRoute(to);
        double cost = 0.0;
        // EP is charged only for a cross outside test mode with the config enabled; a failed
        // calculation charges 0.
        if (cross && !ctx.testMode() && CrossEvolutionConfig.consumeEvolutionEp()) {
            try {
                cost = Math.max(0.0, UnifiedRequirementModel.calculate(previous, entity, to).finalCeEp());
            } catch (Throwable ignored) {
            }
        }
        // The items the target's profile asks for, read from the race left as the status and the map read them.
        RequirementProfile paid = ctx.testMode() ? null : profileFor(previous, entity, to);
        // State moves before recording, so the history and counts written next add to the carried
        // values instead of being overwritten by them.
        carry(previous, next, !cross);
        CrossEvolutionData.recordEvolution(next, from, to, cross);
        if (cross) {
            // Every other native branch of the race left is sealed, so block later refuses it as
            // sealed-abandoned-path.
            ctx.natives().stream().filter(id -> !id.equals(to)).forEach(id -> CrossEvolutionData.sealPath(next, id));
            CrossEvolutionData.setMutationOrigin(next, from);
            CrossEvolutionData.setMutationColor(next, mutationColor(ctx.here()));
            // The perk is emptied before PerkEngine runs below, once the new origin is set.
            CrossEvolutionData.setMutationPerk(next, "");
        }
        RaceCatalogEntry entered = ctx.catalog().get(to.toString());
        if (entered != null) {
            // A target outside the catalog gains no affinity; unparsable roots are dropped.
            CrossEvolutionData.addAffinity(next, roots(entered).stream().map(ResourceLocation::tryParse).filter(Objects::nonNull).toList(), 1);
            CrossEvolutionData.addFamilyAffinity(next, families(entered), 1);
        }
        FlightPreservation.updateFlags(previous, next);
        RAbilityPreservation.onEvolution(previous, next);
        PerkEngine.onRaceEvolution(next, entity);
        MaterializationGate.onEvolution(previous, next, entity);
        // Native only, so the animation sees the old race's own next races and plays for a cross.
        nativeOnly(() -> GreatSageAnimation.sendEvolutionAnimation(previous, entity, next));
        if (entity instanceof ServerPlayer player) {
            // Items are taken only when a profile was read (never in test mode), and EP is
            // restored for any server player, with a cost of 0 when nothing was charged.
            if (paid != null) RequirementEvaluator.consumeItems(player, paid);
            restoreEp(player, cost);
        }
    }

    private static void carry(ManasRaceInstance previous, ManasRaceInstance next, boolean keepMutation) {
        CompoundTag from = previous.getOrCreateTag();
        CompoundTag to = next.getOrCreateTag();
        // A key missing on the old tag is written as "" or 0, replacing whatever the new tag held.
        CARRIED_TEXT.forEach(key -> to.putString(key, from.getString(key)));
        CARRIED_COUNTS.forEach(key -> to.putInt(key, from.getInt(key)));
        to.putBoolean(CARRIED_TEST_MODE, from.getBoolean(CARRIED_TEST_MODE));
        // On a cross the mutation keys are not copied; onRaceEvolution sets fresh ones.
        if (keepMutation) {
            MUTATION_TEXT.forEach(key -> to.putString(key, from.getString(key)));
            to.putInt(MUTATION_COLOR, from.getInt(MUTATION_COLOR));
        }
        next.markDirty();
    }

    // The donor family's colour; 0 would read as "no mutation", so it never is.
    private static int mutationColor(RaceCatalogEntry origin) {
        try {
            // Alpha is masked off, so a family colour of 0xFF000000 gives 0 and becomes 0xFFFFFF.
            int rgb = CrossEvolutionTheme.familyColor(origin == null || origin.family() == null ? RaceFamily.UNKNOWN : origin.family().primary()) & 0xFFFFFF;
            return rgb == 0 ? 0xFFFFFF : rgb;
        } catch (Throwable ignored) {
            // Any failure falls back to a fixed non-zero colour, keeping the mutation visible.
            return 0xFFD45B;
        }
    }

    private static void restoreEp(ServerPlayer player, double cost) {
        EpSnapshot.Snap snapshot = EpSnapshot.consume(player);
        // Without a snapshot, base max EP is left alone and no cost is taken.
        if (snapshot == null) return;
        try {
            // The higher of the current and snapshot values is kept before the cost: current 800,
            // snapshot 1000 and cost 300 give 700, and a cost above it gives 0.
            double restored = Math.max(EnergyHelper.getBaseMaxEP(player), snapshot.baseMaxEp());
            EnergyHelper.setBaseMaxEP(player, Math.max(0.0, restored - cost));
        } catch (Throwable ignored) {
        }
    }

    // ---- Helpers ----------------------------------------------------------

    @Nullable
    private static ManasRaceInstance held(LivingEntity entity) {
        if (entity == null) return null;
        try {
            Races races = RaceAPI.getRaceFrom(entity);
            // An entity with no race gives null.
            return races == null ? null : races.getRace().orElse(null);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void markDirty(LivingEntity entity) {
        try {
            Races races = entity == null ? null : RaceAPI.getRaceFrom(entity);
            if (races != null) races.markDirty();
        } catch (Throwable ignored) {
        }
    }

    private static int tier(RaceCatalogEntry entry) {
        return entry.resolved().stage().tier();
    }

    private static Set<String> roots(RaceCatalogEntry entry) {
        return entry.lineage() == null ? Set.of() : entry.lineage().roots();
    }

    private static Set<RaceFamily> families(RaceCatalogEntry entry) {
        return entry.family() == null ? Set.of() : entry.family().families();
    }
}
