// Stand-in for Minecraft's SoundSource (not on Maven Central): the volume category of a sound.
package net.minecraft.sounds;

/**
 * Only MASTER exists here; Minecraft's enum also has MUSIC, WEATHER, BLOCKS and other categories.
 */
public enum SoundSource {
    MASTER
}
