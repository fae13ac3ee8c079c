/*
 * Wraps the ManasRaceInstance.is(TagKey) calls inside RaceUtils.canStillFly, so creative flight
 * can carry over to a race without HAS_CREATIVE_FLIGHT. A true native answer is returned as is. A
 * false answer for that tag is replaced by FlightPreservation.preserved, using the ever-flight
 * flag and the flight config setting. False for any other tag stays false.
 */
package dev.jaldevik.crossevolution.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.jaldevik.crossevolution.engine.FlightPreservation;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.race.RaceUtils;

import net.minecraft.tags.TagKey;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = RaceUtils.class, remap = false)
public abstract class RaceUtilsFlightMixin {
    @WrapOperation(
            method = "canStillFly",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/manascore/race/api/ManasRaceInstance;is(Lnet/minecraft/tags/TagKey;)Z"),
            require = 0,
            remap = false
    )
    private static boolean crossEvolution$preserveCreativeFlight(ManasRaceInstance instance, TagKey<ManasRace> tag, Operation<Boolean> original) {
        // The original call runs first, so races that natively have the tag keep flight whatever
        // the preservation setting says.
        boolean originalHas = original.call(instance, tag);
        if (originalHas) return true;

        if (FlightPreservation.isTag(tag, TensuraRaceTags.HAS_CREATIVE_FLIGHT)) {
            return FlightPreservation.preserved(instance, FlightPreservation.EVER_FLIGHT_FLAG, FlightPreservation.preserveFlightConfig());
        }
        return originalHas;
    }
}
