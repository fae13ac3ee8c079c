/*
 * Wraps each ManasRaceInstance.is(TagKey) call inside AttributeHandler's lambda$init$5 so that a
 * race without the glide tag can still count as gliding when FlightPreservation allows it. The
 * native tag check always runs first and wins when it is true. Only a false answer for CAN_GLIDE
 * falls through to the preservation lookup, and any other tag keeps its native false result.
 */
package dev.jaldevik.crossevolution.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.jaldevik.crossevolution.engine.FlightPreservation;

import io.github.manasmods.manascore.network.api.util.Changeable;
import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.ManasRaceInstance;
import io.github.manasmods.tensura.data.TensuraRaceTags;
import io.github.manasmods.tensura.handler.AttributeHandler;

import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = AttributeHandler.class, remap = false)
public abstract class AttributeHandlerGlideMixin {
    @WrapOperation(
            method = "lambda$init$5",
            at = @At(value = "INVOKE", target = "Lio/github/manasmods/manascore/race/api/ManasRaceInstance;is(Lnet/minecraft/tags/TagKey;)Z"),
            require = 0,
            remap = false
    )
    private static boolean crossEvolution$preserveGlide(ManasRaceInstance instance, TagKey<ManasRace> tag, Operation<Boolean> original, LivingEntity entity, Changeable<?> changeable) {
        boolean originalHas = original.call(instance, tag);
        if (originalHas) return true;

        // For this tag, FlightPreservation.preserved gets the instance, the ever-glide flag and
        // the glide config setting, and its answer replaces the native false.
        if (FlightPreservation.isTag(tag, TensuraRaceTags.CAN_GLIDE)) {
            return FlightPreservation.preserved(instance, FlightPreservation.EVER_GLIDE_FLAG, FlightPreservation.preserveGlideConfig());
        }
        return originalHas;
    }
}
