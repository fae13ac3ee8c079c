/*
 * Scores how powerful a race is on a 1–7 tier scale. Each raw number from the evidence is turned
 * into a tier by finding where it falls in a table of six ascending limits. Those tiers are
 * blended into a weighted score, which is then bounded by a floor and a ceiling. The floor and
 * ceiling are then adjusted by body-stat caps, grant counts and token or profile overrides. The
 * two EP limit tables are static state that every call reads and that `configure` replaces as a
 * whole array. Every other table is fixed.
 */
package dev.jaldevik.crossevolution.stage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure, thread-safe power-tier scoring model with
 * base-status, score, floor, and ceiling thresholds.
 */
public final class PowerTierModel {

    /**
     * Six ascending limits for base EP. A value below the first limit is tier 1, and a value at or
     * above the last is tier 7. The field is volatile and only ever replaced by a fresh clone, so
     * a reader sees either the whole old array or the whole new one.
     */
    private static volatile double[] baseEpLimits = {
            5.0e3, 3.0e4, 1.5e5, 7.5e5, 2.5e6, 7.0e6
    };
    /**
     * Limits for original-requirement EP, read by `requirementEpTier`. They follow the same
     * six-limit, strictly-ascending rule that `configure` enforces.
     */
    private static volatile double[] requirementEpLimits = {
            2.5e4, 1.0e5, 4.0e5, 1.0e6, 2.5e6, 5.0e6
    };

    /**
     * The magicule, health, spiritual-health and attack tables are final and cannot be changed by
     * `configure`.
     */
    private static final double[] MAGICULE_LIMITS = {
            7.5e3, 7.5e4, 3.5e5, 1.5e6, 5.0e6, 1.0e7
    };
    private static final double[] HEALTH_LIMITS = {
            30, 150, 500, 1500, 3000, 9000
    };
    private static final double[] SPIRITUAL_HEALTH_LIMITS = {
            80, 800, 2500, 7000, 20000, 35000
    };
    private static final double[] ATTACK_LIMITS = {
            2, 5, 12, 30, 75, 200
    };

    /**
     * Result of `assess`. `nonDivineCeiling` holds the final ceiling and `powerFloor` the final
     * floor. The later overrides in `assess` can push the floor above the ceiling. `diagnostics`
     * is an unmodifiable copy.
     */
    public record Assessment(
            int baseStatusTier,
            int requirementTier,
            int skillTier,
            double score,
            int powerFloor,
            int nonDivineCeiling,
            boolean divineProfile,
            List<String> diagnostics
    ) {
    }

    private PowerTierModel() {
        // Prevent instantiation
    }

