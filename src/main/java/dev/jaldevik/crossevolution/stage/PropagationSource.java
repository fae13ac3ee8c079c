package dev.jaldevik.crossevolution.stage;

/**
 * Source metadata for a propagated parent's stored tier.
 */
public record PropagationSource(
        String sourceParent,
        int parentStoredTier,
        int parentGraphTier,
        int inheritedOffset,
        String edgeProvenance,
        String edgeType
) {
}
