/*
 * Builds a catalog of every registered race by turning the evolution links each race reports into
 * a parent/child graph, then scoring each race's power and resolving its stage, lineage and
 * family. One scan call runs the whole pipeline over a private map of MutableRace records. First
 * it collects links, then it inspects power. Next it adds percentiles, then stat and requirement
 * reliability, and then vertical evidence. Finally it snapshots the graph for the lineage, family
 * and stage resolvers. Later passes read values written by earlier ones, so their order matters.
 * Config overrides and one extra Wastelander-to-Human link are applied to the finished entries
 * before they are returned.
 */
package dev.jaldevik.crossevolution.scan;

import dev.architectury.registry.registries.Registrar;
import dev.jaldevik.crossevolution.CrossEvolution;
import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.engine.CrossEvolutionEngine;
import dev.jaldevik.crossevolution.family.FamilyResolver;
import dev.jaldevik.crossevolution.family.LineageEdgeRole;
import dev.jaldevik.crossevolution.family.ResolvedFamily;
import dev.jaldevik.crossevolution.lineage.LineageResolver;
import dev.jaldevik.crossevolution.lineage.ResolvedLineage;
import dev.jaldevik.crossevolution.stage.EdgeDescriptor;
import dev.jaldevik.crossevolution.stage.EvolutionStage;
import dev.jaldevik.crossevolution.stage.GrantDescriptor;
import dev.jaldevik.crossevolution.stage.GraphNode;
import dev.jaldevik.crossevolution.stage.PowerTierModel;
import dev.jaldevik.crossevolution.stage.RaceGrantProfile;
import dev.jaldevik.crossevolution.stage.RacePowerEvidence;
import dev.jaldevik.crossevolution.stage.ResolvedStage;
import dev.jaldevik.crossevolution.stage.StageResolver;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.TensuraRace;

import java.time.Instant;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

/**
 * The resolvers are fields and are reused across scans, while all per-scan state lives in the
 * local map built inside scan.
 */
public final class ManasRaceScanner {
    private final StageResolver stageResolver = new StageResolver();
    private final LineageResolver lineageResolver = new LineageResolver();
    private final FamilyResolver familyResolver = new FamilyResolver();

