/*
 * Holds the power evidence gathered for one race as an immutable value: raw stats, percentiles,
 * token flags, evidence tags, a grant profile and two reliability weights. Each with-method builds
 * a new instance that changes one group of fields and keeps the rest. Along the way it clamps
 * reliability-style inputs to 0..1 and appends non-blank reasons to the evidence tags. magnitude()
 * folds the known stats into one log-scaled score, and the two tag queries read the evidence list
 * by prefix.
 */
package dev.jaldevik.crossevolution.stage;

import java.util.ArrayList;
import java.util.List;

/**
 * Stat fields use -1.0 for an unknown value, as unknown() sets them and magnitude() skips
 * negatives; evidence and apexEvidence are stored as unmodifiable copies.
 */
public record RacePowerEvidence(double baseEp, double magicules, double health, double spiritualHealth, double attack, double originalRequirementEp, int intrinsicSkillCount, int semanticPowerTier, double globalPercentile, double addonPercentile, double statReliability, boolean hasApexToken, boolean hasSacredToken, boolean hasDivineToken, boolean hasAwakenedStateRequirement, List<String> apexEvidence, List<String> evidence, double verticalEvidence, RaceGrantProfile grants, double requirementReliability) {
    public RacePowerEvidence {
        // List.copyOf gives unmodifiable lists and throws on a null list or a null element, so
        // callers must pass empty lists rather than null.
        evidence = List.copyOf(evidence);
        apexEvidence = List.copyOf(apexEvidence);
        grants = grants != null ? grants : RaceGrantProfile.unknown();
        // Only requirementReliability and grants are normalized here; statReliability and
        // verticalEvidence are clamped only when set through their with-methods.
        requirementReliability = Math.max(0.0, Math.min(1.0, requirementReliability));
    }

    public RacePowerEvidence(double baseEp, double magicules, double health, double spiritualHealth, double attack, double originalRequirementEp, int intrinsicSkillCount, int semanticPowerTier, double globalPercentile, double addonPercentile, List<String> evidence) {
        // Defaults are full stat reliability, no tokens, no apex evidence, zero vertical evidence,
        // unknown grants and full requirement reliability.
        this(baseEp, magicules, health, spiritualHealth, attack, originalRequirementEp, intrinsicSkillCount, semanticPowerTier, globalPercentile, addonPercentile, 1.0, false, false, false, false, List.of(), evidence, 0.0, RaceGrantProfile.unknown(), 1.0);
    }

    public static RacePowerEvidence unknown() {
        // Every stat and both percentiles are -1.0, so magnitude() returns -1.0 for this value.
        return new RacePowerEvidence(-1.0, -1.0, -1.0, -1.0, -1.0, -1.0, 0, 0, -1.0, -1.0, 1.0, false, false, false, false, List.of(), List.of(), 0.0, RaceGrantProfile.unknown(), 1.0);
    }

    public RacePowerEvidence withPercentiles(double global, double addon) {
        return new RacePowerEvidence(this.baseEp, this.magicules, this.health, this.spiritualHealth, this.attack, this.originalRequirementEp, this.intrinsicSkillCount, this.semanticPowerTier, global, addon, this.statReliability, this.hasApexToken, this.hasSacredToken, this.hasDivineToken, this.hasAwakenedStateRequirement, this.apexEvidence, this.evidence, this.verticalEvidence, this.grants, this.requirementReliability);
    }

    public RacePowerEvidence withReliability(double reliability, String reason) {
        // Copies the tag list before appending so the current instance stays unchanged; a null or
        // blank reason adds nothing, and reliability is clamped, e.g. 1.4 becomes 1.0 and -0.2
        // becomes 0.0.
        List<String> newEv = new ArrayList<>(this.evidence);
        if (reason != null && !reason.isBlank()) newEv.add(reason);
        return new RacePowerEvidence(this.baseEp, this.magicules, this.health, this.spiritualHealth, this.attack, this.originalRequirementEp, this.intrinsicSkillCount, this.semanticPowerTier, this.globalPercentile, this.addonPercentile, Math.max(0.0, Math.min(1.0, reliability)), this.hasApexToken, this.hasSacredToken, this.hasDivineToken, this.hasAwakenedStateRequirement, this.apexEvidence, List.copyOf(newEv), this.verticalEvidence, this.grants, this.requirementReliability);
    }

