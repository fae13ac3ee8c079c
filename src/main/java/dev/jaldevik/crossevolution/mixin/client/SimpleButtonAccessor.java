/*
 * Exposes SimpleButton's tooltip field through a generated getter, letting other code read a
 * button's tooltip component directly.
 */
package dev.jaldevik.crossevolution.mixin.client;

import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SimpleButton.class, remap = false)
public interface SimpleButtonAccessor {
    @Accessor("tooltip")
    Component crossEvolution$getTooltip();
}