    /**
     * Assess race power tier from available evidence.
     */
    public static Assessment assess(RacePowerEvidence power, int graphTier, boolean leaf) {
        // A null argument is replaced so that every later accessor call has an object to read.
        RacePowerEvidence evidence = power == null ? RacePowerEvidence.unknown() : power;
        int baseTier = bodyTier(evidence);
        // Takes the larger of the two percentiles. A negative percentile maps to tier 0 and
        // therefore has no effect.
        int percentileTier = percentileTier(Math.max(
                evidence.globalPercentile(),
                evidence.addonPercentile()));
        if (percentileTier > 0) {
            // A percentile can lift an existing body tier by at most one step. For example, body
            // tier 3 with percentile tier 6 gives max(3, min(6, 4)) = 4. With no body tier, the
            // percentile tier is used directly.
            baseTier = baseTier > 0
                    ? Math.max(baseTier, Math.min(6, Math.min(baseTier + 1, percentileTier)))
                    : Math.min(6, percentileTier);
        }
        int requirementTier = requirementEpTier(evidence.originalRequirementEp());
        if (evidence.hasAwakenedStateRequirement()) {
            // An awakened-state requirement sets a floor of 5 scaled by reliability. Reliability
            // 0.8 gives round(4.0) = 4, so the requirement tier becomes at least 4.
            int awakenedFloor = (int) Math.round(5.0 * evidence.requirementReliability());
            requirementTier = Math.max(requirementTier, awakenedFloor);
        }
        int skillTier = skillTier(evidence.intrinsicSkillCount(), evidence.semanticPowerTier());
        int grantCapabilityFloor = grantCapabilityFloor(evidence.grants());

        double reliability = evidence.statReliability();
        // Weights shift with stat reliability. At reliability 1 the base tier weighs 0.45, the
        // requirement 0.18 and the semantic tier 0.12. At reliability 0 the base weight drops to
        // 0, while the requirement rises to 0.38 and the semantic tier to 0.24.
        double wBase = 0.45 * reliability;
        double wReq = 0.18 + (1 - reliability) * 0.20;
        double wSkill = 0.22;
        double wSemantic = 0.12 + (1 - reliability) * 0.12;
        double wVertical = 0.10;
        double wGrants = 0.12;

        // Only components with a positive value add to both the sum and the total weight. Missing
        // evidence is therefore left out of the average rather than counted as zero.
        double weighted = 0;
        double totalWeight = 0;
        if (baseTier > 0) {
            weighted += baseTier * wBase;
            totalWeight += wBase;
        }
        if (requirementTier > 0) {
            weighted += requirementTier * wReq;
            totalWeight += wReq;
        }
        if (skillTier > 0) {
            weighted += skillTier * wSkill;
            totalWeight += wSkill;
        }
        if (evidence.semanticPowerTier() > 0) {
            weighted += evidence.semanticPowerTier() * wSemantic;
            totalWeight += wSemantic;
        }
        if (evidence.verticalEvidence() > 0.0D) {
            // Vertical evidence is multiplied by 7 to put it on the tier scale. For example, 0.5
            // contributes as tier 3.5.
            double verticalTier = evidence.verticalEvidence() * 7.0D;
            weighted += verticalTier * wVertical;
            totalWeight += wVertical;
        }
        // Grant-based scoring contributes when grants are available but doesn't dominate.
        if (evidence.grants() != null && !evidence.grants().isEmpty()) {
            double grantScore = computeGrantScore(evidence.grants());
            if (grantScore > 0.0D) {
                weighted += grantScore * wGrants;
                totalWeight += wGrants;
            }
        }
        // With no contributing component the score falls back to the graph tier. Example: base
        // tier 4 at reliability 1 plus skill tier 2 gives (4·0.45 + 2·0.22) / 0.67 ≈ 3.343.
        double score = totalWeight == 0 ? graphTier : weighted / totalWeight;
        int epFloor = baseEpTier(evidence.baseEp());
        // When stats are unreliable, the EP floor is raised to one below the requirement tier. For
        // example, EP tier 2 with requirement tier 5 becomes 4.
        if (reliability < 0.5D && epFloor < requirementTier) {
            epFloor = Math.max(epFloor, requirementTier - 1);
        }

        // Extra headroom above the base tier: 1 below skill tier 4, 2 at tiers 4–5, and 3 at tier
        // 6 or above.
        int skillAllowance = skillTier >= 6 ? 3 : skillTier >= 4 ? 2 : 1;
        double effectiveReqTier = requirementTier * evidence.requirementReliability();
        boolean reqRemovesCeiling = effectiveReqTier >= 5D;
        // The ceiling is lifted to 7 when stats are unreliable, when the requirement is credible
        // enough, or when any sacred, divine or apex token is present. Otherwise it is the base
        // tier plus the allowance; base 3 with skill tier 4 gives 5.
        int baseAllowance = reliability < 0.6D
                || reqRemovesCeiling
                || evidence.hasSacredToken()
                || evidence.hasDivineToken()
                || evidence.hasApexToken()
                ? 7
                : baseTier + skillAllowance;
        // With no base tier there is nothing to cap against, so the ceiling stays at 7.
        int ceiling = baseTier > 0 ? Math.min(7, baseAllowance) : 7;
        // The rounded score is clamped to the range 1 to ceiling. Score 3.343 becomes 3.
        int calculatedFloor = Math.max(1, Math.min(ceiling, (int) Math.round(score)));
        int floor = Math.max(epFloor, calculatedFloor);
        // A credible requirement forces the floor up to its rounded value, capped at 6.
        // Requirement tier 6 at reliability 0.9 gives 5.4, which rounds to 5.
        if (effectiveReqTier >= 5D && floor < (int) Math.round(effectiveReqTier)) {
            floor = Math.min(6, (int) Math.round(effectiveReqTier));
        }
        int healthTier = tierFromLimits(evidence.health(), HEALTH_LIMITS);
        int spiritualTier = tierFromLimits(evidence.spiritualHealth(), SPIRITUAL_HEALTH_LIMITS);
        if (healthTier > 0 || spiritualTier > 0) {
            // Only skill tiers 5 and above add to the body caps. Skill tier 6 adds 2.
            int skillBonus = skillTier >= 5 ? skillTier - 4 : 0;
            // Bonus for base EP from 2.5e6 up to but not including 7.0e6 when reliability is at
            // least 0.7. Under the default limits this is the EP range for tier 6.
            int epBonus = evidence.baseEp() >= 2.5e6
                    && evidence.baseEp() < 7.0e6
                    && reliability >= 0.7D ? 1 : 0;
            int hpCeiling = healthTier > 0
                    ? Math.min(7, healthTier + 1 + skillBonus + epBonus)
                    : 7;
            int spCeiling = spiritualTier > 0
                    ? Math.min(7, spiritualTier + 1 + skillBonus + epBonus)
                    : 7;
            // The tighter of the health and spiritual caps applies. Health of 1000 or more removes
            // the body cap entirely.
            int bodyCeiling = Math.min(hpCeiling, spCeiling);
            if (evidence.health() >= 1000) {
                bodyCeiling = 7;
            }
            // An effective requirement of 4 or more allows one step above its ceiling. For
            // example, 4.2 gives ceil(4.2) + 1 = 6.
            int reqAllowance = effectiveReqTier >= 4D
                    ? Math.min(7, (int) Math.ceil(effectiveReqTier) + 1)
                    : 0;
            // The body cap may be raised by the requirement allowance or by the grant-count floor,
            // whichever is highest.
            int effectiveBodyCeiling = Math.max(bodyCeiling,
                    Math.max(reqAllowance, grantCapabilityFloor));
            // This step can only lower the ceiling, never raise it.
            int softCappedCeiling = Math.min(ceiling, effectiveBodyCeiling);
            if (softCappedCeiling < ceiling) {
                ceiling = softCappedCeiling;
            }
            // The floor is pulled down so that it does not exceed the reduced ceiling.
            floor = Math.min(floor, ceiling);
            if (floor > effectiveBodyCeiling) {
                floor = effectiveBodyCeiling;
            }
        }
        // The grant floor raises the floor but is still capped by the ceiling.
        if (grantCapabilityFloor > floor) {
            floor = Math.min(ceiling, grantCapabilityFloor);
        }
        // From here on the overrides ignore the ceiling. Health of 5000 or more forces floor 7,
        // and health of 1000 or more forces at least 6. The second check never lowers a floor of 7
        // that the first has set.
        if (evidence.health() >= 5000) {
            floor = 7;
        }
        if (evidence.health() >= 1000 && floor < 6) {
            floor = 6;
        }
        // Checks whether the evidence tag collection contains this exact tag. If it does, the
        // floor is raised to at least 6.
        boolean divineKiRelease = evidence.evidence().contains("divine-ki-release");
        if (divineKiRelease && floor < 6) {
            floor = 6;
        }
        // A divine profile needs a leaf node and one of the listed combinations: very high base
        // EP, a near-certain top requirement, an apex or divine token backed by strong stats or
        // requirements, or semantic tier 7 with strong stats. When it holds, the floor becomes 7.
        boolean divineProfile = leaf
                && (evidence.baseEp() >= 7.0e6
                || (requirementTier >= 7 && effectiveReqTier >= 6.5D)
                || (evidence.hasApexToken()
                && (baseTier >= 5
                || effectiveReqTier >= 5D
                || evidence.baseEp() >= 2.5e6
                || (evidence.originalRequirementEp() >= 3.5e6
                && effectiveReqTier >= 4D)
                || evidence.hasAwakenedStateRequirement()))
                || (evidence.hasDivineToken()
                && (baseTier >= 5
                || effectiveReqTier >= 5D
                || (evidence.originalRequirementEp() >= 3.5e6
                && effectiveReqTier >= 4D)
                || evidence.hasAwakenedStateRequirement()))
                || (evidence.semanticPowerTier() >= 7
                && (baseTier >= 5 || effectiveReqTier >= 5D)));
        if (divineProfile) {
            floor = 7;
        }
        // A sacred profile applies only when the divine one does not. It raises the floor to 6 and
        // never lowers it.
        boolean sacredProfile = !divineProfile
                && (evidence.hasSacredToken() || evidence.semanticPowerTier() == 6)
                && (baseTier >= 4
                || effectiveReqTier >= 4D
                || graphTier >= 5
                || reliability < 0.7D);
        if (sacredProfile && floor < 6) {
            floor = 6;
        }

        // Each stat tier shown here is recomputed directly from the raw values, so it shows the
        // stat before any adjustment made above. A tier of 0 is printed as "unknown", and the
        // caller's own evidence tags are appended last.
        List<String> diagnostics = new ArrayList<>();
        diagnostics.add("graph-tier=" + graphTier);
        diagnostics.add("base-status-tier=" + printable(baseTier));
        diagnostics.add("base-ep-tier=" + printable(baseEpTier(evidence.baseEp())));
        diagnostics.add("magicules-tier=" + printable(tierFromLimits(evidence.magicules(), MAGICULE_LIMITS)));
        diagnostics.add("health-tier=" + printable(tierFromLimits(evidence.health(), HEALTH_LIMITS)));
        diagnostics.add("spiritual-health-tier="
                + printable(tierFromLimits(evidence.spiritualHealth(), SPIRITUAL_HEALTH_LIMITS)));
        diagnostics.add("attack-tier=" + printable(tierFromLimits(evidence.attack(), ATTACK_LIMITS)));
        diagnostics.add("original-requirements-tier=" + printable(requirementTier));
        diagnostics.add("intrinsic-skill-tier=" + printable(skillTier));
        if (grantCapabilityFloor > 0) {
            diagnostics.add("verified-grant-capability-floor=" + grantCapabilityFloor);
        }
        // `Locale.ROOT` keeps a dot as the decimal separator whatever the default locale is.
        diagnostics.add("stat-reliability=" + String.format(Locale.ROOT, "%.2f", reliability));
        diagnostics.add("power-score=" + String.format(Locale.ROOT, "%.3f", score));
        diagnostics.add("power-floor=" + floor);
        diagnostics.add("base-ep-floor=" + printable(epFloor));
        diagnostics.add("base-status-ceiling=" + ceiling);
        if (evidence.globalPercentile() >= 0.0D) {
            diagnostics.add("global-power-percentile="
                    + String.format(Locale.ROOT, "%.3f", evidence.globalPercentile()));
        }
        if (evidence.addonPercentile() >= 0.0D) {
            diagnostics.add("addon-power-percentile="
                    + String.format(Locale.ROOT, "%.3f", evidence.addonPercentile()));
        }
        if (divineProfile) {
            diagnostics.add("divine-power-profile");
        }
        if (sacredProfile) {
            diagnostics.add("sacred-power-profile");
        }
        if (divineKiRelease) {
            diagnostics.add("divine-ki-release-sacred-floor");
        }
        if (evidence.hasAwakenedStateRequirement()) {
            diagnostics.add("awakened-state-requirement");
        }
        diagnostics.addAll(evidence.evidence());

        return new Assessment(
                baseTier,
                requirementTier,
                skillTier,
                score,
                floor,
                ceiling,
                divineProfile,
                List.copyOf(diagnostics));
    }