    /**
     * The context entity is passed to every race query (instance, evolutions, power), so results
     * can differ per entity.
     */
    public RaceScanResult scan(LivingEntity context) {
        Registrar<ManasRace> registry = RaceAPI.getRaceRegistry();
        // Without a registry the result is empty but still carries the scan time.
        if (registry == null) return new RaceScanResult(Instant.now(), Map.of(), Map.of(), Map.of());
        Map<String, MutableRace> mutable = new LinkedHashMap<>();
        // Sorting by id string fixes the LinkedHashMap insertion order, which every later pass and
        // the returned entry map iterate in, so repeated scans produce the same order.
        registry.entrySet().stream().sorted((left, right) -> left.getKey().location().toString().compareTo(right.getKey().location().toString())).forEach(entry -> {
            ResourceLocation id;
            // Entries whose key cannot be read are skipped; the display name and description are
            // captured once here and never re-queried.
            try { id = entry.getKey().location(); } catch (Throwable ignored) { return; }
            if (id == null) return;
            mutable.put(id.toString(), new MutableRace(id, entry.getValue(), safeName(entry.getValue(), id), safeDescription(entry.getValue())));
        });
        // First pass, links. A race whose default instance fails records an error and reports no
        // links of its own, but other races' next/previous lists can still link to it.
        for (MutableRace source : mutable.values()) {
            ManasRaceInstance instance;
            try { instance = source.race.createDefaultInstance(); source.instance = instance; } catch (Throwable throwable) { source.errors.add("instance:" + simpleError(throwable)); continue; }
            // Next links make source the parent and previous links make source the child; because
            // both sides may report the same pair, the parent's edge list can hold it twice with
            // different provenance, while the sets keep one copy.
            collectLinks(source, safeNext(source, instance, context), true, mutable, registry);
            collectLinks(source, safePrevious(source, instance, context), false, mutable, registry);
            // Special paths run after this race's ordinary links, so their cycle check sees all
            // links gathered up to this point.
            collectSpecialPathSuccessors(source, instance, context, mutable, registry);
        }
        // Second pass: power needs the complete parent sets. Races without an instance keep the
        // unknown power they started with.
        for (MutableRace node : mutable.values()) {
            if (node.instance == null) continue;
            // The predecessor is the parent whose id sorts first among parents that have an
            // instance, or null for roots.
            ManasRaceInstance predecessor = node.parents.stream().sorted().map(mutable::get).filter(Objects::nonNull).map(parent -> parent.instance).filter(Objects::nonNull).findFirst().orElse(null);
            // The inspector receives node.errors and may add its own entries to it.
            try { node.power = RacePowerInspector.inspect(node.race, node.instance, predecessor, context, node.id.toString(), node.displayName, node.errors); } catch (Throwable throwable) { node.errors.add("power:" + simpleError(throwable)); }
        }
        // Percentiles use raw magnitudes; stat reliability must precede vertical evidence, which
        // checks statReliability >= 0.5 on both races.
        applyPercentiles(mutable.values());
        applyStatReliability(mutable);
        applyVerticalEvidence(mutable);
        // Edges are copied here, so later changes to the mutable records do not alter the
        // snapshot's edge lists.
        List<GraphNode> graph = mutable.values().stream().map(node -> new GraphNode(node.id.toString(), node.displayName, node.parents, node.children, node.errors, node.power, List.copyOf(node.edges))).toList();
        Map<String, ResolvedLineage> lineages = lineageResolver.resolve(graph);
        Map<String, String> descriptions = new LinkedHashMap<>();
        mutable.values().forEach(node -> descriptions.put(node.id.toString(), node.description));
        // Descriptions are passed keyed by race id; family resolution also returns a role for each
        // edge, which the stage resolver needs next.
        FamilyResolver.FamilyResolution familyResolution = familyResolver.resolveWithRoles(graph, lineages, descriptions);
        Map<String, ResolvedFamily> families = familyResolution.families();
        /* Edges whose role does not transmit a tier are handed to the stage resolver
         * separately from the rest of the graph. */
        Set<String> nonTierEdges = familyResolution.edgeRoles().entrySet().stream()
            .filter(entry -> !entry.getValue().transmitsTier())
            .map(Map.Entry::getKey)
            .collect(Collectors.toUnmodifiableSet());
        StageResolver.ResolutionResult result = stageResolver.resolveDetailed(graph, true, nonTierEdges);
        Map<String, ResolvedStage> resolved = result.resolved();
        Map<String, StageResolver.PipelineTrace> traces = result.traces();
        Map<String, RaceCatalogEntry> entries = new LinkedHashMap<>();
        mutable.values().forEach(node -> {
            ResolvedStage decision = resolved.get(node.id.toString());
            // A race the stage resolver left out gets no catalog entry at all, so it is also
            // missing from the logged count and the result.
            if (decision == null) return;
            /* A configured stage override, clamped to tiers 1..7, replaces the automatic
             * decision. Lineage and family resolution above are not affected by it. */
            Integer stageOverride = CrossEvolutionConfig.stageOverride(node.id);
            if (stageOverride != null) {
                // Example: an override of 9 becomes tier 7 and 0 becomes tier 1; confidence is
                // forced to HIGH/0.99, while the structural and divine fields of the automatic
                // decision are kept.
                int rank = Math.max(1, Math.min(7, stageOverride));
                List<String> diagnostics = new ArrayList<>(decision.diagnostics());
                diagnostics.add("config-stage-override=" + rank);
                decision = new ResolvedStage(EvolutionStage.fromTier(rank), "HIGH", 0.99,
                    decision.leaf(), decision.isolated(), decision.depth(), decision.height(),
                    decision.relativePosition(), decision.componentSize(), decision.lineageRoots(),
                    decision.divineScore(), decision.divineEvidence(), List.copyOf(diagnostics));
            }
            // Parents, children and errors are copied into immutable sets, detaching the entry
            // from the mutable record.
            entries.put(node.id.toString(), new RaceCatalogEntry(node.id.toString(), node.id.getNamespace(), node.displayName, node.race, Set.copyOf(node.parents), Set.copyOf(node.children), Set.copyOf(node.errors), decision, lineages.get(node.id.toString()), families.get(node.id.toString()), node.power));
        });
        // Copied into a mutable map because the Wastelander link below adds one more role.
        Map<String, LineageEdgeRole> edgeRoles = new LinkedHashMap<>(familyResolution.edgeRoles());
        addWastelanderVisualLink(entries, edgeRoles);
        CrossEvolution.LOGGER.info("Stage, Lineage and Family Resolvers scanned {} registered ManasRace values", entries.size());
        return new RaceScanResult(Instant.now(), entries, traces, edgeRoles);
    }

