// Stand-in for Minecraft's DamageType (not on Maven Central): a kind of damage, named by its message id.
package net.minecraft.world.damagesource;

public record DamageType(String msgId, float exhaustion) {
}
