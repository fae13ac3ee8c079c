/*
 * Hooks four ManasRaceInstance methods to feed the cross-evolution engine. Evolution progress is
 * forced to 100 in test mode. The next and previous evolution lists are replaced with
 * engine-extended versions once the native lists are built. After an evolution completes, the old
 * instance, the entity and the new instance are logged and handed to
 * CrossEvolutionEngine.onRaceEvolution.
 */
package dev.jaldevik.crossevolution.mixin;

import dev.jaldevik.crossevolution.CrossEvolution;
import dev.jaldevik.crossevolution.data.CrossEvolutionData;
import dev.jaldevik.crossevolution.engine.CrossEvolutionEngine;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ManasRaceInstance.class, remap = false)
public abstract class ManasRaceInstanceMixin {

    @Inject(method = "getEvolutionProgress", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void crossEvolution$testProgress(LivingEntity entity, ManasRace target, CallbackInfoReturnable<Float> callback) {
        ManasRaceInstance self = (ManasRaceInstance) (Object) this;

        // Cancels at HEAD, so the native progress calculation is skipped entirely and 100.0f is
        // returned for every target while CrossEvolutionData marks this instance as in test mode.
        if (CrossEvolutionData.testMode(self)) {
            callback.setReturnValue(100.0f);
        }
    }

    @Inject(method = "getNextEvolutions", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void crossEvolution$next(LivingEntity entity, CallbackInfoReturnable<List<ManasRace>> callback) {
        ManasRaceInstance self = (ManasRaceInstance) (Object) this;
        // Runs at RETURN, so the native list is passed to the engine and the engine's list, which
        // may add recommended targets, becomes the method's return value.
        callback.setReturnValue(CrossEvolutionEngine.appendRecommendedTargets(self, entity, callback.getReturnValue()));
    }

    @Inject(method = "getPreviousEvolutions", at = @At("RETURN"), cancellable = true, remap = false, require = 0)
    private void crossEvolution$previous(LivingEntity entity, CallbackInfoReturnable<List<ManasRace>> callback) {
        ManasRaceInstance self = (ManasRaceInstance) (Object) this;
        // The native previous-evolution list goes to the engine with the instance but without the
        // entity, and the engine's list replaces it.
        callback.setReturnValue(CrossEvolutionEngine.appendHistoricalPrevious(self, callback.getReturnValue()));
    }

    @Inject(method = "onRaceEvolution", at = @At("TAIL"), remap = false)
    private void crossEvolution$onEvolve(LivingEntity entity, ManasRaceInstance newRace, CallbackInfo callback) {
        ManasRaceInstance self = (ManasRaceInstance) (Object) this;
        // Together with the next guard, this stops the engine call when any id or argument is
        // null, so onRaceEvolution only runs with an old race id, a new race id and an entity.
        if (self == null || self.getRaceId() == null) {
            return;
        }
        if (entity == null || newRace == null || newRace.getRaceId() == null) {
            return;
        }
        CrossEvolution.LOGGER.info(
                "[CE] ManasRaceInstanceMixin.onRaceEvolution fired: this={} newRace={} entity={}",
                self.getRaceId(),
                newRace.getRaceId(),
                entity.getName().getString());
        CrossEvolutionEngine.onRaceEvolution(self, entity, newRace);
    }
}