    public RacePowerEvidence withApexDetails(boolean apex, boolean sacred, boolean divine, boolean awakenedReq, List<String> additionalApex) {
        // The four flags are replaced outright while apex evidence accumulates: after two calls
        // the flags are those of the second call and the evidence holds both; a null list adds
        // nothing.
        List<String> mergedApex = new ArrayList<>(this.apexEvidence);
        if (additionalApex != null) mergedApex.addAll(additionalApex);
        return new RacePowerEvidence(this.baseEp, this.magicules, this.health, this.spiritualHealth, this.attack, this.originalRequirementEp, this.intrinsicSkillCount, this.semanticPowerTier, this.globalPercentile, this.addonPercentile, this.statReliability, apex, sacred, divine, awakenedReq, List.copyOf(mergedApex), this.evidence, this.verticalEvidence, this.grants, this.requirementReliability);
    }

    public RacePowerEvidence withVerticalEvidence(double vertical) {
        return new RacePowerEvidence(this.baseEp, this.magicules, this.health, this.spiritualHealth, this.attack, this.originalRequirementEp, this.intrinsicSkillCount, this.semanticPowerTier, this.globalPercentile, this.addonPercentile, this.statReliability, this.hasApexToken, this.hasSacredToken, this.hasDivineToken, this.hasAwakenedStateRequirement, this.apexEvidence, this.evidence, Math.max(0.0, Math.min(1.0, vertical)), this.grants, this.requirementReliability);
    }

    public RacePowerEvidence withGrants(RaceGrantProfile newGrants) {
        return new RacePowerEvidence(
                this.baseEp, this.magicules, this.health, this.spiritualHealth, this.attack,
                this.originalRequirementEp, this.intrinsicSkillCount, this.semanticPowerTier,
                this.globalPercentile, this.addonPercentile, this.statReliability,
                this.hasApexToken, this.hasSacredToken, this.hasDivineToken, this.hasAwakenedStateRequirement,
                this.apexEvidence, this.evidence, this.verticalEvidence, newGrants != null ? newGrants : RaceGrantProfile.unknown(), this.requirementReliability);
    }

    public RacePowerEvidence withRequirementReliability(double reliability) {
        // Sets the clamped requirement reliability without adding an evidence tag.
        return withRequirementReliability(reliability, null);
    }

    public RacePowerEvidence withRequirementReliability(double reliability, String reason) {
        List<String> newEvidence = new ArrayList<>(this.evidence);
        if (reason != null && !reason.isBlank()) newEvidence.add(reason);
        return new RacePowerEvidence(
                this.baseEp, this.magicules, this.health, this.spiritualHealth, this.attack,
                this.originalRequirementEp, this.intrinsicSkillCount, this.semanticPowerTier,
                this.globalPercentile, this.addonPercentile, this.statReliability,
                this.hasApexToken, this.hasSacredToken, this.hasDivineToken, this.hasAwakenedStateRequirement,
                this.apexEvidence, List.copyOf(newEvidence), this.verticalEvidence, this.grants,
                Math.max(0.0, Math.min(1.0, reliability)));
    }

    public boolean hasStatTemplateEvidence() {
        // True when any tag marks the stats as templated or as taken from identical parent base
        // stats, matched by prefix only.
        return this.evidence.stream().anyMatch(value -> value.startsWith("templated-stats-") || value.startsWith("identical-parent-base-stats"));
    }

    public List<String> requirementCredibilityEvidence() {
        // Keeps only the credibility tags, in their original order; an empty list means none were
        // recorded.
        return this.evidence.stream().filter(value -> value.startsWith("requirement-credible=") || value.startsWith("requirement-unconfirmed=")).toList();
    }

    public double magnitude() {
        // Weighted mean of log10(1 + stat) over the known (non-negative) stats. The weights are
        // 0.65 for baseEp, 0.20 for spiritual health, 0.10 for health and 0.05 for attack, divided
        // by the total weight actually used; magicules is not included. With only baseEp = 999
        // known the result is 3 * 0.65 / 0.65 = 3.0, and adding health = 99 gives (1.95 + 0.2) /
        // 0.75 ≈ 2.87.
        double score = 0.0;
        double weight = 0.0;
        if (this.baseEp >= 0.0) {
            score += Math.log10(1.0 + this.baseEp) * 0.65;
            weight += 0.65;
        }
        if (this.spiritualHealth >= 0.0) {
            score += Math.log10(1.0 + this.spiritualHealth) * 0.20;
            weight += 0.20;
        }
        if (this.health >= 0.0) {
            score += Math.log10(1.0 + this.health) * 0.10;
            weight += 0.10;
        }
        if (this.attack >= 0.0) {
            score += Math.log10(1.0 + this.attack) * 0.05;
            weight += 0.05;
        }
        // -1.0 signals that no stat was known, which also avoids dividing by zero.
        return weight == 0.0 ? -1.0 : score / weight;
    }
}