    /**
     * Runs only when both Wastelander and Human have entries, rewriting both so each side lists
     * the other; an existing link is simply kept, since the sets absorb the duplicate.
     */
    private static void addWastelanderVisualLink(Map<String, RaceCatalogEntry> entries, Map<String, LineageEdgeRole> edgeRoles) {
        String wastelanderId = CrossEvolutionEngine.WASTELANDER_RACE.toString();
        String humanId = CrossEvolutionEngine.HUMAN_RACE.toString();
        RaceCatalogEntry wastelander = entries.get(wastelanderId);
        RaceCatalogEntry human = entries.get(humanId);
        if (wastelander == null || human == null) return;
        Set<String> wastelanderChildren = new LinkedHashSet<>(wastelander.children());
        wastelanderChildren.add(humanId);
        Set<String> humanParents = new LinkedHashSet<>(human.parents());
        humanParents.add(wastelanderId);
        entries.put(wastelanderId, copyWithLinks(wastelander, wastelander.parents(), wastelanderChildren));
        entries.put(humanId, copyWithLinks(human, humanParents, human.children()));
        /* The link is added after stage resolution, so it carries no stage information;
         * it only connects Wastelander to Human in the exported graph. */
        edgeRoles.put(FamilyResolver.edgeKey(wastelanderId, humanId), LineageEdgeRole.STRUCTURAL);
    }

    /**
     * Rebuilds an immutable entry with new parent and child sets; every other field is carried
     * over unchanged.
     */
    private static RaceCatalogEntry copyWithLinks(RaceCatalogEntry entry, Set<String> parents, Set<String> children) {
        return new RaceCatalogEntry(entry.id(), entry.namespace(), entry.displayName(), entry.race(), Set.copyOf(parents), Set.copyOf(children), entry.scanErrors(), entry.resolved(), entry.lineage(), entry.family(), entry.power());
    }

    /* Lowers stat reliability when a race's base EP and magicules are nearly identical to a
     * parent's, more strongly when the EP requirement still leaps by 400k or more. Afterwards
     * the requirement credibility is assessed. */
    private static void applyStatReliability(Map<String, MutableRace> races) {
        for (MutableRace node : races.values()) {
            if (node.power == null) continue;
            // Reliability keeps the lowest value over all parents, while reason holds the label of
            // the last parent that matched either rule.
            double reliability = 1.0;
            String reason = null;
            for (String parentId : node.parents) {
                MutableRace parent = races.get(parentId);
                if (parent == null || parent.power == null) continue;
                double epDiff = Math.abs(node.power.baseEp() - parent.power.baseEp());
                double magDiff = Math.abs(node.power.magicules() - parent.power.magicules());
                double reqDiff = node.power.originalRequirementEp() - parent.power.originalRequirementEp();
                /* Stats inherited almost unchanged while the requirement leaps. */
                if (node.power.baseEp() > 0 && epDiff < 500.0 && magDiff < 500.0 && reqDiff >= 400_000.0) {
                    reliability = Math.min(reliability, 0.4);
                    reason = "templated-stats-with-requirement-leap";
                } else if (node.power.baseEp() > 0 && epDiff < 50.0 && magDiff < 50.0) {
                    reliability = Math.min(reliability, 0.65);
                    reason = "identical-parent-base-stats";
                }
            }
            if (reliability < 1.0) {
                node.power = node.power.withReliability(reliability, reason);
            }
            // Called per node right after its own stat reliability is set, so the template check
            // below sees the lowered value.
            applyRequirementCredibility(node, races);
        }
    }

