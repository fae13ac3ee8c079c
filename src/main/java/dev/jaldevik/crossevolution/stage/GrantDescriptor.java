/*
 * Record describing one grant: registry id, display name, category, automatic and learnable flags,
 * source mechanism and confidence.
 */
package dev.jaldevik.crossevolution.stage;

import net.minecraft.resources.ResourceLocation;

public record GrantDescriptor(ResourceLocation registryId, String displayName, RaceGrantProfile.GrantCategory category, boolean isAutomatic, boolean isLearnable, RaceGrantProfile.SourceMechanism source, RaceGrantProfile.CompletenessState confidence) {

    /**
     * Fallback for an unclassified id: unknown category, source and confidence, neither automatic
     * nor learnable.
     */
    public static GrantDescriptor unknown(ResourceLocation registryId, String displayName) {
        return new GrantDescriptor(registryId, displayName, RaceGrantProfile.GrantCategory.UNKNOWN_SKILL, false, false, RaceGrantProfile.SourceMechanism.UNKNOWN, RaceGrantProfile.CompletenessState.UNKNOWN);
    }
}
