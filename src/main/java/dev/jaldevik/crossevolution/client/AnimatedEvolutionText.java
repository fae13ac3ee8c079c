/*
 * Builds chat components for evolution screens. When the textanimator mod is loaded, text is
 * wrapped in its gradient, pulse or typewriter tags; otherwise a plain copy or a plainly colored
 * literal is returned. Most helpers choose colors and pulse parameters and pass them to one shared
 * wrapper. Tagged results are built from the component's flattened string, so styling on the input
 * is not carried over. Whether the mod is present is checked once, at class initialization.
 */
package dev.jaldevik.crossevolution.client;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.neoforged.fml.ModList;

public final class AnimatedEvolutionText {
    private static final String TEXT_ANIMATOR = "textanimator";
    /**
     * Evaluated once when the class initializes; later changes to the mod list are not seen.
     */
    private static final boolean AVAILABLE = detectTextAnimator();

    private AnimatedEvolutionText() {
    }

    public static MutableComponent mapTitle(Component text) {
        return animate(
                text,
                "<grad from=58B4CF to=A9F4FF f=0.10 sp=18><pulse base=0.92 a=0.20 f=0.55>",
                "</pulse></grad>");
    }

    public static MutableComponent sectionTitle(Component text) {
        return animate(
                text,
                "<grad from=45C9E8 to=8AF0C7 f=0.07 sp=14><pulse base=0.94 a=0.18 f=0.45>",
                "</pulse></grad>");
    }

    /**
     * Tiers 1 to 6 map to fixed color pairs; any other value, including 0 or a negative tier, uses
     * the default pair.
     */
    public static MutableComponent raceName(Component text, int tier) {
        String colors = switch (tier) {
            case 1 -> "from=9BB0B9 to=58B4CF";
            case 2 -> "from=58B4CF to=7EE2A8";
            case 3 -> "from=FFD45B to=FF9B5B";
            case 4 -> "from=B98BFF to=58B4CF";
            case 5 -> "from=FF6B6B to=FFD45B";
            case 6 -> "from=FFD45B to=FFFFFF";
            default -> "from=F3F8FA to=FFD45B";
        };
        return animate(text, "<grad " + colors + " f=0.12 sp=16><pulse base=0.91 a=0.24 f=0.60>", "</pulse></grad>");
    }

    public static MutableComponent description(Component text) {
        if (!AVAILABLE) {
            return text.copy();
        }
        // Only an opening typewriter tag is prepended to the flattened text.
        return Component.literal("<typewriter>" + text.getString());
    }

    public static MutableComponent mutationName(String name, int color) {
        if (!AVAILABLE) {
            // Fallback: the plain name in the given RGB color.
            return Component.literal(name)
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(color)));
        }
        // Only the low 24 bits are read; any alpha or higher bits are ignored.
        int r = (color >> 16) & 0xFF;
        int g = (color >> 8) & 0xFF;
        int b = color & 0xFF;
        // The dark end of the gradient is 55% of each channel, truncated. Example: 0x58B4CF gives
        // r=88 to 48, g=180 to 99, b=207 to 113, which is "306371".
        int dr = (int) (r * 0.55F);
        int dg = (int) (g * 0.55F);
        int db = (int) (b * 0.55F);
        // The light end moves each channel 35% of the way toward 255 using integer division. For
        // 0x58B4CF: 88+167*35/100=146, 180+26=206, 207+16=223, which is "92CEDF".
        int lr = r + (255 - r) * 35 / 100;
        int lg = g + (255 - g) * 35 / 100;
        int lb = b + (255 - b) * 35 / 100;
        // %06X zero-pads to six uppercase hex digits, as the tag expects.
        String from = String.format("%06X", (dr << 16) | (dg << 8) | db);
        String to = String.format("%06X", (lr << 16) | (lg << 8) | lb);
        return Component.literal(
                "<grad from=" + from + " to=" + to + " f=0.10 sp=14><pulse base=0.90 a=0.18 f=0.50>"
                        + name
                        + "</pulse></grad>");
    }

    public static boolean available() {
        return AVAILABLE;
    }

    /**
     * Shared wrapper for the tag-based helpers; without the mod, styling on the input survives
     * because it returns a copy.
     */
    private static MutableComponent animate(Component text, String opening, String closing) {
        if (!AVAILABLE) {
            return text.copy();
        }
        return Component.literal(opening + text.getString() + closing);
    }

    /**
     * Any failure while querying the mod list counts as the mod being absent.
     */
    private static boolean detectTextAnimator() {
        try {
            return ModList.get().isLoaded(TEXT_ANIMATOR);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
