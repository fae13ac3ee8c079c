/*
 * Adds a map tab to the mod's menu tab list by hooking the return of ScreenHelper.getMenuTabs. It
 * copies the returned tabs, shifts right-column tabs from the second slot downward by one slot,
 * then places a button that opens EvolutionMapScreen in the freed slot.
 */
package dev.jaldevik.crossevolution.mixin.client;

import dev.jaldevik.crossevolution.client.EvolutionMapScreen;
import dev.jaldevik.crossevolution.client.EvolutionMapTabButton;

import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;
import io.github.manasmods.tensura.util.client.ScreenHelper;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ScreenHelper.class, priority = 1200)
public abstract class ScreenHelperMixin {
    @Inject(method = "getMenuTabs", at = @At("RETURN"), cancellable = true, remap = false, require = 1)
    private static void crossEvolution$insertMapTab(
            int selectedTab,
            int guiLeft,
            int guiTop,
            CallbackInfoReturnable<List<SimpleButton>> cir
    ) {
        // Works on a new list, but the tab objects are shared, so setY changes them in place.
        List<SimpleButton> tabs = new ArrayList<>(cir.getReturnValue());
        // With guiTop 100, a right-column tab at y 156 moves to 182, while one at 130 stays.
        int rightX = guiLeft + 233;
        int secondSlotY = guiTop + 56;

        // Move right-side tabs at or below the second slot down one slot
        // to make room for the map tab.
        for (SimpleButton tab : tabs) {
            if (tab.getX() == rightX && tab.getY() >= secondSlotY) {
                tab.setY(tab.getY() + 26);
            }
        }

        // The screen open now is captured as the map screen's parent; with no screen open, no tab
        // is added, but the shift above still applies.
        Screen parentScreen = Minecraft.getInstance().screen;
        if (parentScreen != null) {
            tabs.add(new EvolutionMapTabButton(rightX, secondSlotY, button ->
                    ScreenHelper.clicked(() -> Minecraft.getInstance().setScreen(new EvolutionMapScreen(parentScreen)))));
        }
        // Replacing the result is allowed only because the injection is marked cancellable.
        cir.setReturnValue(tabs);
    }
}
