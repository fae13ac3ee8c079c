/*
 * Rewrites race names in Tensura's entity analysis overlay for players who have synced mutation
 * data. The origin race id and mutation color are looked up from MutationSyncData by the entity's
 * UUID. The origin race name is reduced to a mutation label and compared with the cleaned current
 * name. The result is rendered through AnimatedEvolutionText in the mutation color. A missing
 * piece or any throw returns the name from the original call.
 */
package dev.jaldevik.crossevolution.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.jaldevik.crossevolution.client.AnimatedEvolutionText;
import dev.jaldevik.crossevolution.client.MutationLabels;
import dev.jaldevik.crossevolution.client.MutationSyncData;
import dev.jaldevik.crossevolution.client.StatusMenuPrefixOverlay;

import io.github.manasmods.manascore.race.api.ManasRace;
import io.github.manasmods.manascore.race.api.RaceAPI;
import io.github.manasmods.tensura.handler.client.OverlayHandler;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Wraps every {@code race.getName()} call inside
 * {@link OverlayHandler#renderEntityAnalysis}:
 * <ul>
 *   <li>Non-player or player without synced mutation data → unchanged.</li>
 *   <li>Current race in the origin's tree → the cleaned current name as a mutation name.</li>
 *   <li>Otherwise → the origin's mutation label as a mutation name, followed by the original name.</li>
 * </ul>
 */
@Mixin(value = OverlayHandler.class, remap = false)
public abstract class OverlayHandlerMixin {

    @WrapOperation(
        method = "renderEntityAnalysis",
        at = @At(
            value = "INVOKE",
            target = "Lio/github/manasmods/manascore/race/api/ManasRace;getName()Lnet/minecraft/network/chat/MutableComponent;"
        ),
        remap = false,
        require = 0
    )
    private static MutableComponent crossEvolution$mutationPrefix(ManasRace race,
                                                                  Operation<MutableComponent> original,
                                                                  @Local(argsOnly = true) LivingEntity entity) {
        // The original call runs first, so every early return hands back exactly what Tensura
        // would have shown.
        MutableComponent name = original.call(race);
        if (!(entity instanceof Player)) return name;
        try {
            ResourceLocation originId = MutationSyncData.originId(entity.getUUID());
            int mutationColor = MutationSyncData.mutationColor(entity.getUUID());
            // A zero color counts as no mutation, the same as a missing origin id.
            if (originId == null || mutationColor == 0) return name;
            ManasRace originRace = RaceAPI.getRaceRegistry().get(originId);
            if (originRace == null) return name;
            String originName = originRace.getName().getString();
            // An empty origin name or label would give a blank prefix, so the name is left alone.
            if (originName.isEmpty()) return name;
            String originLabel = StatusMenuPrefixOverlay.mutationLabel(originName);
            if (originLabel.isEmpty()) return name;
            String currentClean = MutationLabels.cleanRaceName(name.getString());
            // In the same-tree case the cleaned text replaces the original component, dropping its
            // styling.
            if (MutationLabels.isSameTree(currentClean, originLabel))
                return AnimatedEvolutionText.mutationName(currentClean, mutationColor);
            // Different tree: origin label prefix, then the unchanged race name.
            return Component.empty()
                .append(AnimatedEvolutionText.mutationName(originLabel, mutationColor))
                .append(Component.literal(" "))
                .append(name);
        } catch (Throwable ignored) {
            return name;
        }
    }
}
