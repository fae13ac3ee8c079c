// Stand-in for Minecraft's MobEffect (not on Maven Central): a kind of status effect.
package net.minecraft.world.effect;

public class MobEffect {
}
