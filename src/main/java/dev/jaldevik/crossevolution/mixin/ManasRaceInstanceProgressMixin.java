/*
 * Wraps the call that TensuraRace.getEvolutionProgress makes to getEvolutionRequirements, so the
 * EP requirement seen by the progress calculation comes from UnifiedRequirementModel instead of
 * the native value. During a full race scan, the native map is returned unchanged. Otherwise the
 * native map is fetched and its EP entries are scanned by RequirementMath. The largest native EP
 * and the target's registry id are fed into calculateFinalCeEp, and a rebuilt map is returned. A
 * Throwable from either step yields an empty map or the native map instead of propagating.
 */
package dev.jaldevik.crossevolution.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.jaldevik.crossevolution.engine.CrossEvolutionEngine;
import dev.jaldevik.crossevolution.requirement.RequirementMath;
import dev.jaldevik.crossevolution.requirement.UnifiedRequirementModel;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.race.TensuraRace;
import io.github.manasmods.tensura.race.template.EvolutionRequirement;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = TensuraRace.class, remap = false)
public abstract class ManasRaceInstanceProgressMixin {
    @WrapOperation(
            method = "getEvolutionProgress",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/tensura/race/TensuraRace;getEvolutionRequirements(Lio/github/manasmods/manascore/race/api/ManasRaceInstance;Lnet/minecraft/world/entity/LivingEntity;)Ljava/util/Map;"),
            remap = false,
            require = 0
    )
    private Map<EvolutionRequirement, Float> crossEvolution$wrapGetEvolutionRequirements(
            TensuraRace target,
            ManasRaceInstance instance,
            LivingEntity entity,
            Operation<Map<EvolutionRequirement, Float>> original
    ) {
        // During full routing scans, always expose native requirements only.
        if (CrossEvolutionEngine.raceScanInProgress()) {
            // Throwables from the native call are swallowed here and a null map becomes an empty
            // one, so a scan sees no requirements rather than an error.
            try {
                Map<EvolutionRequirement, Float> nativeMap = original.call(target, instance, entity);
                return nativeMap == null ? new HashMap<>() : nativeMap;
            } catch (Throwable ignored) {
                return new HashMap<>();
            }
        }

        Map<EvolutionRequirement, Float> originalMap;
        try {
            // The native map is fetched first in both branches because its EP entries are the base
            // the unified model scales from.
            originalMap = original.call(target, instance, entity);
        } catch (Throwable ignored) {
            originalMap = new HashMap<>();
        }
        if (originalMap == null) {
            originalMap = new HashMap<>();
        }

        try {
            // The target's registry id is passed to the unified model. If the lookup or the
            // normalization throws, the unmodified native map is returned.
            ResourceLocation targetId = RaceAPI.getRaceRegistry().getId(target);
            return normalizeRequirementMap(instance, entity, targetId, originalMap);
        } catch (Throwable ignored) {
            return originalMap;
        }
    }

    @Unique
    private Map<EvolutionRequirement, Float> normalizeRequirementMap(
            ManasRaceInstance instance,
            LivingEntity entity,
            ResourceLocation targetId,
            Map<EvolutionRequirement, Float> original
    ) {
        if (original == null) {
            original = new HashMap<>();
        }

        // scanNativeEp summarises the native EP entries, and its maxValue is the base for
        // calculateFinalCeEp. buildVanillaSumMap then rebuilds the map from the original entries,
        // the final EP and the scan result.
        var scan = RequirementMath.scanNativeEp(original);
        double finalCeEp = UnifiedRequirementModel.calculateFinalCeEp(instance, entity, targetId, scan.maxValue());
        return RequirementMath.buildVanillaSumMap(original, finalCeEp, scan);
    }
}
