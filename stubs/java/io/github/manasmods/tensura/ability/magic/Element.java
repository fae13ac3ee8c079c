// Stand-in for Tensura's Element (not on Maven Central): the magic elements, with their translated names.
package io.github.manasmods.tensura.ability.magic;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public enum Element {
    FIRE, WATER, WIND, DARKNESS, LIGHT, UNIDENTIFIED;

    public MutableComponent getName() {
        return Component.translatable("tensura.element." + name().toLowerCase(Locale.ROOT));
    }
}