    /**
     * Reads the volatile table once per call, so a concurrent `configure` cannot mix old and new
     * limits within a single lookup.
     */
    public static int baseEpTier(double ep) {
        return tierFromLimits(ep, baseEpLimits);
    }

    /**
     * Estimates how far a race can advance from its body stats alone. It returns 7 when there is
     * no evidence, or when every stat tier is 0.
     */
    public static int advancementCeiling(RacePowerEvidence power) {
        if (power == null) {
            return 7;
        }
        int ep = baseEpTier(power.baseEp());
        int hp = tierFromLimits(power.health(), HEALTH_LIMITS);
        int sp = tierFromLimits(power.spiritualHealth(), SPIRITUAL_HEALTH_LIMITS);
        // The semantic tier is passed as 0, so only the intrinsic skill count counts here.
        int skill = skillTier(power.intrinsicSkillCount(), 0);
        if (ep == 0 && hp == 0 && sp == 0 && skill == 0) {
            return 7;
        }
        // Health and spiritual tiers allow one step above themselves. For example, EP tier 3,
        // health tier 2 and skill tier 4 give max(3, 3, 0, 4) = 4.
        int ceiling = Math.max(Math.max(ep, hp > 0 ? hp + 1 : 0),
                Math.max(sp > 0 ? sp + 1 : 0, skill));
        // Requirement tier 5 at reliability 0.8 rounds to 4. That passes the threshold and can
        // raise the ceiling to 4.
        int credibleRequirement = (int) Math.round(
                requirementEpTier(power.originalRequirementEp())
                        * power.requirementReliability());
        if (credibleRequirement >= 4) {
            ceiling = Math.max(ceiling, credibleRequirement);
        }
        // The result is always clamped to the range 1–7.
        return Math.max(1, Math.min(7, ceiling));
    }

