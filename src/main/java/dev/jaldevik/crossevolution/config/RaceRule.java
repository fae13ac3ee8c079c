/*
 * Immutable record of a target id, a stage override, an ep amount and item requirements; the boxed
 * fields may be null.
 */
package dev.jaldevik.crossevolution.config;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record RaceRule(ResourceLocation target, Integer stageOverride, Long ep, List<ItemRequirement> items) {}
