// Stand-in for Minecraft's FormattedCharSequence (not on Maven Central): one laid-out run of styled text.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/**
 * Minecraft's interface has no text() or style(); it feeds its characters to a sink through
 * accept.
 */
public interface FormattedCharSequence {
    /** The plain characters of this run. */
    String text();

    Style style();

    static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence() {
            public String text() {
                return text;
            }

            public Style style() {
                return style;
            }
        };
    }
}
