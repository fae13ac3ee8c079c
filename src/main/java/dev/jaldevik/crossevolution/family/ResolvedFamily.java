/*
 * Immutable family-lookup result; the compact constructor copies families and evidence into
 * unmodifiable collections, so later edits to the caller's inputs are not seen.
 */
package dev.jaldevik.crossevolution.family;

import java.util.List;
import java.util.Set;

public record ResolvedFamily(RaceFamily primary, Set<RaceFamily> families,
                             String confidence, double confidenceScore,
                             boolean direct, String sourceId, List<String> evidence) {
    public ResolvedFamily {
        families = Set.copyOf(families);
        evidence = List.copyOf(evidence);
    }
}
