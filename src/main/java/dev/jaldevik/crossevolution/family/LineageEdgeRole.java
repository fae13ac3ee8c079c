package dev.jaldevik.crossevolution.family;

/**
 * Role of an evolution graph edge. Each consumer asks a capability predicate
 * (family, tier) rather than relying on the declaration order of the roles.
 */
public enum LineageEdgeRole {
    /** Heritable species/lineage progression; the only role that carries family. */
    LINEAGE,
    /** Tier morphology; may carry tier but no family. */
    METAMORPHOSIS,
    /** Restoration body; carries neither family nor tier. */
    RESTORATION,
    /** Absorption/synthesis result; it can carry tier but not family. */
    SYNTHESIS,
    /** Adjacency kept for reachability only; never carries family or tier. */
    STRUCTURAL
    ;

    /**
     * Only LINEAGE returns true, so a new role carries no family unless it is added here.
     */
    public boolean transmitsFamily() {
        return this == LINEAGE;
    }

    /**
     * RESTORATION and STRUCTURAL are the only roles that return false. Callers should test this
     * predicate instead of comparing role ordinals.
     */
    public boolean transmitsTier() {
        return this == LINEAGE || this == METAMORPHOSIS || this == SYNTHESIS;
    }
}
