/*
 * Assigns every race in an evolution graph an EvolutionStage, a confidence score and label, and
 * diagnostic notes, working from each race's position in the graph, its name and its power
 * evidence. The input is first merged into a map of nodes whose parent and child links agree, and
 * cycles are condensed with Tarjan's algorithm into an SccGraph that carries depth, height and
 * weakly connected components. Several detectors then find authored ladders (themed name chains,
 * Roman-numeral families, the mortal_cultivation and tensura_minesura namespaces, cursed/blessed
 * families). A per-race pass in sorted id order computes a candidate stage, and four later passes
 * rewrite the shared result map in a fixed order. A fresh TraceCollector records each step for
 * every call, and its traces are returned only when tracing is requested.
 */
package dev.jaldevik.crossevolution.stage;

import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;

import java.text.Normalizer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;

public final class StageResolver {
    /**
     * Matched against a lowercased, normalized display name: group 1 is the family stem before the
     * last run of whitespace, and group 2 is a trailing word made only of lowercase numeral
     * letters. For example, "merc iv" gives "merc" and "iv".
     */
    private static final Pattern NATIVE_ORDINAL_STAGE = Pattern.compile("^(.+?)\\s+([ivxlcdm]+)$");
    /**
     * These token patterns match whole words only, bounded by the string ends or by
     * non-alphanumerics. So "god" matches in "sun god" but not in "godlike"; "godly" has its own
     * alternative. Multi-word tokens such as "lich king" rely on normalizeName having already
     * turned underscores and hyphens into spaces.
     */
    private static final Pattern DIVINE_APEX_NAME = Pattern.compile(
            "(^|[^a-z0-9])(apex|pinnacle|ultimate|final|absolute|progenitor|origin dragon|true dragon|true dragonoid|sun wukong|death sovereign|blood monarch|crimson progenitor|hollow king|lich king)([^a-z0-9]|$)");
    private static final Pattern SACRED_NAME = Pattern.compile(
            "(^|[^a-z0-9])(divine|divinity|deity|deities|god|gods|goddess|godly|godhood|sacred|holy|celestial)([^a-z0-9]|$)");
    private static final Pattern AWAKENED_NAME = Pattern.compile(
            "(^|[^a-z0-9])(awakened|elder|saint|royal|archangel|archdemon|arch daemon|high elf|high dwarf)([^a-z0-9]|$)");
    private static final Pattern TRANSCENDENT_NAME = Pattern.compile(
            "(^|[^a-z0-9])(transcendent|monarch|overlord|demon lord|true hero)([^a-z0-9]|$)");
    private static final Pattern PEAK_NAME = Pattern.compile(
            "(^|[^a-z0-9])(greatest|supreme|emperor|sovereign)([^a-z0-9]|$)");
    // Normalized race paths that count as native base races.
    private static final Set<String> NATIVE_BASE_ANCHORS = Set.of(
            "human", "dwarf", "elf", "goblin", "orc", "slime", "lizardman", "skeleton",
            "zombie", "beastman", "fishman", "harpy", "fairy", "giant", "kobold",
            "halfling", "merfolk", "golem", "axolotl");

    /**
     * Returns the unmodifiable stage map in ascending id order, because the underlying
     * LinkedHashMap is filled while iterating the sorted ids.
     */
    public Map<String, ResolvedStage> resolve(Collection<GraphNode> input) {
        return resolveDetailed(input, false).resolved();
    }

    /**
     * Runs the same resolution as {@link #resolve(Collection)} and returns the per-race pipeline trace,
     * including every monotonic-floor, power-offset and structural-clamp adjustment.
     */
    public Map<String, PipelineTrace> resolveWithTrace(Collection<GraphNode> input) {
        // The trace map holds one entry per race, in ascending id order. It is empty when the
        // input is empty or every node is dropped during normalization.
        return resolveDetailed(input, true).traces();
    }

    /**
     * Returns the unmodifiable resolved stages and, when tracing is enabled, the traces recorded during the
     * same run.
     */
    public ResolutionResult resolveDetailed(Collection<GraphNode> input, boolean traceEnabled) {
        // The empty set means no edge is excluded from passing tiers down.
        return resolveDetailed(input, traceEnabled, Set.of());
    }

    /**
     * nonTierEdges holds keys of the form "parent->child". The post-passes skip the matching edges
     * when they look for tier-transmitting parents. A null set is treated as empty. Set.copyOf
     * takes a snapshot, so later changes by the caller cannot affect this run, and it rejects null
     * elements with a NullPointerException.
     */
    public ResolutionResult resolveDetailed(Collection<GraphNode> input, boolean traceEnabled,
                                            Set<String> nonTierEdges) {
        // Each call fills its own collector; with tracing off its contents are never returned.
        TraceCollector collector = new TraceCollector();
        Map<String, ResolvedStage> resolved =
                resolveInternal(input, collector, nonTierEdges == null ? Set.of() : Set.copyOf(nonTierEdges));
        // The trace view wraps the collector's LinkedHashMap, whose order is fixed by the first
        // recordCandidate call for each race, in sorted id order.
        Map<String, PipelineTrace> traces = traceEnabled
                ? Collections.unmodifiableMap(collector.traces)
                : Collections.emptyMap();
        return new ResolutionResult(Collections.unmodifiableMap(resolved), traces);
    }

    /**
     * resolved maps race id to its stage. traces is empty unless tracing was requested.
     */
    public record ResolutionResult(
            Map<String, ResolvedStage> resolved,
            Map<String, PipelineTrace> traces
    ) {}

    /**
     * PipelineTrace is an immutable record, so every record method rebuilds the whole trace with
     * one field changed. All methods except recordGraphStage, recordScc and
     * recordPropagationSource act only on a race that already has a trace. That means
     * recordCandidate must run first for a race; adjustments recorded before it are dropped.
     */
    private static final class TraceCollector {
        final Map<String, PipelineTrace> traces = new LinkedHashMap<>();
        final Map<String, List<PropagationSource>> propagationSources = new LinkedHashMap<>();
        /**
         * Side maps filled whether or not a trace exists yet: the graph tier last recorded per
         * race, and each race's SCC id and member set.
         */
        final Map<String, Integer> graphTiers = new HashMap<>();
        final Map<String, Integer> sccIds = new HashMap<>();
        final Map<String, Set<String>> sccMembers = new HashMap<>();

        void recordGraphStage(String id, int graphStageTier) {
            graphTiers.put(id, graphStageTier);
        }

        /**
         * The first call creates the trace: graphStage, candidateTier, preLineageTier and
         * finalStoredTier all start from the candidate values, the adjustments start at zero, and
         * sccId starts at -1 until recordScc runs. A repeat call replaces only the candidate
         * breakdown and keeps the adjustments already accumulated.
         */
        void recordCandidate(String id, int graphStageTier, int powerFloor,
                             int candidateBeforeCeiling, int nonDivineCeiling, int candidateAfterCeiling) {
            PipelineTrace existing = traces.get(id);
            if (existing != null) {
                traces.put(id, new PipelineTrace(
                        existing.graphStage(), existing.candidateTier(), existing.preLineageTier(),
                        existing.lineageAdjustment(), existing.propagatedOffsetAdjustment(),
                        existing.monotonicityAdjustment(), existing.structuralClampAdjustment(),
                        existing.finalStoredTier(), graphStageTier, powerFloor,
                        candidateBeforeCeiling, nonDivineCeiling, candidateAfterCeiling,
                        existing.rawParents(), existing.meaningfulParents(), existing.playerVisibleParents(),
                        existing.edges(), existing.propagationSources(),
                        existing.sccId(), existing.sccMembers()));
            } else {
                traces.put(id, new PipelineTrace(
                        graphStageTier, candidateAfterCeiling, candidateAfterCeiling,
                        0, 0,
                        0, 0, candidateAfterCeiling, graphStageTier, powerFloor, candidateBeforeCeiling,
                        nonDivineCeiling, candidateAfterCeiling,
                        List.of(), List.of(), List.of(), List.of(), List.of(),
                        -1, Set.of()));
            }
        }

        /**
         * Adds the tier change to propagatedOffsetAdjustment; a zero change is ignored.
         * finalStoredTier is left alone here and is set only by recordStructuralClamp.
         */
        void recordPropagation(String id, int before, int after) {
            int delta = after - before;
            if (delta == 0) return;
            PipelineTrace existing = traces.get(id);
            if (existing != null) {
                traces.put(id, new PipelineTrace(
                        existing.graphStage(), existing.candidateTier(), existing.preLineageTier(),
                        existing.lineageAdjustment(),
                        existing.propagatedOffsetAdjustment() + delta, existing.monotonicityAdjustment(),
                        existing.structuralClampAdjustment(),
                        existing.finalStoredTier(), existing.graphStageTier(), existing.powerFloor(),
                        existing.candidateBeforeCeiling(), existing.nonDivineCeiling(),
                        existing.candidateAfterCeiling(),
                        existing.rawParents(), existing.meaningfulParents(), existing.playerVisibleParents(),
                        existing.edges(), existing.propagationSources(),
                        existing.sccId(), existing.sccMembers()));
            }
        }

        /**
         * Same pattern as recordPropagation, but it accumulates into monotonicityAdjustment.
         */
        void recordMonotonicity(String id, int before, int after) {
            int delta = after - before;
            if (delta == 0) return;
            PipelineTrace existing = traces.get(id);
            if (existing != null) {
                traces.put(id, new PipelineTrace(
                        existing.graphStage(), existing.candidateTier(), existing.preLineageTier(),
                        existing.lineageAdjustment(), existing.propagatedOffsetAdjustment(),
                        existing.monotonicityAdjustment() + delta, existing.structuralClampAdjustment(),
                        existing.finalStoredTier(), existing.graphStageTier(), existing.powerFloor(),
                        existing.candidateBeforeCeiling(), existing.nonDivineCeiling(),
                        existing.candidateAfterCeiling(),
                        existing.rawParents(), existing.meaningfulParents(), existing.playerVisibleParents(),
                        existing.edges(), existing.propagationSources(),
                        existing.sccId(), existing.sccMembers()));
            }
        }

