// Stand-in for Minecraft's I18n (not on Maven Central): client-side translation through the game's language table.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}

    // The translated, formatted text; the key itself when there is no translation.
    public static String get(String key, Object... args) {
        return Language.getInstance().format(key, args);
    }
}