    /* Rates how credible a race's EP requirement is. Only requirements at requirement tier 4
     * or above are rated. The requirement is fully credible when a broad verified kit, a
     * native requirement advance over a parent, or semantic evidence corroborates it.
     * Otherwise its reliability drops with the ratio of requirement to base EP. */
    private static void applyRequirementCredibility(MutableRace node, Map<String, MutableRace> races) {
        if (node == null || node.power == null) return;
        double baseEp = node.power.baseEp();
        double reqEp = node.power.originalRequirementEp();
        // Races with no positive requirement keep whatever requirement reliability they already
        // had.
        if (reqEp <= 0) return;

        int requirementTier = PowerTierModel.requirementEpTier(reqEp);

        // Requirements in tiers below 4 keep their existing requirement reliability unchanged.
        if (requirementTier < 4) return;

        // Template only adds a label to the reason; it cannot make the requirement credible on its
        // own, because it is not one of the three corroborators.
        boolean template = node.power.statReliability() < 0.7;
        boolean broadKit = hasBroadVerifiedKit(node.power.grants());
        boolean nativeAdvance = hasNativeRequirementAdvance(node, races);
        boolean semantic = node.power.hasAwakenedStateRequirement()
            || node.power.semanticPowerTier() >= 4
            || node.power.hasSacredToken() || node.power.hasApexToken();

        // A single corroborator is enough to mark the requirement fully credible.
        int corroborators = (broadKit ? 1 : 0) + (nativeAdvance ? 1 : 0) + (semantic ? 1 : 0);
        if (corroborators > 0) {
            String reasons = "requirement-credible="
                + (template ? "template+" : "")
                + (broadKit ? "kit+" : "")
                + (nativeAdvance ? "native-advance+" : "")
                + (semantic ? "semantic" : "");
            // The trailing plus is stripped, e.g. "template+kit+" becomes
            // "requirement-credible=template+kit".
            node.power = node.power.withRequirementReliability(1.0, reasons.replaceAll("\\+$", ""));
            return;
        }

        /* Uncorroborated: without body data the requirement is mildly discounted, otherwise
         * the discount grows with how far the requirement exceeds the base EP. */
        if (baseEp <= 0) {
            node.power = node.power.withRequirementReliability(0.7, "requirement-unconfirmed=no-body-data");
            return;
        }
        // Example: requirement 2,000,000 over base 10,000 gives ratio 200, so reliability 0.4
        // labelled "100-plus"; a ratio of 10 or less keeps 1.0 but is still labelled "10-plus".
        double ratio = reqEp / baseEp;
        double reliability = ratio <= 10.0 ? 1.0
            : ratio <= 100.0 ? 0.7
            : ratio <= 1_000.0 ? 0.4
            : 0.2;
        node.power = node.power.withRequirementReliability(
            reliability,
            "requirement-unconfirmed=ratio-" + (ratio >= 1_000.0 ? "1000-plus" : ratio >= 100.0 ? "100-plus" : "10-plus"));
    }

    /* Counts capability grants among the automatic and learnable grants: 8 or more qualify,
     * or 5 or more together with at least 5 body modifiers. Unknown or unavailable profiles
     * never qualify. */
    private static boolean hasBroadVerifiedKit(RaceGrantProfile grants) {
        // Partial profiles still count; only unknown and unavailable completeness are rejected.
        if (grants == null
            || grants.completeness() == RaceGrantProfile.CompletenessState.UNKNOWN
            || grants.completeness() == RaceGrantProfile.CompletenessState.UNAVAILABLE) return false;
        int capabilities = 0;
        for (GrantDescriptor grant : grants.automaticGrants()) if (isCapability(grant.category())) capabilities++;
        for (GrantDescriptor grant : grants.learnableAbilities()) if (isCapability(grant.category())) capabilities++;
        // Example: 6 capabilities with 5 body modifiers qualify, while 7 capabilities with 2 body
        // modifiers do not.
        return capabilities >= 8 || (capabilities >= 5 && grants.bodyModifiers().size() >= 5);
    }

