// Stand-in for Minecraft's DamageType (not on Maven Central): a kind of damage (its id and tags are on its holder).
package net.minecraft.world.damagesource;

/**
 * Empty here; Minecraft's DamageType holds a message id, scaling and exhaustion.
 */
public class DamageType {
}
