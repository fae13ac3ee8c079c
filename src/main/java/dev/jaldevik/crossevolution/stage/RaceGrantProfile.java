package dev.jaldevik.crossevolution.stage;

import java.util.List;
import java.util.Map;

/**
 * Structured representation of what a race grants when a player obtains it.
 * This is the normalized, classified output of grant resolution.
 *
 * <p>Grant categories are distinct from raw body stats. A body-base modifier
 * (e.g., +Health, +Base Status) is stored separately from automatic
 * ability grants, learnable abilities, and other capabilities.
 *
 * <p>Learnable abilities are separated from automatically granted abilities.
 *
 * @param automaticGrants        what is granted immediately on evolution
 * @param learnableAbilities     abilities that must be learned
 * @param bodyModifiers          normalized body-base modifiers
 * @param elementalSpiritAffinity elemental spirit affinities
 * @param categoryErrors         per-category grant failure reasons
 * @param completeness           overall resolution quality
 * @param sources                per-category mechanism that produced results
 */
public record RaceGrantProfile(
        List<GrantDescriptor> automaticGrants,
        List<GrantDescriptor> learnableAbilities,
        List<AttributeModifierDescriptor> bodyModifiers,
        Map<String, Double> elementalSpiritAffinity,
        Map<GrantCategory, String> categoryErrors,
        CompletenessState completeness,
        Map<GrantCategory, SourceMechanism> sources
) {

    // -- Enums --

    /**
     * Normalized grant category.
     */
    public enum GrantCategory {
        /** Race's intrinsic skill(s). */
        INTRINSIC_SKILL,
        /** Common skill. */
        COMMON_SKILL,
        /** Extra skill. */
        EXTRA_SKILL,
        /** Unique skill. */
        UNIQUE_SKILL,
        /** Resistance skill. */
        RESISTANCE_SKILL,
        /** Skill whose type is unidentified. */
        UNKNOWN_SKILL,
        /** Aspectual magic. */
        ASPECTUAL_MAGIC,
        /** Spiritual magic. */
        SPIRITUAL_MAGIC,
        /** Summoning magic. */
        SUMMONING_MAGIC,
        /** Magic entry whose type is unidentified. */
        UNKNOWN_MAGIC,
        /** Body-base modifier. */
        BODY_MODIFIER,
        /** Elemental spirit affinity. */
        ELEMENTAL_SPIRIT_AFFINITY
    }

    /**
     * grantCapabilityFloor ignores UNKNOWN and UNAVAILABLE profiles. All other states may
     * contribute a floor.
     */
    public enum CompletenessState {
        /** All grants verified. */
        VERIFIED_STATIC,
        /** Grants verified with contextual confirmation. */
        VERIFIED_CONTEXTUAL,
        /** Some grant families present; others unknown. */
        PARTIAL,
        /** Grants exist but cannot be resolved. */
        UNAVAILABLE,
        /** No grant information available. */
        UNKNOWN
    }

    public enum SourceMechanism {
        /** Verified API accessor. */
        VERIFIED_API,
        /** Registry lookup. */
        REGISTRY_LOOKUP,
        /** Verified reflection. */
        REFLECTION_VERIFIED,
        /** Source unknown. */
        UNKNOWN
    }

    // ---- Companion helpers ----

    public static RaceGrantProfile unknown() {
        // Every collection is empty, so isEmpty() is true and the profile adds no grant score or
        // floor.
        return new RaceGrantProfile(
                List.of(), List.of(), List.of(), Map.of(),
                Map.of(), CompletenessState.UNKNOWN, Map.of());
    }

    /**
     * Category errors and sources are not checked, so a profile holding only errors is still
     * empty.
     */
    public boolean isEmpty() {
        return automaticGrants.isEmpty()
                && learnableAbilities.isEmpty()
                && bodyModifiers.isEmpty()
                && elementalSpiritAffinity.isEmpty();
    }

    public boolean hasErrors() {
        return !categoryErrors.isEmpty();
    }

    /**
     * Counts only automatic and learnable grants. Body modifiers and affinities are not included.
     */
    public int totalGrantCount() {
        return automaticGrants.size() + learnableAbilities.size();
    }
}