        /**
         * Unlike the other record methods, a zero delta is still written, and finalStoredTier is
         * overwritten with after. applyStructuralClamps calls this for every race, so every trace
         * gets a final tier. applyStarterBaseFloor may call it again and add a negative delta.
         */
        void recordStructuralClamp(String id, int before, int after) {
            int delta = after - before;
            PipelineTrace existing = traces.get(id);
            if (existing != null) {
                traces.put(id, new PipelineTrace(
                        existing.graphStage(), existing.candidateTier(), existing.preLineageTier(),
                        existing.lineageAdjustment(), existing.propagatedOffsetAdjustment(),
                        existing.monotonicityAdjustment(), existing.structuralClampAdjustment() + delta,
                        after,
                        existing.graphStageTier(), existing.powerFloor(),
                        existing.candidateBeforeCeiling(), existing.nonDivineCeiling(),
                        existing.candidateAfterCeiling(), existing.rawParents(), existing.meaningfulParents(),
                        existing.playerVisibleParents(), existing.edges(), existing.propagationSources(),
                        existing.sccId(), existing.sccMembers()));
            }
        }

        /**
         * Replaces the parent lists and edges wholesale rather than merging them.
         */
        void recordParents(String id, List<String> rawParents, List<String> meaningfulParents,
                           List<String> playerVisibleParents, List<EdgeDescriptor> edges) {
            PipelineTrace existing = traces.get(id);
            if (existing != null) {
                traces.put(id, new PipelineTrace(
                        existing.graphStage(), existing.candidateTier(), existing.preLineageTier(),
                        existing.lineageAdjustment(), existing.propagatedOffsetAdjustment(),
                        existing.monotonicityAdjustment(), existing.structuralClampAdjustment(),
                        existing.finalStoredTier(), existing.graphStageTier(), existing.powerFloor(),
                        existing.candidateBeforeCeiling(), existing.nonDivineCeiling(),
                        existing.candidateAfterCeiling(), rawParents, meaningfulParents,
                        playerVisibleParents, edges, existing.propagationSources(),
                        existing.sccId(), existing.sccMembers()));
            }
        }

        /**
         * The side maps are written even when no trace exists. The trace copy is updated only when
         * it does.
         */
        void recordScc(String id, int sccId, Set<String> members) {
            sccIds.put(id, sccId);
            sccMembers.put(id, members);
            PipelineTrace existing = traces.get(id);
            if (existing != null) {
                traces.put(id, new PipelineTrace(
                        existing.graphStage(), existing.candidateTier(), existing.preLineageTier(),
                        existing.lineageAdjustment(), existing.propagatedOffsetAdjustment(),
                        existing.monotonicityAdjustment(), existing.structuralClampAdjustment(),
                        existing.finalStoredTier(), existing.graphStageTier(), existing.powerFloor(),
                        existing.candidateBeforeCeiling(), existing.nonDivineCeiling(),
                        existing.candidateAfterCeiling(), existing.rawParents(), existing.meaningfulParents(),
                        existing.playerVisibleParents(), existing.edges(), existing.propagationSources(),
                        sccId, members));
            }
        }

        /**
         * The trace's list is copied before appending, because recordCandidate starts it as an
         * immutable List.of().
         */
        void recordPropagationSource(String id, PropagationSource source) {
            propagationSources.computeIfAbsent(id, k -> new ArrayList<>()).add(source);
            PipelineTrace existing = traces.get(id);
            if (existing != null) {
                List<PropagationSource> updated = new ArrayList<>(existing.propagationSources());
                updated.add(source);
                traces.put(id, new PipelineTrace(
                        existing.graphStage(), existing.candidateTier(), existing.preLineageTier(),
                        existing.lineageAdjustment(), existing.propagatedOffsetAdjustment(),
                        existing.monotonicityAdjustment(), existing.structuralClampAdjustment(),
                        existing.finalStoredTier(), existing.graphStageTier(), existing.powerFloor(),
                        existing.candidateBeforeCeiling(), existing.nonDivineCeiling(),
                        existing.candidateAfterCeiling(), existing.rawParents(), existing.meaningfulParents(),
                        existing.playerVisibleParents(), existing.edges(), updated,
                        existing.sccId(), existing.sccMembers()));
            }
        }
    }

    /**
     * No method in this class changes lineageAdjustment from 0, and preLineageTier equals
     * candidateTier when the trace is created. The propagation and monotonicity adjustments are
     * sums of the tier changes made by those passes.
     */
    public record PipelineTrace(
            int graphStage,
            int candidateTier,
            int preLineageTier,
            int lineageAdjustment,
            int propagatedOffsetAdjustment,
            int monotonicityAdjustment,
            int structuralClampAdjustment,
            int finalStoredTier,
            // Candidate breakdown
            int graphStageTier,
            int powerFloor,
            int candidateBeforeCeiling,
            int nonDivineCeiling,
            int candidateAfterCeiling,
            // Parent and edge lists
            List<String> rawParents,
            List<String> meaningfulParents,
            List<String> playerVisibleParents,
            List<EdgeDescriptor> edges,
            // Per-parent offset provenance (which parent donated how many tiers)
            List<PropagationSource> propagationSources,
            // SCC membership
            int sccId,
            Set<String> sccMembers
    ) {}