    public static int requirementEpTier(double ep) {
        return tierFromLimits(ep, requirementEpLimits);
    }

    /**
     * Blends the EP, magicule, health, spiritual and attack tiers into one body tier, ignoring any
     * stat whose tier is 0. It returns 0 when all five are 0.
     */
    public static int bodyTier(RacePowerEvidence power) {
        if (power == null) {
            return 0;
        }
        int ep = baseEpTier(power.baseEp());
        int magicules = tierFromLimits(power.magicules(), MAGICULE_LIMITS);
        int health = tierFromLimits(power.health(), HEALTH_LIMITS);
        int spiritual = tierFromLimits(power.spiritualHealth(), SPIRITUAL_HEALTH_LIMITS);
        int attack = tierFromLimits(power.attack(), ATTACK_LIMITS);

        int[] tiers = {ep, magicules, health, spiritual, attack};
        // The weights sum to 1.0, but `total` is summed only over the stats present, so the blend
        // remains a true average.
        double[] weights = {0.35, 0.15, 0.20, 0.25, 0.05};
        double weighted = 0.0;
        double total = 0.0;
        int strongest = 0;

        for (int index = 0; index < tiers.length; index++) {
            if (tiers[index] > 0) {
                weighted += tiers[index] * weights[index];
                total += weights[index];
                strongest = Math.max(strongest, tiers[index]);
            }
        }

        if (total == 0.0) {
            return 0;
        }

        // Subtracting 0.15 before rounding up means an average just above a whole number stays at
        // that number. An average of 3.1 gives ceil(2.95) = 3, while 3.2 gives ceil(3.05) = 4.
        int combined = Math.max(
                1,
                Math.min(7, (int) Math.ceil(weighted / total - 0.15)));
        // One outstanding stat lifts the result by at most one step. Strongest 6 with combined 3
        // gives 4.
        int outlierFloor = Math.min(strongest, combined + 1);
        // The result is never below the EP tier.
        return Math.max(ep, Math.max(combined, outlierFloor));
    }