    /**
     * Only these seven skill and magic categories count as capabilities; any other grant category
     * is ignored by the kit check.
     */
    private static boolean isCapability(RaceGrantProfile.GrantCategory category) {
        return category == RaceGrantProfile.GrantCategory.INTRINSIC_SKILL
            || category == RaceGrantProfile.GrantCategory.COMMON_SKILL
            || category == RaceGrantProfile.GrantCategory.EXTRA_SKILL
            || category == RaceGrantProfile.GrantCategory.UNIQUE_SKILL
            || category == RaceGrantProfile.GrantCategory.ASPECTUAL_MAGIC
            || category == RaceGrantProfile.GrantCategory.SPIRITUAL_MAGIC
            || category == RaceGrantProfile.GrantCategory.SUMMONING_MAGIC;
    }

    /* True when this race's requirement is at least 1.5x the requirement of any direct
     * parent that has a positive requirement. */
    private static boolean hasNativeRequirementAdvance(MutableRace node, Map<String, MutableRace> races) {
        for (String parentId : node.parents) {
            MutableRace parent = races.get(parentId);
            if (parent == null || parent.power == null) continue;
            double parentRequirement = parent.power.originalRequirementEp();
            // Example: a parent requirement of 100,000 needs 150,000 or more here; 149,999 does
            // not count, and parents with zero requirement are ignored.
            if (parentRequirement > 0 && node.power.originalRequirementEp() >= parentRequirement * 1.5) return true;
        }
        return false;
    }

    /* Scores how far each race advances over its nearest meaningful predecessor: how much
     * harder it is to acquire, how much stronger it is, and whether its skills and semantic
     * tier grow. Races without such a predecessor get 0. */
    private static void applyVerticalEvidence(Map<String, MutableRace> races) {
        // Runs after stat reliability, so the reliability channel in the score uses the adjusted
        // values.
        for (MutableRace node : races.values()) {
            if (node.power == null) continue;
            MutableRace predecessor = findMeaningfulPredecessor(node, races);
            if (predecessor == null || predecessor.power == null) {
                node.power = node.power.withVerticalEvidence(0.0);
                continue;
            }
            node.power = node.power.withVerticalEvidence(computeVerticalEvidence(node.power, predecessor.power));
        }
    }

    /* Walks upward through structural-only parents and returns the first parent that is not
     * structural-only. */
    private static MutableRace findMeaningfulPredecessor(MutableRace node, Map<String, MutableRace> races) {
        // Breadth-first over parent links, starting from the race itself; the visited set stops
        // loops through structural-only parents.
        Deque<String> queue = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        queue.add(node.id.toString());
        while (!queue.isEmpty()) {
            String current = queue.remove();
            if (!visited.add(current)) continue;
            MutableRace currentNode = races.get(current);
            if (currentNode == null) continue;
            for (String parentId : currentNode.parents) {
                if (CrossEvolutionConfig.isStructuralOnly(parentId)) {
                    queue.add(parentId);
                    continue;
                }
                // Returns the first non-structural parent met in insertion order, even when it is
                // not in the map, in which case the result is null and the caller scores 0.
                return races.get(parentId);
            }
        }
        return null;
    }

