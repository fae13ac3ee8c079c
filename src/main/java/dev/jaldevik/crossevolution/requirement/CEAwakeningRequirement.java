package dev.jaldevik.crossevolution.requirement;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * Synthetic awakening requirement for cross-evolution paths.
 * Delegates to the native {@link EvolutionRequirement.AwakenRequirement} implementation.
 */
public record CEAwakeningRequirement(String displayLabel) {
    /**
     * Default label shown to players.
     */
    public CEAwakeningRequirement() { this("Awaken [True Demon Lord / True Hero]"); }

    /** Returns a new native Tensura awakening requirement. */
    public EvolutionRequirement toNativeRequirement() {
        return new EvolutionRequirement.AwakenRequirement();
    }

    /**
     * Delegates to the native AwakenRequirement; any failure counts as not satisfied.
     */
    public boolean isSatisfied(ManasRaceInstance instance, LivingEntity entity) {
        // A new native requirement is built on every call.
        EvolutionRequirement nativeReq = this.toNativeRequirement();
        // Catching Throwable makes any error, including linkage errors, report not satisfied.
        try {
            // Satisfied only at full progress.
            return nativeReq.getProgress(instance, entity) >= 1.0f;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public Component getDisplayComponent() {
        return Component.literal(this.displayLabel);
    }
}
