/*
 * Assembles a RankingTrace that explains how one catalog race got its stored stage. It copies
 * graph links, stats, requirement and grant data from the entry, reruns the PowerTierModel
 * assessment and collects pipeline adjustments. When a StageResolver pipeline trace is supplied,
 * links and adjustments come from its edges and recorded values. Without one, links are split by
 * the structural-only config and adjustments are rebuilt from the entry's diagnostic tags. Two
 * helpers then name the first check the final stage fails and, for some of those checks, a
 * readable reason.
 */
package dev.jaldevik.crossevolution.stage;

import dev.jaldevik.crossevolution.config.CrossEvolutionConfig;
import dev.jaldevik.crossevolution.scan.RaceCatalogEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class RankingTraceBuilder {
    private RankingTraceBuilder() {}

    /**
     * Returns null for a null entry; otherwise entry.resolved() must be non-null, since its stage,
     * depth, height and diagnostics are read without checks.
     */
    public static RankingTrace build(RaceCatalogEntry entry, StageResolver.PipelineTrace pipelineTrace) {
        if (entry == null) {
            return null;
        }
        
        String registryId = entry.id();
        String displayName = entry.displayName();
        String namespace = entry.namespace();
        String family = (entry.family() != null && entry.family().primary() != null) ? entry.family().primary().name() : "UNKNOWN";
        
        List<String> normalParents = new ArrayList<>(entry.parents());
        List<String> normalSuccessors = new ArrayList<>(entry.children());
        List<String> specialPredecessors = new ArrayList<>();
        List<String> specialSuccessors = new ArrayList<>();
        List<String> structuralOnlyNodesInvolved = new ArrayList<>();
        List<String> meaningfulPredecessors = new ArrayList<>();
        List<String> meaningfulSuccessors = new ArrayList<>();
        
        if (pipelineTrace != null) {
            // Predecessors come straight from the pipeline, while successors are still filtered
            // from the entry's own children.
            meaningfulPredecessors = new ArrayList<>(pipelineTrace.meaningfulParents());
            
            // Meaningful successors = successors not marked structural-only
            for (String child : entry.children()) {
                if (!CrossEvolutionConfig.isStructuralOnly(child)) {
                    meaningfulSuccessors.add(child);
                }
            }
            
            // Scan edges for special provenances and involved structural nodes
            for (EdgeDescriptor edge : pipelineTrace.edges()) {
                // Find structural only nodes involved
                if (CrossEvolutionConfig.isStructuralOnly(edge.sourceId()) || CrossEvolutionConfig.isStructuralOnly(edge.targetId())) {
                    // Both endpoints of a touching edge are recorded, including the endpoint that
                    // is not structural-only; contains() keeps each id once, in first-seen order.
                    if (!structuralOnlyNodesInvolved.contains(edge.sourceId())) {
                        structuralOnlyNodesInvolved.add(edge.sourceId());
                    }
                    if (!structuralOnlyNodesInvolved.contains(edge.targetId())) {
                        structuralOnlyNodesInvolved.add(edge.targetId());
                    }
                }
                
                // Find special successors and predecessors
                if (edge.provenance().equals("awakening-evolution") ||
                    edge.provenance().equals("harvest-festival-evolution") ||
                    edge.provenance().equals("default-evolution")) {
                    
                    if (edge.sourceId().equals(registryId)) {
                        specialSuccessors.add(edge.targetId());
                    } else if (edge.targetId().equals(registryId)) {
                        specialPredecessors.add(edge.sourceId());
                    }
                }
            }
        } else {
            // Compute manually from RaceCatalogEntry
            for (String parent : entry.parents()) {
                if (CrossEvolutionConfig.isStructuralOnly(parent)) {
                    structuralOnlyNodesInvolved.add(parent);
                } else {
                    meaningfulPredecessors.add(parent);
                }
            }
            for (String child : entry.children()) {
                if (CrossEvolutionConfig.isStructuralOnly(child)) {
                    structuralOnlyNodesInvolved.add(child);
                } else {
                    meaningfulSuccessors.add(child);
                }
            }
        }
        
        // Root status uses the raw parent list, so a race whose only parents are structural-only
        // is not a root.
        boolean isRoot = entry.parents().isEmpty();
        boolean isNativeBaseAnchor = isNativeBaseAnchor(registryId);
        // 0 for a native anchor, otherwise null, meaning the distance is not known.
        Integer anchorDistance = computeAnchorDistance(entry);
        
        int graphDepth = entry.resolved().depth();
        int graphHeight = entry.resolved().height();
        boolean inCycle = entry.resolved().diagnostics().contains("cycle-condensed");
        
        // -1.0 marks a stat as unknown when the entry has no power data.
        double baseEp = (entry.power() != null) ? entry.power().baseEp() : -1.0;
        double magicules = (entry.power() != null) ? entry.power().magicules() : -1.0;
        double health = (entry.power() != null) ? entry.power().health() : -1.0;
        double spiritualHealth = (entry.power() != null) ? entry.power().spiritualHealth() : -1.0;
        double attack = (entry.power() != null) ? entry.power().attack() : -1.0;
        // Not tracked here; reported as unknown
        double attackSpeed = -1.0;
        double movement = -1.0;
        double size = -1.0;
        // Reliability weights default to 1.0, not -1.0, when power data is missing.
        double statReliability = (entry.power() != null) ? entry.power().statReliability() : 1.0;
        
        int bodyTier = PowerTierModel.bodyTier(entry.power());
        
        double originalRequirementEp = (entry.power() != null) ? entry.power().originalRequirementEp() : -1.0;
        int requirementTier = PowerTierModel.requirementEpTier(originalRequirementEp);
        double requirementReliability = (entry.power() != null) ? entry.power().requirementReliability() : 1.0;
        // Scales the requirement tier by how credible the requirement is, e.g. tier 4 with
        // reliability 0.5 gives 2.0.
        double effectiveRequirementTier = requirementTier * requirementReliability;
        boolean hasAwakenedStateRequirement = (entry.power() != null) && entry.power().hasAwakenedStateRequirement();
        List<String> preservedNativeRequirementTypes = new ArrayList<>();
        if (entry.power() != null && entry.power().evidence() != null) {
            for (String ev : entry.power().evidence()) {
                // The prefix also matches requirement-credible= and requirement-unconfirmed= tags,
                // so those are listed here too.
                if (ev.startsWith("requirement-")) {
                    preservedNativeRequirementTypes.add(ev);
                }
            }
        }
        
        int automaticGrantCount = 0;
        int learnableAbilityCount = 0;
        int evolutionRewardCount = 0;
        int bodyModifierCount = 0;
        double grantScore = 0.0;
        if (entry.power() != null && entry.power().grants() != null) {
            automaticGrantCount = entry.power().grants().automaticGrants().size();
            learnableAbilityCount = entry.power().grants().learnableAbilities().size();
            bodyModifierCount = entry.power().grants().bodyModifiers().size();
            grantScore = PowerTierModel.grantScore(entry.power().grants());
        }
        
        int semanticPowerTier = (entry.power() != null) ? entry.power().semanticPowerTier() : 0;
        boolean hasSacredToken = (entry.power() != null) && entry.power().hasSacredToken();
        boolean hasDivineToken = (entry.power() != null) && entry.power().hasDivineToken();
        boolean hasApexToken = (entry.power() != null) && entry.power().hasApexToken();
        List<String> matchedSemanticPatterns = new ArrayList<>();
        if (entry.power() != null && entry.power().apexEvidence() != null) {
            matchedSemanticPatterns.addAll(entry.power().apexEvidence());
        }
        
        double verticalEvidence = (entry.power() != null) ? entry.power().verticalEvidence() : 0.0;
        List<String> edgeClassifications = new ArrayList<>();
        // Lineage position is the number of lineage roots, or 0 when no lineage is recorded.
        int lineagePosition = (entry.lineage() != null) ? entry.lineage().roots().size() : 0;
        
        // Independent audit assessment
        PowerTierModel.Assessment assessment = PowerTierModel.assess(
            entry.power(),
            entry.resolved().stage().tier(),
            entry.resolved().leaf()
        );
        
        double rawIndependentTier = assessment.score();
        double calculatedScore = assessment.score();
        int powerFloor = assessment.powerFloor();
        int ceiling = assessment.nonDivineCeiling();
        // The sacred profile is read from an assessment diagnostic tag, while the divine profile
        // has its own flag.
        boolean sacredProfile = assessment.diagnostics().contains("sacred-power-profile");
        boolean divineProfile = assessment.divineProfile();
        
        // Pipeline statistics
        int sccNormalizationAdjustment = 0;
        int graphStage, candidateTier, preLineageTier, lineageAdjustment, propagatedOffsetAdjustment, monotonicityAdjustment, structuralClampAdjustment, finalStoredTier, uiDisplayedTier;
        
        if (pipelineTrace != null) {
            graphStage = pipelineTrace.graphStage();
            candidateTier = pipelineTrace.candidateTier();
            preLineageTier = pipelineTrace.preLineageTier();
            lineageAdjustment = pipelineTrace.lineageAdjustment();
            propagatedOffsetAdjustment = pipelineTrace.propagatedOffsetAdjustment();
            monotonicityAdjustment = pipelineTrace.monotonicityAdjustment();
            structuralClampAdjustment = pipelineTrace.structuralClampAdjustment();
            finalStoredTier = pipelineTrace.finalStoredTier();
            // The displayed tier is taken to be the stored tier in both branches.
            uiDisplayedTier = pipelineTrace.finalStoredTier();
        } else {
            finalStoredTier = entry.resolved().stage().tier();
            uiDisplayedTier = entry.resolved().stage().tier();
            
            // Parse from diagnostics
            propagatedOffsetAdjustment = 0;
            monotonicityAdjustment = 0;
            
            for (String diag : entry.resolved().diagnostics()) {
                // Each matching tag overwrites the earlier one, so the last tag wins. The offset
                // tag is recognized only with an explicit plus sign, and a non-numeric suffix
                // makes Integer.parseInt throw NumberFormatException.
                if (diag.startsWith("native-power-offset=+")) {
                    propagatedOffsetAdjustment = Integer.parseInt(diag.substring("native-power-offset=+".length()));
                } else if (diag.startsWith("native-monotonic-floor=")) {
                    int floor = Integer.parseInt(diag.substring("native-monotonic-floor=".length()));
                    // finalStoredTier is set before this loop because the monotonicity adjustment
                    // is measured from it, e.g. a floor of 5 over a stored tier of 4 gives 1.
                    monotonicityAdjustment = floor - finalStoredTier;
                }
            }
            
            // structuralClampAdjustment = SACRED.tier() - DIVINE.tier() if divine and meaningful successor
            structuralClampAdjustment = 0;
            if (entry.resolved().stage() == EvolutionStage.DIVINE && !meaningfulSuccessors.isEmpty()) {
                structuralClampAdjustment = EvolutionStage.SACRED.tier() - EvolutionStage.DIVINE.tier();
            }
            
            // Subtracts the recorded adjustments to recover the stage before them: stored tier 4
            // with native-power-offset=+2 and no floor tag on a non-DIVINE race gives 4 - 2 - 0 -
            // 0 = 2. The candidate and pre-lineage tiers are set equal to it because the tags
            // carry no lineage step.
            graphStage = finalStoredTier - propagatedOffsetAdjustment - monotonicityAdjustment - structuralClampAdjustment;
            candidateTier = graphStage;
            preLineageTier = graphStage;
            lineageAdjustment = 0;
        }
        
        // Copied so the trace does not share the entry's diagnostics list.
        List<String> diagnostics = new ArrayList<>(entry.resolved().diagnostics());
        
        String firstWrongStage = identifyFirstWrongStage(entry, assessment, meaningfulSuccessors);
        String firstWrongReason = identifyFirstWrongReason(entry, assessment, meaningfulSuccessors);
        
        return new RankingTrace(
            registryId,
            displayName,
            namespace,
            family,
            normalParents,
            normalSuccessors,
            specialPredecessors,
            specialSuccessors,
            structuralOnlyNodesInvolved,
            meaningfulPredecessors,
            meaningfulSuccessors,
            isRoot,
            isNativeBaseAnchor,
            anchorDistance,
            graphDepth,
            graphHeight,
            inCycle,
            baseEp,
            magicules,
            health,
            spiritualHealth,
            attack,
            attackSpeed,
            movement,
            size,
            statReliability,
            bodyTier,
            originalRequirementEp,
            requirementTier,
            requirementReliability,
            effectiveRequirementTier,
            hasAwakenedStateRequirement,
            preservedNativeRequirementTypes,
            automaticGrantCount,
            learnableAbilityCount,
            evolutionRewardCount,
            bodyModifierCount,
            grantScore,
            semanticPowerTier,
            hasSacredToken,
            hasDivineToken,
            hasApexToken,
            matchedSemanticPatterns,
            verticalEvidence,
            edgeClassifications,
            lineagePosition,
            rawIndependentTier,
            calculatedScore,
            powerFloor,
            ceiling,
            sacredProfile,
            divineProfile,
            graphStage,
            candidateTier,
            preLineageTier,
            lineageAdjustment,
            propagatedOffsetAdjustment,
            monotonicityAdjustment,
            structuralClampAdjustment,
            sccNormalizationAdjustment,
            finalStoredTier,
            uiDisplayedTier,
            diagnostics,
            firstWrongStage,
            firstWrongReason
        );
    }

    public static RankingTrace build(RaceCatalogEntry entry) {
        return build(entry, null);
    }

    private static boolean isNativeBaseAnchor(String registryId) {
        // Drops any namespace before the first colon and lowercases the rest, so "mod:Human"
        // matches the anchor "human"; a null id is never an anchor.
        if (registryId == null) return false;
        String path = registryId;
        int colonIdx = path.indexOf(':');
        if (colonIdx >= 0) path = path.substring(colonIdx + 1);
        path = path.toLowerCase(Locale.ROOT);
        Set<String> anchors = Set.of(
            "human", "dwarf", "elf", "goblin", "orc", "slime", "lizardman", "skeleton",
            "zombie", "beastman", "fishman", "harpy", "fairy", "giant", "kobold",
            "halfling", "merfolk", "golem"
        );
        return anchors.contains(path);
    }

    private static Integer computeAnchorDistance(RaceCatalogEntry entry) {
        if (isNativeBaseAnchor(entry.id())) return 0;
        return null;
    }

    private static String identifyFirstWrongStage(RaceCatalogEntry entry, PowerTierModel.Assessment assessment, List<String> meaningfulSuccessors) {
        // Checks run in a fixed order and the first match is returned, so a DIVINE race with a
        // meaningful successor reports structuralClamp even if later checks would also match; null
        // means no check matched.
        EvolutionStage finalStage = entry.resolved().stage();
        if (finalStage == EvolutionStage.DIVINE && !meaningfulSuccessors.isEmpty()) {
            return "structuralClamp";
        }
        if (assessment.divineProfile() && finalStage == EvolutionStage.DIVINE) {
            // A divine profile is flagged only when the assessment's base status tier is below 4.
            if (assessment.baseStatusTier() < 4) {
                return "divineProfile";
            }
        }
        // Flags a sacred power profile on a race stored at SACRED tier or above.
        if (assessment.diagnostics().contains("sacred-power-profile") && finalStage.tier() >= EvolutionStage.SACRED.tier()) {
            return "sacredProfile";
        }
        // Flags a stored tier below the assessed power floor.
        if (finalStage.tier() < assessment.powerFloor()) {
            return "powerFloor";
        }
        return null;
    }

    private static String identifyFirstWrongReason(RaceCatalogEntry entry, PowerTierModel.Assessment assessment, List<String> meaningfulSuccessors) {
        // Mirrors only the first two checks of identifyFirstWrongStage, so for sacredProfile or
        // powerFloor this returns null.
        EvolutionStage finalStage = entry.resolved().stage();
        if (finalStage == EvolutionStage.DIVINE && !meaningfulSuccessors.isEmpty()) {
            return "Meaningful successor exists but final tier is DIVINE (structural clamp should prevent this)";
        }
        if (assessment.divineProfile() && finalStage == EvolutionStage.DIVINE) {
            // The message includes the actual base status tier, e.g. a tier of 2 yields "... is
            // low (2)".
            if (assessment.baseStatusTier() < 4) {
                return "Divine profile triggered but base status tier is low (" + assessment.baseStatusTier() + ")";
            }
        }
        return null;
    }
}
