/*
 * Publishes the status panel's left and top edges and sets a flag for StatusMenuPrefixOverlay
 * while MainScreen draws its background. The flag is set before the original method body runs and
 * cleared when it returns, so the overlay sees it as true only for the duration of that draw. The
 * overlay shares these static fields with this mixin.
 */
package dev.jaldevik.crossevolution.mixin.client;

import dev.jaldevik.crossevolution.client.StatusMenuPrefixOverlay;

import io.github.manasmods.tensura.client.screen.MainScreen;
import io.github.manasmods.tensura.client.screen.templates.SimpleScreen;

import net.minecraft.client.gui.GuiGraphics;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures the status panel's position and opens the display-name window while Tensura's status
 * screen draws its panel, so the race line carries the mutation prefix.
 */
@Mixin(value = MainScreen.class, remap = false)
public abstract class MainScreenMixin extends SimpleScreen {
    /**
     * Exists so the class compiles against SimpleScreen's constructor; the arguments are never
     * used.
     */
    private MainScreenMixin() {
        super(null, 0, 0);
    }

    @Inject(method = "renderBackground", at = @At("HEAD"), remap = false)
    private void crossEvolution$capturePanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // guiLeft and guiTop are the inherited panel origin of the MainScreen being drawn.
        StatusMenuPrefixOverlay.lastGuiLeft = guiLeft;
        StatusMenuPrefixOverlay.lastGuiTop = guiTop;
        StatusMenuPrefixOverlay.panelWindow = true;
    }

    @Inject(method = "renderBackground", at = @At("RETURN"), remap = false)
    private void crossEvolution$closePanel(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, CallbackInfo ci) {
        // Clearing at RETURN keeps text drawn outside the panel background from getting the
        // prefix.
        StatusMenuPrefixOverlay.panelWindow = false;
    }
}
