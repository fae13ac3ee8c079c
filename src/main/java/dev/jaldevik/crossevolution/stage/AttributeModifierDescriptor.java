/*
 * Record holding one attribute modifier's attribute id, amount, operation name, scaling flag and
 * source.
 */
package dev.jaldevik.crossevolution.stage;

import net.minecraft.resources.ResourceLocation;

public record AttributeModifierDescriptor(ResourceLocation attributeId, double amount, String operation, boolean hasScaling, RaceGrantProfile.SourceMechanism source) { }
