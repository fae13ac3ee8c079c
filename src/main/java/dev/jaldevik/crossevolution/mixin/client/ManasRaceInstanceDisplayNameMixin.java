package dev.jaldevik.crossevolution.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.jaldevik.crossevolution.client.StatusMenuPrefixOverlay;

import io.github.manasmods.manascore.race.api.ManasRaceInstance;

import net.minecraft.network.chat.MutableComponent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * While {@link StatusMenuPrefixOverlay#panelWindow} is set, replaces the result of
 * {@link ManasRaceInstance#getDisplayName()} with the panel display name. Outside that window,
 * or when building fails, the original name is passed through unchanged.
 */
@Mixin(ManasRaceInstance.class)
public abstract class ManasRaceInstanceDisplayNameMixin {

    @ModifyReturnValue(method = "getDisplayName", at = @At("RETURN"), require = 0)
    private MutableComponent crossEvolution$panelPrefix(MutableComponent original) {
        // Outside the panel window every call returns the unchanged name.
        if (!StatusMenuPrefixOverlay.panelWindow) return original;
        try {
            // The double cast is needed because the mixin class cannot be cast straight to the
            // target type.
            MutableComponent built =
                StatusMenuPrefixOverlay.buildPanelDisplayName((ManasRaceInstance) (Object) this, original);
            // A null or failing builder falls back to the original name.
            return built != null ? built : original;
        } catch (Throwable ignored) { return original; }
    }
}