    /**
     * Returns a mutable LinkedHashMap. The four post-passes modify it in place after the per-race
     * loop has filled it.
     */
    private Map<String, ResolvedStage> resolveInternal(Collection<GraphNode> input, TraceCollector collector,
                                                       Set<String> nonTierEdges) {
        // Normalization has to come first: SccGraph.build and Tarjan look up every child id in the
        // node map and would fail on a child that is not a node. normalize drops such links.
        Map<String, GraphNode> nodes = normalize(input);
        if (nodes.isEmpty()) return Map.of();
        SccGraph graph = SccGraph.build(nodes);
        // Each detector returns an immutable map from race id to its ladder tier; a race absent
        // from a map is not on that kind of ladder.
        Map<String, Integer> themedLadderTiers = themedLadderTiers(nodes);
        Map<String, Integer> nativeOrdinalTiers = nativeOrdinalTiers(nodes, graph);
        Map<String, Integer> cultivationTiers = mortalCultivationTiers(nodes);
        Map<String, Integer> shadowSlaveTiers = shadowSlaveTiers(nodes, graph);
        Map<String, Integer> cursedBlessedTiers = cursedBlessedTiers(nodes, nativeOrdinalTiers);
        // Special-route races are skipped by enforceNativeMonotonicity and applyStarterBaseFloor.
        // Themed and ordinal ladders are not in this set, so monotonicity can still raise them.
        Set<String> specialRouteStages = new HashSet<>(cultivationTiers.keySet());
        specialRouteStages.addAll(shadowSlaveTiers.keySet());
        specialRouteStages.addAll(cursedBlessedTiers.keySet());
        // Races whose tier comes from an authored ladder of any kind.
        Set<String> authoredLadderStages = new HashSet<>(themedLadderTiers.keySet());
        authoredLadderStages.addAll(nativeOrdinalTiers.keySet());
        authoredLadderStages.addAll(cultivationTiers.keySet());
        authoredLadderStages.addAll(shadowSlaveTiers.keySet());
        authoredLadderStages.addAll(cursedBlessedTiers.keySet());
        Map<String, ResolvedStage> result = new LinkedHashMap<>();
        // Holds each race's graph-based tier, which leaves out the power floor and ceiling.
        // propagateNativePowerOffsets later uses it as the baseline for measuring how far a parent
        // was raised.
        Map<String, Integer> graphTiers = new HashMap<>();
        // Iterating in sorted id order makes the result and trace order independent of the input
        // order.
        nodes.keySet().stream().sorted().forEach(id -> {
            GraphNode node = nodes.get(id);
            int scc = graph.nodeToScc.get(id);
            int depth = graph.depth[scc];
            int height = graph.height[scc];
            int weak = graph.weakComponent[scc];
            // maxDepth is the deepest SCC in the race's weak component. For example, depth 3 in a
            // component whose maxDepth is 6 gives relative 0.5.
            int maxDepth = graph.weakMaxDepth.get(weak);
            int componentSize = graph.weakNodeCount.get(weak);
            boolean leaf = node.children().isEmpty();
            // Isolated means no links at all after normalization, so dropped links and self-links
            // do not count.
            boolean isolated = node.parents().isEmpty() && leaf;
            double relative = maxDepth == 0 ? 0.0 : depth / (double) maxDepth;

            // Parent lists for the trace
            List<String> rawParents = new ArrayList<>(node.parents());
            // Meaningful parents: filter structural-only entries
            List<String> meaningfulParents = new ArrayList<>();
            // Player-visible parents: filter excluded races
            List<String> playerVisibleParents = new ArrayList<>();
            // A parent can land in both filtered lists, in neither, or in only one, because the
            // two checks are independent.
            for (String parentId : node.parents()) {
                if (!CrossEvolutionConfig.isStructuralOnly(parentId)) {
                    meaningfulParents.add(parentId);
                }
                if (!CrossEvolutionConfig.isRaceExcluded(ResourceLocation.tryParse(parentId))) {
                    playerVisibleParents.add(parentId);
                }
            }

            // Rank by distance to the nearest native base anchor, or by graph depth when there is none.
            // Roots that are anchors themselves or have no anchor start at rank 0.
            Integer anchorDistance = nearestNativeBaseAnchor(id, nodes, graph);
            // Worked example without an anchor: depth 4 with maxDepth 8 gives absoluteRank 4 and
            // relativeRank round(3.0) = 3, so the blended rank is round(2.6 + 1.05) = 4. With an
            // anchor two hops up, the rank is simply 2, with no blending.
            int classificationDepth = anchorDistance == null ? depth : anchorDistance;
            int absoluteRank = Math.min(6, classificationDepth);
            int rank = absoluteRank;
            // Blending with relative position happens only for unanchored races in components at
            // least six levels deep; absoluteRank is already capped at 6.
            if (anchorDistance == null && maxDepth >= 6) {
                int relativeRank = (int) Math.round(relative * 6.0);
                rank = (int) Math.round(absoluteRank * 0.65 + relativeRank * 0.35);
            }
            if (node.parents().isEmpty() && (anchorDistance == null || anchorDistance == 0)) rank = 0;
            // The id, namespace included, is normalized along with the display name, so tokens in
            // either can trigger the name patterns.
            String semanticText = normalizeName(id + " " + node.displayName());
            boolean nativeBaseAnchor = anchorDistance != null && anchorDistance == 0;
            // Only the anchor race itself, at distance 0, can be a low-power native starter.
            boolean lowPowerNativeStarter = nativeBaseAnchor
                    && isLowPowerNativeStarter(node.power());
            Integer nativeOrdinalTier = nativeOrdinalTiers.get(id);
            Integer themedLadderTier = themedLadderTiers.get(id);
            Integer cultivationTier = cultivationTiers.get(id);
            Integer shadowSlaveTier = shadowSlaveTiers.get(id);
            Integer cursedBlessedTier = cursedBlessedTiers.get(id);
            // For authoredLadderTier the precedence is shadow-slave, then cursed/blessed, then
            // ordinal, then cultivation, then themed. The rank overrides below resolve in a
            // different order: cursed/blessed, then ordinal, then shadow-slave, then cultivation,
            // then themed.
            Integer authoredLadderTier = shadowSlaveTier != null ? shadowSlaveTier
                    : (cursedBlessedTier != null ? cursedBlessedTier
                    : (nativeOrdinalTier != null ? nativeOrdinalTier
                    : (cultivationTier != null ? cultivationTier : themedLadderTier)));
            // Name tokens set a minimum stage; non-leaf races are capped at 2 and isolated races get none.
            int semanticFloor = 0;
            // Later checks overwrite earlier ones, so the highest matching group wins. For
            // example, "elder supreme" gives 5.
            if (AWAKENED_NAME.matcher(semanticText).find()) semanticFloor = 2;
            if (TRANSCENDENT_NAME.matcher(semanticText).find()) semanticFloor = 3;
            if (PEAK_NAME.matcher(semanticText).find()) semanticFloor = 5;
            if (SACRED_NAME.matcher(semanticText).find()) semanticFloor = 6;
            if (!leaf && semanticFloor > 2) {
                semanticFloor = 2;
            }
            if (isolated) {
                semanticFloor = 0;
            }
            // The name floor can only raise the rank, but the ladder tiers that follow replace it
            // outright, even with a lower value.
            rank = Math.max(rank, semanticFloor);
            if (themedLadderTier != null) rank = themedLadderTier;
            if (cultivationTier != null) rank = cultivationTier;
            if (shadowSlaveTier != null) rank = shadowSlaveTier;
            if (cursedBlessedTier != null) rank = cursedBlessedTier;
            if (nativeOrdinalTier != null && cursedBlessedTier == null) rank = nativeOrdinalTier;

            // Divine needs a terminal, connected race with either an apex name or a deep terminal position,
            // and is then checked against the power assessment.
            boolean lexicalApex = DIVINE_APEX_NAME.matcher(semanticText).find();
            boolean lexicalSacred = SACRED_NAME.matcher(semanticText).find();
            // For example, with maxDepth 6, leaf races at depth 5 or 6 qualify and a leaf at depth
            // 4 does not.
            boolean structuralDivine = leaf && !isolated && depth >= 5 && maxDepth >= 5
                    && depth >= maxDepth - 1 && node.parents().size() > 0;
            // Worked scores. An apex-named leaf at depth 4 in a component with maxDepth 4 scores
            // 10+2+1+1 = 14 and passes. A leaf with no name token at depth 6, maxDepth 6, scores
            // 2+1+1+2 = 6, so it reaches the structural threshold of 8 only with the
            // high-preliminary-stage bonus or a sacred-name bonus.
            int divineScore = 0;
            List<String> divineEvidence = new ArrayList<>();
            if (lexicalApex) { divineScore += 10; divineEvidence.add("apex-name-token"); }
            else if (lexicalSacred) { divineScore += 5; divineEvidence.add("sacred-name-token"); }
            if (leaf) { divineScore += 2; divineEvidence.add("leaf"); }
            if (depth >= 3) { divineScore += 1; divineEvidence.add("deep-lineage"); }
            if (relative >= 0.85 && maxDepth > 0) { divineScore += 1; divineEvidence.add("near-lineage-end"); }
            if (maxDepth >= 5) { divineScore += 2; divineEvidence.add("long-lineage"); }
            // The comparison uses the stage's ordinal(), not its tier().
            if (rank >= EvolutionStage.SUPREME.ordinal()) { divineScore += 2; divineEvidence.add("high-preliminary-stage"); }
            if (isolated) { divineScore -= 3; divineEvidence.add("isolated-penalty"); }
            else if (node.parents().isEmpty()) { divineScore -= 2; divineEvidence.add("root-penalty"); }
            // The "strong-terminal-structure" evidence is added only after the decision, so it is
            // informational only.
            boolean isDivine = leaf && !isolated && ((lexicalApex && divineScore >= 10) || (structuralDivine && divineScore >= 8));
            if (structuralDivine) divineEvidence.add("strong-terminal-structure");
            // A non-divine graph stage is built from rank clamped to 1..5, so roots with rank 0
            // still get tier 1 here.
            EvolutionStage graphStage = isDivine
                    ? EvolutionStage.DIVINE
                    : EvolutionStage.fromTier(Math.max(1, Math.min(5, Math.max(1, rank))));
            graphTiers.put(id, graphStage.tier());
            collector.recordGraphStage(id, graphStage.tier());
            PowerTierModel.Assessment powerAssessment =
                    PowerTierModel.assess(node.power(), graphStage.tier(), leaf);
            boolean divinePowerProfile = powerAssessment.divineProfile();
            // Two separate ways to reject Divine. The first needs both no divine power profile and
            // weak power, stats and requirements. The second rejects on low base-status and
            // requirement tiers alone, whatever the profile.
            if (isDivine && !divinePowerProfile && powerAssessment.powerFloor() < 5
                    && powerAssessment.baseStatusTier() < 4 && powerAssessment.requirementTier() < 5) {
                isDivine = false;
                divineEvidence.add("divine-rejected-weak-body");
            } else if (isDivine && powerAssessment.baseStatusTier() < 4 && powerAssessment.requirementTier() < 4) {
                isDivine = false;
                divineEvidence.add("divine-rejected-low-stats-and-reqs");
            }
            if (isDivine) {
                graphStage = EvolutionStage.DIVINE;
            } else if (graphStage == EvolutionStage.DIVINE) {
                graphStage = EvolutionStage.fromTier(Math.max(1, Math.min(5, Math.max(1, rank))));
                graphTiers.put(id, graphStage.tier());
                collector.recordGraphStage(id, graphStage.tier());
                powerAssessment = PowerTierModel.assess(node.power(), graphStage.tier(), leaf);
                divinePowerProfile = powerAssessment.divineProfile();
            }
            // A divine power profile promotes the race by itself. This branch does not check leaf,
            // isolation or depth.
            if (divinePowerProfile && !isDivine) {
                isDivine = true;
                divineEvidence.add("divine-power-profile");
                graphStage = EvolutionStage.DIVINE;
                graphTiers.put(id, graphStage.tier());
                collector.recordGraphStage(id, graphStage.tier());
            }
            // A shadow-slave race has both its floor and its candidate fixed to its canonical
            // tier. It is also kept out of Divine further down.
            boolean canonicalShadowSlaveStage = shadowSlaveTier != null;
            int effectivePowerFloor = canonicalShadowSlaveStage
                    ? shadowSlaveTier
                    : powerAssessment.powerFloor();
            // A modest body on an ordinal ladder does not get a power floor above its ordinal tier.
            if (nativeOrdinalTier != null && modestOrdinalStage(node.power()) && effectivePowerFloor <= 2) {
                effectivePowerFloor = Math.min(effectivePowerFloor, nativeOrdinalTier);
            }
            // Example: graph tier 2, power floor 4 and ceiling 3 give 4 before and 3 after the
            // ceiling. An authored ladder tier of 5 would then lift the result to 5, past the
            // ceiling.
            int candidateBeforeCeiling = Math.max(graphStage.tier(), effectivePowerFloor);
            int candidateAfterCeiling = canonicalShadowSlaveStage
                    ? shadowSlaveTier
                    : Math.min(candidateBeforeCeiling, powerAssessment.nonDivineCeiling());
            if (authoredLadderTier != null && !canonicalShadowSlaveStage) {
                candidateAfterCeiling = Math.max(candidateAfterCeiling, authoredLadderTier);
            }
            // Low-power native base races stay Dormant unless an authored ladder places them.
            if (lowPowerNativeStarter && authoredLadderTier == null) {
                candidateAfterCeiling = EvolutionStage.DORMANT.tier();
            }
            // A Divine race is stored as DIVINE whatever candidateAfterCeiling is. The candidate
            // values are still traced.
            EvolutionStage stage = isDivine && !canonicalShadowSlaveStage
                    ? EvolutionStage.DIVINE
                    : EvolutionStage.fromTier(candidateAfterCeiling);

            collector.recordCandidate(id, graphStage.tier(), effectivePowerFloor,
                    candidateBeforeCeiling, powerAssessment.nonDivineCeiling(), candidateAfterCeiling);
            collector.recordScc(id, scc, graph.sccMembers.get(scc));
            collector.recordParents(id, rawParents, meaningfulParents, playerVisibleParents, node.edges());

            // This relativeRank uses a 0..5 scale, unlike the 0..6 one used for rank. It feeds the
            // agreement check and the diagnostics.
            int relativeRank = maxDepth == 0 ? 0 : (int) Math.round(relative * 5.0);
            // Example: no scan errors (+0.10), a component of 3 or more (+0.12), connected (+0.08)
            // and a shallow component (+0.07) give 0.85, which is HIGH. With scan errors,
            // isolation, a small component and disagreeing ranks the score stays at 0.30. Divine
            // races ignore these steps and take a fixed score.
            double confidence = 0.48;
            if (!node.scanErrors().isEmpty()) confidence -= 0.18; else confidence += 0.10;
            if (componentSize >= 3) confidence += 0.12;
            if (!isolated) confidence += 0.08;
            if (maxDepth < 6 || Math.abs(absoluteRank - relativeRank) <= 1) confidence += 0.07;
            if (isDivine) confidence = divinePowerProfile ? 0.96 : lexicalApex ? 0.94 : 0.85;
            else if (stage.tier() > graphStage.tier()) confidence += 0.08;
            confidence = clamp(confidence, 0.20, 0.99);

            List<String> diagnostics = new ArrayList<>();
            diagnostics.add("absolute-rank=" + absoluteRank);
            diagnostics.add("relative-rank=" + relativeRank);
            diagnostics.add("component-max-depth=" + maxDepth);
            if (nativeBaseAnchor) diagnostics.add("native-base-anchor");
            if (anchorDistance != null) diagnostics.add("native-anchor-distance=" + anchorDistance);
            if (nativeOrdinalTier != null) diagnostics.add("native-ordinal-stage-tier=" + nativeOrdinalTier);
            if (themedLadderTier != null) diagnostics.add("native-themed-ladder-tier=" + themedLadderTier);
            if (cultivationTier != null) diagnostics.add("mortal-cultivation-local-tier=" + cultivationTier);
            if (shadowSlaveTier != null) diagnostics.add("shadow-slave-canonical-tier=" + shadowSlaveTier);
            if (cursedBlessedTier != null) diagnostics.add("cursed-blessed-granular-tier=" + cursedBlessedTier);
            if (semanticFloor > 0) diagnostics.add("semantic-stage-floor=" + semanticFloor);
            if ((lexicalApex || lexicalSacred) && !leaf) diagnostics.add("divine-or-sacred-name-nonterminal");
            if (leaf && !isDivine) diagnostics.add("leaf-is-not-divine");
            if (graph.sccMembers.get(scc).size() > 1) diagnostics.add("cycle-condensed");
            diagnostics.addAll(powerAssessment.diagnostics());
            diagnostics.addAll(node.scanErrors());

            // The label is set once here. Later passes raise confidenceScore but copy the label
            // unchanged.
            result.put(id, new ResolvedStage(stage, confidence >= 0.80 ? "HIGH" : confidence >= 0.60 ? "MEDIUM" : "LOW",
                    confidence, leaf, isolated, depth, height, relative, componentSize, graph.rootsByWeak.get(weak),
                    divineScore, List.copyOf(divineEvidence), List.copyOf(diagnostics)));
        });
        // The order of the passes matters. Monotonicity raises a race above its parents first.
        // Propagation then measures offsets from the stored tiers that monotonicity may have
        // raised. The clamp lifts Dormant races left with a meaningful predecessor. The starter
        // floor runs last, so it can undo earlier raises for starter-strength bodies.
        enforceNativeMonotonicity(
                nodes,
                result,
                graph,
                collector,
                specialRouteStages,
                nonTierEdges);
        propagateNativePowerOffsets(
                nodes,
                result,
                graphTiers,
                graph,
                collector,
                authoredLadderStages,
                nonTierEdges);
        applyStructuralClamps(
                nodes,
                result,
                graph,
                collector,
                authoredLadderStages,
                nonTierEdges);
        applyStarterBaseFloor(
                nodes,
                result,
                graph,
                collector,
                authoredLadderStages,
                specialRouteStages,
                nonTierEdges);
        return result;
    }