    /**
     * Returns a weighted average of several channels, clamped to at most 1. Requirement, base EP
     * and body stats add weight whenever both races have data. Skills and semantic tier add weight
     * only when they grow. Example: a requirement ratio of 6 scores 0.125 of 0.25, and a base-EP
     * ratio of 1.2 scores 0 of 0.2. Two extra skills score 0.06 of 0.15, and reliable stats score
     * 0.1 of 0.1. Together that is 0.285 / 0.7, about 0.41.
     */
    private static double computeVerticalEvidence(RacePowerEvidence target, RacePowerEvidence predecessor) {
        double score = 0.0;
        double weight = 0.0;
        if (target.originalRequirementEp() > 0 && predecessor.originalRequirementEp() > 0) {
            double ratio = target.originalRequirementEp() / predecessor.originalRequirementEp();
            // Ratios between 1 and 2 still add weight but no score, pulling the average down; the
            // channel reaches its cap at ratio 11.
            if (ratio >= 2.0) score += Math.min(1.0, (ratio - 1.0) / 10.0) * 0.25;
            weight += 0.25;
        }
        if (target.baseEp() > 0 && predecessor.baseEp() > 0) {
            double ratio = target.baseEp() / predecessor.baseEp();
            if (ratio >= 1.5) score += Math.min(1.0, (ratio - 1.0) / 5.0) * 0.2;
            weight += 0.2;
        }
        // Body stats are averaged over the channels both races report; each channel reaches its
        // cap at ratio 4 (health 1,000 to 4,000 scores 1.0).
        double bodyStatScore = 0.0;
        int bodyStatChannels = 0;
        if (target.health() > 0 && predecessor.health() > 0) {
            double ratio = target.health() / predecessor.health();
            if (ratio >= 1.5) bodyStatScore += Math.min(1.0, (ratio - 1.0) / 3.0);
            bodyStatChannels++;
        }
        if (target.spiritualHealth() > 0 && predecessor.spiritualHealth() > 0) {
            double ratio = target.spiritualHealth() / predecessor.spiritualHealth();
            if (ratio >= 1.5) bodyStatScore += Math.min(1.0, (ratio - 1.0) / 3.0);
            bodyStatChannels++;
        }
        if (target.magicules() > 0 && predecessor.magicules() > 0) {
            double ratio = target.magicules() / predecessor.magicules();
            if (ratio >= 1.5) bodyStatScore += Math.min(1.0, (ratio - 1.0) / 3.0);
            bodyStatChannels++;
        }
        if (bodyStatChannels > 0) {
            score += (bodyStatScore / bodyStatChannels) * 0.2;
            weight += 0.2;
        }
        if (target.intrinsicSkillCount() > predecessor.intrinsicSkillCount()) {
            double skillDelta = target.intrinsicSkillCount() - predecessor.intrinsicSkillCount();
            score += Math.min(1.0, skillDelta / 5.0) * 0.15;
            weight += 0.15;
        }
        if (target.semanticPowerTier() > predecessor.semanticPowerTier()) {
            double semDelta = target.semanticPowerTier() - predecessor.semanticPowerTier();
            score += Math.min(1.0, semDelta / 3.0) * 0.1;
            weight += 0.1;
        }
        // Counted as a full 0.1 out of 0.1 whenever both stat reliabilities are at least 0.5, so
        // it lifts the average when other channels score low.
        if (target.statReliability() >= 0.5 && predecessor.statReliability() >= 0.5) {
            score += 0.1;
            weight += 0.1;
        }
        return weight > 0 ? Math.min(1.0, score / weight) : 0.0;
    }

    /**
     * Negative magnitudes are left out of every list and those races keep their power unchanged;
     * the global list is already sorted, and the per-namespace lists are sorted below.
     */
    private static void applyPercentiles(Collection<MutableRace> races) {
        List<Double> global = races.stream().map(node -> node.power.magnitude()).filter(magnitude -> magnitude >= 0).sorted().toList();
        Map<String, List<Double>> byAddon = new HashMap<>();
        for (MutableRace race : races) {
            double value = race.power.magnitude();
            if (value >= 0) byAddon.computeIfAbsent(race.id.getNamespace(), ignored -> new ArrayList<>()).add(value);
        }
        byAddon.values().forEach(values -> values.sort(Comparator.naturalOrder()));
        for (MutableRace race : races) {
            double value = race.power.magnitude();
            if (value < 0) continue;
            List<Double> addon = byAddon.getOrDefault(race.id.getNamespace(), List.of());
            // A namespace with fewer than five ranked races gets -1 instead of an addon
            // percentile.
            double addonPercentile = addon.size() < 5 ? -1.0 : percentile(value, addon);
            race.power = race.power.withPercentiles(percentile(value, global), addonPercentile);
        }
    }

    /**
     * Rank of value within the sorted list, scaled to 0..1. Example: in [10,20,30,40,50], value 30
     * has 3 at or below, giving 2/4 = 0.5. With ties, [10,20,20,30] and value 20 give 2/3. A
     * one-element list gives 1.0 and an empty list gives -1.
     */
    private static double percentile(double value, List<Double> sorted) {
        if (sorted.isEmpty()) return -1.0;
        int atOrBelow = 0;
        // The early break relies on the list being sorted ascending.
        for (double candidate : sorted) if (candidate <= value) atOrBelow++; else break;
        return sorted.size() == 1 ? 1.0 : (double) (atOrBelow - 1) / (sorted.size() - 1);
    }

