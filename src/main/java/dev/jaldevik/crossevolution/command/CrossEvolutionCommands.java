/*
 * Registers a chat-command tree that lets players and operators inspect and steer cross-race
 * evolution. The commands cover scanning and dumping the race catalog, looking up stages,
 * families, costs, traces and path decisions, listing, searching, choosing and clearing a cross
 * target, and toggling base EP, awakening flags and test mode. Most handlers follow the same
 * shape: resolve the executing player, read their current race through RaceAPI, then query
 * CrossEvolutionServices for the scanned catalog, CrossEvolutionEngine for candidates, decisions
 * and selection, or CrossEvolutionConfig for tuning values, and report the result line by line to
 * the source. Exceptions inside a handler are mostly caught and turned into a chat message plus a
 * 0 result. Return values are Brigadier result counts: usually 1 for success and 0 for failure,
 * though some handlers return a tier, ordinal, score or count instead.
 */
package dev.jaldevik.crossevolution.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.LiteralCommandNode;

import dev.jaldevik.crossevolution.CrossEvolutionServices;
import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.config.RequirementProfile;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;
import dev.jaldevik.crossevolution.engine.CrossEvolutionEngine;
import dev.jaldevik.crossevolution.family.FamilyResolver;
import dev.jaldevik.crossevolution.family.LineageEdgeRole;
import dev.jaldevik.crossevolution.family.RaceFamily;
import dev.jaldevik.crossevolution.path.PathDecision;
import dev.jaldevik.crossevolution.path.PathRelation;
import dev.jaldevik.crossevolution.requirement.EffectiveRequirement;
import dev.jaldevik.crossevolution.requirement.RequirementEvaluator;
import dev.jaldevik.crossevolution.requirement.UnifiedRequirementModel;
import dev.jaldevik.crossevolution.scan.CatalogWriter;
import dev.jaldevik.crossevolution.scan.RaceCatalogEntry;
import dev.jaldevik.crossevolution.scan.RaceScanResult;
import dev.jaldevik.crossevolution.stage.RankingTraceBuilder;
import dev.jaldevik.crossevolution.stage.StageResolver;
import dev.jaldevik.crossevolution.util.EpFormat;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.storage.TensuraStorages;
import io.github.manasmods.tensura.storage.ep.IExistence;
import io.github.manasmods.tensura.util.EnergyHelper;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

/** Brigadier graph for `/crossevo`, with `/cross_evolution` as a redirecting alias. */
public final class CrossEvolutionCommands {
    /**
     * Holds only static command handlers, so it is never instantiated.
     */
    private CrossEvolutionCommands() {}