    // A Dormant race with a meaningful native predecessor is raised to Awakened, unless it is a native
    // base anchor or sits on an authored ladder.
    private void applyStructuralClamps(Map<String, GraphNode> nodes,
                                        Map<String, ResolvedStage> result,
                                        SccGraph graph,
                                        TraceCollector collector,
                                        Set<String> authoredLadderStages,
                                        Set<String> nonTierEdges) {
        // setValue on the entry is allowed during iteration and keeps each race's place in the
        // map.
        for (Map.Entry<String, ResolvedStage> entry : result.entrySet()) {
            String id = entry.getKey();
            ResolvedStage stage = entry.getValue();
            // The predecessor walk looks past structural-only parents, so a race reached only
            // through a structural hub still counts as having a predecessor.
            boolean hasMeaningfulPredecessor = hasMeaningfulNativePredecessor(
                    id, nodes, graph, nonTierEdges);
            hasMeaningfulNativeSuccessor(
                    id, nodes, graph, nonTierEdges);
            int finalTier = stage.stage().tier();
            int before = finalTier;
            boolean isNativeBaseAnchor = isNativeBaseAnchor(id);
            // Only a DORMANT stage is raised, and only to AWAKENED. Anchors and authored-ladder
            // races stay Dormant.
            if (finalTier == EvolutionStage.DORMANT.tier() && hasMeaningfulPredecessor
                    && !isNativeBaseAnchor && !authoredLadderStages.contains(id)) {
                finalTier = EvolutionStage.AWAKENED.tier();
            }
            // Called for every race, even when nothing changed, so that each trace's
            // finalStoredTier reflects this pass.
            collector.recordStructuralClamp(id, before, finalTier);
            // The entry is rebuilt even when the tier is unchanged. The diagnostics list is
            // carried over without a new note.
            entry.setValue(new ResolvedStage(EvolutionStage.fromTier(finalTier),
                    stage.confidence(), stage.confidenceScore(), stage.leaf(), stage.isolated(),
                    stage.depth(), stage.height(), stage.relativePosition(), stage.componentSize(),
                    stage.lineageRoots(), stage.divineScore(), stage.divineEvidence(),
                    stage.diagnostics()));
        }
    }

    // Starter-strength bodies drop back to Dormant when they are a native base anchor, or when they have no
    // tier-transmitting parent and are not on an authored ladder. Special routes are left alone.
    private static void applyStarterBaseFloor(Map<String, GraphNode> nodes,
                                              Map<String, ResolvedStage> result,
                                              SccGraph graph,
                                              TraceCollector collector,
                                              Set<String> authoredLadderStages,
                                              Set<String> specialRouteStages,
                                              Set<String> nonTierEdges) {
        for (Map.Entry<String, ResolvedStage> entry : result.entrySet()) {
            String id = entry.getKey();
            ResolvedStage current = entry.getValue();
            // Races already at or below Dormant, and special-route races, are never touched here.
            if (current.stage().tier() <= EvolutionStage.DORMANT.tier()
                    || specialRouteStages.contains(id)) continue;
            GraphNode node = nodes.get(id);
            // A missing node or a body outside the starter stat box leaves the stage as it is.
            if (node == null || !isInitialStarterBody(node.power())) continue;
            boolean canonicalBase = isNativeBaseAnchor(id);
            boolean independentStarter = !hasTierTransmittingParent(
                    id, nodes, graph, nonTierEdges);
            // Example: an anchor is floored even with parents or a ladder tier. A non-anchor with
            // a tier-transmitting parent, or one on an authored ladder, is kept.
            if (!canonicalBase && !independentStarter) continue;
            if (!canonicalBase && authoredLadderStages.contains(id)) continue;
            List<String> diagnostics = new ArrayList<>(current.diagnostics());
            diagnostics.add("starter-base-floor=1");
            diagnostics.add("starter-base-floor-replaced=" + current.stage().tier());
            entry.setValue(new ResolvedStage(EvolutionStage.DORMANT, current.confidence(),
                    current.confidenceScore(), current.leaf(), current.isolated(), current.depth(),
                    current.height(), current.relativePosition(), current.componentSize(),
                    current.lineageRoots(), current.divineScore(), current.divineEvidence(),
                    List.copyOf(diagnostics)));
            // Records a negative delta, which is added to the clamp adjustment the earlier pass
            // already recorded, and sets the final tier to Dormant.
            collector.recordStructuralClamp(id, current.stage().tier(), EvolutionStage.DORMANT.tier());
        }
    }
    /**
     * Any negative stat fails the check. The body must also have a semantic tier no higher than
     * Dormant and no awakened-state requirement, which makes this stricter than
     * isLowPowerNativeStarter.
     */
    private static boolean isInitialStarterBody(RacePowerEvidence power) {
        if (power == null) return false;
        return power.baseEp() >= 0.0 && power.baseEp() < 10_000.0
                && power.health() >= 0.0 && power.health() <= 30.0
                && power.spiritualHealth() >= 0.0 && power.spiritualHealth() <= 80.0
                && power.attack() >= 0.0 && power.attack() <= 2.0
                && power.semanticPowerTier() <= EvolutionStage.DORMANT.tier()
                && !power.hasAwakenedStateRequirement();
    }

    // True when some parent edge is tier-bearing, not structural-only and not inside the same cycle.
    private static boolean hasTierTransmittingParent(String nodeId,
                                                     Map<String, GraphNode> nodes,
                                                     SccGraph graph,
                                                     Set<String> nonTierEdges) {
        GraphNode node = nodes.get(nodeId);
        if (node == null) return false;
        // Unlike hasMeaningfulNativePredecessor, this check does not look past a structural-only
        // parent. A race whose only parents are structural-only counts as having none.
        return node.parents().stream().anyMatch(parentId -> !nonTierEdges.contains(parentId + "->" + nodeId)
                && !isStructuralOnlyRace(parentId)
                && !sameScc(graph, nodeId, parentId));
    }

