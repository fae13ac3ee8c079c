/*
 * Immutable record pairing an item id with a required count and a consume flag.
 */
package dev.jaldevik.crossevolution.config;

import net.minecraft.resources.ResourceLocation;

public record ItemRequirement(ResourceLocation itemId, int count, boolean consume) {}
