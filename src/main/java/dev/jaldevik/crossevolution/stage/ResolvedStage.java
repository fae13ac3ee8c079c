/*
 * Immutable result of stage resolution for one race: stage, confidence, graph position, lineage
 * roots, divine evidence and diagnostic tags.
 */
package dev.jaldevik.crossevolution.stage;

import java.util.List;
import java.util.Set;

public record ResolvedStage(
        EvolutionStage stage,
        String confidence,
        double confidenceScore,
        boolean leaf,
        boolean isolated,
        int depth,
        int height,
        double relativePosition,
        int componentSize,
        Set<String> lineageRoots,
        int divineScore,
        List<String> divineEvidence,
        List<String> diagnostics
) {}
