/*
 * Seven ordered stages whose tier is their position plus one. The static lookups clamp
 * out-of-range numbers and map unknown or blank names to DORMANT instead of throwing.
 */
package dev.jaldevik.crossevolution.stage;

import java.util.Locale;

public enum EvolutionStage {
    DORMANT(1),
    AWAKENED(2),
    ASCENDED(3),
    TRANSCENDENT(4),
    SUPREME(5),
    SACRED(6),
    DIVINE(7);

    private final int tier;

    EvolutionStage(int tier) {
        this.tier = tier;
    }

    public int tier() {
        return tier;
    }

    public String display() {
        return name();
    }

    /**
     * Tier 0 gives DORMANT and tier 9 gives DIVINE.
     */
    public static EvolutionStage fromTier(int tier) {
        int bounded = Math.max(1, Math.min(7, tier));
        return values()[bounded - 1];
    }

    /**
     * Rank is zero-based and clamped to 0..5, so DIVINE is never returned; rank 8 gives SACRED.
     */
    public static EvolutionStage nonDivineRank(int rank) {
        return values()[Math.max(0, Math.min(5, rank))];
    }

    public static EvolutionStage fromName(String name) {
        if (name == null || name.isBlank()) {
            return DORMANT;
        }
        String clean = name.trim().toUpperCase(Locale.ROOT);
        // Trimming and upper-casing let " sacred " match; the aliases are checked before the enum
        // names.
        return switch (clean) {
            case "BASE" -> DORMANT;
            case "EVOLVED" -> AWAKENED;
            case "GREATER" -> SUPREME;
            default -> {
                try {
                    yield valueOf(clean);
                } catch (IllegalArgumentException ignored) {
                    yield DORMANT;
                }
            }
        };
    }
}