    /**
     * Replaces each EP table only if it passes validation; an invalid table is ignored without
     * error. Cloning keeps later changes to the caller's array out of the model, and
     * `synchronized` serialises writers.
     */
    public static synchronized void configure(double[] baseLimits, double[] requirementLimits) {
        if (valid(baseLimits)) {
            baseEpLimits = baseLimits.clone();
        }
        if (valid(requirementLimits)) {
            requirementEpLimits = requirementLimits.clone();
        }
    }

    /**
     * Returns 1 plus the index of the first limit that the value is below, or 7 when it reaches
     * the last limit. Only negative values return 0, so 0 itself is tier 1. For example, health
     * 200 is not below 30 or 150 but is below 500, giving tier 3.
     */
    private static int tierFromLimits(double value, double[] limits) {
        if (value < 0.0) {
            return 0;
        }
        for (int index = 0; index < limits.length; index++) {
            if (value < limits[index]) {
                return index + 1;
            }
        }
        return limits.length + 1;
    }

    /**
     * A table is accepted only if it has exactly six finite limits, the first is above zero, and
     * each is strictly greater than the one before.
     */
    private static boolean valid(double[] limits) {
        if (limits == null || limits.length != 6) {
            return false;
        }
        double previous = 0.0;
        for (double limit : limits) {
            if (!Double.isFinite(limit) || limit <= previous) {
                return false;
            }
            previous = limit;
        }
        return true;
    }

