package dev.jaldevik.crossevolution.client;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Guards for race texts shown on the map, whose translations may be missing. */
public final class LocalizationHelper {
    private LocalizationHelper() {
    }

    /**
     * Returns the description, or null when it is missing, blank or still an untranslated key
     * (spaceless text containing ".desc", which also covers ".description"), the same rule as
     * the scanner's description check.
     */
    @Nullable
    public static Component safeDescription(@Nullable MutableComponent description) {
        if (description == null) return null;
        String text = description.getString();
        if (text == null || text.isBlank()) return null;
        String trimmed = text.trim();
        // A space marks prose, so "race.x.desc" is dropped while "Uses a .desc file" is kept.
        if (!trimmed.contains(" ") && trimmed.contains(".desc")) return null;
        // The same component comes back unchanged, so its style and arguments are kept.
        return description;
    }
}
