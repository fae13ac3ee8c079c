/*
 * Holds the screen's ARGB palette and helpers that paint backdrops, glass panels, insets and cards
 * with GuiGraphics fills, gradients and outlines. It also does colour arithmetic: familyColor
 * derives a fixed pastel from a name's hash through an HSL conversion, and withAlpha and lighten
 * edit packed colours byte by byte.
 */
package dev.jaldevik.crossevolution.client;

import dev.jaldevik.crossevolution.family.RaceFamily;

import net.minecraft.client.gui.GuiGraphics;

public final class CrossEvolutionTheme {
    public static final int BACKGROUND = 0xF0060F1A;
    public static final int BACKGROUND_INNER = 0xF0040A12;
    public static final int PANEL_TOP = 0xE00C1621;
    public static final int PANEL_BOTTOM = 0xEA06101A;
    public static final int PANEL_SOFT = 0xB80C1621;
    public static final int BORDER = 0x4A6EA0BE;
    public static final int BORDER_SOFT = 0x286EA0BE;
    public static final int INNER_HIGHLIGHT = 0x20FFFFFF;
    public static final int TEXT = 0xFFC7E8F3;
    public static final int TEXT_BRIGHT = 0xFFF0FAFD;
    public static final int MUTED = 0xFF6A8A9A;
    public static final int ACCENT = 0xFF9B59B6;
    public static final int CYAN = 0xFF8ECAE6;
    public static final int EDGE = 0xFF5D91A8;
    public static final int GOLD = 0xFFFFD45B;
    public static final int AVAILABLE = 0xFF48D58B;
    public static final int NATURAL = 0xFF55BCE8;
    public static final int ORIGINAL = 0xFFD2DEE5;
    public static final int DANGER = 0xFFFF6B6B;

    private CrossEvolutionTheme() {
    }

    /**
     * A full-screen vertical gradient is drawn first, then a glow in the top-left corner that
     * fades to transparent. The glow covers at least 80 × 60, or two thirds of the width by half
     * the height when that is larger.
     */
    public static void drawBackdrop(GuiGraphics graphics, int width, int height) {
        graphics.fillGradient(0, 0, width, height, 0xFA0E2A3A, BACKGROUND_INNER);
        int glowWidth = Math.max(80, width * 2 / 3);
        int glowHeight = Math.max(60, height / 2);
        graphics.fillGradient(0, 0, glowWidth, glowHeight, 0x3A17445B, 0x00060F1A);
    }

    public static void drawGlassPanel(GuiGraphics graphics, int x, int y, int width, int height) {
        // Panels of 2 pixels or less in either direction are skipped, because the inset highlight
        // lines need interior room.
        if (width <= 2 || height <= 2) {
            return;
        }

        // The shadow is offset by (3, 4) and drawn before the panel, so only its right and bottom
        // edges stay visible.
        graphics.fill(x + 3, y + 4, x + width + 3, y + height + 4, 0x52000000);
        graphics.fillGradient(x, y, x + width, y + height, PANEL_TOP, PANEL_BOTTOM);
        graphics.renderOutline(x, y, width, height, BORDER);
        graphics.hLine(x + 1, x + width - 2, y + 1, INNER_HIGHLIGHT);
        graphics.vLine(x + 1, y + 2, y + height - 2, 0x126EA0BE);
    }

    public static void drawInset(GuiGraphics graphics, int x, int y, int width, int height) {
        graphics.fillGradient(x, y, x + width, y + height, 0xC906101A, 0xD20A1E2E);
        graphics.renderOutline(x, y, width, height, BORDER_SOFT);
    }

    public static void drawCard(GuiGraphics graphics, int x, int y, int width, int height,
            int accent, boolean hovered, boolean selected) {
        // Selected takes precedence over hovered. A selected card uses the accent colour at alpha
        // 0x4A, and the other states use fixed translucent fills.
        int fill = selected ? withAlpha(accent, 0x4A) : hovered ? 0xB0142938 : 0x8F0A1824;
        graphics.fill(x, y, x + width, y + height, fill);
        // The 2-pixel accent bar on the left is opaque when selected and at alpha 0xBE otherwise.
        graphics.fill(x, y, x + 2, y + height, withAlpha(accent, selected ? 0xFF : 0xBE));
        graphics.hLine(x + 2, x + width - 1, y, hovered ? BORDER : BORDER_SOFT);
        graphics.hLine(x + 2, x + width - 1, y + height - 1, 0x18000000);
    }

    /**
     * Mapping through name() gives the same colour as the string overload for the same name, and
     * null falls back to the unknown colour.
     */
    public static int familyColor(RaceFamily family) {
        return familyColor(family == null ? "UNKNOWN" : family.name());
    }

    public static int familyColor(String family) {
        String key = family == null ? "UNKNOWN" : family;
        // The hue is the fractional part of hash × 0.618… + 0.53, which spreads nearby hash codes
        // around the colour wheel. A hash of 1 gives 1.148, so the hue is 0.148, and a hash of -1
        // gives -0.088, so the hue is 0.912.
        double hue = positiveFraction(key.hashCode() * 0.6180339887498949D + 0.53D);
        // Null and "UNKNOWN" both receive the same fixed grey instead of a hashed hue.
        if ("UNKNOWN".equals(key)) {
            return 0xFF7893A0;
        }
        return hsl(hue, 0.46D, 0.61D);
    }

    private static double positiveFraction(double value) {
        return value - Math.floor(value);
    }

    /**
     * Converts hue in [0,1) and saturation and lightness in [0,1] to opaque RGB. With the values
     * familyColor passes, chroma is 0.78 × 0.46 = 0.3588 and match is 0.4306, so every channel
     * lands between 110 and 201.
     */
    private static int hsl(double hue, double saturation, double lightness) {
        double chroma = (1.0D - Math.abs(2.0D * lightness - 1.0D)) * saturation;
        double scaled = hue * 6.0D;
        double x = chroma * (1.0D - Math.abs(scaled % 2.0D - 1.0D));
        double red = 0.0D;
        double green = 0.0D;
        double blue = 0.0D;

        // Because the hue lies in [0,1), the sector is 0 to 5, and the default branch covers
        // sector 5 (magenta to red).
        switch ((int) Math.floor(scaled) % 6) {
            case 0 -> {
                red = chroma;
                green = x;
            }
            case 1 -> {
                red = x;
                green = chroma;
            }
            case 2 -> {
                green = chroma;
                blue = x;
            }
            case 3 -> {
                green = x;
                blue = chroma;
            }
            case 4 -> {
                red = x;
                blue = chroma;
            }
            default -> {
                red = chroma;
                blue = x;
            }
        }

        double match = lightness - chroma / 2.0D;
        int r = (int) Math.round((red + match) * 255.0D);
        int g = (int) Math.round((green + match) * 255.0D);
        int b = (int) Math.round((blue + match) * 255.0D);
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /**
     * Alpha is clamped to 0..255 and replaces the top byte, leaving the RGB bits untouched.
     */
    public static int withAlpha(int color, int alpha) {
        int clamped = Math.max(0, Math.min(255, alpha));
        return clamped << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Each channel is raised by amount and capped at 255, and alpha is kept. For example,
     * 0xFF9B59B6 lightened by 40 becomes 0xFFC381DE.
     */
    public static int lighten(int color, int amount) {
        int r = Math.min(255, ((color >> 16) & 0xFF) + amount);
        int g = Math.min(255, ((color >> 8) & 0xFF) + amount);
        int b = Math.min(255, (color & 0xFF) + amount);
        return (color & 0xFF000000) | (r << 16) | (g << 8) | b;
    }
}
