/*
 * Turns attribute modifier descriptors into bullet-point text lines for display. format() drops
 * null entries and entries with a null attribute id, removes exact duplicates by attribute id,
 * operation and amount while keeping first-seen order, and renders each remaining entry. Each line
 * is a display name plus a signed amount, and zero amounts are skipped. The name comes from the
 * attribute's translation key when it translates to something other than the key itself. Otherwise
 * it is a title-cased form of the id's path.
 */
package dev.jaldevik.crossevolution.client;

import dev.jaldevik.crossevolution.stage.AttributeModifierDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;

public final class BodyModifierFormatter {
    private BodyModifierFormatter() {
    }

    /**
     * Returns an unmodifiable list; null or empty input gives an empty list.
     */
    public static List<Component> format(List<AttributeModifierDescriptor> modifiers) {
        if (modifiers == null || modifiers.isEmpty()) {
            return List.of();
        }
        Map<String, AttributeModifierDescriptor> deduped = new LinkedHashMap<>();
        for (AttributeModifierDescriptor mod : modifiers) {
            if (mod == null || mod.attributeId() == null) {
                continue;
            }
            // The amount takes part in the key, so modifiers on the same attribute with different
            // amounts are all kept.
            String key = mod.attributeId().toString() + "|" + mod.operation() + "|" + mod.amount();
            deduped.putIfAbsent(key, mod);
        }
        List<Component> lines = new ArrayList<>();
        for (AttributeModifierDescriptor mod : deduped.values()) {
            Component line = formatOne(mod);
            // A null line means the amount was zero.
            if (line != null) {
                lines.add(line);
            }
        }
        return List.copyOf(lines);
    }

    private static Component formatOne(AttributeModifierDescriptor mod) {
        String displayName = resolveAttributeName(mod.attributeId());
        String amountStr = formatAmount(mod.amount(), mod.operation());
        if (amountStr == null || amountStr.isBlank()) {
            return null;
        }
        return Component.literal("• " + displayName + ": " + amountStr);
    }

    private static String resolveAttributeName(ResourceLocation attributeId) {
        if (attributeId == null) {
            return "Unknown";
        }
        try {
            Attribute attribute = BuiltInRegistries.ATTRIBUTE.get(attributeId);
            if (attribute != null) {
                String descriptionId = attribute.getDescriptionId();
                if (descriptionId != null) {
                    String translated = I18n.get(descriptionId);
                    // I18n returns the key itself when no translation exists, so that case falls
                    // through to the path-based name.
                    if (translated != null && !translated.isBlank() && !translated.equals(descriptionId)) {
                        return translated;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return readablePath(attributeId);
    }

    /**
     * Example: path "generic.max_health" becomes "max_health" after the prefix is stripped, then
     * "Max Health"; underscores and dots become spaces and start a capital.
     */
    private static String readablePath(ResourceLocation id) {
        String path = id.getPath();
        if (path.startsWith("generic.")) {
            path = path.substring("generic.".length());
        }
        StringBuilder result = new StringBuilder(path.length());
        boolean upper = true;
        for (char c : path.toCharArray()) {
            if (c == '_' || c == '.') {
                result.append(' ');
                upper = true;
                continue;
            }
            if (upper) {
                result.append(Character.toUpperCase(c));
                upper = false;
            } else {
                result.append(c);
            }
        }
        return result.toString();
    }

    private static String formatAmount(double amount, String operation) {
        // A zero amount yields null, which makes formatOne skip the line.
        if (amount == 0.0) {
            return null;
        }
        // Null operation becomes "UNKNOWN" and is shown as a flat amount; Locale.ROOT keeps the
        // uppercasing independent of the user's locale.
        String op = operation == null ? "UNKNOWN" : operation.toUpperCase(Locale.ROOT);
        // Both substrings are needed because "MULTIPLIED" does not contain "MULTIPLY". Example:
        // 0.25 becomes "+25.0%"; a flat -2 becomes "-2.0".
        if (op.contains("MULTIPLY") || op.contains("MULTIPLIED")) {
            double pct = amount * 100.0;
            return String.format(Locale.ROOT, "%+.1f%%", pct);
        }
        return String.format(Locale.ROOT, "%+.1f", amount);
    }
}
