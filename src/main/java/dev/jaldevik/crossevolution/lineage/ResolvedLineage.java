package dev.jaldevik.crossevolution.lineage;

import java.util.List;
import java.util.Set;

/**
 * Result of resolving one node inside an evolution graph.
 * The primary root is a heuristic unless {@link #multiRoot()} is false; in that
 * case it is deterministic and uniquely true.
 */
public record ResolvedLineage(String primaryRoot, String branchAnchor, Set<String> roots,
                              String confidence, double confidenceScore, boolean isolated,
                              boolean multiRoot, int distanceFromRoot, List<String> evidence) {
    /**
     * Both collections are copied unmodifiable, and null elements are rejected. A node with no
     * reachable root still gets itself as its primary root.
     */
    public ResolvedLineage { roots = Set.copyOf(roots); evidence = List.copyOf(evidence); }
}
