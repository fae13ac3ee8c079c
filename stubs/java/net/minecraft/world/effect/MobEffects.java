// Stand-in for Minecraft's MobEffects (not on Maven Central): the game's effects that the mod applies or blocks.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class MobEffects {
    public static final Holder<MobEffect> REGENERATION = register("regeneration", true, 0xCD5CAB);
    public static final Holder<MobEffect> WATER_BREATHING = register("water_breathing", true, 0x98DAC0);
    public static final Holder<MobEffect> POISON = register("poison", false, 0x87A363);
    public static final Holder<MobEffect> SLOW_FALLING = register("slow_falling", true, 0xF3CFB9);
    public static final Holder<MobEffect> DARKNESS = register("darkness", false, 0x292721);

    private MobEffects() {
    }

    private static Holder<MobEffect> register(String name, boolean beneficial, int color) {
        return Registry.registerForHolder(BuiltInRegistries.MOB_EFFECT, ResourceLocation.withDefaultNamespace(name),
                new MobEffect(beneficial, color));
    }
}
