/*
 * Immutable result of one path evaluation; the compact constructor copies evidence into an
 * unmodifiable list, rejecting a null list or null elements.
 */
package dev.jaldevik.crossevolution.path;

import java.util.List;

public record PathDecision(
        boolean allowed,
        PathRelation relation,
        int supportScore,
        int requiredSupport,
        int commitment,
        List<String> evidence
) {
    public PathDecision {
        evidence = List.copyOf(evidence);
    }
}