    // Walks up through structural-only parents until a meaningful ancestor is found.
    private static boolean hasMeaningfulNativePredecessor(String nodeId,
                                                          Map<String, GraphNode> nodes,
                                                          SccGraph graph,
                                                          Set<String> nonTierEdges) {
        // A breadth-first walk over ancestors. Each parent is tested against the starting race's
        // SCC, not the current one's, so members of the starting race's own cycle are skipped at
        // every level. The visited set stops the walk from looping.
        Deque<String> queue = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        queue.add(nodeId);
        while (!queue.isEmpty()) {
            String current = queue.remove();
            if (visited.contains(current)) continue;
            visited.add(current);
            GraphNode node = nodes.get(current);
            if (node == null) continue;
            for (String parentId : node.parents()) {
                if (nonTierEdges.contains(parentId + "->" + current)
                        || sameScc(graph, nodeId, parentId)) continue;
                if (!isStructuralOnlyRace(parentId)) return true;
                queue.add(parentId);
            }
        }
        return false;
    }

    /**
     * Mirrors the predecessor walk, but goes downward through children.
     */
    private static boolean hasMeaningfulNativeSuccessor(String nodeId,
                                                        Map<String, GraphNode> nodes,
                                                        SccGraph graph,
                                                        Set<String> nonTierEdges) {
        Deque<String> queue = new ArrayDeque<>();
        Set<String> visited = new HashSet<>();
        queue.add(nodeId);
        while (!queue.isEmpty()) {
            String current = queue.remove();
            if (visited.contains(current)) continue;
            visited.add(current);
            GraphNode node = nodes.get(current);
            if (node == null) continue;
            for (String childId : node.children()) {
                if (nonTierEdges.contains(current + "->" + childId)
                        || sameScc(graph, nodeId, childId)) continue;
                if (!isStructuralOnlyRace(childId)) return true;
                queue.add(childId);
            }
        }
        return false;
    }

    /**
     * Returns false if either id is null or missing from the graph, so unknown ids are never
     * treated as one cycle.
     */
    private static boolean sameScc(SccGraph graph, String a, String b) {
        if (graph == null || a == null || b == null) return false;
        Integer sccA = graph.nodeToScc.get(a);
        Integer sccB = graph.nodeToScc.get(b);
        return sccA != null && sccB != null && sccA.intValue() == sccB.intValue();
    }

    private static boolean isStructuralOnlyRace(String raceId) {
        return CrossEvolutionConfig.isStructuralOnly(raceId);
    }

    /**
     * Ids without a namespace separator are never anchors. The path is normalized, so "mod:Human"
     * matches, while "mod:lizard_man" becomes "lizard man" and does not match "lizardman".
     */
    private static boolean isNativeBaseAnchor(String raceId) {
        if (raceId == null || !raceId.contains(":")) return false;
        String path = normalizeName(raceId.substring(raceId.indexOf(':') + 1));
        return NATIVE_BASE_ANCHORS.contains(path);
    }

    /**
     * Uses the same stat box as isInitialStarterBody, but only requires the semantic tier to be
     * below SACRED and does not check awakened-state requirements.
     */
    private static boolean isLowPowerNativeStarter(RacePowerEvidence power) {
        if (power == null) return false;
        return power.baseEp() >= 0.0 && power.baseEp() < 10_000.0
                && power.health() >= 0.0 && power.health() <= 30.0
                && power.spiritualHealth() >= 0.0 && power.spiritualHealth() <= 80.0
                && power.attack() >= 0.0 && power.attack() <= 2.0
                && power.semanticPowerTier() < EvolutionStage.SACRED.tier();
    }

    /**
     * Raises each race to at least one tier above its highest tier-transmitting parent, processing races in
     * order of depth. Divine races, special routes and weak bodies without intrinsic skills are skipped.
     */
    private static void enforceNativeMonotonicity(Map<String, GraphNode> nodes,
                                                  Map<String, ResolvedStage> result,
                                                  SccGraph graph,
                                                  TraceCollector collector,
                                                  Set<String> specialRouteStages,
                                                  Set<String> nonTierEdges) {
        // A parent's SCC is always at least one level shallower than its child's, so parents are
        // settled first and raises cascade in one pass. For example, in the chain A(2)→B→C, B
        // becomes 3 and then C becomes 4.
        List<String> ordered = result.keySet().stream()
                .sorted(Comparator.comparingInt((String nodeId) -> result.get(nodeId).depth())
                        .thenComparing(nodeId -> nodeId))
                .toList();
        for (String id : ordered) {
            ResolvedStage current = result.get(id);
            if (current == null || current.stage() == EvolutionStage.DIVINE || specialRouteStages.contains(id)) continue;
            RacePowerEvidence ownPower = nodes.get(id).power();
            // Bodies with health in [0, 30) and no intrinsic skills are left where they are, even
            // below their parents.
            if (ownPower != null && ownPower.health() >= 0.0 && ownPower.health() < 30.0
                    && ownPower.intrinsicSkillCount() == 0) continue;
            int parentTier = 0;
            for (String parent : nodes.get(id).parents()) {
                if (nonTierEdges.contains(parent + "->" + id)
                        || isStructuralOnlyRace(parent) || sameScc(graph, id, parent)) continue;
                ResolvedStage parentStage = result.get(parent);
                if (parentStage != null) parentTier = Math.max(parentTier, parentStage.stage().tier());
            }
            // Zero means no parent qualified. A parent with a stored tier is never 0, because
            // fromTier is called with tiers of 1 or more.
            if (parentTier == 0) continue;
            // The cap here is 7, while the propagation pass caps at 6.
            int desiredTier = Math.min(7, parentTier + 1);
            if (desiredTier <= current.stage().tier()) continue;
            int before = current.stage().tier();
            List<String> diagnostics = new ArrayList<>(current.diagnostics());
            diagnostics.add("native-monotonic-floor=" + desiredTier);
            // Each raise adds 0.03 to the score, capped at 0.99. The label is copied unchanged.
            result.put(id, new ResolvedStage(EvolutionStage.fromTier(desiredTier), current.confidence(),
                    Math.min(0.99, current.confidenceScore() + 0.03), current.leaf(), current.isolated(),
                    current.depth(), current.height(), current.relativePosition(), current.componentSize(),
                    current.lineageRoots(), current.divineScore(), current.divineEvidence(),
                    List.copyOf(diagnostics)));
            collector.recordMonotonicity(id, before, desiredTier);
        }
    }

    private static void propagateNativePowerOffsets(Map<String, GraphNode> nodes,
                                                    Map<String, ResolvedStage> result,
                                                    Map<String, Integer> graphTiers,
                                                    SccGraph graph,
                                                    TraceCollector collector,
                                                    Set<String> authoredLadderStages,
                                                    Set<String> nonTierEdges) {
        // Depth order means a parent's stored tier, and so its offset, is final before its
        // children read it.
        List<String> ordered = result.keySet().stream()
                .sorted(Comparator.comparingInt((String nodeId) -> result.get(nodeId).depth())
                        .thenComparing(nodeId -> nodeId))
                .toList();
        for (String id : ordered) {
            ResolvedStage current = result.get(id);
            if (current == null || current.stage() == EvolutionStage.DIVINE) continue;
            // Authored-ladder races receive no offset, but their own offsets can still pass to
            // their children, because parents are not filtered by this set.
            if (authoredLadderStages.contains(id)) continue;
            int inheritedOffset = 0;
            String sourceParent = null;
            int sourceParentStoredTier = 0;
            int sourceParentGraphTier = 0;
            String sourceProvenance = "unknown";
            for (String parent : nodes.get(id).parents()) {
                if (nonTierEdges.contains(parent + "->" + id)
                        || isStructuralOnlyRace(parent)
                        || sameScc(graph, id, parent)) continue;
                ResolvedStage parentStage = result.get(parent);
                Integer parentGraphTier = graphTiers.get(parent);
                if (parentStage == null || parentGraphTier == null) continue;
                // Example: a parent with graph tier 2 stored at 4 gives an offset of 2. A child
                // with graph tier 3 then aims for 5. Because the comparison is strict, the first
                // parent in order wins ties, and negative offsets never count.
                int offset = parentStage.stage().tier() - parentGraphTier;
                if (offset > inheritedOffset) {
                    inheritedOffset = offset;
                    sourceParent = parent;
                    sourceParentStoredTier = parentStage.stage().tier();
                    sourceParentGraphTier = parentGraphTier;
                    // Get provenance from the edge itself
                    GraphNode parentNode = nodes.get(parent);
                    if (parentNode != null) {
                        for (EdgeDescriptor edge : parentNode.edges()) {
                            if (edge.sourceId().equals(parent) && edge.targetId().equals(id)) {
                                sourceProvenance = edge.provenance();
                                break;
                            }
                        }
                    }
                }
            }
            // Lateral and structural edges do not pass an offset on to the child.
            if (sourceParent != null) {
                GraphNode parentNode = nodes.get(sourceParent);
                GraphNode childNode = nodes.get(id);
                if (parentNode != null && childNode != null) {
                    EdgeType edgeType = EdgeClassifier.classify(
                            sourceParent, id,
                            parentNode.power(), childNode.power());
                    if (edgeType == EdgeType.LATERAL || edgeType == EdgeType.STRUCTURAL) continue;
                }
            }
            if (inheritedOffset <= 0) continue;
            // The offset is added to the child's graph tier rather than its stored tier. It is
            // capped at 6 and then at the power model's non-divine ceiling for that graph tier.
            int desiredTier = Math.min(6,
                    graphTiers.getOrDefault(id, current.stage().tier()) + inheritedOffset);
            int ceiling = PowerTierModel.assess(
                    nodes.get(id).power(),
                    graphTiers.getOrDefault(id, current.stage().tier()),
                    current.leaf()).nonDivineCeiling();
            desiredTier = Math.min(desiredTier, ceiling);
            // Nothing is recorded when the capped target does not exceed the current stage.
            if (desiredTier <= current.stage().tier()) continue;
            int before = current.stage().tier();
            List<String> diagnostics = new ArrayList<>(current.diagnostics());
            diagnostics.add("native-power-offset=+" + inheritedOffset);
            diagnostics.add("native-power-tier=" + desiredTier);
            result.put(id, new ResolvedStage(EvolutionStage.fromTier(desiredTier), current.confidence(),
                    Math.min(0.99, current.confidenceScore() + 0.04), current.leaf(), current.isolated(),
                    current.depth(), current.height(), current.relativePosition(), current.componentSize(),
                    current.lineageRoots(), current.divineScore(), current.divineEvidence(),
                    List.copyOf(diagnostics)));
            collector.recordPropagation(id, before, desiredTier);
            // Determine edge type for provenance
            String edgeType = "UNKNOWN";
            if (sourceParent != null) {
                GraphNode parentNode = nodes.get(sourceParent);
                GraphNode childNode = nodes.get(id);
                if (parentNode != null && childNode != null) {
                    edgeType = EdgeClassifier.classify(
                            sourceParent, id,
                            parentNode.power(), childNode.power()).name();
                }
            }
            collector.recordPropagationSource(id, new PropagationSource(
                    sourceParent,
                    sourceParentStoredTier,
                    sourceParentGraphTier,
                    inheritedOffset,
                    sourceProvenance,
                    edgeType));
        }
    }

