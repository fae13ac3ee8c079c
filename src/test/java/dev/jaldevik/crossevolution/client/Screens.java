package dev.jaldevik.crossevolution.client;

import host.Lines;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;

/** Test helper for the client tests: a fresh player and window, what a frame draws, and the open screen's widgets. */
public final class Screens {
    private Screens() {
    }

    /** A fresh Human with 30K EP (operator, test mode off), no screen, a 1000x560 window (the map's wide layout). */
    public static void freshHuman() {
        // "op on" comes before "/crossevo test off" because test mode is an operator command.
        // "mouse -1 -1" keeps hover effects out of every frame.
        Lines.run("op on", "/crossevo test off", "screen none", "race tensura:human", "/crossevo ep set 30000",
                "resize 1000 560", "mouse -1 -1", "analyze off");
    }

    /** Closes the screen and puts the window and the mouse back as the game starts them. */
    public static void close() {
        // The 854x480 window and the parked mouse match what freshHuman would otherwise have
        // changed for the next test.
        Lines.run("screen none", "analyze off", "resize 854 480", "mouse -1 -1");
    }

    /** The strings a frame of the open screen draws (mouse away), left to right within [fromX, toX). */
    public static List<GuiGraphics.Drawn> drawn(int fromX, int toX) {
        return Lines.game().client.renderFrame(-1, -1).drawnText().stream()
                .filter(text -> text.x() >= fromX && text.x() < toX).toList();
    }

    public static List<String> texts(int fromX, int toX) {
        return drawn(fromX, toX).stream().map(GuiGraphics.Drawn::text).toList();
    }

    /** The open screen's visible widget with this label, or null. */
    public static AbstractWidget widget(String label) {
        return Lines.game().client.screen.children().stream()
                .filter(child -> child instanceof AbstractWidget w && w.visible && w.getMessage().getString().equals(label))
                .map(AbstractWidget.class::cast).findFirst().orElse(null);
    }
}