    /**
     * A null list becomes empty; a thrown error is recorded with the "next:" prefix and yields no
     * links.
     */
    private static Collection<ManasRace> safeNext(MutableRace source, ManasRaceInstance instance, LivingEntity context) {
        try { List<ManasRace> result = source.race.getNextEvolutions(instance, context); return result == null ? List.of() : result; } catch (Throwable throwable) { source.errors.add("next:" + simpleError(throwable)); return List.of(); }
    }

    /**
     * Same as safeNext but for previous evolutions, with the "previous:" prefix on errors.
     */
    private static Collection<ManasRace> safePrevious(MutableRace source, ManasRaceInstance instance, LivingEntity context) {
        try { List<ManasRace> result = source.race.getPreviousEvolutions(instance, context); return result == null ? List.of() : result; } catch (Throwable throwable) { source.errors.add("previous:" + simpleError(throwable)); return List.of(); }
    }

    /**
     * Null races, unregistered ids, races missing from the map and self-links are skipped
     * silently; only a failing id lookup is recorded as an error.
     */
    private static void collectLinks(MutableRace source, Collection<ManasRace> linked, boolean children, Map<String, MutableRace> all, Registrar<ManasRace> registry) {
        String provenance = children ? "next" : "previous";
        for (ManasRace race : linked) {
            if (race == null) continue;
            ResourceLocation linkedId;
            try { linkedId = registry.getId(race); } catch (Throwable throwable) { source.errors.add((children ? "next-id:" : "previous-id:") + simpleError(throwable)); continue; }
            if (linkedId == null) continue;
            MutableRace target = all.get(linkedId.toString());
            if (target == null || target == source) continue;
            if (children) {
                source.children.add(target.id.toString());
                target.parents.add(source.id.toString());
                source.edges.add(new EdgeDescriptor(source.id.toString(), target.id.toString(), provenance));
            } else {
                source.parents.add(target.id.toString());
                target.children.add(source.id.toString());
                target.edges.add(new EdgeDescriptor(target.id.toString(), source.id.toString(), provenance));
            }
        }
    }

    /* Adds edges for special evolution paths in addition to getNextEvolutions:
     *   - default evolution (via getDefaultEvolution)
     *   - awakening evolution (via getAwakeningEvolution, TensuraRace only)
     *   - harvest festival evolution (via getHarvestFestivalEvolution, TensuraRace only) */
    private static void collectSpecialPathSuccessors(MutableRace source, ManasRaceInstance instance, LivingEntity context, Map<String, MutableRace> all, Registrar<ManasRace> registry) {
        // The default path is queried for every race, while awakening and harvest festival only
        // for TensuraRace; a missing path is only logged at debug level and not recorded.
        ManasRace defaultEvo = safeDefaultEvolution(source.race, instance, context);
        if (defaultEvo != null) {
            addSpecialPathEdge(source, defaultEvo, all, registry, "default-evolution");
        } else {
            CrossEvolution.LOGGER.debug("Special path: {} has no default evolution", source.id);
        }
        if (source.race instanceof TensuraRace tensuraRace) {
            ManasRace awakening = safeAwakeningEvolution(tensuraRace, instance, context);
            if (awakening != null) {
                addSpecialPathEdge(source, awakening, all, registry, "awakening-evolution");
            } else {
                CrossEvolution.LOGGER.debug("Special path: {} has no awakening evolution", source.id);
            }
            ManasRace harvest = safeHarvestFestivalEvolution(tensuraRace, instance, context);
            if (harvest != null) {
                addSpecialPathEdge(source, harvest, all, registry, "harvest-festival-evolution");
            } else {
                CrossEvolution.LOGGER.debug("Special path: {} has no harvest festival evolution", source.id);
            }
        }
    }

    /**
     * Exceptions are treated as "no such path" and, unlike next/previous failures, are not
     * recorded.
     */
    private static ManasRace safeDefaultEvolution(ManasRace race, ManasRaceInstance instance, LivingEntity context) {
        try { return race.getDefaultEvolution(instance, context); } catch (Throwable throwable) { return null; }
    }

    private static ManasRace safeAwakeningEvolution(TensuraRace race, ManasRaceInstance instance, LivingEntity context) {
        try { return race.getAwakeningEvolution(instance, context); } catch (Throwable throwable) { return null; }
    }