    /**
     * For example, seven skills give count tier 4. A semantic tier of 6 can only lift a lower
     * count tier to 4.
     */
    private static int skillTier(int count, int semanticTier) {
        // Skill count maps to tiers 1-7; the semantic tier contributes at most tier 4.
        int countTier = count >= 14 ? 7 : count >= 11 ? 6 : count >= 8 ? 5
                : count >= 6 ? 4 : count >= 4 ? 3 : count >= 2 ? 2 : count > 0 ? 1 : 0;
        int cappedSemanticTier = Math.min(semanticTier, 4);
        return Math.max(countTier, cappedSemanticTier);
    }

    /**
     * Counts capability and resistance grants across both the automatic and the learnable lists.
     * It gives 0 when grants are missing, empty, or of unknown or unavailable completeness.
     */
    private static int grantCapabilityFloor(RaceGrantProfile grants) {
        if (grants == null || grants.isEmpty()
                || grants.completeness() == RaceGrantProfile.CompletenessState.UNKNOWN
                || grants.completeness() == RaceGrantProfile.CompletenessState.UNAVAILABLE) {
            return 0;
        }
        int capability = 0;
        int resistance = 0;
        for (GrantDescriptor grant : grants.automaticGrants()) {
            if (isCapabilityGrant(grant.category())) {
                capability++;
            }
            if (grant.category() == RaceGrantProfile.GrantCategory.RESISTANCE_SKILL) {
                resistance++;
            }
        }
        for (GrantDescriptor grant : grants.learnableAbilities()) {
            if (isCapabilityGrant(grant.category())) {
                capability++;
            }
            if (grant.category() == RaceGrantProfile.GrantCategory.RESISTANCE_SKILL) {
                resistance++;
            }
        }
        return grantCapabilityFloorForCounts(grants.totalGrantCount(), capability, resistance);
    }

    /**
     * Two fixed thresholds. For example, capability 9 with total 12 and only 1 resistance misses
     * tier 4 but meets the tier 3 rule of at least 5 capability grants and 7 total.
     */
    static int grantCapabilityFloorForCounts(int total, int capability, int resistance) {
        if (capability >= 9 && total >= 12 && resistance >= 2) {
            return 4;
        }
        if (capability >= 5 && total >= 7) {
            return 3;
        }
        return 0;
    }

