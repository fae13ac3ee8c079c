// Stand-in for Minecraft's GuiGraphics (not on Maven Central): paints the GUI plainly into an image (rectangles, gradients,
// lines, text, textures as their PNG or a placeholder box) within the scissor, so a frame can be saved as a PNG.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphics {
    private static final Map<ResourceLocation, Optional<BufferedImage>> TEXTURES = new HashMap<>();
    private final BufferedImage image;
    private final Graphics2D canvas;
    private final int scale;
    private final PoseStack pose = new PoseStack();
    private final Deque<Rectangle> scissors = new ArrayDeque<>();
    private final List<Drawn> drawn = new ArrayList<>();

    // A string the frame shows (outside any scissor cut), at its GUI position and width: the host reads them back.
    public record Drawn(String text, int x, int y, int width) {
    }

    // Paints into the image; one GUI pixel is guiScale image pixels.
    public GuiGraphics(BufferedImage image, int guiScale) {
        this.image = image;
        this.canvas = image.createGraphics();
        this.canvas.scale(guiScale, guiScale);
        this.scale = guiScale;
        RenderSystem.target = canvas;
    }

    public BufferedImage image() {
        return image;
    }

    public void save(Path file) throws IOException {
        if (file.getParent() != null) Files.createDirectories(file.getParent());
        ImageIO.write(image, "png", file.toFile());
    }

    public int guiWidth() {
        return image.getWidth() / scale;
    }

    public int guiHeight() {
        return image.getHeight() / scale;
    }

    public List<Drawn> drawnText() {
        return drawn;
    }

    /**
     * Nothing painted here reads this stack, so pushing, translating or scaling it moves nothing;
     * the game's GuiGraphics applies the pose matrix to everything it draws.
     */
    public PoseStack pose() {
        return pose;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        canvas.setColor(new Color(color, true));
        rect(x1, y1, x2, y2);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        canvas.setPaint(new GradientPaint(0, y1, new Color(colorFrom, true), 0, y2, new Color(colorTo, true)));
        rect(x1, y1, x2, y2);
    }

    private void rect(int x1, int y1, int x2, int y2) {
        canvas.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public void hLine(int x1, int x2, int y, int color) {
        fill(Math.min(x1, x2), y, Math.max(x1, x2) + 1, y + 1, color);
    }

    public void vLine(int x, int y1, int y2, int color) {
        fill(x, Math.min(y1, y2) + 1, x + 1, Math.max(y1, y2), color);
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    // Scissor areas nest: each is cut to the one open around it.
    public void enableScissor(int x1, int y1, int x2, int y2) {
        Rectangle area = new Rectangle(x1, y1, x2 - x1, y2 - y1);
        scissors.push(scissors.isEmpty() ? area : area.intersection(scissors.peek()));
        canvas.setClip(scissors.peek());
    }

    public void disableScissor() {
        // With no scissor open, this just clears the clip, while the game's scissor stack throws
        // an IllegalStateException on underflow.
        scissors.poll();
        canvas.setClip(scissors.peek());
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        return text(font, List.of(FormattedCharSequence.forward(text, Style.EMPTY)), x, y, color, dropShadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return drawString(font, text, x, y, color, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return text(font, Font.runs(text), x, y, color, dropShadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow) {
        return text(font, Font.runs(text), x, y, color, dropShadow);
    }

    public void drawCenteredString(Font font, Component text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color);
    }

    private int text(Font font, List<FormattedCharSequence> runs, int x, int y, int color, boolean shadow) {
        int end = font.draw(canvas, runs, x, y, color, shadow);
        StringBuilder text = new StringBuilder();
        for (FormattedCharSequence run : runs) text.append(run.text());
        boolean shown = scissors.isEmpty() || scissors.peek().contains(x + 1, y + 4);
        if (shown && !text.isEmpty()) drawn.add(new Drawn(text.toString(), x, y, font.width(text.toString())));
        return end;
    }

    // Paints the region (u, v, width, height) of a textureWidth x textureHeight texture: its PNG from the class path
    // (assets/<namespace>/<path>) when there is one, else a flat placeholder box.
    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        BufferedImage png = TEXTURES.computeIfAbsent(texture, GuiGraphics::load).orElse(null);
        // A texture with no PNG gets a grey outlined box, where the game shows its
        // magenta-and-black missing-texture checkerboard.
        if (png == null) {
            fill(x, y, x + width, y + height, 0xFF3C3F4A);
            renderOutline(x, y, width, height, 0xFF8A8FA0);
            return;
        }
        double sx = (double) png.getWidth() / textureWidth;
        double sy = (double) png.getHeight() / textureHeight;
        canvas.drawImage(png, x, y, x + width, y + height, (int) (u * sx), (int) (v * sy),
                (int) ((u + width) * sx), (int) ((v + height) * sy), null);
    }

    private static Optional<BufferedImage> load(ResourceLocation texture) {
        String path = "/assets/" + texture.getNamespace() + "/" + texture.getPath();
        try (InputStream in = GuiGraphics.class.getResourceAsStream(path)) {
            return Optional.ofNullable(in == null ? null : ImageIO.read(in));
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    public void renderTooltip(Font font, Component text, int mouseX, int mouseY) {
        renderComponentTooltip(font, List.of(text), mouseX, mouseY);
    }

    // A dark box with a violet frame beside the mouse, kept on screen, one line per component.
    public void renderComponentTooltip(Font font, List<Component> lines, int mouseX, int mouseY) {
        if (lines.isEmpty()) return;
        int width = 0;
        for (Component line : lines) width = Math.max(width, font.width(line));
        int height = lines.size() == 1 ? 8 : 10 * lines.size() - 2;
        int x = mouseX + 12;
        int y = mouseY - 12;
        if (x + width + 4 > guiWidth()) x = Math.max(4, mouseX - 16 - width);
        if (y + height + 4 > guiHeight()) y = guiHeight() - height - 4;
        y = Math.max(4, y);
        fill(x - 3, y - 4, x + width + 3, y + height + 4, 0xF0100010);
        fill(x - 4, y - 3, x + width + 4, y + height + 3, 0xF0100010);
        // The border is one flat colour here, while the game shades the tooltip border as a
        // vertical gradient down to a darker violet.
        renderOutline(x - 3, y - 3, width + 6, height + 6, 0x505000FF);
        for (Component line : lines) {
            drawString(font, line, x, y, 0xFFFFFFFF);
            y += 10;
        }
    }
}
