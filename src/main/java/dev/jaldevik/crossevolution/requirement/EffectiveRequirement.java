/*
 * Bundles the resolved requirements for one target race id: final, native and cross-evolution EP
 * figures, the native non-EP requirements each with a display label and RequirementType, an
 * awakening requirement and a natural flag.
 */
package dev.jaldevik.crossevolution.requirement;

import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record EffectiveRequirement(
        ResourceLocation targetId,
        double finalCeEp,
        double nativeEp,
        double ceEp,
        List<NativeRequirement> nativeNonEpRequirements,
        CEAwakeningRequirement ceAwakeningRequirement,
        boolean natural
) {
    public enum RequirementType { ITEM, KILL, BOSS_KILL, SKILL_MASTERY, AWAKENING, REINCARNATION, OTHER }

    public record NativeRequirement(EvolutionRequirement requirement, String displayLabel, RequirementType type) {
    }
}
