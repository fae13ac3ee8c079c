/*
 * Decides whether a race may move from one tier and lineage to another, and how closely the two
 * are related. Tier checks run first. They return a disallowed LOCKED decision for any jump of
 * more than one tier, and for any downward step other than divine to sacred. Otherwise, shared
 * lineage roots, shared known families and the best affinities toward the target add up to a
 * support score. That score selects the relation, and string evidence records each factor.
 */
package dev.jaldevik.crossevolution.path;

import dev.jaldevik.crossevolution.family.RaceFamily;
import dev.jaldevik.crossevolution.stage.EvolutionStage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PathLockResolver {
    /**
     * All sets and maps must be non-null. Allowed decisions always report required support 0.
     * Commitment is the largest affinity in either map, not only toward the target.
     */
    public PathDecision evaluate(int currentTier, int targetTier, Set<String> currentRoots, Set<String> targetRoots, Set<RaceFamily> currentFamilies, Set<RaceFamily> targetFamilies, Map<String, Integer> rootAffinities, Map<RaceFamily, Integer> familyAffinities, PathPolicy policy) {
        List<String> evidence = new ArrayList<String>();
        int tierDiff = targetTier - currentTier;
        // Locked decisions carry score 0, required support 1 and the caller's strongest affinity.
        if (tierDiff > 1) return PathLockResolver.locked(0, 1, PathLockResolver.strongest(rootAffinities, familyAffinities), List.of("tier-jump", "tier-delta=+" + tierDiff));
        if (tierDiff < -1) return PathLockResolver.locked(0, 1, PathLockResolver.strongest(rootAffinities, familyAffinities), List.of("tier-regression", "tier-delta=" + tierDiff));
        if (tierDiff == -1) {
            boolean divineToSacred = currentTier == EvolutionStage.DIVINE.tier() && targetTier == EvolutionStage.SACRED.tier();
            if (divineToSacred) {
                evidence.add("divine-to-sacred");
            } else {
                return PathLockResolver.locked(0, 1, PathLockResolver.strongest(rootAffinities, familyAffinities), List.of("tier-regression-forbidden", "tier-delta=-1"));
            }
        }
        Set<String> sharedRoots = new HashSet<String>(currentRoots);
        sharedRoots.retainAll(targetRoots);
        Set<RaceFamily> sharedFamilies = PathLockResolver.known(currentFamilies);
        sharedFamilies.retainAll(PathLockResolver.known(targetFamilies));
        // Takes the highest affinity among target roots, with missing roots counting as 0; a
        // non-positive maximum adds nothing below.
        int rootAffinity = targetRoots.stream().mapToInt(root -> rootAffinities.getOrDefault(root, 0)).max().orElse(0);
        int familyAffinity = PathLockResolver.known(targetFamilies).stream().mapToInt(family -> familyAffinities.getOrDefault(family, 0)).max().orElse(0);
        int support = 0;
        if (!sharedRoots.isEmpty()) {
            support += 4;
            // Sorting picks the alphabetically first shared root, so the evidence does not depend
            // on HashSet iteration order.
            evidence.add("shared-lineage-root=" + sharedRoots.stream().sorted().findFirst().orElse(""));
        }
        if (!sharedFamilies.isEmpty()) {
            support += 3;
            evidence.add("shared-family=" + sharedFamilies.stream().sorted().findFirst().orElseThrow());
        }
        if (rootAffinity > 0) {
            // Each affinity contributes at most 4, so support tops out at 4 + 3 + 4 + 4 = 15.
            support += Math.min(4, rootAffinity);
            evidence.add("root-affinity=" + rootAffinity);
        }
        if (familyAffinity > 0) {
            support += Math.min(4, familyAffinity);
            evidence.add("family-affinity=" + familyAffinity);
        }
        int commitment = PathLockResolver.strongest(rootAffinities, familyAffinities);
        evidence.add("support=" + support);
        evidence.add("commitment=" + commitment);
        // Identical, non-empty root sets are ALIGNED whatever the score. Otherwise 7 or more is
        // ALIGNED, 3 to 6 RELATED, 1 to 2 DISTANT and 0 EXTREME. Example: a shared family (3) plus
        // root affinity 2 gives 5, which is RELATED.
        PathRelation relation = sharedRoots.size() == currentRoots.size() && sharedRoots.size() == targetRoots.size() && !sharedRoots.isEmpty() ? PathRelation.ALIGNED : (support >= 7 ? PathRelation.ALIGNED : (support >= 3 ? PathRelation.RELATED : (support >= 1 ? PathRelation.DISTANT : PathRelation.EXTREME)));
        return new PathDecision(true, relation, support, 0, commitment, evidence);
    }

    private static int strongest(Map<String, Integer> roots, Map<RaceFamily, Integer> families) {
        int root = roots.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        int family = families.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        return Math.max(root, family);
    }

    private static Set<RaceFamily> known(Set<RaceFamily> input) {
        Set<RaceFamily> result = new HashSet<RaceFamily>(input);
        result.remove(RaceFamily.UNKNOWN);
        return result;
    }

    private static PathDecision locked(int score, int required, int commitment, List<String> evidence) {
        return new PathDecision(false, PathRelation.LOCKED, score, required, commitment, evidence);
    }
}
