package dev.jaldevik.crossevolution.engine.perks;

import dev.jaldevik.crossevolution.family.RaceFamily;

import javax.annotation.Nullable;

/**
 * Definition for a species-specific perk.
 *
 * @param id The stable logical perk id.
 * @param family The race family that owns the perk, or null.
 * @param description Human-readable description.
 */
public record PerkDefinition(
        String id,
        @Nullable RaceFamily family,
        String description
) {
    /** Returns the translation key used for the perk's display name. */
    public String nameKey() {
        // The raw id is joined in unchanged. For example, id "iron_skin" gives
        // "cross_evolution.perk.iron_skin", so the id must stay stable for translations to keep
        // matching.
        return "cross_evolution.perk." + id;
    }
}