    /**
     * The race itself counts as an anchor by name alone, at distance 0. An ancestor counts only if
     * its SCC has height of at least 2 and it has at most one parent. The breadth-first search
     * returns the fewest hops to the first qualifying ancestor, or null if there is none. Example:
     * a root "mod:human" two levels above a race with a deeper child gives 2.
     */
    private static Integer nearestNativeBaseAnchor(String id, Map<String, GraphNode> nodes, SccGraph graph) {
        GraphNode self = nodes.get(id);
        if (self != null) {
            // If the id has no colon, indexOf returns -1, so the whole id is treated as the path
            // here, unlike in isNativeBaseAnchor.
            String selfPath = normalizeName(id.substring(id.indexOf(':') + 1));
            if (NATIVE_BASE_ANCHORS.contains(selfPath)) return 0;
        }
        Deque<String> queue = new ArrayDeque<>();
        Map<String, Integer> distance = new HashMap<>();
        queue.add(id);
        distance.put(id, 0);
        while (!queue.isEmpty()) {
            String currentId = queue.removeFirst();
            GraphNode current = nodes.get(currentId);
            if (current == null) continue;
            String pathText = normalizeName(currentId.substring(currentId.indexOf(':') + 1));
            int scc = graph.nodeToScc.get(currentId);
            // An ancestor only counts as anchor when it has descendants at least two levels deep
            // and at most one parent of its own.
            if (NATIVE_BASE_ANCHORS.contains(pathText)
                    && graph.height[scc] >= 2 && current.parents().size() <= 1) {
                // The distance map doubles as a visited set, so each ancestor is reached once, at
                // its shortest hop count.
                return distance.get(currentId);
            }
            for (String parent : current.parents()) {
                if (!distance.containsKey(parent)) {
                    distance.put(parent, distance.get(currentId) + 1);
                    queue.addLast(parent);
                }
            }
        }
        return null;
    }

