// Stand-in for Minecraft's Font (not on Maven Central): the game's text metrics (9-pixel lines, a width per character),
// line splitting, and plain painting of each glyph at the position those metrics give it.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    private static final java.awt.Font GLYPHS = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9);
    public final int lineHeight = 9;

    // Advance in pixels of the default font's glyph (glyph width plus one pixel of spacing).
    private static int charWidth(char c) {
        return switch (c) {
            case '!', '\'', ',', '.', ':', ';', 'i', '|' -> 2;
            case '`', 'l' -> 3;
            case ' ', '"', '(', ')', '*', 'I', '[', ']', 't', '{', '}' -> 4;
            case '<', '>', 'f', 'k' -> 5;
            case '@', '~' -> 7;
            case '\n' -> 0;
            default -> 6;
        };
    }

    /**
     * Width ignores style here; the game adds one pixel for each bold character.
     */
    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) width += charWidth(text.charAt(i));
        return width;
    }

    public int width(Component text) {
        return width(text.getString());
    }

    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += charWidth(text.charAt(i));
            if (width > maxWidth) return text.substring(0, i);
        }
        return text;
    }

    // Word-wraps at spaces (a word wider than the line is cut), breaks at '\n', keeps each run's style.
    public List<FormattedCharSequence> split(Component text, int maxWidth) {
        StringBuilder chars = new StringBuilder();
        List<Style> styles = new ArrayList<>();
        for (FormattedCharSequence run : runs(text)) {
            chars.append(run.text());
            for (int i = 0; i < run.text().length(); i++) styles.add(run.style());
        }
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        while (start <= chars.length()) {
            int width = 0;
            int end = start;
            int lastSpace = -1;
            while (end < chars.length() && chars.charAt(end) != '\n') {
                int next = width + charWidth(chars.charAt(end));
                if (next > maxWidth && end > start) break;
                if (chars.charAt(end) == ' ') lastSpace = end;
                width = next;
                end++;
            }
            int resume = end + 1;
            if (end < chars.length() && chars.charAt(end) != '\n' && chars.charAt(end) != ' ') {
                if (lastSpace > start) {
                    end = lastSpace;
                    resume = lastSpace + 1;
                } else {
                    resume = end;
                }
            }
            List<FormattedCharSequence> line = new ArrayList<>();
            for (int i = start, runStart = start; i < end; i++) {
                if (i + 1 == end || styles.get(i + 1) != styles.get(runStart)) {
                    line.add(FormattedCharSequence.forward(chars.substring(runStart, i + 1), styles.get(runStart)));
                    runStart = i + 1;
                }
            }
            lines.add(new Line(line));
            start = resume;
        }
        return lines;
    }

    // A split line of several styled runs.
    private record Line(List<FormattedCharSequence> runs) implements FormattedCharSequence {
        @Override
        public String text() {
            StringBuilder text = new StringBuilder();
            for (FormattedCharSequence run : runs) text.append(run.text());
            return text.toString();
        }

        @Override
        public Style style() {
            return runs.isEmpty() ? Style.EMPTY : runs.getFirst().style();
        }
    }

    static List<FormattedCharSequence> runs(FormattedCharSequence text) {
        return text instanceof Line line ? line.runs() : List.of(text);
    }

    // A component's own text and then its siblings', each with its style filled in from its parent's.
    static List<FormattedCharSequence> runs(Component text) {
        List<FormattedCharSequence> out = new ArrayList<>();
        collect(text, Style.EMPTY, out);
        return out;
    }

    // Every component is a MutableComponent.
    private static void collect(Component component, Style parent, List<FormattedCharSequence> out) {
        MutableComponent mutable = (MutableComponent) component;
        Style style = mutable.getStyle().applyTo(parent);
        if (!mutable.contents().isEmpty()) out.add(FormattedCharSequence.forward(mutable.contents(), style));
        for (Component sibling : mutable.getSiblings()) collect(sibling, style, out);
    }

    // Paints the runs at (x, y) in the canvas's current transform and returns the x after the text (plus one, as the game does).
    int draw(Graphics2D g, List<FormattedCharSequence> runs, int x, int y, int color, boolean shadow) {
        if ((color & 0xFC000000) == 0) color |= 0xFF000000;
        if (shadow) paint(g, runs, x + 1, y + 1, color, true);
        return paint(g, runs, x, y, color, false) + (shadow ? 1 : 0);
    }

    private int paint(Graphics2D g, List<FormattedCharSequence> runs, int x, int y, int color, boolean shadow) {
        g.setFont(GLYPHS);
        for (FormattedCharSequence run : runs) {
            // Bold, italic, underline and strikethrough are not drawn here; the game draws all
            // four.
            TextColor textColor = run.style().getColor();
            int rgb = textColor == null ? color & 0xFFFFFF : textColor.getValue();
            if (shadow) rgb = (rgb & 0xFCFCFC) >> 2;
            g.setColor(new Color(color & 0xFF000000 | rgb, true));
            for (int i = 0; i < run.text().length(); i++) {
                char c = run.text().charAt(i);
                int advance = charWidth(c);
                if (c != ' ' && c != '\n') {
                    try {
                        glyph(g, c, x, y, advance - 1);
                    } catch (RuntimeException | Error noFonts) {
                        g.fillRect(x, y + 1, advance - 1, 7);
                    }
                }
                x += advance;
            }
        }
        return x;
    }

    // The glyph's outline fitted to the pixel width the game's metrics give it, on the baseline 7 pixels down.
    private static void glyph(Graphics2D g, char c, int x, int y, int width) {
        // Glyphs are AWT sans-serif outlines squeezed to the game's advances rather than the
        // game's bitmap font, so only their positions match.
        GlyphVector vector = GLYPHS.createGlyphVector(g.getFontRenderContext(), String.valueOf(c));
        Rectangle2D bounds = vector.getVisualBounds();
        if (bounds.getWidth() <= 0) return;
        double scale = Math.min(1.6, width / bounds.getWidth());
        AffineTransform fit = AffineTransform.getTranslateInstance(x - bounds.getX() * scale, y + 7);
        fit.scale(scale, 1);
        g.fill(fit.createTransformedShape(vector.getOutline()));
    }
}
