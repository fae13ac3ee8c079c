// Stand-in for Minecraft's Style (not on Maven Central): the formatting of a component (here its colour).
package net.minecraft.network.chat;

public record Style(TextColor color) {
    public static final Style EMPTY = new Style(null);

    public TextColor getColor() {
        return color;
    }

    public Style withColor(TextColor color) {
        return new Style(color);
    }

    /** Fills what this style leaves unset from the other. */
    public Style applyTo(Style other) {
        // Only colour is merged here; Minecraft's Style also fills bold, italic and its other
        // unset fields.
        return color != null ? this : other;
    }
}
