/*
 * Appends the engine's recommended cross-evolution targets to the list returned by
 * ManasRace.getNextEvolutions, at the point where the native method returns.
 */
package dev.jaldevik.crossevolution.mixin;

import dev.jaldevik.crossevolution.engine.CrossEvolutionEngine;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasRace.class, remap = false)
public abstract class ManasRaceMixin {
    /**
     * cancellable is required so that setReturnValue can replace the value at RETURN. require = 0
     * lets loading continue if no injection point matches.
     */
    @Inject(method = "getNextEvolutions", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void crossEvolution$appendCrossTargets(ManasRaceInstance instance, LivingEntity entity, CallbackInfoReturnable<List<ManasRace>> cir) {
        // Merge system-recommended targets with native targets.
        cir.setReturnValue(CrossEvolutionEngine.appendRecommendedTargets(instance, entity, cir.getReturnValue()));
    }

}
