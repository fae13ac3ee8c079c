/*
 * Immutable record of a target id, a primitive ep amount, item requirements and a distance
 * multiplier.
 */
package dev.jaldevik.crossevolution.config;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

public record RequirementProfile(ResourceLocation target, long ep, List<ItemRequirement> items, double distanceMultiplier) {}