    /**
     * Builds the whole tree in a single register call. The scan, reload, dump, ep, awaken and test
     * branches require permission level 2, and every other branch is open to any source. The race
     * and text arguments are greedy strings, so they take the rest of the input, spaces included,
     * and must stay last on their branch. The trace argument is a resource-location argument
     * instead, so it only accepts namespace:path syntax.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The returned root node is kept so the alias registered below can redirect to it.
        LiteralCommandNode<CommandSourceStack> root = dispatcher.register(
            Commands.literal("crossevo")
                .then(Commands.literal("scan").requires(source -> source.hasPermission(2)).executes(context -> scan(context.getSource())))
                .then(Commands.literal("reload").requires(source -> source.hasPermission(2)).executes(context -> reload(context.getSource())))
                                .then(Commands.literal("costs").executes(ctx -> costs(ctx.getSource())))
                .then(Commands.literal("cost").then(Commands.argument("race", StringArgumentType.greedyString())
                    .executes(ctx -> cost(ctx.getSource(), StringArgumentType.getString(ctx, "race")))))
                .then(Commands.literal("dump").requires(source -> source.hasPermission(2)).executes(context -> dump(context.getSource())))
                .then(Commands.literal("stage").executes(context -> currentStage(context.getSource()))
                    .then(Commands.argument("race", StringArgumentType.greedyString())
                        .executes(context -> stage(context.getSource(), StringArgumentType.getString(context, "race")))))
                .then(Commands.literal("family").executes(context -> currentFamily(context.getSource()))
                    .then(Commands.argument("race", StringArgumentType.greedyString())
                        .executes(context -> family(context.getSource(), StringArgumentType.getString(context, "race")))))
                .then(Commands.literal("path")
                    .then(Commands.argument("race", StringArgumentType.greedyString())
                        .executes(context -> path(context.getSource(), StringArgumentType.getString(context, "race")))))
                .then(Commands.literal("list").executes(context -> list(context.getSource(), 1))
                    .then(Commands.argument("page", IntegerArgumentType.integer(1))
                        .executes(context -> list(context.getSource(), IntegerArgumentType.getInteger(context, "page")))))
                .then(Commands.literal("find")
                    .then(Commands.argument("text", StringArgumentType.greedyString())
                        .executes(context -> find(context.getSource(), StringArgumentType.getString(context, "text")))))
                .then(Commands.literal("choose")
                    .then(Commands.argument("race", StringArgumentType.greedyString())
                        .suggests((context, builder) -> suggestCandidates(context.getSource(), builder))
                        .executes(context -> choose(context.getSource(), StringArgumentType.getString(context, "race")))))
                .then(Commands.literal("status").executes(context -> status(context.getSource())))
                .then(Commands.literal("ep").requires(source -> source.hasPermission(2))
                    .executes(context -> showEp(context.getSource()))
                    .then(Commands.literal("set").then(Commands.argument("amount", DoubleArgumentType.doubleArg(0.0))
                        .executes(context -> setEp(context.getSource(), DoubleArgumentType.getDouble(context, "amount")))))
                    .then(Commands.literal("add").then(Commands.argument("amount", DoubleArgumentType.doubleArg())
                        .executes(context -> addEp(context.getSource(), DoubleArgumentType.getDouble(context, "amount"))))))
                .then(Commands.literal("awaken").requires(source -> source.hasPermission(2))
                    .then(Commands.literal("demon").executes(context -> awaken(context.getSource(), "demon", true))
                        .then(Commands.argument("state", BoolArgumentType.bool()).executes(context ->
                            awaken(context.getSource(), "demon", BoolArgumentType.getBool(context, "state")))))
                    .then(Commands.literal("hero").executes(context -> awaken(context.getSource(), "hero", true))
                        .then(Commands.argument("state", BoolArgumentType.bool()).executes(context ->
                            awaken(context.getSource(), "hero", BoolArgumentType.getBool(context, "state"))))))
                .then(Commands.literal("test").requires(source -> source.hasPermission(2))
                    .executes(context -> testStatus(context.getSource()))
                    .then(Commands.literal("on").executes(context -> testMode(context.getSource(), true)))
                    .then(Commands.literal("off").executes(context -> testMode(context.getSource(), false))))
                .then(Commands.literal("clear").executes(context -> clear(context.getSource())))
                .then(Commands.literal("lineage").executes(context -> lineage(context.getSource())))
                .then(Commands.literal("trace")
                    .then(Commands.argument("race", ResourceLocationArgument.id())
                        .executes(context -> trace(context.getSource(), ResourceLocationArgument.getId(context, "race").toString()))))
        );
        // Redirecting to the root makes every subcommand reachable as /cross_evolution <sub>, with
        // the same permission checks, without duplicating the tree.
        dispatcher.register(Commands.literal("cross_evolution").redirect(root));
    }

    /**
     * Prints the configured base EP for tiers 1 to 7, the native-floor and deduction switches, and
     * the escalation settings. It has no try block and always returns 1.
     */
    private static int costs(CommandSourceStack src) {
        send(src, "Cross Evolution EP requirements (config v10):");
        for (int t = 1; t <= 7; t++) {
            // Each tier is queried with null as the first argument and rounded to a whole number
            // before compact formatting.
            long ep = Math.round(CrossEvolutionConfig.getRankBaseEp(null, t));
            send(src, "- Tier " + t + ": " + EpFormat.compact(ep));
        }
        send(src, "Native EP floor: " + (CrossEvolutionConfig.respectNativeEp() ? "ON" : "OFF"));
        send(src, "Deduct EP after evolution: " + (CrossEvolutionConfig.consumeEvolutionEp() ? "YES" : "NO"));
        // Formatting with Locale.ROOT keeps the decimal separator a dot whatever the server
        // locale, for example 5.00% and x3.00.
        send(src, String.format(Locale.ROOT, "Escalation: +%.2f%% per evolution, cap x%.2f",
                CrossEvolutionConfig.escalationPercent(), CrossEvolutionConfig.escalationCap()));
        return 1;
    }

