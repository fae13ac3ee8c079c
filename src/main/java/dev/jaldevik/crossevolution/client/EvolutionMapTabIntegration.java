/*
 * Adds a single evolution map tab to Tensura's menu rack each time one of its SimpleScreens
 * initialises, handling the event at the lowest priority. If a placeholder tab whose tooltip
 * matches Tensura's "coming soon" text is present, the tab takes its slot. Otherwise it walks down
 * the rightmost column until it finds a slot where no SimpleButton overlaps. Clicking the tab
 * opens EvolutionMapScreen, and any failure during placement is swallowed.
 */
package dev.jaldevik.crossevolution.client;

import dev.jaldevik.crossevolution.mixin.client.SimpleButtonAccessor;

import io.github.manasmods.tensura.client.screen.templates.SimpleScreen;
import io.github.manasmods.tensura.client.screen.widgets.SimpleButton;
import io.github.manasmods.tensura.util.client.ScreenHelper;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

/**
 * Adds an evolution map tab to Tensura's menu rack.
 */
@EventBusSubscriber(modid = "cross_evolution", value = Dist.CLIENT)
public final class EvolutionMapTabIntegration {
    /**
     * These dimensions match EvolutionMapTabButton's 21 × 24 size, and the step leaves a 2-pixel
     * gap between tabs in the column.
     */
    private static final int TAB_WIDTH = 21;
    private static final int TAB_HEIGHT = 24;
    private static final int TAB_STEP = 26;

    private EvolutionMapTabIntegration() {
    }

    /**
     * Runs last so the other menu widgets are already present when the tab position is chosen.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenInitPost(ScreenEvent.Init.Post event) {
        // Catching Throwable covers errors from the accessor mixin and from Tensura types as well
        // as runtime exceptions.
        try {
            addMapTab(event);
        } catch (Throwable ignored) {
            // The optional tab must never prevent Tensura's own menu from opening.
        }
    }

    private static void addMapTab(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof SimpleScreen)) {
            return;
        }

        // This is the event's live listener list; the presence check and the overlap scan both
        // read it.
        List<GuiEventListener> widgets = event.getListenersList();

        // Keep the tab idempotent across re-initialisation.
        if (widgets.stream().anyMatch(EvolutionMapTabButton.class::isInstance)) {
            return;
        }

        List<SimpleButton> tensuraButtons = widgets.stream()
                .filter(SimpleButton.class::isInstance)
                .map(SimpleButton.class::cast)
                .toList();

        // With no SimpleButtons there is no rack to anchor the tab to, and the max/min lookups
        // below would have nothing to work on.
        if (tensuraButtons.isEmpty()) {
            return;
        }

        // If several placeholders exist, only the first in listener order is replaced.
        SimpleButton placeholder = tensuraButtons.stream()
                .filter(EvolutionMapTabIntegration::isComingSoon)
                .findFirst()
                .orElse(null);

        int tabX;
        int tabY;

        if (placeholder != null) {
            // Replace the "coming soon" placeholder tab and reuse its rack slot.
            tabX = placeholder.getX();
            tabY = placeholder.getY();
            event.removeListener(placeholder);
        } else {
            // Otherwise take the first free slot in the rightmost column, below the top row.
            tabX = tensuraButtons.stream().mapToInt(AbstractWidget::getX).max().orElseThrow();
            int topRowY = tensuraButtons.stream().mapToInt(AbstractWidget::getY).min().orElseThrow();

            // The first candidate is one step plus 2 pixels below the top row. With a top row at
            // y=40, the tries are 68, 94, 120 and so on until a slot is free.
            tabY = topRowY + TAB_STEP + 2;

            while (isOccupied(widgets, tabX, tabY)) {
                tabY += TAB_STEP;
            }
        }

        // ScreenHelper.clicked wraps the action, and the map screen is given the screen whose init
        // fired this event.
        SimpleButton tab = new EvolutionMapTabButton(tabX, tabY, button -> ScreenHelper.clicked(() -> {
            Minecraft.getInstance().setScreen(new EvolutionMapScreen(event.getScreen()));
        }));

        event.addListener(tab);
    }

    /**
     * Plain strings are compared, so only the tooltip text matters and not its style. A button
     * without a tooltip never counts as a placeholder.
     */
    private static boolean isComingSoon(SimpleButton button) {
        Component tooltip = ((SimpleButtonAccessor) button).crossEvolution$getTooltip();
        return tooltip != null && tooltip.getString().equals(ScreenHelper.getComingSoonComponent().getString());
    }

    /**
     * Uses a strict rectangle overlap test against the tab's size, so buttons that merely touch an
     * edge do not block a slot. Listeners that are not SimpleButtons are ignored.
     */
    private static boolean isOccupied(List<GuiEventListener> widgets, int tabX, int tabY) {
        for (GuiEventListener listener : widgets) {
            if (listener instanceof SimpleButton button) {
                boolean overlaps = tabX < button.getX() + button.getWidth()
                        && tabX + TAB_WIDTH > button.getX()
                        && tabY < button.getY() + button.getHeight()
                        && tabY + TAB_HEIGHT > button.getY();

                if (overlaps) {
                    return true;
                }
            }
        }

        return false;
    }
}
