/*
 * Picks up to a limit of recommended evolution targets, ranking them by a numeric score and
 * spreading picks across families and primary roots. select drops null and LOCKED candidates and
 * sorts by descending score, with id as the tie-breaker. It then runs addPass three times over the
 * same ranked list with growing caps. The passes share the selected list, the id set and the
 * per-family and per-root counters, so each later pass only tops up what earlier passes left.
 */
package dev.jaldevik.crossevolution.recommendation;

import dev.jaldevik.crossevolution.family.RaceFamily;
import dev.jaldevik.crossevolution.path.PathRelation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class RecommendationGenerator {
    private RecommendationGenerator() {
    }

    /**
     * Returns an empty list for a non-positive limit or for null or empty input. The result is
     * unmodifiable and keeps selection order, which is not always pure score order.
     */
    public static List<RecommendationCandidate> select(int currentTier, int limit, Collection<RecommendationCandidate> input) {
        if (limit <= 0 || input == null || input.isEmpty()) return List.of();
        List<RecommendationCandidate> ranked = input.stream().filter(candidate -> candidate != null && candidate.relation() != PathRelation.LOCKED).sorted(Comparator.comparingDouble((RecommendationCandidate candidate) -> RecommendationGenerator.score(currentTier, candidate)).reversed().thenComparing(RecommendationCandidate::id)).toList();
        List<RecommendationCandidate> selected = new ArrayList<RecommendationCandidate>();
        Set<String> selectedIds = new HashSet<String>();
        EnumMap<RaceFamily, Integer> familyCounts = new EnumMap<RaceFamily, Integer>(RaceFamily.class);
        HashMap<String, Integer> rootCounts = new HashMap<String, Integer>();
        // Pass 1: family ≤ 1, root ≤ 1
        RecommendationGenerator.addPass(ranked, selected, selectedIds, familyCounts, rootCounts, limit, 1, 1);
        // Pass 2: family ≤ 2, root ≤ 2 (relax only if still short)
        RecommendationGenerator.addPass(ranked, selected, selectedIds, familyCounts, rootCounts, limit, 2, 2);
        // Pass 3: no diversity cap (backfill by score if still short)
        RecommendationGenerator.addPass(ranked, selected, selectedIds, familyCounts, rootCounts, limit, Integer.MAX_VALUE, Integer.MAX_VALUE);
        return List.copyOf(selected);
    }

    /**
     * Walks the ranked list in order and stops once the limit is reached. A candidate whose id was
     * already taken is skipped, so among duplicate ids only the best-ranked one is kept. Null or
     * UNKNOWN families and null or blank roots never count against a cap.
     */
    private static void addPass(List<RecommendationCandidate> ranked, List<RecommendationCandidate> selected, Set<String> selectedIds, Map<RaceFamily, Integer> familyCounts, Map<String, Integer> rootCounts, int limit, int familyCap, int rootCap) {
        for (RecommendationCandidate candidate : ranked) {
            if (selected.size() >= limit) return;
            if (selectedIds.contains(candidate.id())) continue;
            boolean knownFamily = candidate.family() != null && candidate.family() != RaceFamily.UNKNOWN;
            boolean knownRoot = candidate.primaryRoot() != null && !candidate.primaryRoot().isBlank();
            if (knownFamily && familyCounts.getOrDefault(candidate.family(), 0) >= familyCap) continue;
            if (knownRoot && rootCounts.getOrDefault(candidate.primaryRoot(), 0) >= rootCap) continue;
            selected.add(candidate);
            selectedIds.add(candidate.id());
            if (knownFamily) familyCounts.merge(candidate.family(), 1, Integer::sum);
            if (knownRoot) rootCounts.merge(candidate.primaryRoot(), 1, Integer::sum);
        }
    }

    /**
     * Relation dominates, but support can outweigh it. With everything else equal, RELATED with
     * support 9 (220 + 90 = 310) beats ALIGNED with support 0 (300). Example: ALIGNED, next tier,
     * support 5, known family and confidence 0.5 gives 300 + 80 + 50 + 10 + 10 = 450.
     */
    static double score(int currentTier, RecommendationCandidate candidate) {
        double relation = switch (candidate.relation()) {
            case NATIVE -> 400.0;
            case ALIGNED -> 300.0;
            case RELATED -> 220.0;
            case DISTANT -> 100.0;
            case EXTREME -> 40.0;
            case LOCKED -> -10_000.0;
        };
        // Only the next tier, the same tier or one tier down earn a bonus; any other tier earns 0.
        double advancement = candidate.targetTier() == currentTier + 1 ? 80.0 : (candidate.targetTier() == currentTier ? 20.0 : (candidate.targetTier() == currentTier - 1 ? 5.0 : 0.0));
        double support = Math.max(0, candidate.supportScore()) * 10.0;
        double knownFamily = candidate.family() != null && candidate.family() != RaceFamily.UNKNOWN ? 10.0 : 0.0;
        double confidence = Math.max(0.0, Math.min(1.0, candidate.confidence())) * 20.0;
        return relation + advancement + support + knownFamily + confidence;
    }
}
