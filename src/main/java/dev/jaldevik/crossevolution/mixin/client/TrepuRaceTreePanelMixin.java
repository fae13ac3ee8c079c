/*
 * Makes hasTree on an optional race evolution tree panel return false before its body runs, so
 * that panel always reports no tree. @Pseudo and require = 0 let the game load without that class.
 */
package dev.jaldevik.crossevolution.mixin.client;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "com.tensura_trepu.client.RaceEvolutionTreePanel", remap = false)
public abstract class TrepuRaceTreePanelMixin {
    @Inject(method = "hasTree", at = @At("HEAD"), cancellable = true, remap = false, require = 0)
    private void crossEvolution$disableLegacyTree(CallbackInfoReturnable<Boolean> ci) {
        ci.setReturnValue(false);
    }
}
