// Stand-in for Tensura's SpiritualMagic (not on Maven Central): the levels of spirits a spiritual magic can summon.
package io.github.manasmods.tensura.ability.magic.spiritual;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public final class SpiritualMagic {
    private SpiritualMagic() {
    }

    public enum SpiritLevel {
        LESSER, MEDIUM, GREATER, LORD;

        public MutableComponent getName() {
            return Component.translatable("tensura.spirit_level." + name().toLowerCase(Locale.ROOT));
        }
    }
}