    /**
     * Shows how the EP requirement for one target race is built up for the calling player. The
     * tier cost is the profile EP for the target's tier. The effective base is the larger of that
     * and the native requirement when the native floor is on; otherwise it is the tier cost alone.
     * For example, with a tier cost of 10000 and a native requirement of 25000, the base is 25000
     * with the floor on and 10000 with it off. The final line comes from UnifiedRequirementModel's
     * finalCeEp; base and multiplier are only displayed here and are never multiplied together in
     * this method.
     */
    private static int cost(CommandSourceStack src, String query) {
        try {
            var player = src.getPlayerOrException();
            var current = current(player);
            if (current == null) return noRace(src);
            RaceScanResult graph = CrossEvolutionServices.get(player);
            // Goes through findEntry, so unlike stage, family and trace, this lookup tolerates
            // case differences, surrounding spaces and display names.
            RaceCatalogEntry target = findEntry(graph, query);
            if (target == null) { send(src, "Unknown race: " + query); return 0; }

            ResourceLocation targetId = ResourceLocation.tryParse(target.id());
            // A catalog id that does not parse ends the command with 0 and no message.
            if (targetId == null) return 0;

            EffectiveRequirement req = UnifiedRequirementModel.calculate(current, player, targetId);

            int tier = target.resolved().stage().tier();
            // The ALIGNED relation is requested, so the printed tier cost is the aligned-path
            // figure rather than one for the player's actual relation to the target.
            double raw = CrossEvolutionConfig.profile(targetId, tier, PathRelation.ALIGNED, 1).ep();
            double base = CrossEvolutionConfig.respectNativeEp() ? Math.max(req.nativeEp(), raw) : raw;
            double mult = UnifiedRequirementModel.escalationMultiplier(current, player);

            send(src, target.displayName() + " (" + target.id() + ")");
            send(src, "Tier cost: " + EpFormat.compact(raw) + " | native requirement: " + EpFormat.compact(req.nativeEp()));
            send(src, "Effective base: " + EpFormat.compact(base) + String.format(Locale.ROOT, " | escalation: x%.2f", mult));
            send(src, "Final requirement: " + EpFormat.compact(req.finalCeEp())
                    + " | deducted: " + (CrossEvolutionConfig.consumeEvolutionEp() ? "YES" : "NO"));
            return 1;
        } catch (Exception exception) {
            send(src, "Cost lookup failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Resolves free text to a catalog entry in two steps. First it tries a direct key lookup with
     * the trimmed, lower-cased query. If that misses, it scans all entries for a case-insensitive
     * match on id or display name. The matches are sorted by id, so when several entries share a
     * display name, the alphabetically smallest id wins every time. For example, " Oni " becomes
     * "oni", and if no key equals that, an entry displayed as "Oni" is still found. A null query
     * is normalised first, so the method does not throw on it.
     */
    private static RaceCatalogEntry findEntry(RaceScanResult graph, String query) {
        String wanted = query == null ? "" : query.trim().toLowerCase(Locale.ROOT);
        RaceCatalogEntry exact = graph.entries().get(wanted);
        if (exact != null) return exact;
        return graph.entries().values().stream()
                .filter(entry -> entry.id().equalsIgnoreCase(wanted)
                        || entry.displayName().equalsIgnoreCase(wanted))
                .sorted(Comparator.comparing(RaceCatalogEntry::id))
                .findFirst().orElse(null);
    }

    /**
     * Dumps the full ranking pipeline for one race. It builds a RankingTrace from the catalog
     * entry plus the scanner's PipelineTrace when one was captured, then prints sections for graph
     * position, power stats, requirements, grants, semantic tokens, the tier model, pipeline
     * adjustments and the first inconsistent stage. The lookup is an exact key match on the parsed
     * id string.
     */
    private static int trace(CommandSourceStack src, String raceId) {
        try {
            var player = src.getPlayerOrException();
            RaceScanResult graph = CrossEvolutionServices.get(player);
            RaceCatalogEntry entry = graph.entries().get(raceId);
            if (entry == null) {
                send(src, "Unknown race: " + raceId);
                return 0;
            }
            // The traces map itself may be absent, so it is null-checked before the per-race
            // lookup, and a missing trace is passed on as null.
            StageResolver.PipelineTrace pipelineTrace = graph.traces() != null
                    ? graph.traces().get(raceId) : null;
            var trace = RankingTraceBuilder.build(entry, pipelineTrace);

            send(src, "=== RankingTrace for " + trace.registryId() + " ===");
            send(src, "Display: " + trace.displayName() + " | Namespace: " + trace.namespace() + " | Family: " + trace.family());
            send(src, "Family root: " + entry.lineage().primaryRoot() + " | family source: " + entry.family().sourceId() + " | affinities: " + entry.family().families());
            // Describes each incoming and outgoing edge using the role stored under
            // FamilyResolver.edgeKey(from, to). Direction matters: parent edges are keyed
            // parent-then-entry, child edges entry-then-child. Edges with no stored role are
            // reported as LINEAGE.
            List<String> edgeExplanations = new ArrayList<>();
            for (String parent : entry.parents()) {
                edgeExplanations.add(parent + " -> " + entry.id() + " = "
                        + graph.edgeRoles().getOrDefault(FamilyResolver.edgeKey(parent, entry.id()),
                        LineageEdgeRole.LINEAGE));
            }
            for (String child : entry.children()) {
                edgeExplanations.add(entry.id() + " -> " + child + " = "
                        + graph.edgeRoles().getOrDefault(FamilyResolver.edgeKey(entry.id(), child),
                        LineageEdgeRole.LINEAGE));
            }
            // The edge-role line is left out entirely for a race with no parents and no children.
            if (!edgeExplanations.isEmpty()) {
                send(src, "Edge roles: " + String.join(" | ", edgeExplanations));
            }
            send(src, "Graph: depth=" + trace.graphDepth() + " height=" + trace.graphHeight()
                    + " inCycle=" + trace.inCycle() + " isRoot=" + trace.isRoot()
                    + " isNativeBaseAnchor=" + trace.isNativeBaseAnchor()
                    + " anchorDistance=" + trace.anchorDistance());
            send(src, "Meaningful predecessors: " + trace.meaningfulPredecessors().size()
                    + " | Meaningful successors: " + trace.meaningfulSuccessors().size());
            if (!trace.meaningfulSuccessors().isEmpty()) {
                send(src, "  Successors: " + String.join(", ", trace.meaningfulSuccessors()));
            }

            // Power
            StringBuilder pb = new StringBuilder("Power: baseEp=" + trace.baseEp());
            // Only non-negative magicules, health, spiritual health and attack values are
            // appended; negative ones are left off the line. Body tier and reliability are always
            // printed.
            if (trace.magicules() >= 0) pb.append(" magicules=").append(trace.magicules());
            if (trace.health() >= 0) pb.append(" hp=").append(trace.health());
            if (trace.spiritualHealth() >= 0) pb.append(" spiritualHp=").append(trace.spiritualHealth());
            if (trace.attack() >= 0) pb.append(" attack=").append(trace.attack());
            pb.append(" bodyTier=").append(trace.bodyTier());
            pb.append(" reliability=").append(String.format(Locale.ROOT, "%.2f", trace.statReliability()));
            send(src, pb.toString());

            // Requirements
            send(src, "Requirements: originalEp=" + trace.originalRequirementEp()
                    + " reqTier=" + trace.requirementTier()
                    + " effectiveReqTier=" + String.format(Locale.ROOT, "%.2f", trace.effectiveRequirementTier())
                    + " awakenedState=" + trace.hasAwakenedStateRequirement());
            // Power data can be missing on an entry, so the credibility line is printed only when
            // it exists.
            if (entry.power() != null) {
                send(src, "Requirement credibility: " + String.format(Locale.ROOT, "%.2f", entry.power().requirementReliability())
                    + " | template=" + entry.power().hasStatTemplateEvidence()
                        + " | evidence=" + entry.power().requirementCredibilityEvidence());
            }

            // Grants
            send(src, "Grants: automatic=" + trace.automaticGrantCount()
                    + " learnable=" + trace.learnableAbilityCount()
                    + " bodyMods=" + trace.bodyModifierCount()
                    + " grantScore=" + String.format(Locale.ROOT, "%.2f", trace.grantScore()));

            // Semantic
            send(src, "Semantic: powerTier=" + trace.semanticPowerTier()
                    + " sacred=" + trace.hasSacredToken()
                    + " divine=" + trace.hasDivineToken()
                    + " apex=" + trace.hasApexToken());

            // PowerTierModel
            send(src, "PowerTierModel: score=" + String.format(Locale.ROOT, "%.2f", trace.calculatedScore())
                    + " floor=" + trace.powerFloor()
                    + " ceiling=" + trace.ceiling()
                    + " sacredProfile=" + trace.sacredProfile()
                    + " divineProfile=" + trace.divineProfile());

            // Pipeline
            send(src, "Pipeline: graphStage=" + trace.graphStage()
                    + " candidateTier=" + trace.candidateTier()
                + " preLineageTier=" + trace.preLineageTier()
                    + " lineageAdj=" + trace.lineageAdjustment()
                    + " propagatedOffsetAdj=" + trace.propagatedOffsetAdjustment()
                    + " monotonicityAdj=" + trace.monotonicityAdjustment()
                    + " structuralClampAdj=" + trace.structuralClampAdjustment()
                    + " finalTier=" + trace.finalStoredTier());
            // The detailed pipeline fields exist only when the scanner recorded a trace for this
            // race; otherwise a single placeholder line is sent.
            if (pipelineTrace != null) {
                send(src, "PipelineDetail: graphStageTier=" + pipelineTrace.graphStageTier()
                    + " powerFloor=" + pipelineTrace.powerFloor()
                    + " candidateBeforeCeiling=" + pipelineTrace.candidateBeforeCeiling()
                    + " nonDivineCeiling=" + pipelineTrace.nonDivineCeiling()
                    + " candidateAfterCeiling=" + pipelineTrace.candidateAfterCeiling());
                send(src, "Parents: raw=" + pipelineTrace.rawParents() + " meaningful=" + pipelineTrace.meaningfulParents()
                        + " playerVisible=" + pipelineTrace.playerVisibleParents());
                if (pipelineTrace.edges().isEmpty()) {
                    send(src, "Edges: []");
                } else {
                    for (var edge : pipelineTrace.edges()) {
                        send(src, " Edge: " + edge.sourceId() + " -> " + edge.targetId()
                                + " [provenance=" + edge.provenance() + "]");
                    }
                }
                // Cycle membership is derived from the component's size: a single-member component
                // reports false and two or more members report true. For example, members [a, b]
                // gives inCycle=true.
                send(src, "SCC: id=" + pipelineTrace.sccId() + " members=" + pipelineTrace.sccMembers()
                        + " inCycle=" + (pipelineTrace.sccMembers().size() > 1));
                if (pipelineTrace.propagationSources().isEmpty()) {
                    send(src, "PropagationSources: []");
                } else {
                    for (var propagation : pipelineTrace.propagationSources()) {
                        send(src, " PropagationSource: sourceParent=" + propagation.sourceParent()
                                + " parentStoredTier=" + propagation.parentStoredTier()
                                + " parentGraphTier=" + propagation.parentGraphTier()
                                + " inheritedOffset=+" + propagation.inheritedOffset()
                                + " provenance=" + propagation.edgeProvenance()
                                + " edgeType=" + propagation.edgeType());
                    }
                }
            } else {
                send(src, "PipelineDetail: <no PipelineTrace — scanner did not capture trace>");
            }

            // First wrong stage
            if (trace.firstWrongStage() != null) {
                send(src, "FIRST WRONG STAGE: " + trace.firstWrongStage());
                send(src, "REASON: " + trace.firstWrongReason());
            } else {
                send(src, "No wrong stage detected — pipeline is consistent.");
            }
            // The final stored tier becomes the command's result value, so a successful trace of a
            // tier-4 race returns 4.
            return trace.finalStoredTier();
        } catch (Exception exception) {
            send(src, "Trace failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Forces a fresh scan for the player, then reports the race total, the count per stage, and
     * how many races got a family. The classified figure is the total minus the UNKNOWN count: 120
     * races with 8 UNKNOWN shows 112 classified. It returns the number of entries.
     */
    private static int scan(CommandSourceStack src) {
        try {
            RaceScanResult result = CrossEvolutionServices.scan(src.getPlayerOrException());
            StringBuilder sb = new StringBuilder("Stage Resolver 2.0: ").append(result.entries().size()).append(" races");
            result.stageCounts().forEach((stage, count) -> sb.append(" | ").append(stage.display()).append('=').append(count));
            send(src, sb.toString());
            // Defaults to 0 when the counts map has no UNKNOWN key, so the subtraction always has
            // a value.
            long unknown = result.familyCounts().getOrDefault(RaceFamily.UNKNOWN, 0L);
            send(src, "Family Resolver: " + (result.entries().size() - unknown) + " classified | UNKNOWN=" + unknown);
            return result.entries().size();
        } catch (Exception exception) {
            send(src, "Scan failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Reloads the config before rescanning, so the new catalog is built from the reloaded values.
     * A failed rescan, such as one from a source that is not a player, is swallowed, and the
     * success message is sent anyway.
     */
    private static int reload(CommandSourceStack src) {
        CrossEvolutionConfig.reload();
        try { CrossEvolutionServices.scan(src.getPlayerOrException()); } catch (Exception ignored) {}
        send(src, "Cross Evolution config, resolvers and automatic recommendations reloaded.");
        return 1;
    }

    /**
     * Always scans anew rather than reusing the cached catalog, then writes it out with
     * CatalogWriter and reports the returned path. It returns the number of entries written.
     */
    private static int dump(CommandSourceStack src) {
        try {
            RaceScanResult result = CrossEvolutionServices.scan(src.getPlayerOrException());
            Path path = CatalogWriter.write(result);
            send(src, "Catalog written to " + path);
            return result.entries().size();
        } catch (Exception exception) {
            send(src, "Catalog dump failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Looks up the caller's own race by passing its id string to stage. Without a race it returns
     * 0 and sends no message.
     */
    private static int currentStage(CommandSourceStack src) {
        try { var current = current(src.getPlayerOrException()); return current == null ? 0 : stage(src, current.getRaceId().toString()); }
        catch (Exception exception) { send(src, "Stage lookup failed: " + exception.getMessage()); return 0; }
    }

    /**
     * Prints the resolved stage, tier, confidence, graph position, divine score, lineage and
     * family for one race id. The id is used as an exact key, with no trimming or case folding.
     * The confidence score is scaled by 100 and rounded, so 0.873 shows as 87%. On success the
     * stage tier is returned.
     */
    private static int stage(CommandSourceStack src, String id) {
        try {
            RaceCatalogEntry entry = CrossEvolutionServices.get(src.getPlayerOrException()).entries().get(id);
            if (entry == null) { send(src, "Unknown race: " + id); return 0; }
            var resolved = entry.resolved();
            send(src, entry.id() + " -> " + resolved.stage().display() + " (tier " + resolved.stage().tier()
                    + ", " + resolved.confidence() + " " + String.format(Locale.ROOT, "%.0f%%", resolved.confidenceScore() * 100)
                    + ", leaf=" + resolved.leaf() + ", depth=" + resolved.depth()
                    + ", divineScore=" + resolved.divineScore()
                    + ", lineage=" + entry.lineage().primaryRoot()
                    + ", branch=" + entry.lineage().branchAnchor()
                    + ", family=" + entry.family().primary() + ")");
            return resolved.stage().tier();
        } catch (Exception exception) {
            send(src, "Stage lookup failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Same pattern as currentStage: it forwards the caller's race id to family and returns 0
     * silently when there is no race.
     */
    private static int currentFamily(CommandSourceStack src) {
        try { var current = current(src.getPlayerOrException()); return current == null ? 0 : family(src, current.getRaceId().toString()); }
        catch (Exception exception) { send(src, "Family lookup failed: " + exception.getMessage()); return 0; }
    }

    /**
     * Prints the primary family, all affinity families, confidence, direct flag, optional source
     * and evidence for one race id. Families are sorted in enum declaration order before their
     * names are joined. The source is shown only when sourceId is not blank.
     */
    private static int family(CommandSourceStack src, String id) {
        try {
            RaceCatalogEntry entry = CrossEvolutionServices.get(src.getPlayerOrException()).entries().get(id);
            if (entry == null) { send(src, "Unknown race: " + id); return 0; }
            var family = entry.family();
            send(src, entry.id() + " -> family=" + family.primary()
                    + " | all=" + family.families().stream().sorted().map(Enum::name).collect(Collectors.joining(","))
                    + " | confidence=" + family.confidence() + " " + String.format(Locale.ROOT, "%.0f%%", family.confidenceScore() * 100)
                    + " | direct=" + family.direct()
                    + (family.sourceId().isBlank() ? "" : " | source=" + family.sourceId())
                    + " | evidence=" + String.join(";", family.evidence()));
            // Adding 1 to the ordinal keeps even the first enum constant non-zero, so a result of
            // 0 only ever means failure.
            return family.primary().ordinal() + 1;
        } catch (Exception exception) {
            send(src, "Family lookup failed: " + exception.getMessage());
            return 0;
        }
    }


    /**
     * Reports the engine's decision for moving from the current race to a target: relation,
     * allowed flag, support against required support, commitment and evidence. The target must
     * parse and exist in the race registry before a decision is asked for.
     */
    private static int path(CommandSourceStack src, String rawId) {
        try {
            var player = src.getPlayerOrException();
            var current = current(player);
            if (current == null) return noRace(src);
            ResourceLocation target = ResourceLocation.tryParse(rawId);
            if (target == null || RaceAPI.getRaceRegistry().get(target) == null) {
                send(src, "Unknown race id: " + rawId);
                return 0;
            }
            PathDecision decision = CrossEvolutionEngine.pathDecision(current, player, target);
            send(src, current.getRaceId() + " -> " + target
                    + " | relation=" + decision.relation()
                    + " | allowed=" + decision.allowed()
                    + " | support=" + decision.supportScore()
                    + "/" + decision.requiredSupport()
                    + " | commitment=" + decision.commitment());
            send(src, "Evidence: " + String.join(";", decision.evidence()));
            // Adding 1 to the support score keeps an allowed path with zero support
            // distinguishable from a locked path, which returns 0.
            return decision.allowed() ? decision.supportScore() + 1 : 0;
        } catch (Exception exception) {
            send(src, "Path lookup failed: " + exception.getMessage());
            return 0;
        }
    }
    /**
     * Pages through the engine's recommendations for the current race, showing each id with its
     * display name, stage and relation. The page size is never below 1, the page count is the
     * rounded-up quotient but at least 1, and the requested page is clamped into that range. For
     * example, 23 options at size 10 gives 3 pages; asking for page 5 shows page 3, skips 20 and
     * lists 3 rows. With no options the header reads page 1/1 and no rows follow. It returns the
     * total option count, not the count on the page.
     */
    private static int list(CommandSourceStack src, int requestedPage) {
        try {
            var player = src.getPlayerOrException();
            var current = current(player);
            if (current == null) return noRace(src);
            List<ResourceLocation> options = CrossEvolutionEngine.recommendations(current, player);
            var graph = CrossEvolutionServices.get(player);
            int size = Math.max(1, CrossEvolutionConfig.pageSize());
            int pages = Math.max(1, (options.size() + size - 1) / size);
            int page = Math.max(1, Math.min(requestedPage, pages));
            send(src, "Automatic Cross Evolution recommendations — page " + page + "/" + pages + " (" + options.size() + " total)");
            // Casting to long before the multiply keeps the skip offset from overflowing int
            // arithmetic for very large page numbers.
            options.stream().skip((long) (page - 1) * size).limit(size).forEach(id -> {
                var entry = graph.entries().get(id.toString());
                String name = entry == null ? "?" : entry.displayName();
                String stageName = entry == null ? "?" : entry.resolved().stage().display();
                // Each listed row makes its own pathDecision call, so one page costs up to one
                // decision per row.
                String relation = CrossEvolutionEngine.pathDecision(current, player, id).relation().name().toLowerCase(Locale.ROOT);
                send(src, "- " + id + " — " + name + " — " + stageName + " [" + relation + "]");
            });
            return options.size();
        } catch (Exception exception) {
            send(src, "Could not list candidates: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Searches the engine's candidates, not the recommendations, for a case-insensitive substring
     * of the id or display name. At most 30 results are kept, and the reported match count comes
     * after that cap, so it never exceeds 30.
     */
    private static int find(CommandSourceStack src, String text) {
        try {
            var player = src.getPlayerOrException();
            var current = current(player);
            if (current == null) return noRace(src);
            String needle = text.toLowerCase(Locale.ROOT);
            var graph = CrossEvolutionServices.get(player);
            // Because && binds tighter than ||, the display name is only tested when a catalog
            // entry exists for the id, which keeps null entries from being dereferenced.
            List<ResourceLocation> matches = CrossEvolutionEngine.candidates(current, player).stream().filter(id -> {
                var entry = graph.entries().get(id.toString());
                return id.toString().toLowerCase(Locale.ROOT).contains(needle)
                        || entry != null && entry.displayName().toLowerCase(Locale.ROOT).contains(needle);
            }).limit(30).toList();
            send(src, "Matches for '" + text + "': " + matches.size());
            matches.forEach(id -> {
                var entry = graph.entries().get(id.toString());
                send(src, "- " + id + " — " + (entry == null ? "?" : entry.displayName()) + " — " + (entry == null ? "?" : entry.resolved().stage().display()));
            });
            return matches.size();
        } catch (Exception exception) {
            send(src, "Search failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Selects a cross target after a fixed chain of checks, each ending with a message and 0. The
     * caller must have a race, the id must parse and be registered, it must not already be a
     * natural next evolution, the path decision must allow it, and the engine's own final choose
     * call must accept it. On success it prints the updated status.
     */
    private static int choose(CommandSourceStack src, String rawId) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            ManasRaceInstance current = current(player);
            if (current == null) return noRace(src);
            ResourceLocation target = ResourceLocation.tryParse(rawId);
            if (target == null || RaceAPI.getRaceRegistry().get(target) == null) {
                send(src, "Unknown race id: " + rawId);
                return 0;
            }
            // Natural evolutions are turned away before any path evaluation, since they need no
            // cross target.
            if (CrossEvolutionEngine.nativeNextIds(current.getRaceId(), player).contains(target)) {
                send(src, "That is already a natural evolution; no Cross target is needed.");
                return 0;
            }
            PathDecision decision = CrossEvolutionEngine.pathDecision(current, player, target);
            if (!decision.allowed()) {
                send(src, "That path is locked: " + String.join(";", decision.evidence()));
                return 0;
            }
            // The engine can still refuse a target that pathDecision allowed, so its boolean
            // result is checked separately.
            if (!CrossEvolutionEngine.choose(current, player, target)) {
                send(src, "That path could not be selected after final validation.");
                return 0;
            }
            send(src, "Selected Cross Evolution target: " + target + ". Open the normal Tensura evolution screen to see the branch.");
            // The status output is only used for its messages; its return value is ignored and
            // choose still returns 1.
            status(src);
            return 1;
        } catch (Exception exception) {
            send(src, "Could not select target: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Shows the current race and, for the tracked target, its relation, EP and item progress. The
     * target is the one explicitly stored in CrossEvolutionData, falling back to the engine's
     * tracked target. With neither, it reports that nothing is tracked and still returns 1.
     */
    private static int status(CommandSourceStack src) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            ManasRaceInstance current = current(player);
            if (current == null) return noRace(src);
            var currentEntry = CrossEvolutionServices.get(player).entries().get(current.getRaceId().toString());
            send(src, "Current race: " + current.getRaceId() + " — " + (currentEntry == null ? "?" : currentEntry.resolved().stage().display()));
            ResourceLocation target = CrossEvolutionData.selected(current);
            if (target == null) target = CrossEvolutionEngine.trackedCrossTarget(current, player);
            if (target == null) {
                send(src, "No Cross target is currently tracked in the evolution screen.");
                return 1;
            }
            RequirementProfile profile = CrossEvolutionEngine.profileFor(current, player, target);
            PathDecision path = CrossEvolutionEngine.pathDecision(current, player, target);
            RequirementEvaluator.Snapshot snapshot = RequirementEvaluator.evaluate(current, player, profile);
            var targetEntry = CrossEvolutionServices.get(player).entries().get(target.toString());
            // A distance multiplier above 1.0 prints the relation name and multiplier, for example
            // "distant path x1.5"; at or below 1.0 the path is labelled aligned.
            send(src, "Target: " + target + " — " + (targetEntry == null ? "?" : targetEntry.resolved().stage().display())
                    + (profile.distanceMultiplier() > 1.0
                    ? " — " + path.relation().name().toLowerCase(Locale.ROOT) + " path x" + profile.distanceMultiplier()
                    : " — aligned path"));
            // The OK mark compares the unrounded EP, but the display truncates through the long
            // cast, so 1234.9 shows as 1234.
            send(src, mark(snapshot.ep() >= profile.ep()) + " EP: " + (long) snapshot.ep() + "/" + profile.ep());
            snapshot.items().forEach(item -> send(src, mark(item.have() >= item.requirement().count())
                    + " Item " + item.requirement().itemId() + ": " + item.have() + "/" + item.requirement().count()
                    + (item.requirement().consume() ? " (consumed)" : "")));
            // Snapshot progress is treated as a fraction and scaled by 100 before rounding, so
            // 0.456 prints as 46%.
            send(src, "Overall progress: " + Math.round(snapshot.progress() * 100.0F) + "%");
            ManasRace manasRace = RaceAPI.getRaceRegistry().get(target);
            if (manasRace != null) {
                // Engine progress is already on a percentage scale, so it is only rounded. The
                // line appears only when the target is registered.
                send(src, "Server gate progress: " + Math.round(CrossEvolutionEngine.evolutionProgress(current, player, manasRace)) + "%");
            }
            return 1;
        } catch (Exception exception) {
            send(src, "Status failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Delegates clearing entirely to the engine once a race is confirmed.
     */
    private static int clear(CommandSourceStack src) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            ManasRaceInstance current = current(player);
            if (current == null) return noRace(src);
            CrossEvolutionEngine.clear(current, player);
            send(src, "Cross Evolution target cleared.");
            return 1;
        } catch (Exception exception) {
            send(src, "Could not clear target: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Reports the player's base max EP. The command result is that value cut to an int, with
     * negatives raised to 0; by Java's cast rules, values beyond int range become
     * Integer.MAX_VALUE.
     */
    private static int showEp(CommandSourceStack src) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            double ep = EnergyHelper.getBaseMaxEP(player);
            send(src, String.format(Locale.ROOT, "Base max EP: %.0f", ep));
            return (int) Math.max(0.0, ep);
        } catch (Exception exception) {
            send(src, "EP lookup failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Overwrites base max EP outright. The argument is bounded below by 0 in the tree, and the
     * explicit check also turns away NaN and infinite values before anything is written.
     */
    private static int setEp(CommandSourceStack src, double amount) {
        try {
            if (!Double.isFinite(amount) || amount < 0) {
                send(src, "Amount must be a finite, non-negative number.");
                return 0;
            }
            ServerPlayer player = src.getPlayerOrException();
            EnergyHelper.setBaseMaxEP(player, amount);
            send(src, String.format(Locale.ROOT, "Base max EP set to %.0f.", amount));
            return 1;
        } catch (Exception exception) {
            send(src, "Could not set EP: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Adds a signed delta to base max EP and clamps the result at 0, so 500 plus -800 stores 0.
     * The %+.0f format always shows the sign, so a delta of 800 prints as +800.
     */
    private static int addEp(CommandSourceStack src, double delta) {
        try {
            if (!Double.isFinite(delta)) {
                send(src, "Amount must be a finite number.");
                return 0;
            }
            ServerPlayer player = src.getPlayerOrException();
            double now = EnergyHelper.getBaseMaxEP(player);
            double after = Math.max(0.0, now + delta);
            EnergyHelper.setBaseMaxEP(player, after);
            send(src, String.format(Locale.ROOT, "Base max EP %+.0f -> %.0f.", delta, after));
            return 1;
        } catch (Exception exception) {
            send(src, "Could not add EP: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Toggles the true Demon Lord or true Hero flag on the player's existence storage and marks it
     * dirty so the change is saved. Any type other than "demon" goes to the hero setter; the tree
     * only ever passes "demon" or "hero". The result follows the new state, so switching a flag
     * off returns 0 even when it succeeds.
     */
    private static int awaken(CommandSourceStack src, String type, boolean value) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            IExistence existence = TensuraStorages.getExistenceFrom(player);
            if ("demon".equals(type)) existence.setTrueDemonLord(value);
            else existence.setTrueHero(value);
            existence.markDirty();
            send(src, "True " + ("demon".equals(type) ? "Demon Lord" : "Hero") + " = " + (value ? "ON" : "OFF"));
            return value ? 1 : 0;
        } catch (Exception exception) {
            send(src, "Awaken toggle failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Stores the test-mode flag on the current race instance, then marks the player's race storage
     * dirty so the change is persisted.
     */
    private static int testMode(CommandSourceStack src, boolean enabled) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            ManasRaceInstance current = current(player);
            if (current == null) return noRace(src);
            CrossEvolutionData.setTestMode(current, enabled);
            RaceAPI.getRaceFrom(player).markDirty();
            send(src, enabled
                    ? "Evolution test mode ON: paths and requirements are unlocked. Use /crossevo test off to restore normal validation."
                    : "Evolution test mode OFF: normal paths and requirements restored.");
            return 1;
        } catch (Exception exception) {
            send(src, "Could not change evolution test mode: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Returns 1 when test mode is on and 0 when it is off, so the result count mirrors the flag.
     */
    private static int testStatus(CommandSourceStack src) {
        try {
            ManasRaceInstance current = current(src.getPlayerOrException());
            if (current == null) return noRace(src);
            boolean enabled = CrossEvolutionData.testMode(current);
            send(src, "Evolution test mode: " + (enabled ? "ON" : "OFF"));
            return enabled ? 1 : 0;
        } catch (Exception exception) {
            send(src, "Could not read evolution test mode: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Shows the race's native lineage and the stored lineage and family affinities, together with
     * native bonuses. The stored maps are copied into fresh HashMaps, so the bonuses below change
     * only these local copies. Each native root id that parses adds 2, and each family other than
     * UNKNOWN adds 2. For example, a stored root affinity of 3 shows as 5, and a root with no
     * stored value shows as 2.
     */
    private static int lineage(CommandSourceStack src) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            ManasRaceInstance current = current(player);
            if (current == null) return noRace(src);
            Map<ResourceLocation, Integer> affinities = new HashMap<>(CrossEvolutionData.affinities(current));
            Map<RaceFamily, Integer> familyAffinities = new HashMap<>(CrossEvolutionData.familyAffinities(current));
            RaceCatalogEntry entry = CrossEvolutionServices.get(player).entries().get(current.getRaceId().toString());
            if (entry != null) {
                entry.lineage().roots().stream()
                        .map(ResourceLocation::tryParse)
                        .filter(Objects::nonNull)
                        .forEach(root -> affinities.merge(root, 2, Integer::sum));
            }
            if (entry != null) {
                entry.family().families().stream()
                        .filter(family -> family != RaceFamily.UNKNOWN)
                        .forEach(family -> familyAffinities.merge(family, 2, Integer::sum));
            }
            if (entry != null) {
                send(src, "Native lineage: " + entry.lineage().primaryRoot()
                    + " | branch=" + entry.lineage().branchAnchor()
                    + " | confidence=" + entry.lineage().confidence()
                    + " " + String.format(Locale.ROOT, "%.0f%%", entry.lineage().confidenceScore() * 100)
                    + " | roots=" + entry.lineage().roots().size());
            }
            send(src, "Lineage affinities (higher = more committed):");
            // Sorted by value, highest first, and cut to 12 lines. Ties keep HashMap iteration
            // order, which is not fixed.
            affinities.entrySet().stream().sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(12).forEach(e -> send(src, "- " + e.getKey() + " = " + e.getValue()));
            send(src, "Family affinities (higher = more committed):");
            familyAffinities.entrySet().stream().sorted((a, b) -> Integer.compare(b.getValue(), a.getValue()))
                .limit(12).forEach(e -> send(src, "- " + e.getKey() + " = " + e.getValue()));

            // Evolution counts and the resulting cost escalation multiplier
            send(src, "Cross evolutions completed: " + CrossEvolutionData.crossCount(current));
            // The escalation line below uses this total evolution count, not the cross-evolution
            // count, as the multiplier's input.
            send(src, "Total evolutions performed: " + CrossEvolutionData.evolutionCount(current));
            send(src, String.format(Locale.ROOT, "Cost escalation tax: x%.2f", CrossEvolutionConfig
                    .escalationMultiplier(CrossEvolutionData.evolutionCount(current))));
            return 1;
        } catch (Exception exception) {
            send(src, "Lineage status failed: " + exception.getMessage());
            return 0;
        }
    }

    /**
     * Offers every engine candidate id as a tab-completion suggestion for choose. Errors are
     * swallowed, so a non-player source or a missing race simply gets an empty suggestion list
     * rather than a failed completion.
     */
    private static CompletableFuture<Suggestions> suggestCandidates(CommandSourceStack src, SuggestionsBuilder builder) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            ManasRaceInstance current = current(player);
            if (current != null) CrossEvolutionEngine.candidates(current, player).forEach(id -> builder.suggest(id.toString()));
        } catch (Exception ignored) {}
        return builder.buildFuture();
    }

    /**
     * Turns an empty race Optional into null, which every caller checks before use.
     */
    private static ManasRaceInstance current(ServerPlayer player) {
        return RaceAPI.getRaceFrom(player).getRace().orElse(null);
    }

    /**
     * Sends the shared no-race message and returns 0, so handlers can exit with return
     * noRace(src).
     */
    private static int noRace(CommandSourceStack src) { send(src, "You do not currently have a ManasCore race."); return 0; }
    /**
     * Gives the checkbox-style prefix used on status requirement lines.
     */
    private static String mark(boolean done) { return done ? "[OK]" : "[ ]"; }
    /**
     * Passing false to sendSuccess keeps the feedback with the command source instead of echoing
     * it to other operators, and the message component is built lazily through the supplier.
     */
    private static void send(CommandSourceStack src, String message) { src.sendSuccess(() -> Component.literal(message), false); }
}