    /**
     * Skill and magic categories count as capability grants. Resistance, unknown, body-modifier
     * and affinity entries do not, and neither does null.
     */
    private static boolean isCapabilityGrant(RaceGrantProfile.GrantCategory category) {
        if (category == null) {
            return false;
        }
        return switch (category) {
            case INTRINSIC_SKILL, COMMON_SKILL, EXTRA_SKILL, UNIQUE_SKILL,
                    ASPECTUAL_MAGIC, SPIRITUAL_MAGIC, SUMMONING_MAGIC -> true;
            default -> false;
        };
    }

    /**
     * Expects a fraction from 0 to 1. For example, 0.9 falls in the range 0.88 to 0.95 and gives
     * tier 5.
     */
    private static int percentileTier(double percentile) {
        if (percentile < 0.0D) return 0;
        if (percentile < 0.40D) return 1;
        if (percentile < 0.60D) return 2;
        if (percentile < 0.75D) return 3;
        if (percentile < 0.88D) return 4;
        if (percentile < 0.95D) return 5;
        if (percentile < 0.99D) return 6;
        return 7;
    }

    private static String printable(int tier) {
        return tier == 0 ? "unknown" : Integer.toString(tier);
    }

    // ---- Grant-based capability scoring ----

    /**
     * Grant score on the 0.0-7.0 scoring range, derived from grant categories only.
     */
    public static double grantScore(RaceGrantProfile grants) {
        // Returns the same value that `assess` blends into the score with weight 0.12.
        return computeGrantScore(grants);
    }

    /**
     * Averages category quality, with learnable grants at half weight, then scales by a count
     * factor. Example: 2 automatic unique grants (1.0 each) and 2 learnable extra grants (0.4
     * each) average 0.7. Four grants give a count factor of log10(5)/log10(11) ≈ 0.671, so
     * 0.7·7·0.836 ≈ 4.09.
     */
    private static double computeGrantScore(RaceGrantProfile grants) {
        if (grants == null || grants.isEmpty()) {
            return 0.0D;
        }
        double totalQuality = 0.0D;
        int grantCount = 0;
        for (GrantDescriptor grant : grants.automaticGrants()) {
            totalQuality += categoryQuality(grant.category());
            grantCount++;
        }
        for (GrantDescriptor grant : grants.learnableAbilities()) {
            // Learnable abilities count at half weight — potential, not existing.
            totalQuality += categoryQuality(grant.category()) * 0.5D;
            grantCount++;
        }
        // The count can still be 0 when the profile holds only body modifiers or affinities, which
        // `isEmpty` counts but these loops skip.
        if (grantCount == 0) {
            return 0.0D;
        }
        double avgQuality = totalQuality / grantCount;
        // Count factor: log10(1+n) / log10(1+10), reaching 1.0 at ten grants.
        double countFactor = Math.log10(1.0D + grantCount) / Math.log10(11.0D);
        // Scale grants to 0.0-7.0 scoring range.
        double score = avgQuality * 7.0D * (0.5D + 0.5D * countFactor);
        return Math.min(7.0D, Math.max(0.0D, score));
    }

    /**
     * Category quality weights normalized to 0.0-1.0.
     */
    private static double categoryQuality(RaceGrantProfile.GrantCategory category) {
        // The switch has no default and covers every category, so adding a new enum constant stops
        // compilation until it is given a weight here.
        if (category == null) {
            return 0.1D;
        }
        return switch (category) {
            case UNIQUE_SKILL -> 1.0D;
            case EXTRA_SKILL -> 0.8D;
            case INTRINSIC_SKILL -> 0.4D;
            case COMMON_SKILL -> 0.5D;
            case ASPECTUAL_MAGIC, SPIRITUAL_MAGIC, SUMMONING_MAGIC -> 0.6D;
            case UNKNOWN_MAGIC -> 0.1D;
            case RESISTANCE_SKILL -> 0.3D;
            case UNKNOWN_SKILL -> 0.1D;
            case BODY_MODIFIER -> 0.0D;
            case ELEMENTAL_SPIRIT_AFFINITY -> 0.0D;
        };
    }
}
