// Stand-in for Minecraft's client (not on Maven Central): the window, the client player, the open screen and the frame;
// the host drives it through the public hooks below (log in, resize, mouse/key/char input, render a frame).
package net.minecraft.client;

import java.awt.image.BufferedImage;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public LocalPlayer player;
    public Screen screen;
    private int width = 854;
    private int height = 480;
    private int guiScale = 1;

    static {
        System.setProperty("java.awt.headless", "true");
    }

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public void setScreen(Screen next) {
        // Clearing the screen leaves none open here; with no world loaded the game opens its title
        // screen instead.
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, width, height);
    }

    // Host hooks: the client player's session.
    public void login(LocalPlayer localPlayer) {
        player = localPlayer;
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    public void logout() {
        setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        player = null;
    }

    // Host hook: the window's GUI size, and how many image pixels a GUI pixel takes in saved frames.
    public void resize(int guiWidth, int guiHeight, int scale) {
        width = guiWidth;
        height = guiHeight;
        guiScale = Math.max(1, scale);
        if (screen != null) screen.init(this, width, height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    // Host hook: starts a blank frame (the world shown as a flat backdrop) and returns its graphics.
    public GuiGraphics beginFrame() {
        GuiGraphics frame = new GuiGraphics(new BufferedImage(width * guiScale, height * guiScale, BufferedImage.TYPE_INT_ARGB), guiScale);
        frame.fill(0, 0, width, height, 0xFF3A4A3A);
        return frame;
    }

    // Host hook: paints a frame with the open screen as the mouse is at (mouseX, mouseY), then fires ScreenEvent.Render.Post.
    public GuiGraphics renderFrame(int mouseX, int mouseY) {
        GuiGraphics graphics = beginFrame();
        if (screen != null) {
            screen.render(graphics, mouseX, mouseY, 0.0F);
            // Only the Post render event fires here; NeoForge also posts ScreenEvent.Render.Pre
            // before the screen draws.
            NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(screen, graphics));
        }
        return graphics;
    }

    // Host hooks: input as the window delivers it to the open screen.
    public boolean click(double x, double y, int button) {
        if (screen == null) return false;
        boolean handled = screen.mouseClicked(x, y, button);
        if (screen != null) screen.mouseReleased(x, y, button);
        return handled;
    }

    public boolean drag(double fromX, double fromY, double toX, double toY) {
        if (screen == null) return false;
        Screen target = screen;
        boolean handled = target.mouseClicked(fromX, fromY, 0);
        handled |= target.mouseDragged(toX, toY, 0, toX - fromX, toY - fromY);
        target.mouseReleased(toX, toY, 0);
        return handled;
    }

    public boolean scroll(double x, double y, double amount) {
        return screen != null && screen.mouseScrolled(x, y, 0, amount);
    }

    public boolean pressKey(int keyCode) {
        return screen != null && screen.keyPressed(keyCode, 0, 0);
    }

    public void type(String text) {
        for (char c : text.toCharArray()) {
            if (screen != null) screen.charTyped(c, 0);
        }
    }
}
