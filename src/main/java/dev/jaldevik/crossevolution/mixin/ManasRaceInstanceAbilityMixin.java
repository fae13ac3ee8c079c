/*
 * Redirects the four ability hooks of ManasRaceInstance (canActivate, onActivate, onRelease,
 * onHeld) from the current race to a source race recorded by RAbilityPreservation. This happens
 * only when the preservation setting is on and a source is stored. Each wrapper follows the same
 * order: check for a source, fetch the source race, set a per-thread dispatch flag, call the
 * source race's method with the same instance and entity, then clear the flag in finally. While
 * the flag is set, nested calls go to the original race, so ability code in the source race that
 * calls back into the instance is not redirected a second time.
 */
package dev.jaldevik.crossevolution.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.jaldevik.crossevolution.engine.RAbilityPreservation;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Delegates ability calls to the source race Java object when the ability was inherited from a previous race.
 */
@Mixin(ManasRaceInstance.class)
public abstract class ManasRaceInstanceAbilityMixin {

    /**
     * Per-thread guard that is true only while a delegated call to a source race is running.
     * withInitial makes it false on each thread's first read, and every wrapper resets it to false
     * in finally, even when the source race throws.
     */
    @Unique
    private static final ThreadLocal<Boolean> CE_ABILITY_DISPATCH = ThreadLocal.withInitial(() -> false);

    /**
     * True only when the preservation config is enabled and RAbilityPreservation has a source
     * stored for this instance. The cast through Object is how the mixin reaches the instance it
     * is applied to.
     */
    @Unique
    private boolean ceHasSourceRace() {
        ManasRaceInstance self = (ManasRaceInstance) (Object) this;
        return RAbilityPreservation.preserveConfig() && RAbilityPreservation.getSource(self) != null;
    }

    /**
     * Each caller treats a null result as "no source" and falls back to the original call, so this
     * method's result is checked again after ceHasSourceRace.
     */
    @Unique
    private ManasRace ceGetSourceRace() {
        ManasRaceInstance self = (ManasRaceInstance) (Object) this;
        return RAbilityPreservation.getSourceRace(self);
    }

    @WrapOperation(
            method = "canActivateAbility",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/manascore/race/api/ManasRace;canActivateAbility(Lio/github/manasmods/manascore/race/api/ManasRaceInstance;Lnet/minecraft/world/entity/LivingEntity;)Z"),
            require = 0
    )
    private boolean crossEvolution$delegateCanActivate(ManasRace race, ManasRaceInstance instance, LivingEntity entity, Operation<Boolean> original) {
        // Falls back to the current race's own check when there is no source, or when this call is
        // already nested inside a delegated one.
        if (!ceHasSourceRace() || CE_ABILITY_DISPATCH.get()) {
            return original.call(race, instance, entity);
        }
        ManasRace source = ceGetSourceRace();
        if (source == null) return original.call(race, instance, entity);
        // The flag is set before the delegated call, so any canActivateAbility reached from inside
        // the source race runs the native path. The answer comes from the source race, not the
        // current one.
        CE_ABILITY_DISPATCH.set(true);
        try {
            return source.canActivateAbility(instance, entity);
        } finally {
            CE_ABILITY_DISPATCH.set(false);
        }
    }

    @WrapOperation(
            method = "onActivateAbility",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/manascore/race/api/ManasRace;onActivateAbility(Lio/github/manasmods/manascore/race/api/ManasRaceInstance;Lnet/minecraft/world/entity/LivingEntity;)V"),
            require = 0
    )
    private void crossEvolution$delegateOnActivate(ManasRace race, ManasRaceInstance instance, LivingEntity entity, Operation<Void> original) {
        if (!ceHasSourceRace() || CE_ABILITY_DISPATCH.get()) {
            original.call(race, instance, entity);
            return;
        }
        ManasRace source = ceGetSourceRace();
        if (source == null) {
            original.call(race, instance, entity);
            return;
        }
        CE_ABILITY_DISPATCH.set(true);
        try {
            source.onActivateAbility(instance, entity);
        } finally {
            CE_ABILITY_DISPATCH.set(false);
        }
    }

    @WrapOperation(
            method = "onReleaseAbility",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/manascore/race/api/ManasRace;onReleaseAbility(Lio/github/manasmods/manascore/race/api/ManasRaceInstance;Lnet/minecraft/world/entity/LivingEntity;I)V"),
            require = 0
    )
    private void crossEvolution$delegateOnRelease(ManasRace race, ManasRaceInstance instance, LivingEntity entity, int heldTime, Operation<Void> original) {
        if (!ceHasSourceRace() || CE_ABILITY_DISPATCH.get()) {
            original.call(race, instance, entity, heldTime);
            return;
        }
        ManasRace source = ceGetSourceRace();
        if (source == null) {
            original.call(race, instance, entity, heldTime);
            return;
        }
        // heldTime is passed unchanged, so the source race sees the same hold duration the current
        // race would have seen.
        CE_ABILITY_DISPATCH.set(true);
        try {
            source.onReleaseAbility(instance, entity, heldTime);
        } finally {
            CE_ABILITY_DISPATCH.set(false);
        }
    }

    @WrapOperation(
            method = "onHeldAbility",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/manascore/race/api/ManasRace;onHeldAbility(Lio/github/manasmods/manascore/race/api/ManasRaceInstance;Lnet/minecraft/world/entity/LivingEntity;I)Z"),
            require = 0
    )
    private boolean crossEvolution$delegateOnHeld(ManasRace race, ManasRaceInstance instance, LivingEntity entity, int heldTime, Operation<Boolean> original) {
        if (!ceHasSourceRace() || CE_ABILITY_DISPATCH.get()) {
            return original.call(race, instance, entity, heldTime);
        }
        ManasRace source = ceGetSourceRace();
        if (source == null) return original.call(race, instance, entity, heldTime);
        CE_ABILITY_DISPATCH.set(true);
        try {
            // The boolean returned by the source race's onHeldAbility replaces the current race's
            // answer.
            return source.onHeldAbility(instance, entity, heldTime);
        } finally {
            CE_ABILITY_DISPATCH.set(false);
        }
    }
}