    /**
     * Detects themed ladders such as `bird_0 -> bird_1` without any source-specific names: parent/child pairs
     * in one namespace that share a name token. A ladder needs at least four connected members and a themed
     * depth of at least three.
     */
    private static Map<String, Integer> themedLadderTiers(Map<String, GraphNode> nodes) {
        // Nodes in this auxiliary graph are keyed "theme|id", so each shared theme forms its own
        // undirected ladder graph. One race can sit in several of them.
        Map<String, Set<String>> neighbours = new HashMap<>();
        for (GraphNode parent : nodes.values()) {
            for (String childId : parent.children()) {
                GraphNode child = nodes.get(childId);
                if (child == null) continue;
                if (!namespace(parent.id()).equals(namespace(child.id()))) continue;
                // themedTokens returns a fresh set, so retainAll does not affect later lookups for
                // the parent.
                Set<String> shared = themedTokens(parent);
                shared.retainAll(themedTokens(child));
                for (String theme : shared) {
                    String parentKey = theme + "|" + parent.id();
                    String childKey = theme + "|" + child.id();
                    neighbours.computeIfAbsent(parentKey, ignored -> new LinkedHashSet<>()).add(childKey);
                    neighbours.computeIfAbsent(childKey, ignored -> new LinkedHashSet<>()).add(parentKey);
                }
            }
        }
        Map<String, Integer> result = new HashMap<>();
        Set<String> visited = new HashSet<>();
        // The visited set is shared across starts, so each "theme|id" key belongs to exactly one
        // component.
        for (String start : neighbours.keySet()) {
            if (!visited.add(start)) continue;
            Deque<String> queue = new ArrayDeque<>();
            queue.add(start);
            Set<String> component = new LinkedHashSet<>();
            while (!queue.isEmpty()) {
                String current = queue.removeFirst();
                component.add(current);
                for (String next : neighbours.getOrDefault(current, Set.of())) {
                    if (visited.add(next)) queue.addLast(next);
                }
            }
            // Counts keys, which means distinct races under one theme, because links only join
            // keys with the same theme.
            if (component.size() < 4) continue;
            String theme = start.substring(0, start.indexOf('|'));
            Set<String> ids = new LinkedHashSet<>();
            for (String key : component) ids.add(key.substring(key.indexOf('|') + 1));
            Map<String, Integer> depths = new HashMap<>();
            int maximumDepth = 0;
            for (String id : ids) {
                // The memo is per component and is filled by themedDepth. Races unreached by it
                // default to depth 0 below.
                maximumDepth = Math.max(maximumDepth, themedDepth(id, ids, theme, nodes, depths, new HashSet<>()));
            }
            // Maximum depth 3 means a chain of at least four themed generations, at depths 0 to 3.
            if (maximumDepth < 3) continue;
            for (String id : ids) {
                // Tier grows with depth in the ladder, capped at 6.
                int tier = Math.min(6, 1 + depths.getOrDefault(id, 0));
                // A race in several qualifying ladders keeps the lowest tier offered.
                result.merge(id, tier, Math::min);
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Returns the longest chain of parents that are in the component and carry the theme. The
     * visiting set cuts a cycle short by returning 0 for a node already on the current path.
     */
    private static int themedDepth(String id, Set<String> component, String theme, Map<String, GraphNode> nodes,
                                   Map<String, Integer> memo, Set<String> visiting) {
        Integer known = memo.get(id);
        if (known != null) return known;
        if (!visiting.add(id)) return 0;
        int depth = 0;
        GraphNode node = nodes.get(id);
        if (node != null) {
            for (String parentId : node.parents()) {
                if (!component.contains(parentId)) continue;
                GraphNode parent = nodes.get(parentId);
                if (parent != null && themedTokens(parent).contains(theme)) {
                    depth = Math.max(depth, themedDepth(parentId, component, theme, nodes, memo, visiting) + 1);
                }
            }
        }
        visiting.remove(id);
        memo.put(id, depth);
        return depth;
    }

    /**
     * Splits the normalized name and id into alphanumeric tokens and keeps those of three or more
     * characters that are not progression labels. For example, "bird 0" keeps "bird" but drops
     * "0".
     */
    private static Set<String> themedTokens(GraphNode node) {
        Set<String> result = new LinkedHashSet<>();
        for (String token : normalizeName(node.displayName() + " " + node.id())
                .replaceAll("[^a-z0-9]+", " ")
                .split(" +")) {
            if (token.length() >= 3 && !PROGRESSION_LABELS.contains(token)) {
                result.add(token);
            }
        }
        return result;
    }

    /**
     * An id with no colon has the empty namespace, so such ids can pair only with each other.
     */
    private static String namespace(String id) {
        int separator = id.indexOf(':');
        return separator < 0 ? "" : id.substring(0, separator);
    }

    // Words describing where in a ladder a name sits, not the ladder's subject; they never count as a theme.
    private static final Set<String> PROGRESSION_LABELS = Set.of(
            "lesser", "minor", "low", "medium", "intermediate", "greater", "high", "advanced", "elite",
            "superior", "elder", "king", "lord", "divine", "supreme", "sacred", "ultimate", "true",
            "awakened", "master", "saint", "form", "stage", "race");

    /**
     * Matches explicitly authored families such as `Merc I...VII` within one weakly connected component.
     * A family needs at least four distinct ordinals including I; tiers are spread from 1 to 6 over its range.
     */
    private static Map<String, Integer> nativeOrdinalTiers(Map<String, GraphNode> nodes, SccGraph graph) {
        // Families are keyed by weak component and stem, so identically named families in
        // unconnected parts of the graph never merge.
        Map<String, List<OrdinalStage>> groups = new HashMap<>();
        for (GraphNode node : nodes.values()) {
            Matcher matcher = NATIVE_ORDINAL_STAGE.matcher(normalizeName(node.displayName()).trim());
            if (!matcher.matches()) continue;
            // Ordinals outside 1..20 are rejected, which also turns away trailing words that
            // happen to be made of numeral letters.
            int ordinal = romanNumeral(matcher.group(2));
            if (ordinal <= 0 || ordinal > 20) continue;
            int weak = graph.weakComponent[graph.nodeToScc.get(node.id())];
            String key = weak + "|" + matcher.group(1).trim();
            groups.computeIfAbsent(key, ignored -> new ArrayList<>()).add(new OrdinalStage(node.id(), ordinal));
        }
        Map<String, Integer> result = new HashMap<>();
        for (List<OrdinalStage> group : groups.values()) {
            Set<Integer> ordinals = new HashSet<>();
            group.forEach(ordinalStage -> ordinals.add(ordinalStage.ordinal()));
            // A family counts only with four or more distinct ordinals, one of them I; duplicates
            // count once.
            if (ordinals.size() < 4 || !ordinals.contains(1)) continue;
            int maximum = ordinals.stream().mapToInt(Integer::intValue).max().orElse(1);
            for (OrdinalStage stage : group) {
                // Spreads ordinals from 1 up to the maximum onto tiers 1..6. For I–VII: I=1, II=1,
                // III=2, IV=3, V=4, VI=5, VII=6. For I–IV: 1, 2, 4, 6. Gaps stretch the range, so
                // {I, II, III, X} uses 10 as the maximum.
                int tier = 1 + (int) Math.floor((stage.ordinal() - 1) * 5.0
                        / Math.max(1, maximum - 1));
                result.put(stage.id(), Math.min(6, Math.max(1, tier)));
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Tiers mortal_cultivation races by their depth within that namespace, using the late curve.
     */
    private static Map<String, Integer> mortalCultivationTiers(Map<String, GraphNode> nodes) {
        // Depths are memoised across the whole namespace. Every mortal_cultivation race gets a
        // tier, even one with no links.
        Map<String, Integer> depths = new HashMap<>();
        Map<String, Integer> result = new HashMap<>();
        int maximumDepth = 0;
        for (GraphNode node : nodes.values()) {
            if (!node.id().startsWith("mortal_cultivation:")) continue;
            int depth = mortalCultivationDepth(node.id(), nodes, depths, new HashSet<>());
            maximumDepth = Math.max(maximumDepth, depth);
        }
        for (GraphNode node : nodes.values()) {
            if (!node.id().startsWith("mortal_cultivation:")) continue;
            int depth = depths.getOrDefault(node.id(), 0);
            // Example with maximum depth 4: depths 0 to 4 give tiers 2, 2, 4, 5 and 7. If every
            // depth is 0, every race gets the AWAKENED tier.
            result.put(node.id(), lateCurveTier(depth, maximumDepth));
        }
        return Map.copyOf(result);
    }

    /**
     * Races named "blessed" are Divine; "cursed" races with a Roman-numeral suffix are tiered by their ordinal
     * on the late curve.
     */
    private static Map<String, Integer> cursedBlessedTiers(Map<String, GraphNode> nodes,
                                                           Map<String, Integer> ordinalTiers) {
        Map<String, Integer> result = new HashMap<>();
        Map<String, Integer> ordinalById = new HashMap<>();
        int maximum = 0;
        for (GraphNode node : nodes.values()) {
            String text = normalizeName(node.id() + " " + node.displayName());
            // The word test runs on id plus display name, but the numeral has to be at the end of
            // the display name.
            if (!containsWord(text, "cursed") && !containsWord(text, "blessed")) continue;
            Matcher matcher = NATIVE_ORDINAL_STAGE.matcher(normalizeName(node.displayName()).trim());
            if (!matcher.matches()) continue;
            int ordinal = romanNumeral(matcher.group(2));
            // As in nativeOrdinalTiers, a trailing word of numeral letters above 20 is no ordinal.
            if (ordinal <= 0 || ordinal > 20) continue;
            ordinalById.put(node.id(), ordinal);
            maximum = Math.max(maximum, ordinal);
        }
        // Whenever ordinalById has entries the maximum is at least 1, so this returns early
        // exactly when no cursed or blessed race has a valid numeral. "Blessed" races are then not
        // marked Divine.
        if (maximum < 2 && ordinalById.isEmpty()) return Map.of();
        for (GraphNode node : nodes.values()) {
            String text = normalizeName(node.id() + " " + node.displayName());
            // "Blessed" is checked before the numeral, so a blessed race with a numeral is Divine
            // rather than placed on the curve.
            if (containsWord(text, "blessed")) {
                result.put(node.id(), EvolutionStage.DIVINE.tier());
                continue;
            }
            if (!ordinalById.containsKey(node.id())) continue;
            result.put(node.id(), lateCurveTier(ordinalById.get(node.id()) - 1, maximum - 1));
        }
        return Map.copyOf(result);
    }

    /**
     * Returns 2 to 7 according to where the position falls between 0 and maximumPosition; a
     * position past the maximum is clamped to 1.0 and returns 7.
     */
    private static int lateCurveTier(int position, int maximumPosition) {
        if (maximumPosition <= 0) return EvolutionStage.AWAKENED.tier();
        double progress = Math.max(0.0, Math.min(1.0, (double) position / maximumPosition));
        // Early positions stay low; tiers climb faster toward the end of the route.
        if (progress <= 0.25) return 2;
        if (progress <= 0.45) return 3;
        if (progress <= 0.62) return 4;
        if (progress <= 0.76) return 5;
        if (progress <= 0.89) return 6;
        return 7;
    }

    /**
     * Collects the tensura_minesura races connected to a Sleeper race and tiers them by rank word:
     * Sleeper 1, Awakened 2, Master 3, Saint 4.
     */
    private static Map<String, Integer> shadowSlaveTiers(Map<String, GraphNode> nodes, SccGraph graph) {
        // Seeds are tensura_minesura races with the word "sleeper". The search then spreads
        // through both parents and children, but only within that namespace, so the whole
        // connected same-namespace region is collected.
        Set<String> nightmareNodes = new HashSet<>();
        Deque<String> queue = new ArrayDeque<>();
        for (GraphNode node : nodes.values()) {
            if (!node.id().startsWith("tensura_minesura:")) continue;
            String text = normalizeName(node.id() + " " + node.displayName());
            if (containsWord(text, "sleeper")) {
                nightmareNodes.add(node.id());
                queue.add(node.id());
            }
        }
        while (!queue.isEmpty()) {
            GraphNode current = nodes.get(queue.removeFirst());
            if (current == null) continue;
            Set<String> adjacent = new LinkedHashSet<>(current.parents());
            adjacent.addAll(current.children());
            for (String candidate : adjacent) {
                if (!candidate.startsWith("tensura_minesura:")) continue;
                if (nightmareNodes.add(candidate)) queue.addLast(candidate);
            }
        }
        Map<String, Integer> result = new HashMap<>();
        for (GraphNode node : nodes.values()) {
            if (!nightmareNodes.contains(node.id())) continue;
            String text = normalizeName(node.id() + " " + node.displayName());
            // The first matching rank word wins, in the order shown. Collected races with none of
            // the four words get no tier and fall back to the normal pipeline.
            if (containsWord(text, "sleeper")) result.put(node.id(), 1);
            else if (containsWord(text, "awakened")) result.put(node.id(), 2);
            else if (containsWord(text, "master")) result.put(node.id(), 3);
            else if (containsWord(text, "saint")) result.put(node.id(), 4);
        }
        return Map.copyOf(result);
    }

    /**
     * Compiles a new pattern on every call. The word is quoted, and the boundaries match the
     * static name patterns.
     */
    private static boolean containsWord(String text, String word) {
        return Pattern.compile("(^|[^a-z0-9])" + Pattern.quote(word) + "([^a-z0-9]|$)")
                .matcher(text).find();
    }

    /**
     * Longest chain of mortal_cultivation parents above this race. A node met again on the current
     * path returns 0, which stops cycles.
     */
    private static int mortalCultivationDepth(String id, Map<String, GraphNode> nodes,
                                              Map<String, Integer> memo, Set<String> visiting) {
        Integer known = memo.get(id);
        if (known != null) return known;
        if (!visiting.add(id)) return 0;
        GraphNode node = nodes.get(id);
        int depth = 0;
        if (node != null) {
            for (String parent : node.parents()) {
                if (!parent.startsWith("mortal_cultivation:")) continue;
                depth = Math.max(depth,
                        mortalCultivationDepth(parent, nodes, memo, visiting) + 1);
            }
        }
        visiting.remove(id);
        memo.put(id, depth);
        return depth;
    }

    private static boolean isMortalCultivationRace(String id) {
        return id != null && id.startsWith("mortal_cultivation:");
    }

    /**
     * Reads right to left, subtracting any value smaller than the largest seen so far. For
     * example, "xiv" is 5, then 5-1 = 4, then 4+10 = 14. Any other character returns 0.
     * Non-standard forms are accepted, such as "iiii" = 4.
     */
    private static int romanNumeral(String raw) {
        int total = 0;
        int previous = 0;
        for (int index = raw.length() - 1; index >= 0; index--) {
            int value = switch (raw.charAt(index)) {
                case 'i' -> 1;
                case 'v' -> 5;
                case 'x' -> 10;
                case 'l' -> 50;
                case 'c' -> 100;
                case 'd' -> 500;
                case 'm' -> 1000;
                default -> 0;
            };
            if (value == 0) return 0;
            total += value < previous ? -value : value;
            previous = Math.max(previous, value);
        }
        return total;
    }

    /**
     * Negative health or spiritual health passes. EP must lie in [0, 5000), and the race may have
     * at most three intrinsic skills.
     */
    private static boolean modestOrdinalStage(RacePowerEvidence power) {
        if (power == null) return false;
        return power.baseEp() >= 0.0 && power.baseEp() < 5_000.0
                && (power.health() < 0.0 || power.health() < 150.0)
                && (power.spiritualHealth() < 0.0 || power.spiritualHealth() < 800.0)
                && power.intrinsicSkillCount() <= 3;
    }

    private record OrdinalStage(String id, int ordinal) {}

    /**
     * Repeated ids are merged. The first display name is kept, errors and edges accumulate, and
     * the last power evidence wins.
     */
    private static Map<String, GraphNode> normalize(Collection<GraphNode> input) {
        Map<String, MutableNode> mutable = new LinkedHashMap<>();
        for (GraphNode node : input) {
            MutableNode collected = mutable.computeIfAbsent(node.id(), id -> new MutableNode(id, node.displayName()));
            collected.errors.addAll(node.scanErrors());
            collected.power = node.power();
            collected.edges.addAll(node.edges());
        }
        // The second pass links both sides of each declared edge. It drops self-links and ids not
        // present as nodes, so afterwards parents and children always mirror each other.
        for (GraphNode node : input) {
            MutableNode current = mutable.get(node.id());
            for (String child : node.children()) if (mutable.containsKey(child) && !child.equals(node.id())) { current.children.add(child); mutable.get(child).parents.add(node.id()); }
            for (String parent : node.parents()) if (mutable.containsKey(parent) && !parent.equals(node.id())) { current.parents.add(parent); mutable.get(parent).children.add(node.id()); }
        }
        Map<String, GraphNode> normalized = new LinkedHashMap<>();
        mutable.values().forEach(mutableNode -> normalized.put(mutableNode.id, new GraphNode(
                mutableNode.id, mutableNode.name, mutableNode.parents, mutableNode.children,
                mutableNode.errors, mutableNode.power, mutableNode.edges)));
        return normalized;
    }

    /**
     * NFD decomposition followed by removal of combining marks strips accents, so "Élder_Dragon"
     * becomes "elder dragon". Other non-Latin letters are kept, only lowercased.
     */
    private static String normalizeName(String value) {
        String ascii = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
        return ascii.replace('_', ' ').replace('-', ' ').replace('/', ' ');
    }

    private static final class MutableNode {
        final String id; final String name; final Set<String> parents = new LinkedHashSet<>();
        final Set<String> children = new LinkedHashSet<>(); final Set<String> errors = new LinkedHashSet<>();
        final List<EdgeDescriptor> edges = new ArrayList<>();
        RacePowerEvidence power = RacePowerEvidence.unknown();
        MutableNode(String id, String name) { this.id = id; this.name = name; }
    }

    /**
     * Everything is indexed by SCC id. The node-level maps translate from race ids, and
     * weakMaxDepth, weakNodeCount and rootsByWeak are keyed by weak-component id.
     */
    private static final class SccGraph {
        final Map<String, Integer> nodeToScc; final List<Set<String>> sccMembers;
        final List<Set<Integer>> next; final List<Set<Integer>> previous; final int[] depth; final int[] height;
        final int[] weakComponent; final Map<Integer, Integer> weakMaxDepth; final Map<Integer, Integer> weakNodeCount;
        final Map<Integer, Set<String>> rootsByWeak;

        private SccGraph(Map<String, Integer> nodeToScc, List<Set<String>> sccMembers,
                         List<Set<Integer>> next, List<Set<Integer>> previous, int[] depth,
                         int[] height, int[] weakComponent, Map<Integer, Integer> weakMaxDepth,
                         Map<Integer, Integer> weakNodeCount, Map<Integer, Set<String>> rootsByWeak) {
            this.nodeToScc = nodeToScc; this.sccMembers = sccMembers; this.next = next;
            this.previous = previous; this.depth = depth; this.height = height;
            this.weakComponent = weakComponent; this.weakMaxDepth = weakMaxDepth;
            this.weakNodeCount = weakNodeCount; this.rootsByWeak = rootsByWeak;
        }

        static SccGraph build(Map<String, GraphNode> nodes) {
            Tarjan tarjan = new Tarjan(nodes); tarjan.run();
            int count = tarjan.members.size();
            List<Set<Integer>> next = sets(count); List<Set<Integer>> previous = sets(count);
            for (GraphNode node : nodes.values()) {
                int from = tarjan.nodeToScc.get(node.id());
                for (String child : node.children()) {
                    int to = tarjan.nodeToScc.get(child);
                    // Only edges between different SCCs are kept. previous is updated only when
                    // the edge is new, so both adjacency lists stay duplicate-free and consistent.
                    if (from != to && next.get(from).add(to)) previous.get(to).add(from);
                }
            }
            // Kahn's algorithm on the condensation, which has no cycles, so every SCC appears in
            // the order.
            List<Integer> topo = topological(next, previous);
            int[] depth = new int[count];
            // Depth is the longest path in SCC hops from any root. For example, with A→B, A→C and
            // C→B, B gets depth 2.
            for (int scc : topo) for (int child : next.get(scc)) depth[child] = Math.max(depth[child], depth[scc] + 1);
            int[] height = new int[count]; List<Integer> reverse = new ArrayList<>(topo); Collections.reverse(reverse);
            // Height is the longest downward path to a sink, computed in reverse topological order
            // so each child is final first.
            for (int scc : reverse) for (int child : next.get(scc)) height[scc] = Math.max(height[scc], height[child] + 1);
            // Weak components are found by a breadth-first search over the condensation with edge
            // direction ignored. They are numbered from 0 in order of their lowest SCC id.
            int[] weak = new int[count]; Arrays.fill(weak, -1); int weakId = 0;
            for (int start = 0; start < count; start++) {
                if (weak[start] >= 0) continue;
                Deque<Integer> queue = new ArrayDeque<>(); queue.add(start); weak[start] = weakId;
                while (!queue.isEmpty()) {
                    int current = queue.remove();
                    for (int linked : union(next.get(current), previous.get(current))) if (weak[linked] < 0) { weak[linked] = weakId; queue.add(linked); }
                }
                weakId++;
            }
            Map<Integer, Integer> weakMaxDepth = new HashMap<>(); Map<Integer, Integer> weakNodeCount = new HashMap<>();
            Map<Integer, Set<String>> roots = new HashMap<>();
            for (int scc = 0; scc < count; scc++) {
                int w = weak[scc];
                weakMaxDepth.merge(w, depth[scc], Math::max);
                // Counts races, not SCCs, so a three-race cycle adds 3 to its component's size.
                weakNodeCount.merge(w, tarjan.members.get(scc).size(), Integer::sum);
                // The roots are all members of the SCCs with no predecessors, so a cycle with no
                // outside parents contributes every member as a root.
                if (previous.get(scc).isEmpty()) roots.computeIfAbsent(w, ignored -> new LinkedHashSet<>()).addAll(tarjan.members.get(scc));
            }
            roots.replaceAll((key, value) -> Collections.unmodifiableSet(value));
            return new SccGraph(tarjan.nodeToScc, tarjan.members, next, previous, depth, height, weak, weakMaxDepth, weakNodeCount, roots);
        }

        private static List<Set<Integer>> sets(int size) {
            List<Set<Integer>> list = new ArrayList<>(size); for (int i = 0; i < size; i++) list.add(new LinkedHashSet<>()); return list;
        }
        private static Set<Integer> union(Set<Integer> a, Set<Integer> b) { Set<Integer> result = new LinkedHashSet<>(a); result.addAll(b); return result; }
        /**
         * Each SCC enters the queue once its count of remaining predecessors reaches zero.
         */
        private static List<Integer> topological(List<Set<Integer>> next, List<Set<Integer>> previous) {
            int[] indegree = previous.stream().mapToInt(Set::size).toArray(); Deque<Integer> queue = new ArrayDeque<>();
            for (int i = 0; i < indegree.length; i++) if (indegree[i] == 0) queue.add(i);
            List<Integer> result = new ArrayList<>();
            while (!queue.isEmpty()) {
                int current = queue.remove(); result.add(current);
                for (int child : next.get(current)) if (--indegree[child] == 0) queue.add(child);
            }
            return result;
        }
    }

    /**
     * Recursive Tarjan. Ids are visited in sorted order, and children are visited in sorted order,
     * so the SCC numbering is deterministic. An SCC gets its id when it is completed, which is
     * after any SCC it points to.
     */
    private static final class Tarjan {
        final Map<String, GraphNode> nodes; final Map<String, Integer> indexByNode = new HashMap<>();
        final Map<String, Integer> lowLink = new HashMap<>(); final Map<String, Integer> nodeToScc = new HashMap<>();
        final Deque<String> stack = new ArrayDeque<>(); final Set<String> onStack = new HashSet<>();
        final List<Set<String>> members = new ArrayList<>(); int index;
        Tarjan(Map<String, GraphNode> nodes) { this.nodes = nodes; }
        void run() { nodes.keySet().stream().sorted().forEach(id -> { if (!indexByNode.containsKey(id)) visit(id); }); }
        void visit(String id) {
            // Each node gets the next discovery index, which also seeds its low-link, and goes
            // onto the stack.
            indexByNode.put(id, index); lowLink.put(id, index++); stack.push(id); onStack.add(id);
            List<String> children = new ArrayList<>(nodes.get(id).children()); children.sort(Comparator.naturalOrder());
            for (String child : children) {
                // A child already finished in another SCC is off the stack and does not lower this
                // node's low-link.
                if (!indexByNode.containsKey(child)) { visit(child); lowLink.put(id, Math.min(lowLink.get(id), lowLink.get(child))); }
                else if (onStack.contains(child)) lowLink.put(id, Math.min(lowLink.get(id), indexByNode.get(child)));
            }
            // A node whose low-link still equals its own index is the root of an SCC; its members
            // are popped from the stack down to it.
            if (lowLink.get(id).equals(indexByNode.get(id))) {
                Set<String> component = new LinkedHashSet<>(); String member;
                do { member = stack.pop(); onStack.remove(member); component.add(member); nodeToScc.put(member, members.size()); }
                while (!member.equals(id));
                members.add(Collections.unmodifiableSet(component));
            }
        }
    }

    /**
     * Bounds the confidence score to [min, max]; with the bounds used above, 0.20 to 0.99.
     */
    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }
}