    private static ManasRace safeHarvestFestivalEvolution(TensuraRace race, ManasRaceInstance instance, LivingEntity context) {
        try { return race.getHarvestFestivalEvolution(instance, context); } catch (Throwable throwable) { return null; }
    }

    private static void addSpecialPathEdge(MutableRace source, ManasRace successor, Map<String, MutableRace> all, Registrar<ManasRace> registry, String sourceLabel) {
        if (successor == null) return;
        ResourceLocation successorId;
        // Failures in this method are silent apart from the cycle case below.
        try { successorId = registry.getId(successor); } catch (Throwable throwable) { return; }
        if (successorId == null) return;
        MutableRace target = all.get(successorId.toString());
        if (target == null || target == source) return;
        /* A special-path edge must not create a cycle. If source is already reachable from
         * target (directly or indirectly), this edge would be a back edge and is skipped. */
        if (isReachable(target.id.toString(), source.id.toString(), all)) {
            source.errors.add("special-path-cycle-skipped:" + sourceLabel + "->" + target.id);
            return;
        }
        // A target already linked as a child is left alone, so its existing edge keeps its
        // original provenance and no special-path marker is added.
        if (source.children.add(target.id.toString())) {
            target.parents.add(source.id.toString());
            source.edges.add(new EdgeDescriptor(source.id.toString(), target.id.toString(), sourceLabel));
            // The errors set also carries these informational markers, which end up in the entry's
            // scan errors.
            source.errors.add("special-path:" + sourceLabel + "->" + target.id);
        }
    }

    /**
     * Breadth-first over child links; nodes missing from the map are dead ends.
     */
    private static boolean isReachable(String from, String to, Map<String, MutableRace> all) {
        Deque<String> queue = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        queue.add(from);
        while (!queue.isEmpty()) {
            String cur = queue.remove();
            if (!visited.add(cur)) continue;
            if (cur.equals(to)) return true;
            MutableRace node = all.get(cur);
            if (node == null) continue;
            for (String child : node.children) if (!visited.contains(child)) queue.add(child);
        }
        return false;
    }

    /**
     * Falls back to the id string when the name is blank or cannot be read.
     */
    private static String safeName(ManasRace race, ResourceLocation fallback) {
        try {
            String name = race.getName().getString();
            return name == null || name.isBlank() ? fallback.toString() : name;
        } catch (Throwable ignored) {
            return fallback.toString();
        }
    }

    /* Returns the trimmed race description, or "" when it is blank or looks like an
     * unresolved translation key (no spaces and containing ".description" or ".desc"). */
    private static String safeDescription(ManasRace race) {
        try {
            String description = race.getRaceDescription().getString();
            if (description == null || description.isBlank()) return "";
            String trimmed = description.trim();
            // Example: "race.example.desc" has no space and contains ".desc", so it is dropped;
            // any text with a space is kept.
            if (!trimmed.contains(" ") && (trimmed.contains(".description") || trimmed.contains(".desc"))) return "";
            return trimmed;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Produces a one-line key: simple class name plus the message with tabs and newlines
     * flattened, cut to 120 characters.
     */
    private static String simpleError(Throwable throwable) {
        String message = throwable.getMessage();
        if (message == null || message.isBlank()) return throwable.getClass().getSimpleName();
        message = message.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
        return throwable.getClass().getSimpleName() + ":" + message.substring(0, Math.min(120, message.length()));
    }

    /**
     * Per-race accumulator for one scan. The parent, child and error sets keep insertion order and
     * drop duplicates, while the edge list does not. The instance stays null when creation failed,
     * and power starts as unknown until inspection replaces it.
     */
    private static final class MutableRace {
        final ResourceLocation id;
        final ManasRace race;
        final String displayName;
        final String description;
        ManasRaceInstance instance;
        RacePowerEvidence power = RacePowerEvidence.unknown();
        final Set<String> parents = new LinkedHashSet<>();
        final Set<String> children = new LinkedHashSet<>();
        final Set<String> errors = new LinkedHashSet<>();
        final List<EdgeDescriptor> edges = new ArrayList<>();

        MutableRace(ResourceLocation id, ManasRace race, String displayName, String description) {
            this.id = id;
            this.race = race;
            this.displayName = displayName;
            this.description = description;
        }
    }
}
